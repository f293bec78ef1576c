/*
 * Shows a map with the device's location, keeps a locally stored user record in step with a
 * server, and lets the user change state through the options menu. Each server exchange runs
 * through saveUser. The caller first sets tag to an action code. ProcessService then sends that
 * code with the last coordinates, price and chosen station, and writes the reply through
 * DatabaseHandler. getAndShowInfo reads the record back to redraw the status panel, toggle menu
 * items and raise the alarm dialogs. Routine tag "0" reports come from the first-start call, the
 * one-second timer and the alarm receiver's callback, while the location callbacks refresh lastLat
 * and lastLong for the next report.
 */
package com.dalvevia.Radyab5;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalvevia.Radyab5.Library.AlarmBroadcastReceiver;
import com.dalvevia.Radyab5.Library.AutoResizeTextView;
import com.dalvevia.Radyab5.Library.CustomDialog;
import com.dalvevia.Radyab5.Library.DatabaseHandler;
import com.dalvevia.Radyab5.Library.DelayAutoCompleteTextView;
import com.dalvevia.Radyab5.Library.GeoAutoCompleteAdapter;
import com.dalvevia.Radyab5.Library.GeoSearchResult;
import com.dalvevia.Radyab5.Library.Istgah;
import com.dalvevia.Radyab5.Library.MyFunctions;
import com.dalvevia.Radyab5.Library.MyInterface;
import com.dalvevia.Radyab5.Library.MyListSelect;
import com.dalvevia.Radyab5.Library.UserFunctions;

import ir.moslem_deris.apps.zarinpal.PaymentBuilder;
import ir.moslem_deris.apps.zarinpal.ZarinPal;
import ir.moslem_deris.apps.zarinpal.enums.ZarinPalError;
import ir.moslem_deris.apps.zarinpal.listeners.OnPaymentListener;
import ir.moslem_deris.apps.zarinpal.models.Payment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the map's LocationSource and the LocationManager's LocationListener. Fixes from
 * LocationManager are passed on to the map's own location layer through the listener the map hands
 * to activate.
 */
public class MainWithMap extends FragmentActivity implements LocationSource, LocationListener {
	/**
	 * Request code handed to the Play services error dialog shown from onResume when the services
	 * check fails.
	 */
	private final int RQS_GooglePlayServices = 1;
	private LocationManager myLocationManager = null;
	/**
	 * Set by activate and cleared by deactivate. onLocationChanged ignores fixes while this is
	 * null, so lastLat and lastLong only change after the map has taken this activity as its
	 * location source.
	 */
	private OnLocationChangedListener myLocationListener = null;
	private Animation animScale, shake;

	private MyFunctions myFunctions;
	private UserFunctions userFunction;
	private ProgressDialog myProgressDialog;
	private Menu myMenu;

	/**
	 * getAndShowInfo refills all of these from the local database after every successful report.
	 * tag is the exception: each action sets it right before saveUser, and
	 * ProcessService.onPreExecute snapshots it. The 3Digit variants hold the same amounts with
	 * thousands separators, for display only.
	 */
	private String imei,
	ranandehCode,
	ajansCode, 
	internalCode,
	tag,
	name, 
	family,
	lastLat,
	lastLong, 
	mobile,
	status1,
	status2,
	bedehi,
	bedehi3Digit,
	sharj = "0",
	sharj3Digit,
	mosafer,
	masir,
	alarm,
	price,
	price3Digit,
	ezafi,
	extra1;

	/**
	 * The station fields also come from the database. istgahInternalCode is set only by
	 * istgahSelectItem and is never cleared here, so once a station has been picked it goes with
	 * every later report.
	 */
	private String istgah_no,
	istgah_nobat,
	istgah_extra,
	tabadolStatus,
	tabadolIstgahName,
	istgahInternalCode;

	//----  Variable for timer
	private long startTime = System.currentTimeMillis();
	/**
	 * Once true, the timer stops its periodic reports, and the next ProcessService result finishes
	 * the activity and ends the process.
	 */
	private boolean isFinish = false;
	/**
	 * One dialog slot shared by every dialog in this activity. Most builders dismiss and null the
	 * dialog held here before replacing it, so only one of those dialogs is open at a time.
	 */
	private CustomDialog myCustomDialog = null;
	/**
	 * Seconds left before a showing progress dialog is dropped as timed out. The timer counts it
	 * down while the dialog is visible and resets it to 21 otherwise.
	 */
	private int downCounter = 21;
	//----  Variable for back pressed
	private Boolean isExit = false;

	//--- Variables for google map
	private GoogleMap myMap;
	/**
	 * Lets only the first accepted location fix move the camera, so later fixes do not pull the
	 * view away from where the user has panned.
	 */
	private Boolean firstTime = true;
	/**
	 * Assigned only inside myNotify, so it stays null until the first notification is posted.
	 */
	private NotificationManager notificationManager;

	//-------- Variables for Android Side Navigation ---------//
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private String[] mPlanetTitles;
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;

	//-------- Variables for Views Components ---------//
	private AutoResizeTextView txtWelcom, txtStatus, txtBedehi, txtMosafer, txtMasir, txtPrice, txtErrorMsg, txtTimer;
	private TextView txtSearch;
	private Typeface face;

	//---------- Variables for Repeating Timer  -----------------------//
	private AlarmBroadcastReceiver alarmBroadcastReceiver;

	//---------- Variables for Google location service  -----------------------//
	private Criteria myCriteria;


	//- - - - - - - - - - - - - - - - - - - - - - - Code Start - - - - - - - - - - - - - - - - - - - - - - -//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(getString(R.string.shahab_debug_message), "Main onCreare Start");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_with_map);
		// Allows all operations on the main thread by relaxing the thread policy, so StrictMode no
		// longer flags disk or network access made from UI callbacks.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		myFunctions = new MyFunctions();
		userFunction = new UserFunctions(getApplicationContext());
		animScale = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
		shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		myProgressDialog = new ProgressDialog(this);

		txtWelcom = (AutoResizeTextView) findViewById(R.id.welcom);
		txtStatus = (AutoResizeTextView) findViewById(R.id.status);
		txtBedehi = (AutoResizeTextView) findViewById(R.id.bedehi);
		txtMosafer = (AutoResizeTextView) findViewById(R.id.mosafer);
		txtMasir = (AutoResizeTextView) findViewById(R.id.masir);
		txtPrice = (AutoResizeTextView) findViewById(R.id.price);
		txtErrorMsg = (AutoResizeTextView) findViewById(R.id.errorMsg);
		txtTimer = (AutoResizeTextView) findViewById(R.id.timer);
		txtSearch = (TextView) findViewById(R.id.geo_search_result_text);

		face = Typeface.createFromAsset(getAssets(), "fonts/BZAR.TTF");
		txtWelcom.setTypeface(face);
		txtStatus.setTypeface(face);
		txtBedehi.setTypeface(face);
		txtMosafer.setTypeface(face);
		txtPrice.setTypeface(face);
		txtErrorMsg.setTypeface(face);

