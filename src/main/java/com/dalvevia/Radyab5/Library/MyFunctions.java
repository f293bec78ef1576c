/*
 * Holds shared key strings and static traffic counters, plus instance helpers for sounds,
 * connectivity and GPS checks, and version text. Sound playback keeps one current Ringtone and the
 * tone generators in instance fields, so stopping and replacing sounds only works through the same
 * MyFunctions object. The connectivity and GPS checks return a flag at once and, when the check
 * fails, also show a dialog whose buttons open system settings. getLength consumes the stream it
 * is given.
 */
package com.dalvevia.Radyab5.Library;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MyFunctions {

	/**
	 * Public static and not final, so every instance sees the same values and an assignment
	 * anywhere changes them for all callers.
	 */
	public static String KEY_SUCCESS = "Res";

	public static String KEY_INTERNALCODE = "IC";
	public static String KEY_AJANS_CODE = "AC";
	public static String KEY_RANANDEHCODE = "RC";
	public static String KEY_NAME = "Name";
	public static String KEY_FAMILY = "Family";
	public static String KEY_LASTLAT = "X";
	public static String KEY_LASTLONG = "Y";
	public static String KEY_STATUS1 = "S1";
	public static String KEY_STATUS2 = "S2";
	public static String KEY_MOBILE = "Mobile";
	public static String KEY_BEDEHI = "Be";
	public static String KEY_IMEI = "IMEI";
	public static String KEY_EZAFI = "Ez";
	public static String KEY_MOSAFER = "Mo";
	public static String KEY_MASIR = "Ma";
	public static String KEY_ALARM = "Al";
	public static String KEY_PRICE = "Pr";
	public static String KEY_SHARJ = "Sharj";
	public static String KEY_IstgahNo = "INo";
	public static String KEY_IstgahNobat = "INob";
	public static String KEY_IstgahExtra = "IE";
	public static String KEY_EXTRA1 = "E1";

	public static String KEY_TABADOL_STATUS = "ST";
	public static String KEY_TABADOL_ISTGAH_NAME = "IName";

	public static String KEY_ISTGAHHA = "Istgahha";


	/**
	 * Process-wide counters that start at zero; none of the methods here read or update them.
	 */
	public static long dataSend = 0;
	public static long dataReceive = 0;
	public static long dataSendFirst = 0;
	public static long dataReceiveFirst = 0;
	public static long dataSendOkCount = 0;
    public static long dataSendErrorCount = 0;
	public static long dataReceiveOkCount = 0;
	public static long dataReceiveErrorCount = 0;


	// ////////////////////////player//////////
	private ToneGenerator toneGen1;
	/**
	 * Used only by sound 12, which needs a second generator so two tones can overlap.
	 */
	private ToneGenerator toneGen2;
	private Uri ringtoneUri;

	/**
	 * The one ringtone that mySound and mySoundStop act on; each new ringtone sound replaces it.
	 */
	private Ringtone ringtone;

	/**
	 * Stops only the ringtone. A ToneGenerator tone is left to end after its own duration.
	 */
	public void mySoundStop() {
		if ((ringtone != null) && ringtone.isPlaying()) {
			ringtone.stop();
		}

	}

	/**
	 * Plays the default notification sound through case 1 of mySound.
	 */
	public void mySoundError(Context context) {

		mySound(context, 1);

	}

	/**
	 * soundNo selects the sound. 0 only stops the ringtone; 1 to 4 play the default notification,
	 * alarm, ringtone or TYPE_ALL sound; 10 and 11 play a short generator tone; 12 plays two
	 * overlapping DTMF tones; any other value does nothing. Every exception is caught and printed,
	 * so the caller never learns that a sound failed.
	 */
	public void mySound(Context context, int soundNo) {

		try {
			switch (soundNo) {
			case 0:
				// Each case stops the current ringtone before it is replaced, because once the
				// reference is overwritten the old one can no longer be stopped.
				if ((ringtone != null) && ringtone.isPlaying()) {
					ringtone.stop();
				}
				break;
			case 1:
				if ((ringtone != null) && ringtone.isPlaying()) {
					ringtone.stop();
				}
				ringtoneUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				// If getRingtone returns null, play() throws, the catch swallows it, and ringtone
				// stays null for later calls.
				ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
				ringtone.play();
				break;
			case 2:
				if ((ringtone != null) && ringtone.isPlaying()) {
					ringtone.stop();
				}

				ringtoneUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM);
				ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
				ringtone.play();
				break;
			case 3:
				if ((ringtone != null) && ringtone.isPlaying()) {
					ringtone.stop();
				}

				ringtoneUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
				ringtone.play();
				break;
			case 4:
				if ((ringtone != null) && ringtone.isPlaying()) {
					ringtone.stop();
				}

				ringtoneUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALL);
				ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
				ringtone.play();
				break;
			case 10:
				if ((ringtone != null) && ringtone.isPlaying()) {
					ringtone.stop();
				}

				// The generator of the previous tone is released before a new one is made.
				if (toneGen1 != null) {
					toneGen1.release();
				}
				// The second argument of startTone is the duration, so the tone ends by itself
				// after 150 ms.
				toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, 150);
				toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
				break;
			case 11:
				if ((ringtone != null) && ringtone.isPlaying()) {
					ringtone.stop();
				}

				if (toneGen1 != null) {
					toneGen1.release();
				}
				toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, 150);
				toneGen1.startTone(ToneGenerator.TONE_SUP_ERROR, 150);
				break;
			case 12:
				if ((ringtone != null) && ringtone.isPlaying()) {
					ringtone.stop();
				}

				// Timeline when both tones start: tone 1 at 0 ms, tone 2 at 100 ms, tone 1 stops
				// at 600 ms and tone 2 at 700 ms. The calling thread sleeps about 700 ms in total,
				// so this case blocks whichever thread calls it. If tone 1 fails to start, neither
				// tone plays.
				toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
				toneGen2 = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
				if (toneGen1.startTone(ToneGenerator.TONE_DTMF_1)) {
					Thread.sleep(100);
					if (toneGen2.startTone(ToneGenerator.TONE_DTMF_2)) {
						Thread.sleep(500);
						toneGen1.stopTone();
						Thread.sleep(100);
						toneGen2.stopTone();
					} else {
						toneGen1.stopTone();
					}
				}
				// This case releases its generators at once, both whichever branch ran.
				toneGen1.release();
				toneGen2.release();
				break;
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// reads the stream to its end and returns the number of bytes read
	public static int getLength(InputStream input) throws IOException {
		// Counts the bytes by reading the whole stream, so the stream is consumed and cannot be
		// read again by the caller.
		int total = 0;
		if (input instanceof ByteArrayInputStream) {
			// For a byte-array stream, available() is the number of bytes left, so a single read
			// gets them all.
			int size = input.available();
			byte[] buf = new byte[size];
			total = input.read(buf, 0, size);
		} else {
			// Other streams are read in 1024-byte chunks until read returns -1, and the chunks are
			// buffered in memory. For example, 2500 bytes arrive as 1024, 1024 and 452, so the
			// total is 2500.
			int size = 1024;

			byte[] buf = new byte[size];
			int len = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			while ((len = input.read(buf, 0, buf.length)) != -1) {

				bos.write(buf, 0, len);
			}
			total = bos.size();

		}
		// A ByteArrayInputStream that is already exhausted returns -1 from read, and this clamp
		// turns that into 0.
		if (total < 0) {
			total = 0;
		}

		return total;
	}



	// turn on/off internet
	public void setMobileDataEnabled(Context context, boolean enabled) {
		final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Log.e("MyFunctions : ", "Set Internet On : START");
			// Reads the private mService field of the ConnectivityManager and calls
			// setMobileDataEnabled(boolean) on the object it holds. Each of the five reflection
			// exceptions is only printed, and the method returns nothing, so the caller cannot
			// tell whether data was switched.
			Field iConnectivityManagerField = Class.forName(conman.getClass().getName()).getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			Object iConnectivityManager = iConnectivityManagerField.get(conman);
			// The class is taken from the runtime object, so the method is looked up on the actual
			// implementation class rather than on a declared interface.
			Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
			Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
			Log.e("MyFunctions : ", "Set Internet On : END");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	// check internet status
	public Boolean checkInternet(Context context) {
		Log.d("MyFunctions : ", "Check Internet");

		final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		AlertDialog.Builder build = new AlertDialog.Builder(context);

		Boolean retValue = false;

		// Wi-Fi or mobile data, connected or connecting, counts as online. A type the device lacks
		// has no network info.
		NetworkInfo wifi = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = conman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((wifi != null && wifi.isConnectedOrConnecting())
				|| (mobile != null && mobile.isConnectedOrConnecting())

				) {
			retValue = true;
		} else {
			build.setMessage(
					"\u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0647 \u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0646\u06cc\u0627\u0632 \u062f\u0627\u0631\u062f . \u0622\u06cc\u0627 \u0645\u06cc \u062e\u0648\u0627\u0647\u06cc\u062f \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0641\u0639\u0627\u0644 \u0646\u0645\u0627\u06cc\u06cc\u062f \u061f");

			build.setPositiveButton(
					"\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u0648\u0628\u0627\u06cc\u0644",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							// Opens an activity in the system Settings package by its explicit
							// component name rather than by an intent action.
							intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
							context.startActivity(intent);

						}
					});

			build.setNegativeButton(
					"\u0627\u06cc\u0646\u062a\u0631\u0646\u062a WIFI",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the Wi-Fi screen through the standard settings action.
							context.startActivity(new Intent(
									Settings.ACTION_WIFI_SETTINGS));

						}
					});

			AlertDialog dialog = build.create();
			dialog.show();

		}
		return retValue;
	}

	// check gps status
	public Boolean checkGPS(Context context) {
		Log.d("MyFunctions : ", "Check GPS");
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Boolean retValue = false;

		boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (enabled) {
			retValue = true;

		} else {
			build.setMessage(
					"\u062c\u0647\u062a \u062a\u0634\u062e\u06cc\u0635 \u0645\u062d\u0644 \u0641\u0639\u0644\u06cc \u0634\u0645\u0627 \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0631\u0648\u0634\u0646 \u06a9\u0631\u062f\u0646 GPS \u0645\u06cc \u0628\u0627\u0634\u062f . \u0622\u06cc\u0627 \u0645\u06cc \u062e\u0648\u0627\u0647\u06cc\u062f GPS \u0631\u0627 \u0631\u0648\u0634\u0646 \u0646\u0645\u0627\u06cc\u06cc\u062f \u061f");

			build.setPositiveButton("\u0628\u0644\u0647",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS));

						}
					});

			// The empty listener only lets the button dismiss the dialog.
			build.setNegativeButton("\u062e\u06cc\u0631",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			AlertDialog dialog = build.create();
			dialog.show();

		}

		return retValue;
	}








	/**
	 * Builds the text from Build.VERSION, which describes the running device: a prefix, the SDK
	 * integer, then the release string in parentheses.
	 */
	public String getAndroidVersionProgram() {
		String release = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		return "Application Android SDK: " + sdkVersion + " (" + release + ")";
	}

	/**
	 * Builds the same values as getAndroidVersionProgram; only the prefix text differs.
	 */
	public String getAndroidVersionOS() {
		String release = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		return "System Android SDK: " + sdkVersion + " (" + release + ")";
	}

}
