/*
 * Each public call maps its arguments to form fields and hands them to post. post encodes the
 * form, sends it, reads the whole reply and parses it as one JSON object. The byte totals are
 * static and change only inside the synchronized addTraffic, so calls from several threads add up
 * without lost updates.
 */
package com.dalvevia.Radyab5.Library;

import android.content.Context;
import android.util.Log;

import com.dalvevia.Radyab5.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls of the dispatch server. Each one POSTs a form to the server URL plus the operation name
 * and returns the JSON reply, or null when there is no usable reply. The bytes sent and received
 * are added to MyFunctions.dataSend and dataReceive, in kilobytes.
 */
public class UserFunctions {

	/**
	 * Used as both the connect and the read timeout, in milliseconds, so each stage gives up after
	 * 15 s.
	 */
	private static final int TIMEOUT = 15000;

	// Totals in bytes, shared by every instance; MyFunctions holds them in kilobytes.
	private static long sentBytes = 0;
	private static long receivedBytes = 0;

	private final String serverUrl;

	public UserFunctions(Context context) {
		// The operation name is appended as is, so server_url must end where that name begins,
		// e.g. with a '/'.
		serverUrl = context.getString(R.string.server_url);
	}

	public JSONObject loginUser(String imei, String password, String version) {
		return post("login", "imei", imei, "password", password, "version", version);
	}

	public JSONObject chgPass(String internalCode, String oldPass, String newPass) {
		return post("chgpass", "internalcode", internalCode, "oldpass", oldPass, "newpass", newPass);
	}

	public JSONObject saveRanandeh(String tag, String internalCode, String lat, String lng,
			String price, String istgahInternalCode) {
		return post("save", "tag", tag, "internalcode", internalCode, "lat", lat, "long", lng,
				"price", price, "istgah", istgahInternalCode);
	}

	public JSONObject getIstgahList(String internalCode) {
		return post("istgah", "internalcode", internalCode);
	}

	public JSONObject getIstgahListAll(String internalCode) {
		return post("istgahall", "internalcode", internalCode);
	}

	public JSONObject getIstgahListMojaz(String internalCode) {
		return post("istgahmojaz", "internalcode", internalCode);
	}

	public JSONObject sharjRanandehByIMEI(String imei, String amount, String refID) {
		return post("sharjimei", "imei", imei, "amount", amount, "refid", refID);
	}

	public JSONObject sharjRanandehByCode(String internalCode, String amount, String refID) {
		return post("sharjcode", "internalcode", internalCode, "amount", amount, "refid", refID);
	}

	/**
	 * Empties the local store of the driver's details.
	 */
	public void logoutUser(Context context) {
		new DatabaseHandler(context).resetTables();
	}

	/**
	 * Sends the name/value pairs as a form to the operation; a null value is sent empty.
	 */
	private JSONObject post(String op, String... pairs) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			// pairs must alternate name and value, an even count. Only values are URL-encoded;
			// names are written as given. For example, ("imei", "35 6") becomes imei=35+6.
			for (int i = 0; i < pairs.length; i += 2) {
				if (i > 0) {
					form.append('&');
				}
				String value = pairs[i + 1] == null ? "" : pairs[i + 1];
				form.append(pairs[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(serverUrl + op).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// The request body is counted as sent before the reply is awaited, so it is counted
			// even when the reply then fails.
			addTraffic(MyFunctions.getLength(new ByteArrayInputStream(body)), 0);

			// Any status but 200, even another 2xx, returns null without reading the body, so
			// nothing is counted as received.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("UserFunctions", op + " : HTTP " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				reply.write(buf, 0, len);
			}
			in.close();
			byte[] bytes = reply.toByteArray();
			addTraffic(0, MyFunctions.getLength(new ByteArrayInputStream(bytes)));

			// A reply that is not one JSON object, such as an array or an HTML error page, throws
			// JSONException and gives null.
			return new JSONObject(new String(bytes, "UTF-8"));
		} catch (IOException e) {
			Log.e("UserFunctions", op + " : " + e);
			return null;
		} catch (JSONException e) {
			Log.e("UserFunctions", op + " : " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The exact byte totals are kept and the kilobyte figures are recomputed from them, so
	 * rounding does not pile up. Two sends of 600 bytes give 1200 bytes and dataSend 1, where
	 * adding 600/1024 each time would stay 0.
	 */
	private static synchronized void addTraffic(int sent, int received) {
		sentBytes += sent;
		receivedBytes += received;
		MyFunctions.dataSend = sentBytes / 1024;
		MyFunctions.dataReceive = receivedBytes / 1024;
	}
}
