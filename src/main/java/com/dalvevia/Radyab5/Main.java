/*
 * Shows the main screen, which reports the user's state and last GPS position to a server and
 * redraws itself from the reply. Every report goes through saveUser, which runs ProcessService.
 * That task reads the shared tag, coordinates and price fields in the background and writes a
 * successful reply into the local database. getAndShowInfo then reloads those values and chooses
 * which texts, buttons and dialogs to show. A once-a-second handler loop updates an uptime clock
 * and traffic counters, and sends a tag "0" report twice a minute while no request is pending.
 * Setting isFinish stops that loop and makes the next report's completion end the process.
 */
package com.dalvevia.Radyab5;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevia.Radyab5.Library.CustomDialog;
import com.dalvevia.Radyab5.Library.DatabaseHandler;
import com.dalvevia.Radyab5.Library.GPSEvent;
import com.dalvevia.Radyab5.Library.MyFunctions;
import com.dalvevia.Radyab5.Library.MyGPS;
import com.dalvevia.Radyab5.Library.UserFunctions;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {
	private UserFunctions userFunction;
	/**
	 * Request code that ProcessService reads when its background step runs. Each caller assigns it
	 * just before saveUser: "0" for the periodic and first report, "13" after a service-end price
	 * is entered, and so on.
	 */
	private String tag;
	/**
	 * Progress dialog of the latest request. Each task's onPreExecute replaces it, and the timer
	 * reads isShowing() to decide whether a request is pending. It must therefore be non-null
	 * before the first tick. The saveUser call in onCreate ensures this, because execute runs
	 * onPreExecute at once on the calling thread.
	 */
	private ProgressDialog pDialog;
	private String internalCode;
	private String ajansCode;
	private String ranandehCode;
	private String name;
	private String family;
	private String extra1;
	private String mobile;
	private String status1;
	private String status2;
	private String bedehi;
	private String imei;
	private String ezafi;
	private String mosafer;
	private String masir;
	private String alarm;
	private String price;
	/**
	 * Starts at "0" so the info text has a value before getAndShowInfo loads the stored one. Each
	 * successful report writes it back to the database unchanged.
	 */
	private String sharj = "0";
	private Button btnButton_logout;
	private Button btnButton_sokhtgiri;
	private Button btnButton_amadeh;
	private Button btnButton_hozoori;
	private Button btnButton_help;
	private Button btnButton_setup;
	private Button btnbutton_service_end;
	/**
	 * Coordinates are kept as strings. getAndShowInfo sets them from the database and each GPS fix
	 * overwrites them. ProcessService sends them as they are and stores them on success.
	 */
	private String lastLat;
	private String lastLong;
	private TextView loginErrorMsg;
	private TextView txtWelcom;
	private TextView txtStatus;
	private TextView txtBedehi;
	private TextView txtMasir;
	private TextView txtMosafer;
	private TextView txtPrice;
	private TextView txtInfo;
	private TextView latitude;
	private TextView longitude;
	private TextView locationAddress;
	private TextView provText;
	private TextView timerTextView;
	private Menu menu;
	private MyFunctions myFunctions;
	private String istgah_no;
	private String istgah_nobat;
	private String istgah_extra;
	private String istgah_name;
	private String status_tabadol;
	private MyGPS myGPS;
	GPSEvent myGPSEvent;
	private NotificationManager notificationManager;
	/**
	 * Taken when the activity object is built, so the clock counts from construction, not from the
	 * first tick.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Set only by the exit dialog. Once true, the timer stops reposting itself and
	 * ProcessService.onPostExecute finishes and exits after the pending report.
	 */
	private boolean isFinish = false;
	/**
	 * Single slot for the visible custom dialog. Most openers dismiss and clear the old one first.
	 * endServiceDialog reads the typed price back through this field.
	 */
	private CustomDialog myDialog = null;
	/**
	 * Countdown shown in the progress dialog title. It is reset to 21 on each tick with no pending
	 * request and lowered once per tick while one is pending. So the first pending tick shows 20,
	 * and the value then holds at 0.
	 */
	private int downCounter = 21;
	private String inMenuTitle = "Set to In";
	private String outMenuTitle = "Set to Out";
	private boolean flag = false;

	private Handler timerHandler = new Handler();
	/**
	 * Runs on the UI thread every 1000 ms through timerHandler. Each run redraws the clock and
	 * counters, and either sends the periodic report or ticks the progress countdown.
	 */
	private Runnable timerRunnable = new Runnable() {
		public void run() {
			if(!isFinish) {
				// Example: 3,725,000 ms gives 3725 s, which becomes 62 min and 5 s, then 1 h and 2
				// min. The clock shows " 1:02:05 ".
				long millis = System.currentTimeMillis() - startTime;
				int seconds = (int) (millis / 1000);

				int minutes = seconds / 60;
				seconds = seconds % 60;
				int hour = minutes / 60;
				minutes = minutes % 60;

				timerTextView.setText(String.format(" %d:%02d:%02d ", hour, minutes, seconds));

				// The send/receive counters are static fields of MyFunctions, raised by the tasks
				// below. The last two values get a "k" suffix.
				txtInfo.setText(String.format(getString(R.string.main_lastsharj) + "%s \n" +
						getString(R.string.main_ersal_ok) + "%d " +
						getString(R.string.main_ersal_error) + "%d \n" +
						getString(R.string.main_daryaft_ok) + "%d " +
						getString(R.string.main_daryaft_error) + "%d \n" +
						getString(R.string.main_ersal) + "%dk " +
						getString(R.string.main_daryaft) + "%dk \n",
						sharj, MyFunctions.dataSendOkCount, MyFunctions.dataSendErrorCount,
						MyFunctions.dataReceiveOkCount, MyFunctions.dataReceiveErrorCount,
						MyFunctions.dataSend, MyFunctions.dataReceive));

				// Periodic status report twice a minute while no request is pending
				if(! pDialog.isShowing()) {
					// seconds is the remainder within the minute, so a report goes out on ticks
					// that read 10 or 40, roughly every 30 seconds.
					if ((seconds == 10) || (seconds == 40)) {
						tag = "0";
						saveUser();
					}
					downCounter = 21;
				}
				else {
					// A request is pending, so the title counts down instead and no new report is
					// started.
					downCounter = downCounter - 1;
					if(downCounter < 0) {
						downCounter = 0;
					}
					pDialog.setTitle(getString(R.string.login_login_title) + " " + downCounter);
				}

				// Reposts itself only while isFinish is false. onDestroy also removes any pending
				// post.
				timerHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		// Only two items are handled here. Any other id goes to the default Activity handling.
		switch (item.getItemId()) {
		case R.id.menu_istgahha:
			// Asks the server for a list and shows the reply in a dialog. It does not change tag
			// or the database.
			new ProcessIstgah().execute();
			returnValue = true;
			break;

		case R.id.menu_setting:
			Toast.makeText(getApplicationContext(), getString(R.string.main_nop), Toast.LENGTH_LONG).show();
			returnValue = true;
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	@Override
	public void onBackPressed() {
		// Moves the whole task to the background instead of finishing, so the timer, GPS and
		// reports keep running.
		this.moveTaskToBack(true );
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Notifications are cleared only when the activity is really finishing, not on an ordinary
        // pause.
        if(isFinishing()) {
            notificationManager.cancelAll();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStart runs before onResume, so myGPS.start() has been called before each setup() here.
        myGPS.setup();
    }

    @Override
    protected void onDestroy() {
        // A destroyed Main (e.g. on rotation) stops its timer, so only the new one reports.
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start after onCreate has built myGPS.
        myGPS.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    /**
     * Posts one of two fixed-id notifications. Posting again with the same id replaces the earlier
     * one rather than adding another. It also stores notificationManager, which onPause and
     * ProcessService use to cancel all notifications.
     */
    private void myNotify(String notificationTitle, String notificationMessage, boolean isAddress) {
        PendingIntent pendingIntent = PendingIntent.getActivity( getApplicationContext(), 0, new Intent(), 0 );
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.notification_icon))
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationMessage)
                        .setOngoing(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent);
        // Gets an instance of the NotificationManager service
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Address alerts use id 8888 and clear when tapped. The standing notice uses id 9999 and
        // stays until cancelled.
        if(isAddress) {
            mBuilder.setAutoCancel(true);
            notificationManager.notify(8888, mBuilder.build());
        }
        else {
            mBuilder.setAutoCancel(false);
            notificationManager.notify(9999, mBuilder.build());
        }
    }

    /**
     * Builds the screen in a fixed order. Views are bound, GPS starts, stored data is shown, then
     * the first report is sent and the timer and button handlers are set up.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d(getString(R.string.shahab_debug_message), "Main onCreare Start");
		super.onCreate(savedInstanceState);

// Layout Start
		Log.d(getString(R.string.shahab_debug_message), "Menu");
		myFunctions = new MyFunctions();
		userFunction = new UserFunctions(getApplicationContext());

		// The layout must be set before any findViewById below, or those lookups find nothing.
		setContentView(R.layout.main);

		Log.d(getString(R.string.shahab_debug_message), "Power Management Off");
 		// Keeps the display on for as long as this window is visible.
 		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

// Layout Stop

// MyGPS Start
		Log.d(getString(R.string.shahab_debug_message), "GPS Functins Define");
        // Each callback posts its work to the UI thread with runOnUiThread, because views and
        // Toasts must be touched there. This is needed because the callbacks may arrive on another
        // thread.
        GPSEvent myGPSEvent = new GPSEvent() {
            @Override
            public void updateLocation(Location location, String provider) {
                Log.d(getString(R.string.shahab_debug_message), "Update Location Function");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new fix changes only the fields the next report sends. The lat/long
                        // texts change only when getAndShowInfo reloads after a successful report.
                        lastLat = String.valueOf(location.getLatitude());
                        lastLong = String.valueOf(location.getLongitude());
                        provText.setText(getString(R.string.main_provider) + " " + provider);
                        Toast.makeText(Main.this, getString(R.string.main_location_changed), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void updateGPSStatus(int status, String provider) {
                Log.d(getString(R.string.shahab_debug_message), "Update GPS Function");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status 0 shows the provider name in black. Any other value shows the
                        // no-GPS label in red.
                        if (status == 0) {
                            provText.setText(getString(R.string.main_provider) + " " + provider);
                            provText.setTextColor(Color.BLACK);
                            Toast.makeText(Main.this, getString(R.string.main_makanyabi) + provider + getString(R.string.main_faal), Toast.LENGTH_SHORT).show();
                        } else {
                            provText.setText(getString(R.string.main_provider) + " " + getString(R.string.main_provider_no_gps));
                            provText.setTextColor(Color.RED);
                            Toast.makeText(Main.this, getString(R.string.main_makanyabi) + provider + getString(R.string.main_gheyrfaal), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void updateLocationAddress(String address) {
                Log.d(getString(R.string.shahab_debug_message), "Update Location Address Function");
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        locationAddress.setText(address);
                    }
                });
            }
        };

        // Built with the application context. onStart and onResume later call start and setup on
        // this same object.
        myGPS = new MyGPS(myGPSEvent, getApplicationContext());
// MyGPS Stop

// Notification Start
		Log.d(getString(R.string.shahab_debug_message), "Notification Define");
        // Posts the standing notification and also sets notificationManager before any onPause can
        // read it.
        myNotify(getString(R.string.main_noti_title), getString(R.string.main_noti_text), false);
// Notification Stop


// Widget Start

// button --------------------------------------------------------------
		btnButton_logout = (Button) findViewById(R.id.button_logout);
		btnButton_amadeh = (Button) findViewById(R.id.button_amadeh);
		btnButton_sokhtgiri = (Button) findViewById(R.id.button_sokhtgiri);
		btnButton_hozoori = (Button) findViewById(R.id.button_hozoori);
		btnButton_help = (Button) findViewById(R.id.button_help);
		btnButton_setup = (Button) findViewById(R.id.button_setup);
		btnbutton_service_end = (Button) findViewById(R.id.button_service_end);

// Gps ------------------------------------------------------------------
		latitude = (TextView) findViewById(R.id.lat);
		longitude = (TextView) findViewById(R.id.lon);
		locationAddress = (TextView) findViewById(R.id.location_address);
		provText = (TextView) findViewById(R.id.prov);

// Login-------------------------------------------------------------------
		loginErrorMsg = (TextView) findViewById(R.id.loginErrorMsg);
		txtStatus = (TextView) findViewById(R.id.status);
		txtBedehi = (TextView) findViewById(R.id.bedehi);
		txtMasir = (TextView) findViewById(R.id.masir);
		txtPrice = (TextView) findViewById(R.id.price);
		txtMosafer = (TextView) findViewById(R.id.mosafer);
		timerTextView = (TextView) findViewById(R.id.timerTextView);
		txtInfo = (TextView) findViewById(R.id.info);

// Widget Stop

		Log.d(getString(R.string.shahab_debug_message), "----------------------------");
		Log.d(getString(R.string.shahab_debug_message), "Main onCreare Location Begin");

		// Location updates begin here, before the stored data is drawn.
		myGPS.startMethod2();

		Log.d(getString(R.string.shahab_debug_message), "Main onCreare Location End");
		Log.d(getString(R.string.shahab_debug_message), "--------------------------");

		// Needs the views bound above. It also fills internalCode, which both background tasks
		// send, so it must run before the first saveUser.
		getAndShowInfo();

// Interna Functions Start

		tag = "0";
		// Sends the first report and creates pDialog, which the timer reads from its first tick.
		saveUser();

		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		// txtWelcom is only looked up inside getAndShowInfo, so this animation must come after
		// that call.
		txtWelcom.startAnimation(shake);

		// One scale animation is shared by every button handler below.
		final Animation animScale = AnimationUtils.loadAnimation(this, R.anim.anim_scale);

		// Timer ------------
        timerHandler.postDelayed(timerRunnable, 1000);

// btnButton_logout click event ------------------------------------
		btnButton_logout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				btnButton_logout.startAnimation(animScale);

				// The 1500 ms delay lets the scale animation play before the action. TimerTask
				// runs on the timer's own thread, so the action is posted back to the UI thread.
				// Each click starts a new Timer, which ends its thread once the task runs.
				Timer buttonTimer = new Timer();
				buttonTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						buttonTimer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// Dismisses any dialog already open, such as an alarm dialog, so
								// only one custom dialog is shown at a time.
								if ( (myDialog != null) ) {
									if (myDialog.isShowing()){
										myDialog.dismiss();
									}
									myDialog = null;
								}

								CustomDialog.Builder customBuilder = new CustomDialog.Builder(Main.this)
										.setTitle(getString(R.string.main_dialog_exit_header))
										.setMessage(getString(R.string.main_dilog_exit))
										.setPositiveButton(getString(R.string.main_dialog_yes), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												// isFinish is set before the tag "3" report, so that
												// report's onPostExecute sees it and ends the
												// process whether the request succeeds or fails.
												isFinish = true;
												// GPS stops before the final report, so the report
												// carries the last stored coordinates.
												myGPS.stop();
												tag = "3";
												saveUser();
											}
										})
										.setNegativeButton(getString(R.string.main_dialog_no), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								myDialog = customBuilder.create();
								// Not cancelable, so the dialog closes only through its two
								// buttons.
								myDialog.setCancelable(false);
								myDialog.show();
							}
						});
					}
				}, 1500);

			}
		});

// btnButton_amadeh click event ------------------------------------
		btnButton_amadeh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				btnButton_amadeh.startAnimation(animScale);

				// Same delayed pattern as the logout button. After 1500 ms the UI-thread step
				// sends a tag "1" report.
				Timer buttonTimer = new Timer();
				buttonTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						buttonTimer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tag = "1";
								saveUser();
							}
						});
					}
				}, 1500);

			}
		});

// btnButton_sokhtgiri click event ------------------------------------
		btnButton_sokhtgiri.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				btnButton_sokhtgiri.startAnimation(animScale);

				// Same 1500 ms pattern, sending tag "2".
				Timer buttonTimer = new Timer();
				buttonTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						buttonTimer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tag = "2";
								saveUser();
							}
						});
					}
				}, 1500);
			}
		});

// btnButton_hozoori click event ------------------------------------
		btnButton_hozoori.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				btnButton_hozoori.startAnimation(animScale);

				// Same 1500 ms pattern, sending tag "9".
				Timer buttonTimer = new Timer();
				buttonTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						buttonTimer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tag = "9";
								saveUser();
							}
						});
					}
				}, 1500);
			}
		});

// btnButton_help click event ------------------------------------
		btnButton_help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				btnButton_help.startAnimation(animScale);

				// Same 1500 ms pattern, sending tag "8".
				Timer buttonTimer = new Timer();
				buttonTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						buttonTimer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tag = "8";
								saveUser();
							}
						});
					}
				}, 1500);
			}
		});

		// btnbutton_service_end click event -----------------------------------------------------------------------------------------------

		btnbutton_service_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				btnbutton_service_end.startAnimation(animScale);

				// Same 1500 ms pattern, but it opens the price dialog instead of reporting
				// directly.
				Timer buttonTimer = new Timer();
				buttonTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						buttonTimer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								endServiceDialog();
							}
						});
					}
				}, 1500);
			}
		});
// Interna Functions Stop

	}

    /**
     * Requests a list for internalCode and shows it in a dialog. It shares pDialog, the error text
     * and the counters with ProcessService but leaves the database alone.
     */
    private class ProcessIstgah extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			Log.d(getString(R.string.shahab_debug_message), "onPreExecute istgah");
			super.onPreExecute();
			// Closes any earlier progress dialog, so the timer's isShowing() check always refers
			// to this request.
			if(pDialog != null) {
				if (pDialog.isShowing()){
					pDialog.dismiss();
				}
				pDialog = null;
			}
			pDialog = new ProgressDialog(Main.this);
			pDialog.setTitle(getString(R.string.login_login_title));
			pDialog.setMessage(getString(R.string.main_send_data));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			Log.d(getString(R.string.shahab_debug_message), "doInBackground istgah");

			// Runs off the UI thread, so it only does the network call and touches no views.
			return userFunction.getIstgahList(internalCode);

		}

		@Override
		protected void onPostExecute(JSONObject json) {
			Log.d(getString(R.string.shahab_debug_message), "onPostExecute istgah");

			final Animation animScale = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_scale);

			try {

				// org.json getString throws JSONException when the key is missing. That case ends
				// in the catch block below.
				if (json != null && json.getString(MyFunctions.KEY_SUCCESS) != null) {
						String res = json.getString(MyFunctions.KEY_SUCCESS);
						// "0" means success. The reply's list text becomes the dialog message.
						if (Integer.parseInt(res) == 0) {

							pDialog.dismiss();

							String istgahha = json.getString(MyFunctions.KEY_ISTGAHHA);

							if ( (myDialog != null) ) {
								if (myDialog.isShowing()){
									myDialog.dismiss();
								}
								myDialog = null;
							}

							CustomDialog.Builder customBuilder = new CustomDialog.Builder(Main.this)
									.setTitle(getString(R.string.menu_istgahha))
									.setMessage(istgahha)
									.setPositiveButton(getString(R.string.main_dialog_ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

							myDialog = customBuilder.create();
							myDialog.setCancelable(true);
							myDialog.show();

							loginErrorMsg.setText("");
							// A success counts as one good send and one good receive.
							MyFunctions.dataReceiveOkCount++;
							MyFunctions.dataSendOkCount++;

						} else {
							Log.d(getString(R.string.shahab_debug_message), res);
							pDialog.dismiss();

							// Only code 2 gets its own text. Other non-zero codes keep whatever
							// loginErrorMsg showed before and only animate it and play the error
							// sound.
							if(Integer.parseInt(res) == 2) {
								loginErrorMsg.setText(getString(R.string.main_saveUser_error));
								Toast.makeText(Main.this, getString(R.string.main_saveUser_error), Toast.LENGTH_SHORT).show();
							}

							loginErrorMsg.startAnimation(animScale);
							myFunctions.mySoundError(getApplicationContext());

							MyFunctions.dataReceiveErrorCount++;
						}
				} else {
						pDialog.dismiss();
						// A null reply is treated as no connection and asks MyFunctions to turn
						// mobile data on. A reply without usable success data gets the server
						// error instead.
						if(json == null) {
							loginErrorMsg.setText(getString(R.string.login_internet_error));
							Toast.makeText(Main.this, getString(R.string.login_internet_error), Toast.LENGTH_SHORT).show();
							myFunctions.setMobileDataEnabled(getApplicationContext(), true);
						}
						else {
							loginErrorMsg.setText(getString(R.string.login_server_error));
							Toast.makeText(Main.this, getString(R.string.login_server_error), Toast.LENGTH_SHORT).show();
						}
						loginErrorMsg.startAnimation(animScale);
						myFunctions.mySoundError(getApplicationContext());

						// Transport and server failures count as send errors, while non-zero
						// success codes above count as receive errors.
						MyFunctions.dataSendErrorCount++;
				}
			} catch (JSONException e) {
				// The progress dialog is closed here too, so the periodic report can resume on the
				// next matching tick.
				pDialog.dismiss();

				loginErrorMsg.setText(e.getMessage());
				loginErrorMsg.startAnimation(animScale);
				e.printStackTrace();

				myFunctions.mySoundError(getApplicationContext());
				MyFunctions.dataSendErrorCount++;
			}
		}
	}

    /**
     * Sends one report built from tag, internalCode, lastLat, lastLong and price. On success it
     * stores the reply and redraws through getAndShowInfo. It also finishes the app when isFinish
     * is set.
     */
    private class ProcessService extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			Log.d(getString(R.string.shahab_debug_message), "onPreExecute login");
			super.onPreExecute();
			if(pDialog != null) {
				if (pDialog.isShowing()){
					pDialog.dismiss();
				}
				pDialog = null;
			}
			pDialog = new ProgressDialog(Main.this);
			pDialog.setTitle(getString(R.string.login_login_title));
			pDialog.setMessage(getString(R.string.main_send_data));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			Log.d(getString(R.string.shahab_debug_message), "doInBackground saveUser");

			// The fields are read when this background step runs, not when execute was called. The
			// final argument is always "-1".
			return userFunction.saveRanandeh(tag, internalCode, lastLat, lastLong, price, "-1");

		}

		@Override
		protected void onPostExecute(JSONObject json) {
			Log.d(getString(R.string.shahab_debug_message), "onPostExecute updateUser");

			final Animation animScale = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_scale);

			try {

				if (json != null && json.getString(MyFunctions.KEY_SUCCESS) != null) {
						String res = json.getString(MyFunctions.KEY_SUCCESS);
						// On "0" the reply's status, debt, passenger, route, alarm, station and
						// extra fields replace the stored user row. Local coordinates, price and
						// sharj are stored alongside them.
						if (Integer.parseInt(res) == 0) {

							// Client Update
							DatabaseHandler db = new DatabaseHandler(getApplicationContext());
							db.updateUser(lastLat,
									lastLong,
									json.getString(MyFunctions.KEY_STATUS1),
									json.getString(MyFunctions.KEY_STATUS2),
									json.getString(MyFunctions.KEY_BEDEHI),
									json.getString(MyFunctions.KEY_MOSAFER),
									json.getString(MyFunctions.KEY_MASIR),
									json.getString(MyFunctions.KEY_ALARM),
									price,
									sharj,
									json.getString(MyFunctions.KEY_IstgahNo),
									json.getString(MyFunctions.KEY_IstgahNobat),
									json.getString(MyFunctions.KEY_IstgahExtra),
									json.getString(MyFunctions.KEY_TABADOL_STATUS),
									json.getString(MyFunctions.KEY_TABADOL_ISTGAH_NAME),
									json.getString(MyFunctions.KEY_EXTRA1));

							Log.d(getString(R.string.shahab_debug_message), "user updated");
							pDialog.dismiss();

							loginErrorMsg.setText("");
							// The redraw after the counter reads the row just written. This is
							// what updates the lat/long texts and may open an alarm dialog.
							MyFunctions.dataReceiveOkCount++;

							// Show User Info
							getAndShowInfo();

							MyFunctions.dataSendOkCount++;

						} else {
							Log.d(getString(R.string.shahab_debug_message), res);
							pDialog.dismiss();

							// Codes 2, 4 and 5 each set their own message. Any other non-zero code
							// only animates the existing text and plays the error sound.
							if(Integer.parseInt(res) == 2) {
								loginErrorMsg.setText(getString(R.string.main_saveUser_error));
								Toast.makeText(Main.this, getString(R.string.main_saveUser_error), Toast.LENGTH_SHORT).show();
							}

							if(Integer.parseInt(res) == 4) {
								loginErrorMsg.setText(getString(R.string.main_noresponse_error));
								Toast.makeText(Main.this, getString(R.string.main_noresponse_error), Toast.LENGTH_SHORT).show();
							}

							if(Integer.parseInt(res) == 5) {
								loginErrorMsg.setText(getString(R.string.main_notInIstgah_error));
								Toast.makeText(Main.this, getString(R.string.main_notInIstgah_error), Toast.LENGTH_SHORT).show();
							}

							loginErrorMsg.startAnimation(animScale);
							myFunctions.mySoundError(getApplicationContext());

							MyFunctions.dataReceiveErrorCount++;
						}
				} else {
						pDialog.dismiss();
						if(json == null) {
							loginErrorMsg.setText(getString(R.string.login_internet_error));
							Toast.makeText(Main.this, getString(R.string.login_internet_error), Toast.LENGTH_SHORT).show();
							myFunctions.setMobileDataEnabled(getApplicationContext(), true);
						}
						else {
							loginErrorMsg.setText(getString(R.string.login_server_error));
							Toast.makeText(Main.this, getString(R.string.login_server_error), Toast.LENGTH_SHORT).show();
						}
						loginErrorMsg.startAnimation(animScale);
						myFunctions.mySoundError(getApplicationContext());

						MyFunctions.dataSendErrorCount++;

                        // After a network or server failure the standing notification (id 9999) is
                        // posted again.
                        myNotify(getString(R.string.main_noti_title), getString(R.string.main_noti_text), false);

				}
			} catch (JSONException e) {
				pDialog.dismiss();

				loginErrorMsg.setText(e.getMessage());
				loginErrorMsg.startAnimation(animScale);
				e.printStackTrace();

				myFunctions.mySoundError(getApplicationContext());
				MyFunctions.dataSendErrorCount++;
			}

			// Runs after every branch above, including the catch. An exit report therefore ends
			// the app even when the request fails.
			if (isFinish) {
				Log.d(getString(R.string.shahab_debug_message), "Finish ! ------------------------------------------");
				finish();
				notificationManager.cancelAll();
				// Ends the process at once, so the log line after it is never reached.
				System.exit(0);
				Log.d(getString(R.string.shahab_debug_message), "Never reached ! -----------------------------------");
			}
		}
	}

    /**
     * Takes no arguments. Callers choose the request by setting tag (and price for "13")
     * beforehand.
     */
    private void saveUser() {
		Log.d(getString(R.string.shahab_debug_message), "saveUser");

		// background task
		new ProcessService().execute();
	}

	/**
	 * Shown after an address is accepted. It stops the alert sound and offers two outcomes,
	 * reported as tag "6" or "7".
	 */
	private void startServiceDialog() {
		myFunctions.mySoundStop();
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(Main.this)
				.setTitle(getString(R.string.main_dialog_masir_title))
				.setMessage(getString(R.string.main_lastmosafer) + " \n "
						+ mosafer + " \n "
						+ getString(R.string.main_lastaddress)
						+ " \n " + masir + " \n "
						+ getString(R.string.main_dialog_masir_select))
				.setPositiveButton(getString(R.string.main_dialog_service_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Both buttons dismiss first, then report. Because the dialog is not
						// cancelable, one of the two reports always follows.
						tag = "6";
						saveUser();
					}
				})
				.setNegativeButton(getString(R.string.main_dialog_service_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						tag = "7";
						saveUser();
					}
				});

		myDialog = customBuilder.create();
		myDialog.setCancelable(false);
		myDialog.show();
	}

	/**
	 * Collects a price in the dialog's edit field. Saving reports it with tag "13", and closing
	 * sends nothing.
	 */
	private void endServiceDialog() {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(Main.this)
				.setTitle(getString(R.string.main_dialog_end_service_title))
				.setMessage(getString(R.string.main_dialog_end_service_message))
				.setShowEditScroll(true, false)
				.setPositiveButton(getString(R.string.main_dialog_sabt), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Read through myDialog, which still refers to this dialog because it was
						// assigned just after create. ProcessService sends this value and, on
						// success, stores it.
						price = myDialog.getEdit();
						tag = "13";
						saveUser();
					}
				})
				.setNegativeButton(getString(R.string.main_dialog_nosabt), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		myDialog = customBuilder.create();
		myDialog.setCancelable(false);
		myDialog.show();
		// Forces the soft keyboard open so the price can be typed straight away.
		myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Reloads every user field from the local database and redraws the screen from them. It runs
	 * at startup and after each successful report, so it is the only place that decides button
	 * visibility and opens alarm dialogs.
	 */
	private void getAndShowInfo() {
		DatabaseHandler db = new DatabaseHandler(getApplicationContext());

		HashMap<String, String> user = db.getUserDetails();

		// String.valueOf turns a missing map entry into the text "null" rather than a Java null.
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
		status_tabadol = String.valueOf(user.get(MyFunctions.KEY_TABADOL_STATUS));
		istgah_name = String.valueOf(user.get(MyFunctions.KEY_TABADOL_ISTGAH_NAME));

		extra1 = String.valueOf(user.get(MyFunctions.KEY_EXTRA1));


		// The font is loaded from assets on every reload and applied to the greeting.
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/BZAR.TTF");
		txtWelcom = (TextView) findViewById(R.id.textwelcom);
		txtWelcom.setTypeface(face);

		txtWelcom.setText(ranandehCode + " - " + name + " " + family + getString(R.string.main_welcom));
		// Coordinates are cut to at most 9 characters, e.g. "35.6891975" shows as "35.689197".
		// Shorter values are shown whole.
		latitude.setText(getString(R.string.main_lat) + " " + lastLat.substring(0, Math.min(9, lastLat.length())));
		longitude.setText(getString(R.string.main_long) + " " + lastLong.substring(0, Math.min(9, lastLong.length())));

		// A trailing 'S' marks a debt that has reached the ceiling
		if(bedehi.charAt(bedehi.length() - 1) == 'S') {
			// Example: "450000S" shows 450000 in red with the ceiling label and disables the
			// service-end button. "450000" shows in black with the button enabled.
			txtBedehi.setTextColor(getResources().getColor(R.color.header_red_color_from));
			txtBedehi.setText(getString(R.string.main_lastbedehi) + " " + bedehi.substring(0, bedehi.length() - 1) + " " + getString(R.string.main_saghf));
			btnbutton_service_end.setEnabled(false);
		}
		else {
			txtBedehi.setTextColor(getResources().getColor(R.color.black));
			txtBedehi.setText(getString(R.string.main_lastbedehi) + " " + bedehi);
			btnbutton_service_end.setEnabled(true);
		}

		txtMosafer.setText(getString(R.string.main_lastmosafer) + " " + mosafer);
		txtMasir.setText(getString(R.string.main_lastaddress) + " " + masir);
		txtPrice.setText(getString(R.string.main_lastprice) + " " + price);

		String txt = "";

		// status1 picks the base text and buttons. At 0, the buttons for tags 1, 9 and logout are
		// shown. Above 0, the station position is added. Below 0, only the service-end button
		// stays visible.
		if(Integer.valueOf(status1) == 0) {
			txt += getString(R.string.main_status_ghayeb);

			btnButton_amadeh.setVisibility(View.VISIBLE);
			btnButton_sokhtgiri.setVisibility(View.INVISIBLE);
			btnButton_hozoori.setVisibility(View.VISIBLE);
			btnbutton_service_end.setVisibility(View.INVISIBLE);
			btnButton_logout.setVisibility(View.VISIBLE);
		}

		if(Integer.valueOf(status1) > 0) {
			txt += getString(R.string.main_status_amadeh) + istgah_nobat + " " + getString(R.string.main_istgah) + " " + istgah_no;

			// status2 values 2 and 18 (and likewise 1/17 and 4/20 below) differ by 16, so each
			// pair gets the same layout. A value of 16 or more also adds the help label.
			if ( (Integer.valueOf(status2) == 2) || (Integer.valueOf(status2) == 18) ) {
				txt += getString(R.string.main_status_sokhtgiri);
				btnButton_amadeh.setVisibility(View.VISIBLE);
				btnButton_sokhtgiri.setVisibility(View.INVISIBLE);
				btnButton_hozoori.setVisibility(View.VISIBLE);
				btnbutton_service_end.setVisibility(View.INVISIBLE);
				btnButton_logout.setVisibility(View.VISIBLE);
			}
			else {
				btnButton_amadeh.setVisibility(View.INVISIBLE);
				btnButton_sokhtgiri.setVisibility(View.VISIBLE);
				btnButton_hozoori.setVisibility(View.VISIBLE);
				btnbutton_service_end.setVisibility(View.INVISIBLE);
				btnButton_logout.setVisibility(View.VISIBLE);
			}
		}

		if(Integer.valueOf(status1) < 0) {
			txt += getString(R.string.main_status_service);
			btnButton_amadeh.setVisibility(View.INVISIBLE);
			btnButton_sokhtgiri.setVisibility(View.INVISIBLE);
			btnButton_hozoori.setVisibility(View.INVISIBLE);
			btnbutton_service_end.setVisibility(View.VISIBLE);
			btnButton_logout.setVisibility(View.INVISIBLE);
		}

		// These cases replace the text built so far rather than appending, and hide logout. The
		// visibility of service-end is left as the status1 branch set it.
		if( (Integer.valueOf(status2) == 1) || (Integer.valueOf(status2) == 17) ) {
			txt = getString(R.string.main_status_daryaft_address);
			btnButton_amadeh.setVisibility(View.VISIBLE);
			btnButton_sokhtgiri.setVisibility(View.INVISIBLE);
			btnButton_hozoori.setVisibility(View.VISIBLE);
			btnButton_logout.setVisibility(View.INVISIBLE);
		}

		if( (Integer.valueOf(status2) == 4) || (Integer.valueOf(status2) == 20) ) {
			txt = getString(R.string.main_status_service_masir);
			btnButton_amadeh.setVisibility(View.VISIBLE);
			btnButton_sokhtgiri.setVisibility(View.INVISIBLE);
			btnButton_hozoori.setVisibility(View.VISIBLE);
			btnButton_logout.setVisibility(View.INVISIBLE);
		}

		// Example: status1 3 and status2 18 give the station text, then the 18 text, then the help
		// label. status2 17 gives only the address text plus the help label.
		if(Integer.valueOf(status2) >= 16) {
			txt += getString(R.string.main_status_help);
		}

		txtStatus.setText(getString(R.string.main_laststatus) + " " + txt);

		// Alarm 1 dismisses any open dialog and posts a tap-to-clear notification with the
		// passenger and address. It then brings this activity forward and opens a three-button
		// dialog with a sound.
		if(Integer.valueOf(alarm) == 1) {

			if ( (myDialog != null) ) {
				if (myDialog.isShowing()){
					myDialog.dismiss();
				}
				myDialog = null;
			}

			myNotify(getString(R.string.main_noti_title), getString(R.string.main_lastmosafer)
					+ " \n " + mosafer + " \n "
					+ getString(R.string.main_lastaddress)
					+ " \n " + masir, true);

			// CLEAR_TOP with SINGLE_TOP brings the existing instance to the front instead of
			// stacking a new one when it is already on top.
			Intent intent = new Intent(getApplicationContext(), Main.class );
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP );
			startActivity(intent);

			CustomDialog.Builder customBuilder = new CustomDialog.Builder(Main.this)
					.setTitle(getString(R.string.main_dilog_service))
					.setMessage(getString(R.string.main_lastmosafer) + " \n "
							+ mosafer + " \n "
							+ getString(R.string.main_lastaddress)
							+ " \n " + masir)
					.setPositiveButton(getString(R.string.main_dialog_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							myFunctions.mySoundStop();
							dialog.dismiss();
							// Reports tag "4" and opens the service dialog at once. That dialog
							// later sends "6" or "7".
							tag = "4";
							saveUser();
							startServiceDialog();
						}
					})
					.setNegativeButton(getString(R.string.main_dialog_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							myFunctions.mySoundStop();
							dialog.dismiss();
							tag = "5";
							saveUser();
						}
					})
					.setThirdButton(getString(R.string.main_dialog_third), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This handler only stops the sound. It does not dismiss the dialog
							// itself.
							myFunctions.mySoundStop();
						}
					});

			myDialog = customBuilder.create();
			myDialog.setCancelable(false);
			myDialog.show();

			// The sound starts after the dialog is shown, and each of the dialog's buttons stops
			// it. A later reload that still reads alarm 1 opens the dialog again.
			myFunctions.mySound(getApplicationContext(), 3);
		}

		// Alarm 2 shows a message dialog. The passenger and route fields serve as its title and
		// body text, under the main_onvan and main_matn labels.
		if(Integer.valueOf(alarm) == 2) {

			if ( (myDialog != null) ) {
				if (myDialog.isShowing()){
					myDialog.dismiss();
				}
				myDialog = null;
			}

			CustomDialog.Builder customBuilder = new CustomDialog.Builder(Main.this)
					.setTitle(getString(R.string.main_dilog_payam))
					.setMessage(getString(R.string.main_onvan) + " \n "
							+ mosafer + " \n "
							+ getString(R.string.main_matn)
							+ " \n " + masir)
					.setPositiveButton(getString(R.string.main_dialog_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							myFunctions.mySoundStop();
							dialog.dismiss();
						}
					})
					.setThirdButton(getString(R.string.main_dialog_third), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							myFunctions.mySoundStop();
						}
					});
			myDialog = customBuilder.create();
			myDialog.setCancelable(false);
			myDialog.show();

			myFunctions.mySound(getApplicationContext(), 3);
		}

	}

}