		//= = = = = = = = = = = = = = Geo Autocomplete Address Search = = = = = = = = = = = = = = = = =
		Log.d(getString(R.string.shahab_debug_message), "Geo Autocomplete Address Search");
		geo_autocomplete_clear = (ImageView) findViewById(R.id.geo_autocomplete_clear);
		geo_autocomplete = (DelayAutoCompleteTextView) findViewById(R.id.geo_autocomplete);
		// THRESHOLD is 2, so the adapter is asked for suggestions only once at least two
		// characters have been typed.
		geo_autocomplete.setThreshold(THRESHOLD);
		geo_autocomplete.setAdapter(new GeoAutoCompleteAdapter(this)); // 'this' is Activity instance
		geo_autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> adapterView, View view, int position, long id) {
				Log.d(getString(R.string.shahab_debug_message), "Go to address on map");
				// Hides the soft keyboard from whichever view holds focus, so the map is visible
				// once the camera moves.
				View myView = getCurrentFocus();
				if (myView != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
				}
				GeoSearchResult result = (GeoSearchResult) adapterView.getItemAtPosition(position);
				geo_autocomplete.setText(result.getAddress());
				if (myMap != null) {
					// Only one search marker is kept: the previous one is removed before the new
					// result is placed.
					if (searchLocationMarker != null) {
						searchLocationMarker.remove();
					}
					LatLng searchLatLng = new LatLng(result.getLatLng().latitude, result.getLatLng().longitude);
					MarkerOptions mOption = new MarkerOptions();
					mOption.position(searchLatLng).title(result.getAddress());
					searchLocationMarker = myMap.addMarker(mOption);
					// Zoom level 15 frames the chosen address at street level. The same level is
					// used for the start-up position in onCreate.
					myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(searchLatLng, 15));
				}
			}
		});
		geo_autocomplete.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void afterTextChanged(Editable s){
				// The clear button is shown only while the field holds text. Tapping it empties
				// the field, which in turn hides the button again.
				if(s.length() > 0)
					geo_autocomplete_clear.setVisibility(View.VISIBLE);
				else
					geo_autocomplete_clear.setVisibility(View.GONE);
			}
		});
		geo_autocomplete_clear.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				geo_autocomplete.setText("");
			}
		});

		Log.d(getString(R.string.shahab_debug_message), "Menu");

		//= = = = = = = = = = = = = = Power management = = = = = = = = = = = = = = = =
		Log.d(getString(R.string.shahab_debug_message), "Power Management Off");
		// Keeps the screen on while this window is visible, so the map and the timer stay on
		// display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		//= = = = = = = = = = = = = = Start Alarm = = = = = = = = = = = = = =
		Log.d(getString(R.string.shahab_debug_message), "Start Alarm Broadcast Receiver");
		alarmBroadcastReceiver = new AlarmBroadcastReceiver();
		// The receiver gets its callback before SetAlarm runs, so each alarm can trigger a routine
		// report through myInterface. myInterface is a field initialized at construction, so it is
		// already non-null here.
		alarmBroadcastReceiver.setInterface(myInterface);
		startRepeatingTimer(null);


		//= = = = = = = = = = = = = = Google Map Define = = = = = = = = = = = = = =
		Log.d(getString(R.string.shahab_debug_message), "Google Map Define");
		final LatLng LATLNG_IRAN = new LatLng(32.379961, 54.005356);

		// Everything that follows depends on this check. Without Play services there is no map, no
		// initial report, no timer, and notificationManager stays null.
		if  (isGooglePlayServicesAvailable()) {
			SupportMapFragment myMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			// If the fragment yields no map, the else branch below is skipped. The first report
			// and the counting timer then never start from onCreate.
			myMap = myMapFragment.getMap();

			myCriteria = new Criteria();
			myCriteria.setAccuracy(Criteria.ACCURACY_FINE);

			// Kept for onResume, which registers this activity for location updates with
			// myCriteria.
			myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (myMap == null) {
				Log.e(getString(R.string.shahab_debug_message), "myMap should not be null");
			}
			else {
				myMap.setMyLocationEnabled(true);

				try {
					MapsInitializer.initialize(getApplicationContext()); 
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				}

				myMap.addMarker(new MarkerOptions().position(LATLNG_IRAN).title("ایران"));
				myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				myMap.setTrafficEnabled(true);

				Log.d(getString(R.string.shahab_debug_message), "Notification Define");
				myNotify(getString(R.string.main_noti_title), getString(R.string.main_noti_text), false);

				Log.d(getString(R.string.shahab_debug_message), "Show Info");
				// Must run before the welcome text and the camera move below, because those read
				// ranandehCode, name, family, lastLat and lastLong from the fields this call
				// fills.
				getAndShowInfo();

				//----------- Start Work With Server ----------//
				tag = "0"; 
				// The first routine report, sent as soon as the screen is set up.
				saveUser();

				// --------------------- Show Animations --------------------- //
				Log.d(getString(R.string.shahab_debug_message), "Animations");
				txtWelcom.setText(ranandehCode + " - " + name + " " + family + getString(R.string.main_welcom));
				txtWelcom.startAnimation(shake);
				myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LATLNG_IRAN, 4));
				// Moves the camera to the last stored coordinates. A stored value that is not a
				// number, such as the text "null", makes parseDouble throw here.
				myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lastLat), Double.parseDouble(lastLong)), 15));

				//---------- Start timer for counting ------//
				Log.d(getString(R.string.shahab_debug_message), "Start Timer");
				// The runnable re-posts itself every second, so one post here starts the counting
				// loop, which runs until onDestroy removes it.
				timerHandler.postDelayed(timerRunnable, 1000);

				//---------- Show Alert low sharj ------//
				Log.d(getString(R.string.shahab_debug_message), "Show low sharj");
				// Warns when the stored balance is below 1000. For example, sharj "850" opens the
				// dialog showing sharj3Digit "850", while "12000" opens nothing.
				if (Integer.parseInt(sharj) < 1000) {
					if (myCustomDialog != null) {
						if (myCustomDialog.isShowing()) {
							myCustomDialog.dismiss();
						}
						myCustomDialog = null;
					}
					CustomDialog.Builder customBuilder = new CustomDialog.Builder(this)
					.setTitle(getString(R.string.main_hint))
					.setTitleColor(getResources().getColor(R.color.header))
					.setMessage(String.format(getString(R.string.main_low_sharj) + getString(R.string.main_lastsharj) + "%s \n", sharj3Digit))
					.setPositiveButton(getString(R.string.main_dialog_close),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
					myCustomDialog = customBuilder.create();
					myCustomDialog .setCancelable(true);
					myCustomDialog .show();	
				}

			}
		} 
	}





	// - - - - - - - - - - - - - Repeating timer code - - - - - - - - - - - - - - -

	// Start Repeating timer
	public void startRepeatingTimer(View view) {
		// The View parameter matches the signature Android uses for onClick handlers declared in
		// XML layouts. Calls in this class pass null.
		Context context = this.getApplicationContext();
		if(alarmBroadcastReceiver != null){
			alarmBroadcastReceiver.SetAlarm(context);
		}else{
			Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
		}
	}

	// Cancel Repeating timer
	public void cancelRepeatingTimer(View view) {
		// Called from onPause, onDestroy and both exit paths, so the repeating alarm stops
		// whenever the activity goes away.
		Context context = this.getApplicationContext();
		if(alarmBroadcastReceiver != null){
			alarmBroadcastReceiver.CancelAlarm(context);
		}else{
			Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
		}
	}

	// This call will be happen only once!
	public void onetimeTimer(View view) {
		Context context = this.getApplicationContext();
		if(alarmBroadcastReceiver != null){
			alarmBroadcastReceiver.setOnetimeTimer(context);
		}else{
			Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
		}
	}
	// - - - - - - - - - - - - - End Repeating timer code - - - - - - - - - - - -




	//- - - - - - - - - - - - - - - - - Menu code - - - - - - - - - - - - - - - - -
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(getString(R.string.shahab_debug_message),"Create Options Menu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// Kept so that getAndShowInfo can toggle items later. Until this runs, myMenu is null and
		// those toggles are skipped.
		myMenu = menu;
		// Every state-dependent item starts out disabled. The getAndShowInfo call below then
		// enables the ones the current status1 and status2 allow, so the menu matches the record
		// from its first display.
		myMenu.findItem(R.id.menu_amadeh).setEnabled(false);
		myMenu.findItem(R.id.menu_ghayeb).setEnabled(false);
		myMenu.findItem(R.id.menu_sokhtgiri).setEnabled(false);
		myMenu.findItem(R.id.menu_hozoori).setEnabled(false);
		myMenu.findItem(R.id.menu_service_end).setEnabled(false);
		myMenu.findItem(R.id.menu_logout).setEnabled(false);
		myMenu.findItem(R.id.menu_quit).setEnabled(false);

		getAndShowInfo();

		return true;
	}

	private void updateMenuTitles() {

	}

	public void showPopup(View v) {
		this.openOptionsMenu();
	}

	private void pay(String ranandehCode) {
		// Builds a fixed payment of 7000. The same amount is sent as the string "7000" in
		// onSuccess, so the two values have to change together.
		Payment payment = new PaymentBuilder()
		.setMerchantID("YOUR_MERCHANT_ID")
		.setAmount(7000)
		.setDescription("شارژ سامانه رانندگان")
		.setEmail("payments@example.com")
		.setMobile("09000000000")
		.create();

		ZarinPal.pay(this, payment, new OnPaymentListener() {

			@Override
			public void onSuccess(String refID) {
				// Records the top-up against internalCode with the payment reference, then reports
				// success in a toast and in the error line.
				userFunction.sharjRanandehByCode(internalCode, "7000", refID);

				Toast.makeText(MainWithMap.this, "پرداخت با موفقیت انجام شد\nکد پیگیری: " + refID, Toast.LENGTH_LONG).show();
				Log.wtf("TAG", "::ZarinPal::  RefId: " + refID);
				txtErrorMsg.setText("پرداخت با موفقیت انجام شد\nکد پیگیری: "+ refID);
			}
			@Override
			public void onFailure(ZarinPalError error) {
				String errorMessage = "";

				// Maps the four known payment errors to messages. Any other value leaves
				// errorMessage empty, so the toast and the label show only the error prefix.
				switch (error) {
				case INVALID_PAYMENT:
					errorMessage = "پرداخت تایید نشد";
					break;
				case USER_CANCELED:
					errorMessage = "پرداخت توسط کاربر متوقف شد";
					break;
				case NOT_ENOUGH_DATA:
					errorMessage = "اطلاعات پرداخت کافی نیست";
					break;
				case UNKNOWN:
					errorMessage = "خطای ناشناخته";
					break;
				default:
					break;
				}

				Toast.makeText(MainWithMap.this, "خطا!!!\n" + errorMessage, Toast.LENGTH_LONG).show();
				Log.wtf("TAG", "::ZarinPal::  ERROR: " + errorMessage);
				txtErrorMsg.setText("خطا!!!\n" + errorMessage);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = false;
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.menu_amadeh:
			// A bedehi ending in 'S' blocks the station selection and shows the main_saghf notice
			// instead. getAndShowInfo colours the same state red on the panel.
			if (bedehi.charAt(bedehi.length()-1)=='S') {
				if (myCustomDialog != null) {
					if (myCustomDialog.isShowing()) {
						myCustomDialog.dismiss();
					}
					myCustomDialog = null;
				}
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(this)
				.setTitle(getString(R.string.main_hint))
				.setTitleColor(getResources().getColor(R.color.header))
				.setMessage(getString(R.string.main_saghf) + "\n")
				.setPositiveButton(getString(R.string.main_dialog_close),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				myCustomDialog = customBuilder.create();	
				myCustomDialog.setCancelable(true);
				myCustomDialog.show();	
			}
			else {
				// Flag 3 asks ProcessIstgah for the permitted stations as a selectable list.
				// Picking one sends a tag "100" report through istgahSelectItem.
				new ProcessIstgah().execute(3);

			}
			itemSelected = true;
			break;

		case R.id.menu_sokhtgiri:
			// These branches only set the action code, and in one case the price, before saveUser.
			// The code string travels unchanged to saveRanandeh.
			tag = "2"; 
			saveUser();
			itemSelected = true;
			break;

		case R.id.menu_hozoori:
			tag = "9";
			// Zeroes price before the report, because ProcessService sends the current price field
			// with the code.
			price = "0";
			saveUser();
			itemSelected = true;
			break;

		case R.id.menu_service_end:
			endServiceDialog();
			itemSelected = true;
			break;

		case R.id.menu_ghayeb:
			tag = "3";
			saveUser();
			itemSelected = true;
			break;

		case R.id.menu_logout:
			quit(true);
			itemSelected = true;
			break;

		case R.id.menu_quit:
			quit(false);
			itemSelected = true;
			break;

		case R.id.menu_help:
			tag = "8";
			saveUser();
			itemSelected = true;
			break;

		case R.id.menu_istgahha:
			// Flag 2 fetches the permitted list but shows it read-only. Flag 0 in the next case
			// fetches every station.
			new ProcessIstgah().execute(2);
			itemSelected = true;
			break;

		case R.id.menu_istgahha_all:
			new ProcessIstgah().execute(0);
			itemSelected = true;
			break;

		case R.id.menu_info:
			if (myCustomDialog != null) {
				if (myCustomDialog.isShowing()) {
					myCustomDialog.dismiss();
				}
				myCustomDialog = null;
			}
			// The info dialog shows a single formatted entry. Its four counts come from static
			// MyFunctions counters that both AsyncTasks increment, and the send and receive totals
			// get a "k" suffix.
			ArrayList<Istgah> listIstgahha=new ArrayList<Istgah>();
			listIstgahha.add(new Istgah(String.format(getString(R.string.app_name) + "\n" + 
					getString(R.string.main_ersal_ok) + "%d " + getString(R.string.main_ersal_error) + "%d \n" +
					getString(R.string.main_daryaft_ok) +  "%d " + getString(R.string.main_daryaft_error) + "%d \n" +
					getString(R.string.main_ersal) + "%dk " + getString(R.string.main_daryaft) + "%dk \n" +
					getString(R.string.login_imei) + " %s \n %s \n %s \n \n" +
					getString(R.string.main_lat) + " %s \n" +
					getString(R.string.main_long) + " %s \n" +
					getString(R.string.main_locale) + " %s \n" +
					getString(R.string.main_lastsharj) + "%s \n \n" +
					getString(R.string.main_lastaddress) + " %s \n",  
					MyFunctions.dataSendOkCount,
					MyFunctions.dataSendErrorCount,
					MyFunctions.dataReceiveOkCount,
					MyFunctions.dataReceiveErrorCount,
					MyFunctions.dataSend,
					MyFunctions.dataReceive,
					imei, myFunctions.getAndroidVersionOS(), myFunctions.getAndroidVersionProgram(), 
					lastLat,
					lastLong, getApplicationContext().getResources().getConfiguration().locale, 
					sharj3Digit, masir)));

			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this)
			.setTitle(getString(R.string.menu_info))
			.setTitleColor(getResources().getColor(R.color.header))
			.setShowEditScroll(false, true)
			.setScrollMessage(listIstgahha)
			.setPositiveButton(getString(R.string.main_dialog_close),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			myCustomDialog = customBuilder.create();	
			myCustomDialog.setCancelable(true);
			myCustomDialog.show();	
			itemSelected = true;
			break;

		case R.id.menu_sharj:
			txtErrorMsg.setText("در حال انتقال به صفحه پرداخت , لطفا صبر کنید ...");
			pay(ranandehCode);
			itemSelected = true;
			break;

		case R.id.menu_setting:
			Toast.makeText(getApplicationContext(), getString(R.string.main_nop), Toast.LENGTH_LONG).show();
			itemSelected = true;
			break;

		case R.id.menu_change_password:
			// The password screen gets imei and internalCode through extras rather than reading
			// the database itself.
			Intent chgpass = new Intent (getApplicationContext(), ChangePassword.class);
			chgpass.putExtra("imei", imei);
			chgpass.putExtra("internalcode", internalCode);
			startActivity(chgpass);
			itemSelected = true;
			break;

		case R.id.menu_minimize:
			// Sends the task to the background without finishing it, so the timer, alarm and
			// location updates keep running.
			moveTaskToBack(true);
			Toast.makeText(getApplicationContext(), getString(R.string.main_minimize), Toast.LENGTH_LONG).show();
			itemSelected = true;
			break;

		default:
			break;
		}

		// Returns true for every item handled above and leaves unknown items to the framework.
		if (itemSelected) {
			return itemSelected;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	public void istgahSelectItem(Istgah istgah) {
		Log.d(getString(R.string.shahab_debug_message),"Select Item");
		tag = "100";
		// The chosen station's code is stored before saveUser, because ProcessService reads
		// istgahInternalCode when it sends the report.
		istgahInternalCode = istgah.istgahInternalCode;
		saveUser();

	}

	/**
	 * Asks for confirmation before leaving. The dialog cannot be cancelled, so the user must
	 * choose one of the two buttons.
	 */
	private void quit(boolean withGhayeb) {

		if (myCustomDialog != null) {
			if (myCustomDialog.isShowing()) {
				myCustomDialog.dismiss();
			}
			myCustomDialog = null;
		}
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this)
		.setTitle(getString(R.string.main_dialog_exit_header))
		.setTitleColor(getResources().getColor(R.color.header))
		.setMessage(getString(R.string.main_dilog_exit))
		.setPositiveButton(getString(R.string.main_dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// isFinish is set on both paths. With withGhayeb, the exit waits until the tag "3"
				// report comes back and ProcessService.onPostExecute sees the flag. Without it,
				// the exit happens right away.
				isFinish = true;
				if (withGhayeb) {
					tag = "3"; 
					saveUser();
				}
				else {
					Log.d(getString(R.string.shahab_debug_message), "Finish ! ------------------------------------------");
					// Finishes the activity, removes both notifications and stops the alarm before
					// System.exit ends the process, so nothing is left scheduled after exit.
					finish();
					notificationManager.cancelAll();
					cancelRepeatingTimer(null);
					System.exit(0);
					Log.d(getString(R.string.shahab_debug_message), "Never reached ! -----------------------------------");
				}
			}
		})
		.setNegativeButton(getString(R.string.main_dialog_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		myCustomDialog = customBuilder.create();	
		myCustomDialog.setCancelable(false);
		myCustomDialog.show();	
	}

	//  Back Key Press for 2 times 
	@Override
	public void onBackPressed() {

		// The first press shows a hint and opens a 3000 ms window. For example, presses at 0 ms
		// and 1500 ms send the task to the back, while a press at 4000 ms only shows the hint
		// again. The activity is never finished here.
		if(isExit){
			moveTaskToBack(true);
			Toast.makeText(getApplicationContext(), getString(R.string.main_minimize), Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(this,  getString(R.string.main_back_again), Toast.LENGTH_SHORT).show();
			isExit = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 3000);
		}
	}

	// On Pause Activity
	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing is true only when the activity is really ending, not when another screen
		// covers it. Background work therefore survives ordinary pauses.
		if(isFinishing()){
			//Cancel The Notification
			notificationManager.cancelAll();
			//Stop The Alarm
			cancelRepeatingTimer(null);
		}
	}

	// On Resume Activity
	@Override
	protected void onResume() {
		super.onResume();
		// Play services are checked again on every resume, because they can change while the app
		// is in the background.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if(resultCode == ConnectionResult.SUCCESS){
			// A minimum time and distance of 0 deliver every fix. The null looper makes callbacks
			// arrive on the calling thread's looper, which is the main thread here.
			myLocationManager.requestLocationUpdates(0, 0, myCriteria, this, null);

			if (myMap != null) {
				// Installing this activity as the location source makes the map call activate,
				// which supplies the listener that onLocationChanged forwards fixes to.
				myMap.setLocationSource(this);
			}
		}
		else{
			GooglePlayServicesUtil.getErrorDialog(resultCode, this, RQS_GooglePlayServices).show();
		}
	}

	// On Destroy Activity
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//Cancel The Notification (none was posted without Play services or the map)
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		//Stop The Alarm
		cancelRepeatingTimer(null);
		//Stop The Timer and the Location Updates
		timerHandler.removeCallbacks(timerRunnable);
		if (myLocationManager != null) {
			myLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}



	//  - - - - - - - - - - - - - - - - - - - - - " Notifications " - - - - - - - - - - - - - - - - - - - - -
	private void myNotify(String notificationTitle, String notificationMessage, boolean isAddress){
		Log.i(getString(R.string.shahab_debug_message), "My Notify");
		Intent programIntent = new Intent(this,MainWithMap.class);
		programIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Tapping either notification reopens this activity through CLEAR_TOP and SINGLE_TOP,
		// reusing the existing instance on top of the task instead of stacking a new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext() ,  0, programIntent , 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.notification_icon)
		.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.taxi))
		.setContentTitle(notificationTitle)
		.setContentText(notificationMessage)
		.setOngoing(true)
		.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		.setContentIntent(pendingIntent);

		notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The two ids keep the notifications apart. The address notice (8888) can be dismissed by
		// a tap, while the status notice (9999) stays, and posting one does not replace the other.
		// Both are ongoing, so cancelAll is what clears them.
		if (isAddress) {
			mBuilder.setAutoCancel(true);
			notificationManager.notify(8888, mBuilder.build());
		}
		else {
			mBuilder.setAutoCancel(false);
			notificationManager.notify(9999, mBuilder.build());
		}
	}

	private boolean isGooglePlayServicesAvailable() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if (status == ConnectionResult.SUCCESS) {
			Log.i(getString(R.string.shahab_debug_message), "Google Play Services are Available");
			return true;
		} else {
			Log.e(getString(R.string.shahab_debug_message), "Google Play Services are not Available");
			return false;
		}
	}



	//- - - - - - - - - - - - - - - - - - - - - - - Functions - - - - - - - - - - - - - - - - - - - - - - -

	public void sendReceiveData() {
		// A public entry point for a routine tag "0" report.
		tag = "0";
		saveUser();
	}

	/**
	 * Each call starts a new ProcessService. The tag in force at its onPreExecute is the code that
	 * gets sent.
	 */
	private void saveUser() {
		Log.d(getString(R.string.shahab_debug_message), "saveUser");

		//--- save user to server ---//
		new ProcessService().execute();
	}

	private void startServiceDialog () {
		// Stops the sound started by the alarm dialog, because this dialog follows directly after
		// that dialog's Yes button.
		myFunctions.mySoundStop();
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this)
		.setTitle(getString(R.string.main_dialog_masir_title))
		.setTitleColor(getResources().getColor(R.color.header))
		.setMessage(getString(R.string.main_lastmosafer) + " \n " + 
				mosafer + " \n " +
				getString(R.string.main_lastaddress) + " \n " +
				masir + " \n " +
				getString(R.string.main_dialog_masir_select))
				.setPositiveButton(getString(R.string.main_dialog_service_ok), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The two buttons answer with codes 6 and 7. The dialog cannot be
						// cancelled, so one of them is always sent.
						tag = "6"; 
						saveUser();
					}
				})
				.setNegativeButton(getString(R.string.main_dialog_service_cancel), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						tag = "7"; 
						saveUser();
					}
				});
		myCustomDialog = customBuilder.create();	
		myCustomDialog .setCancelable(false);
		myCustomDialog .show();	
	}

	private void endServiceDialog () {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this)
		.setTitle(getString(R.string.main_dialog_end_service_title))
		.setTitleColor(getResources().getColor(R.color.header))
		.setMessage(getString(R.string.main_dialog_end_service_message))
		.setShowEditScroll(true, false)
		.setPositiveButton(getString(R.string.main_dialog_sabt), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An empty or non-numeric price counts as too small.
				int enteredPrice = 0;
				try {
					// An empty or non-numeric entry leaves enteredPrice at 0. Values too large for
					// an int also throw here and end up as 0.
					enteredPrice = Integer.parseInt(myCustomDialog.getEdit());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// For example, "1500" is refused with a toast, while "25000" is accepted and
				// stored as the price sent with tag "13".
				if (enteredPrice < 2000) {
					Toast.makeText(MainWithMap.this, getString(R.string.main_small_number), Toast.LENGTH_SHORT).show();
				}
				else {
					dialog.dismiss();
					price = myCustomDialog .getEdit();
					tag = "13"; 
					saveUser();
				}
			}
		 })
		.setNegativeButton(getString(R.string.main_dialog_nosabt), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		myCustomDialog = customBuilder.create();	
		myCustomDialog .setCancelable(false);
		myCustomDialog .show();	
		// Forces the keyboard open for the price field. The window is taken after show so that the
		// dialog exists.
		myCustomDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}

	private void getAndShowInfo() {
		DatabaseHandler db = new DatabaseHandler(getApplicationContext());
		// A missing key gives null, and String.valueOf then stores the text "null" in these fields
		// rather than a null reference.
		HashMap user = db.getUserDetails();
		internalCode = String.valueOf(user.get(MyFunctions.KEY_INTERNALCODE));
		ajansCode = String.valueOf(user.get(MyFunctions.KEY_AJANS_CODE));
		ranandehCode = String.valueOf(user.get(MyFunctions.KEY_RANANDEHCODE));
		name = String.valueOf(user.get(MyFunctions.KEY_NAME));
		family = String.valueOf(user.get(MyFunctions.KEY_FAMILY));
		lastLat = String.valueOf(user.get(MyFunctions.KEY_LASTLAT));
		lastLong = String.valueOf(user.get(MyFunctions.KEY_LASTLONG));
		status1 = String.valueOf(user.get(MyFunctions.KEY_STATUS1));
		status2 = String.valueOf(user.get(MyFunctions.KEY_STATUS2));
		mobile = String.valueOf(user.get(MyFunctions.KEY_MOBILE));
		bedehi = String.valueOf(user.get(MyFunctions.KEY_BEDEHI));
		imei = String.valueOf(user.get(MyFunctions.KEY_IMEI));
		ezafi = String.valueOf(user.get(MyFunctions.KEY_EZAFI));
		mosafer = String.valueOf(user.get(MyFunctions.KEY_MOSAFER));
		masir = String.valueOf(user.get(MyFunctions.KEY_MASIR));
		alarm = String.valueOf(user.get(MyFunctions.KEY_ALARM));
		price = String.valueOf(user.get(MyFunctions.KEY_PRICE));
		sharj = String.valueOf(user.get(MyFunctions.KEY_SHARJ));

		istgah_no = String.valueOf(user.get(MyFunctions.KEY_IstgahNo));
		istgah_nobat = String.valueOf(user.get(MyFunctions.KEY_IstgahNobat));
		istgah_extra = String.valueOf(user.get(MyFunctions.KEY_IstgahExtra));
		tabadolStatus = String.valueOf(user.get(MyFunctions.KEY_TABADOL_STATUS));
		tabadolIstgahName = String.valueOf(user.get(MyFunctions.KEY_TABADOL_ISTGAH_NAME));
		extra1 = String.valueOf(user.get(MyFunctions.KEY_EXTRA1));

		//---- Convert to 3-Digit number -----//
		try {
			// Strips the 'S' suffix before grouping. For example, "150000S" shows as "150,000" and
			// "42000" as "42,000". A value that does not parse, such as "null", is shown as it is.
			if (bedehi.charAt(bedehi.length()-1)=='S') {
				bedehi3Digit = String.format("%,d", Long.parseLong(bedehi.substring(0, bedehi.length()-1)));
			}
			else {
				bedehi3Digit = String.format("%,d", Long.parseLong(bedehi));
			}
		} catch (NumberFormatException e) {
			bedehi3Digit = bedehi;
			e.printStackTrace();
		}
		try {
			sharj3Digit = String.format("%,d", Long.parseLong(sharj));
		} catch (NumberFormatException e) {
			sharj3Digit = sharj;
			e.printStackTrace();
		}
		try {
			price3Digit = String.format("%,d", Long.parseLong(price));
		} catch (NumberFormatException e) {
			price3Digit = price;
			e.printStackTrace();
		}


		updateMenuTitles();
		//--- show on the panel ------//
		if (bedehi.charAt(bedehi.length()-1)=='S') {
			txtBedehi.setTextColor(getResources().getColor(R.color.header_red_color_from));
			txtBedehi.setText(getString(R.string.main_lastbedehi) + " " + bedehi3Digit + " " +getString(R.string.main_saghf)  +  "  " + getString(R.string.main_lastsharj) + sharj3Digit);
		}
		else {
			txtBedehi.setTextColor(getResources().getColor(R.color.black));
			txtBedehi.setText(getString(R.string.main_lastbedehi) + " " + bedehi3Digit + "  " + getString(R.string.main_lastsharj) + sharj3Digit);
		}

		txtMosafer.setText(getString(R.string.main_lastmosafer) + " " + mosafer);
		txtMasir.setText(getString(R.string.main_lastaddress) + " " + masir);
		txtPrice.setText(getString(R.string.main_lastprice) + " " + price3Digit);
		String txt = "";

		// status1 picks the base text: 0, positive or negative. status2 then refines it. Only the
		// three bands of status1 are guarded by this order, and later blocks can overwrite txt.
		if(Integer.valueOf(status1)==0){
			txt = getString(R.string.main_status_ghayeb);
			txtStatus.setBackgroundResource(R.drawable.rounded_corner_yellow);
			txtStatus.setTextColor(getResources().getColor(R.color.black));
			if (myMenu != null) {
				myMenu.findItem(R.id.menu_amadeh).setEnabled(true);
				myMenu.findItem(R.id.menu_ghayeb).setEnabled(false);
				myMenu.findItem(R.id.menu_sokhtgiri).setEnabled(false);
				myMenu.findItem(R.id.menu_hozoori).setEnabled(false);
				myMenu.findItem(R.id.menu_service_end).setEnabled(false);
				myMenu.findItem(R.id.menu_quit).setEnabled(true);
				myMenu.findItem(R.id.menu_logout).setEnabled(true);
			}
		}
		// A positive status1 shows the queue position (istgah_nobat) and the station number
		// (istgah_no).
		if(Integer.valueOf(status1)>0){
			txt = getString(R.string.main_status_amadeh) + istgah_nobat + " " + getString(R.string.main_istgah) + " " + istgah_no;
			// Each status2 pair used here differs by 16: 2 and 18, 1 and 17, 4 and 20. The check
			// for 16 and above further down adds the help text to whichever base text was chosen.
			if(Integer.valueOf(status2)==2 || Integer.valueOf(status2)==18){
				txt += getString(R.string.main_status_sokhtgiri);
				txtStatus.setBackgroundResource(R.drawable.rounded_corner_gray);
				txtStatus.setTextColor(Color.BLACK);
				if (myMenu != null) {
					myMenu.findItem(R.id.menu_amadeh).setEnabled(true);
					myMenu.findItem(R.id.menu_ghayeb).setEnabled(false);
					myMenu.findItem(R.id.menu_sokhtgiri).setEnabled(false);
					myMenu.findItem(R.id.menu_hozoori).setEnabled(true);
					myMenu.findItem(R.id.menu_service_end).setEnabled(false);
					myMenu.findItem(R.id.menu_logout).setEnabled(true);
				}
			}
			else {
				txtStatus.setBackgroundResource(R.drawable.rounded_corner_green);
				txtStatus.setTextColor(Color.BLACK);
				if (myMenu != null) {
					myMenu.findItem(R.id.menu_amadeh).setEnabled(false);
					myMenu.findItem(R.id.menu_ghayeb).setEnabled(true);
					myMenu.findItem(R.id.menu_sokhtgiri).setEnabled(true);
					myMenu.findItem(R.id.menu_hozoori).setEnabled(true);
					myMenu.findItem(R.id.menu_service_end).setEnabled(false);
					myMenu.findItem(R.id.menu_logout).setEnabled(true);
				}
			}
		}
		if(Integer.valueOf(status1)<0){
			txt = getString(R.string.main_status_service);
			txtStatus.setBackgroundResource(R.drawable.rounded_corner_blue);
			txtStatus.setTextColor(Color.YELLOW);
			if (myMenu != null) {
				myMenu.findItem(R.id.menu_amadeh).setEnabled(false);
				myMenu.findItem(R.id.menu_ghayeb).setEnabled(false);
				myMenu.findItem(R.id.menu_sokhtgiri).setEnabled(false);
				myMenu.findItem(R.id.menu_hozoori).setEnabled(false);
				myMenu.findItem(R.id.menu_service_end).setEnabled(true);
				myMenu.findItem(R.id.menu_logout).setEnabled(false);
			}
		}

		// These two blocks assign txt instead of appending to it, so their text replaces whatever
		// the status1 checks built. They also disable every state-dependent item, logout included.
		if(Integer.valueOf(status2)==1 || Integer.valueOf(status2)==17){
			txt = getString(R.string.main_status_daryaft_address);
			txtStatus.setBackgroundResource(R.drawable.rounded_corner_light_blue);
			txtStatus.setTextColor(Color.BLACK);
			if (myMenu != null) {
				myMenu.findItem(R.id.menu_amadeh).setEnabled(false);
				myMenu.findItem(R.id.menu_ghayeb).setEnabled(false);
				myMenu.findItem(R.id.menu_sokhtgiri).setEnabled(false);
				myMenu.findItem(R.id.menu_hozoori).setEnabled(false);
				myMenu.findItem(R.id.menu_service_end).setEnabled(false);
				myMenu.findItem(R.id.menu_logout).setEnabled(false);
			}
		}
		if(Integer.valueOf(status2)==4 || Integer.valueOf(status2)==20){
			txt = getString(R.string.main_status_service_masir);
			txtStatus.setBackgroundResource(R.drawable.rounded_corner_light_blue);
			txtStatus.setTextColor(Color.BLACK);
			if (myMenu != null) {
				myMenu.findItem(R.id.menu_amadeh).setEnabled(false);
				myMenu.findItem(R.id.menu_ghayeb).setEnabled(false);
				myMenu.findItem(R.id.menu_sokhtgiri).setEnabled(false);
				myMenu.findItem(R.id.menu_hozoori).setEnabled(false);
				myMenu.findItem(R.id.menu_service_end).setEnabled(false);
				myMenu.findItem(R.id.menu_logout).setEnabled(false);
			}
		}

		// Appended after every other status check, so the help text survives the overriding blocks
		// above.
		if(Integer.valueOf(status2)>=16){
			txt += " " + getString(R.string.main_status_help);
		}

		if(Integer.valueOf(tabadolStatus)>0){
			// The station name is wrapped in a red font tag, which Html.fromHtml below renders as
			// coloured text in txtStatus.
			txt += " <font color=#ff0000>" + tabadolIstgahName + "</font>";
		}

		txtStatus.setText(Html.fromHtml(getString(R.string.main_laststatus) + " " +txt));

		// Alarm 1 is acted on each time getAndShowInfo runs with that stored value, so every
		// successful report that returns alarm 1 raises the dialog again.
		if( Integer.valueOf(alarm)==1) {
			// The price is zeroed before the answer is sent, so the tag 4 or 5 report carries 0.
			price = "0";
			//---- Dismiss the old dialog --------//
			if (myCustomDialog != null) {
				if (myCustomDialog.isShowing()) {
					myCustomDialog.dismiss();
				}
				myCustomDialog = null;
			}
			// Posts the address as the separate, tap-dismissable notification, leaving the status
			// notification untouched.
			myNotify(getString(R.string.main_noti_title), getString(R.string.main_lastmosafer) + " \n " + 
					mosafer + " \n " +
					getString(R.string.main_lastaddress) + " \n " +
					masir, true);
			Intent intent = new Intent(getApplicationContext(), MainWithMap.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Brings this activity to the front, so the dialog below is visible even if the task
			// was in the background.
			startActivity(intent);

			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this)
			.setTitle(getString(R.string.main_dilog_service))
			.setTitleColor(getResources().getColor(R.color.header))
			.setMessage(getString(R.string.main_lastmosafer) + " \n " + 
					mosafer + " \n " +
					getString(R.string.main_lastaddress) + " \n " +
					masir)
					.setPositiveButton(getString(R.string.main_dialog_yes), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myFunctions.mySoundStop();
							dialog.dismiss();
							tag = "4";
							saveUser();
							// After the acceptance report is queued, the next dialog asks for the
							// follow-up answer with codes 6 and 7.
							startServiceDialog();
						}
					})
					.setNegativeButton(getString(R.string.main_dialog_no), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myFunctions.mySoundStop();
							dialog.dismiss();
							tag = "5"; 
							saveUser();
						}
					})
					.setThirdButton(getString(R.string.main_dialog_third), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myFunctions.mySoundStop();
						}
					 });
			myCustomDialog = customBuilder.create();	
			myCustomDialog .setCancelable(false);
			myCustomDialog .show();	
			// The sound starts after the dialog is shown. Each button's handler stops it through
			// mySoundStop.
			myFunctions.mySound(getApplicationContext(), 3);
		}

		// Alarm 2 shows a message built from mosafer and masir under the main_onvan and main_matn
		// labels. It sends no report.
		if( Integer.valueOf(alarm)==2) {
			if (myCustomDialog != null) {
				if (myCustomDialog.isShowing()) {
					myCustomDialog.dismiss();
				}
				myCustomDialog = null;
			}
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this)
			.setTitle(getString(R.string.main_dilog_payam))
			.setTitleColor(getResources().getColor(R.color.header))
			.setMessage(getString(R.string.main_onvan) + " \n " + 
					mosafer + " \n " +
					getString(R.string.main_matn) + " \n " +
					masir)
					.setPositiveButton(getString(R.string.main_dialog_yes), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myFunctions.mySoundStop();
							dialog.dismiss();
						}
					})
					.setThirdButton(getString(R.string.main_dialog_third), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myFunctions.mySoundStop();
						}
					 });
			myCustomDialog = customBuilder.create();	
			myCustomDialog .setCancelable(false);
			myCustomDialog .show();	
			myFunctions.mySound(getApplicationContext(), 3);
		}
	}


	/**
	 * Sends one report and applies the reply. An empty result means a connection error, success
	 * code 0 stores the server fields and redraws, and other codes show an error. The result also
	 * triggers the deferred exit when isFinish is set.
	 */
	private class ProcessService extends AsyncTask <String, Integer, JSONObject> {
		// The tag as the action that queued this report set it; the timer or alarm may change tag
		// before doInBackground runs.
		private String sentTag;

		@Override
		protected void onPreExecute() {
			Log.d(getString(R.string.shahab_debug_message), "onPreExecute login");
			super.onPreExecute();
			// Snapshot taken on the UI thread, so a tag changed by the timer or the alarm after
			// this point cannot alter what doInBackground sends.
			sentTag = tag;
			// Routine tag "0" reports only turn the timer text red. Every other code shows a
			// blocking progress dialog, which the timer drops after about 21 seconds.
			if (tag.equals("0")) {
				txtTimer.setTextColor(Color.RED);
			}
			else {
				if (myProgressDialog.isShowing()) {
					myProgressDialog.dismiss();
				}
				myProgressDialog.setTitle(getString(R.string.login_login_title));
				myProgressDialog.setMessage(getString(R.string.main_send_data));
				myProgressDialog.setIndeterminate(false);
				myProgressDialog.setCancelable(false);
				myProgressDialog.show();
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			Log.d(getString(R.string.shahab_debug_message), "doInBackground saveUser");
			// Sends the values held in the fields when the background thread reads them. Only the
			// tag was fixed earlier.
			return userFunction.saveRanandeh(sentTag, internalCode, lastLat, lastLong, price, istgahInternalCode);
		}
		@Override
		protected void onPostExecute(JSONObject json) {
			Log.d(getString(R.string.shahab_debug_message), "onPostExecute updateUser");
			try {
				// org.json's getString throws JSONException for a missing key instead of returning
				// null, so a reply without the success key goes to the catch block below.
				if(json == null || json.getString(MyFunctions.KEY_SUCCESS) == null){
					myProgressDialog.dismiss();
					txtTimer.setTextColor(getResources().getColor(R.color.my_blue));
					if(json == null){
						txtErrorMsg.setText(getString(R.string.login_internet_error));
						Toast.makeText(MainWithMap.this, getString(R.string.login_internet_error), Toast.LENGTH_SHORT).show();
						// After a failed connection, mobile data is switched on through
						// MyFunctions before the error is reported.
						myFunctions.setMobileDataEnabled(getApplicationContext(), true);
					}else{
						txtErrorMsg.setText(getString(R.string.login_server_error));
						Toast.makeText(MainWithMap.this, getString(R.string.login_server_error), Toast.LENGTH_SHORT).show();
					}
					txtErrorMsg.startAnimation(animScale);
					myFunctions.mySoundError(getApplicationContext());
					MyFunctions.dataSendErrorCount++;
					// Re-posts the status notification with its sound, as an audible sign that the
					// report failed.
					myNotify(getString(R.string.main_noti_title), getString(R.string.main_noti_text), false);
				}
				else{
					String res = json.getString(MyFunctions.KEY_SUCCESS); 
					if(Integer.parseInt(res) == 0){
						DatabaseHandler db = new DatabaseHandler(getApplicationContext());
						// The stored record takes the local lastLat, lastLong and price together
						// with the server's values for the other fields.
						db.updateUser(lastLat,
								lastLong, 
								json.getString(MyFunctions.KEY_STATUS1),
								json.getString(MyFunctions.KEY_STATUS2),
								json.getString(MyFunctions.KEY_BEDEHI),
								json.getString(MyFunctions.KEY_MOSAFER),
								json.getString(MyFunctions.KEY_MASIR),
								json.getString(MyFunctions.KEY_ALARM),
								price,
								json.getString(MyFunctions.KEY_SHARJ),
								json.getString(MyFunctions.KEY_IstgahNo),
								json.getString(MyFunctions.KEY_IstgahNobat),
								json.getString(MyFunctions.KEY_IstgahExtra),
								json.getString(MyFunctions.KEY_TABADOL_STATUS),
								json.getString(MyFunctions.KEY_TABADOL_ISTGAH_NAME),
								json.getString(MyFunctions.KEY_EXTRA1));
						Log.d(getString(R.string.shahab_debug_message), "user updated");
						myProgressDialog.dismiss();
						txtTimer.setTextColor(getResources().getColor(R.color.my_blue));
						txtErrorMsg.setText("");
						MyFunctions.dataReceiveOkCount++;
						// Redraws from the record just written, which may also raise the alarm
						// dialogs. The counters feed the info dialog.
						getAndShowInfo();
						MyFunctions.dataSendOkCount++;
					}
					else{
						Log.d(getString(R.string.shahab_debug_message), res);
						myProgressDialog.dismiss();
						txtTimer.setTextColor(getResources().getColor(R.color.my_blue));

						// Codes 2, 4 and 5 each get their own message. Any other non-zero code
						// only shakes the error line and plays the error sound.
						if(Integer.parseInt(res) == 2){
							txtErrorMsg.setText(getString(R.string.main_saveUser_error));
							Toast.makeText(MainWithMap.this, getString(R.string.main_saveUser_error), Toast.LENGTH_SHORT).show();
						}
						if(Integer.parseInt(res) == 4){
							txtErrorMsg.setText(getString(R.string.main_noresponse_error));
							Toast.makeText(MainWithMap.this, getString(R.string.main_noresponse_error), Toast.LENGTH_SHORT).show();
						}
						if(Integer.parseInt(res) == 5){
							txtErrorMsg.setText(getString(R.string.main_notInIstgah_error));
							Toast.makeText(MainWithMap.this, getString(R.string.main_notInIstgah_error), Toast.LENGTH_SHORT).show();
						}
						txtErrorMsg.startAnimation(animScale);
						myFunctions.mySoundError(getApplicationContext());
						MyFunctions.dataReceiveErrorCount++;
					}
				}
			} catch (JSONException e) {
				myProgressDialog.dismiss();
				txtTimer.setTextColor(getResources().getColor(R.color.my_blue));
				txtErrorMsg.setText(e.getMessage());
				txtErrorMsg.startAnimation(animScale);
				e.printStackTrace();
				myFunctions.mySoundError(getApplicationContext());
				MyFunctions.dataSendErrorCount++;
			}

			// Runs after any outcome, success or failure, so an exit waiting on the tag "3" report
			// never hangs on a bad reply.
			if (isFinish) {
				Log.d(getString(R.string.shahab_debug_message), "Finish ! ------------------------------------------");
				finish();
				notificationManager.cancelAll();
				cancelRepeatingTimer(null);
				System.exit(0);
				Log.d(getString(R.string.shahab_debug_message), "Never reached ! -----------------------------------");
			}
		}
	}

	/**
	 * Fetches a station list and shows it. The Integer argument chooses both the request and how
	 * the dialog looks.
	 */
	private class ProcessIstgah extends AsyncTask <Integer, Integer, JSONObject> {
		private Integer showFlag;

		@Override
		protected void onPreExecute() {
			Log.d(getString(R.string.shahab_debug_message), "onPreExecute istgah");
			super.onPreExecute();
			if (myProgressDialog.isShowing()) {
				myProgressDialog.dismiss();
			}
			myProgressDialog.setTitle(getString(R.string.login_login_title));
			myProgressDialog.setMessage(getString(R.string.main_send_data));
			myProgressDialog.setIndeterminate(false);
			myProgressDialog.setCancelable(false);
			myProgressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Integer... params) {
			Log.d(getString(R.string.shahab_debug_message), "doInBackground istgah");
			// Stored in a field so onPostExecute can choose the dialog layout. AsyncTask makes
			// values set in doInBackground visible there.
			showFlag = params[0];
			// 0 requests every station. Any other flag requests the permitted list.
			return showFlag==0 ? userFunction.getIstgahListAll(internalCode): userFunction.getIstgahListMojaz(internalCode);
		}
		@Override
		protected void onPostExecute(JSONObject json) {
			Log.d(getString(R.string.shahab_debug_message), "onPostExecute istgah");
			try {
				if(json == null || json.getString(MyFunctions.KEY_SUCCESS) == null){
					myProgressDialog.dismiss();
					if(json == null){
						txtErrorMsg.setText(getString(R.string.login_internet_error));
						Toast.makeText(MainWithMap.this, getString(R.string.login_internet_error), Toast.LENGTH_SHORT).show();
						myFunctions.setMobileDataEnabled(getApplicationContext(), true);
					}else{
						txtErrorMsg.setText(getString(R.string.login_server_error));
						Toast.makeText(MainWithMap.this, getString(R.string.login_server_error), Toast.LENGTH_SHORT).show();
					}
					txtErrorMsg.startAnimation(animScale);
					myFunctions.mySoundError(getApplicationContext());
					MyFunctions.dataSendErrorCount++;
				}
				else{
					String res = json.getString(MyFunctions.KEY_SUCCESS); 
					if(Integer.parseInt(res) == 0){
						myProgressDialog.dismiss();
						String istgahha = json.getString(MyFunctions.KEY_ISTGAHHA);
						if (myCustomDialog != null) {
							if (myCustomDialog.isShowing()) {
								myCustomDialog.dismiss();
							}
							myCustomDialog = null;
						}
						CustomDialog.Builder customBuilder = new CustomDialog.Builder(MainWithMap.this);
						customBuilder.setShowEditScroll(false, true);
						customBuilder.setPositiveButton(getString(R.string.main_dialog_close),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						// 0 and 2 show read-only lists, 1 shows the raw text, and 3 shows a list
						// whose selection calls istgahSelectItem. A flag outside 0 to 3 leaves the
						// dialog without a title or a body.
						if (showFlag==0) {
							customBuilder.setScrollMessage(convertToListString(istgahha));
							customBuilder.setTitle(getString(R.string.menu_istgahha_all));
							customBuilder.setTitleColor(getResources().getColor(R.color.header));

						}
						if (showFlag==1) {
							customBuilder.setMessage(istgahha);
							customBuilder.setTitle(getString(R.string.menu_istgahha));
							customBuilder.setTitleColor(getResources().getColor(R.color.header));
						}
						if (showFlag==2) {
							customBuilder.setScrollMessage(convertToListString(istgahha));
							customBuilder.setTitle(getString(R.string.menu_istgahha));
							customBuilder.setTitleColor(getResources().getColor(R.color.header));
						}
						if (showFlag==3) {
							customBuilder.setListSelect(new MyListSelect(){
								@Override
								public void selectItem(Istgah istgah) {
									istgahSelectItem(istgah);
								}
							});
							customBuilder.setScrollMessage(convertToListString(istgahha));
							customBuilder.setTitle(getString(R.string.menu_istgahha_select));
							customBuilder.setTitleColor(getResources().getColor(R.color.green_color));
						}

						myCustomDialog = customBuilder.create();	
						myCustomDialog .setCancelable(true);		
						myCustomDialog.show();	
						txtErrorMsg.setText("");
						MyFunctions.dataReceiveOkCount++;
						MyFunctions.dataSendOkCount++;
					}
					else{
						Log.d(getString(R.string.shahab_debug_message), res);
						myProgressDialog.dismiss();

						if(Integer.parseInt(res) == 2){
							txtErrorMsg.setText(getString(R.string.main_saveUser_error));
							Toast.makeText(MainWithMap.this, getString(R.string.main_saveUser_error), Toast.LENGTH_SHORT).show();
						}
						txtErrorMsg.startAnimation(animScale);
						myFunctions.mySoundError(getApplicationContext());
						MyFunctions.dataReceiveErrorCount++;
					}
				}
			} catch (JSONException e) {
				myProgressDialog.dismiss();
				txtErrorMsg.setText(e.getMessage());
				txtErrorMsg.startAnimation(animScale);
				e.printStackTrace();
				myFunctions.mySoundError(getApplicationContext());
				MyFunctions.dataSendErrorCount++;
			}
		}
	}

	/**
	 * The callback the alarm receiver runs: a routine tag "0" report, the same as a timer tick.
	 */
	MyInterface myInterface = new MyInterface() {
		@Override
		public void run() {
			tag = "0"; 
			saveUser();
		}
	};




	//-------------------Timer for showing time from the start point------------------------//
	Handler timerHandler = new Handler();
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			// Elapsed time since construction. For example, 3725000 ms gives 3725 s, which is hour
			// 1, minute 2 and second 5, shown as " 1:02:05 ".
			long millis = System.currentTimeMillis() - startTime;
			int seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;
			int hour = minutes / 60;
			minutes = minutes % 60;

			txtTimer.setText(String.format(" %d:%02d:%02d ", hour, minutes, seconds));

			// Counts down while a progress dialog is up. Starting from 21, the tick that brings
			// the count below 0 dismisses the dialog with a timeout message and clamps the count
			// at 0.
			if (myProgressDialog.isShowing()) {
				downCounter--;
				if (downCounter < 0) {
					myProgressDialog.dismiss();
					txtTimer.setTextColor(getResources().getColor(R.color.my_blue));
					txtErrorMsg.setText(getString(R.string.main_tolani_error));
					txtErrorMsg.startAnimation(animScale);
					myFunctions.mySoundError(getApplicationContext());
					downCounter = 0;
				}
				myProgressDialog.setTitle(getString(R.string.login_login_title) + " " + downCounter);
			}
			else {

				if (!isFinish) {
					// Seconds 10 and 40 of each minute give one routine report every 30 seconds.
					// No report starts while a progress dialog is showing or after isFinish is
					// set.
					if (seconds == 10 || seconds == 40) {
						Log.d(getString(R.string.shahab_debug_message), "Send Location & Check Alarm at second " + Integer.toString(seconds) + " ..................");
						tag = "0"; 
						saveUser();
					}
				}
				// Re-armed on every tick without a dialog, so each new progress dialog gets the
				// full count.
				downCounter = 21;
			}



			// Re-posts itself, which keeps the loop running until onDestroy removes the callback.
			timerHandler.postDelayed(this, 1000);
		}
	};



	private Marker searchLocationMarker = null;
	TextView tvLocInfo;
	private DelayAutoCompleteTextView geo_autocomplete;
	private ImageView geo_autocomplete_clear;
	/**
	 * Read by onCreate when it sets the autocomplete threshold.
	 */
	private Integer THRESHOLD = 2;





	// =  =  =  =  =   LOCATION SERVICES   = = = = = = = 
	@Override
	public void activate(OnLocationChangedListener listener) {
		myLocationListener = listener;
	}

	@Override
	public void deactivate() {
		myLocationListener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(getString(R.string.shahab_debug_message), "Update Location Function");
		if (myLocationListener != null) {
			// Forwards the fix to the map's location layer first, then keeps the coordinates as
			// strings for the next report.
			myLocationListener.onLocationChanged(location);
			lastLat = String.valueOf(location.getLatitude());
			lastLong = String.valueOf(location.getLongitude());

			// Only the first fix moves the camera, without changing the zoom.
			if (firstTime) {
				firstTime = false;
				myMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(getString(R.string.shahab_debug_message), "On Privider Disabled");
		Toast.makeText(this, provider, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(getString(R.string.shahab_debug_message), "On Privider Enabled");
		Toast.makeText(this, provider, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(getString(R.string.shahab_debug_message), "Update GPS Function");
		if (status == 0) {
			Toast.makeText(this, getString(R.string.main_makanyabi) + provider + getString(R.string.main_faal) , Toast.LENGTH_SHORT).show();
		} 
		else {
			Toast.makeText(this, getString(R.string.main_makanyabi) + provider + getString(R.string.main_gheyrfaal) , Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Splits on "~" with limit -1, so trailing empty fields are kept, and formats five fields per
	 * padded row. For example, "a~b~c~d~e~" gives 6 parts, and the loop runs once for i = 0. The
	 * loop bound of length-1 leaves out the empty part after the final "~".
	 */
	private String convertToFormatedString(String input) {
		Log.d(getString(R.string.shahab_debug_message), "Convert String To Formated String");
		String result = "";
		if (input.equals("")) {
			result = "ايستگاهي موجود نمي باشد";
		}
		else {
			String[] separated = input.split("~",-1);
			for (int i=0; i<separated.length-1; i=i+5) {
				result += String.format("%-20s|%-4s|%-20s|%-4s|%-20s|\n", 
						separated[i], 
						separated[i+1], 
						separated[i+2], 
						separated[i+3], 
						separated[i+4]);
			}
		}
		return result;
	}

	/**
	 * Builds one Istgah from each six fields, with an empty seventh argument. For example, twelve
	 * fields plus a trailing "~" give 13 parts and two entries. Empty input gives a single entry
	 * holding a fixed message.
	 */
	private ArrayList<Istgah> convertToListString(String input) {
		Log.d(getString(R.string.shahab_debug_message), "Convert String To List String");
		ArrayList<Istgah> result=new ArrayList<Istgah>();
		if (input.equals("")) {
			result.add(new Istgah("ايستگاهي موجود نمي باشد"));
		}
		else {
			String[] separated = input.split("~",-1);
			Log.d(getString(R.string.shahab_debug_message), Integer.toString(separated.length));
			for (int i=0; i<separated.length-1; i=i+6) {
				result.add(new Istgah(separated[i], separated[i+1], separated[i+2], separated[i+3], separated[i+4], separated[i+5], ""));
			}
		}
		return result;
	}

	private View convertStringToTable(String input) {
		Log.d(getString(R.string.shahab_debug_message), "Convert String To Table");
		String[] separated = input.split("~",-1);
		TableLayout tableLayout = (TableLayout) findViewById(R.id.displayLinear1);	
		Log.d(getString(R.string.shahab_debug_message), tableLayout.toString());

		for(int i=0; i<2; i++) {

			TableRow row= new TableRow(this);
			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);

			row.setLayoutParams(lp);

			CheckBox checkBox = new CheckBox(this);
			TextView tv = new TextView(this);
			ImageButton addBtn = new ImageButton(this);
			addBtn.setImageResource(R.drawable.star1);
			ImageButton minusBtn = new ImageButton(this);
			minusBtn.setImageResource(R.drawable.star2);
			TextView qty = new TextView(this);


			checkBox.setText("تلفن آژانس");
			qty.setText("10");

			row.addView(checkBox);
			row.addView(minusBtn);
			row.addView(qty);
			row.addView(addBtn);

			// Inserts the rows at indexes 0 and 1 of the layout's table, ahead of any rows already
			// there, and returns that same table.
			tableLayout.addView(row,i);
		}
		return tableLayout;
	} 



}
