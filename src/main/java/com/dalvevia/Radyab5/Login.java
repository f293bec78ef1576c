/*
 * Login screen for a device identified by its IMEI. It reads the device ID, then a background task
 * sends it, the typed password and the app's version name to UserFunctions.loginUser. On success
 * it replaces the locally stored user with fields from the reply and opens Main or MainWithMap.
 * The map button sets withMap and then reuses the login button's click path, and every outcome of
 * the task clears withMap again. A separate button starts a ZarinPal payment, and on success
 * reports the charge for this IMEI through UserFunctions.
 */
package com.dalvevia.Radyab5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevia.Radyab5.Library.DatabaseHandler;
import com.dalvevia.Radyab5.Library.MyFunctions;
import com.dalvevia.Radyab5.Library.UserFunctions;

import ir.moslem_deris.apps.zarinpal.PaymentBuilder;
import ir.moslem_deris.apps.zarinpal.ZarinPal;
import ir.moslem_deris.apps.zarinpal.enums.ZarinPalError;
import ir.moslem_deris.apps.zarinpal.listeners.OnPaymentListener;
import ir.moslem_deris.apps.zarinpal.models.Payment;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	private UserFunctions userFunction;
	private MyFunctions myFunctions;
    private EditText inputPassword;
    private Button btnLogin;
    private Button btnLoginMap;
    private Button btnSharj;
    private TextView loginErrorMsg;
    private TextView loginIMEI;
    private TextView loginIMEISharh;

    private String imei;
    
    /**
     * Set to true only by the map button, and only after checkGPS passes. The login click handler
     * reads it to choose which button to animate, and onPostExecute reads it to choose which
     * screen to open.
     */
    private boolean withMap = false;
    
    /**
     * True only during the three seconds after a first back press; a second press inside that
     * window exits.
     */
    private Boolean isExit = false;

    @Override
    public void onBackPressed() {
        // The first press shows a hint and sets isExit, and the Handler clears it 3000 ms later.
        // Presses at 0 s and 2 s exit; presses at 0 s and 4 s just show the hint again.
        if (isExit) {
            finish();
            // System.exit ends the whole process after finish, not only this activity.
            System.exit(0);
        } else {
            Toast.makeText(this, getString(R.string.login_back_again),
                    Toast.LENGTH_SHORT).show();
            isExit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    isExit = false;
                }
            }, 3000);
        }
    }

    /**
     * The amount is fixed at 7000 here, and the same value is passed as the string "7000" to
     * sharjRanandehByIMEI on success, so the two must change together.
     */
    private void pay(final String imei) {
        Payment payment = new PaymentBuilder()
                .setMerchantID("YOUR_MERCHANT_ID")
                .setAmount(7000)
                .setDescription("شارژ سامانه رانندگان")
                .setEmail("payer@shop.example")
                .setMobile("09000000000")
                .create();

        ZarinPal.pay(this, payment, new OnPaymentListener() {

            @Override
            public void onSuccess(String refID) {
                // The reference ID from the payment library is stored with the charge and also
                // shown to the user as the tracking code.
                userFunction.sharjRanandehByIMEI(imei, "7000", refID);
                Toast.makeText(Login.this, "پرداخت با موفقیت انجام شد\nکد پیگیری: " + refID, Toast.LENGTH_LONG).show();

                Log.wtf("TAG", "::ZarinPal::  RefId: " + refID);
                loginErrorMsg.setText("پرداخت با موفقیت انجام شد\nکد پیگیری: " + refID);
            }

            @Override
            public void onFailure(ZarinPalError error) {
                // Stays empty for any error value the switch does not list, so only the prefix is
                // shown then.
                String errorMessage = "";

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
                }

                Toast.makeText(Login.this, "خطا!!!\n" + errorMessage, Toast.LENGTH_LONG).show();
                Log.wtf("TAG", "::ZarinPal::  ERROR: " + errorMessage);
                loginErrorMsg.setText("خطا!!!\n" + errorMessage);
            }
        });
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(getString(R.string.shahab_debug_message), "login onCreate");
        super.onCreate(savedInstanceState);
        
        // permitAll turns off StrictMode's thread checks for the main thread, so disk or network
        // work done there is not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        myFunctions = new MyFunctions();
        userFunction = new UserFunctions(getApplicationContext());
            setContentView(R.layout.login);
            
            // Importing all assets like buttons, text fields
            inputPassword = (EditText)findViewById(R.id.pword);
            btnLogin = (Button) findViewById(R.id.login);
            btnLoginMap = (Button) findViewById(R.id.login_map);
            btnSharj = (Button) findViewById(R.id.sharj);
            loginErrorMsg = (TextView) findViewById(R.id.loginErrorMsg);
            loginIMEI = (TextView) findViewById(R.id.loginIMEI);
            loginIMEISharh = (TextView) findViewById(R.id.loginIMEISharh);
            
    		final Animation animScale = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
    		
            Log.d(getString(R.string.shahab_debug_message), "Get IMEI");
            TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId needs the phone-state permission and may return null; the login click
            // handler treats null or empty as a missing IMEI.
            imei = manager.getDeviceId();
            loginIMEI.setText(getString(R.string.login_imei) + imei);

            // Both run at startup and their return values are ignored here, unlike the map button,
            // which goes on only when checkGPS returns true.
            myFunctions.checkInternet(this);
            myFunctions.checkGPS(this);

            btnSharj.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    btnSharj.startAnimation(animScale);
                    loginErrorMsg.setText("در حال انتقال به صفحه پرداخت , لطفا صبر کنید ...");
                    // Passes the IMEI read in onCreate, so the charge is recorded against this
                    // device's ID.
                    pay(imei);
                }
            });

            // Login button Click Event
            btnLogin.setOnClickListener(new View.OnClickListener() {
                
                @Override
				public void onClick(View view) {
                	// Map logins also arrive here through performClick, so withMap decides which
                	// of the two buttons gets the press animation.
                	if(withMap){
                		btnLoginMap.startAnimation(animScale);
                	}else{
                		btnLogin.startAnimation(animScale);
                	}
                	
                	// Both the IMEI and the password must be non-empty before anything is sent.
                	// The task reads the password again in onPreExecute, not from this check.
                	if(imei != null && !imei.equals("") &&
                        	!inputPassword.getText().toString().equals("")){
                		NetAsync(view);
                	}else{
                		// Nothing is sent, so a later plain login opens Main.
                		withMap = false;
                		
                		// The IMEI is checked before the password, so when both are missing only
                		// the IMEI message appears.
                		if(imei == null || imei.equals(""))
                		{
                			Toast.makeText(getApplicationContext(), getString(R.string.login_imei_khali), Toast.LENGTH_SHORT).show();
		        			myFunctions.mySoundError(getApplicationContext());
                		}
                		else if(inputPassword.getText().toString().equals(""))
                		{
                			Toast.makeText(getApplicationContext(), getString(R.string.login_ramz_khali), Toast.LENGTH_SHORT).show();
		        			myFunctions.mySoundError(getApplicationContext());
                		}
                		else
                		{
                			Toast.makeText(getApplicationContext(), getString(R.string.login_ramz_mobile_khali), Toast.LENGTH_SHORT).show();
                			myFunctions.mySoundError(getApplicationContext());
                		}
                	}
                }
            });
            
            btnLoginMap.setOnClickListener(new View.OnClickListener() {
                
                @Override
				public void onClick(View view) {
                	// withMap is set before performClick, and performClick runs the login handler
                	// at once on this thread, so the flag is already true when that handler and
                	// the later task read it. If GPS is off nothing happens.
                	if(myFunctions.checkGPS(Login.this)){
                    	withMap = true;
                    	btnLogin.performClick();
                	}
                }
            });
    }
    
    /**
     * Starts a new ProcessLogin on each call; the progress dialog shown in onPreExecute is not
     * cancelable and blocks further taps until a result arrives.
     */
    public void NetAsync(View view){
        new ProcessLogin().execute();
    }
    
    private class ProcessLogin extends AsyncTask<String, Integer, JSONObject> {
		private ProgressDialog pDialog;
		String password;
    	
		@Override
		protected void onPreExecute() {
    		Log.d(getString(R.string.shahab_debug_message), "onPreExecute login");
			super.onPreExecute();
	        // The password is read here on the main thread, because doInBackground runs on a
	        // worker thread and must not touch views.
	        inputPassword = (EditText)findViewById(R.id.pword);
			password = inputPassword.getText().toString();
			pDialog = new ProgressDialog(Login.this);
			pDialog.setTitle(getString(R.string.login_login_title));
			pDialog.setMessage(getString(R.string.login_info));
			pDialog.setIndeterminate(false);
			// Not cancelable, so the screen stays blocked until onPostExecute dismisses the dialog
			// on one of its paths.
			pDialog.setCancelable(false);
			pDialog.show();
		}
		
    	
		@Override
		protected JSONObject doInBackground(String... params) {
    		Log.d(getString(R.string.shahab_debug_message), "doInBackground login");
	        PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Sends the IMEI, the password read in onPreExecute and the installed version name; a
			// reply with code 2 is shown as the version error.
			return userFunction.loginUser(imei, password,pInfo.versionName);
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
    		Log.d(getString(R.string.shahab_debug_message), "onPostExecute login");
    		final Animation animScale = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_scale);
        	try {
					if (json != null && json.getString(MyFunctions.KEY_SUCCESS) != null){
						String res = json.getString(MyFunctions.KEY_SUCCESS); 
		                // Code 0 means success. On success, logoutUser clears earlier local data
		                // before addUser saves the reply's fields, so the new record takes the
		                // place of the old one. Any key addUser needs that is missing from the
		                // reply makes getString throw, which ends in the catch block.
		                if(Integer.parseInt(res) == 0){
		                	// user successfully logged in
			                DatabaseHandler db = new DatabaseHandler(getApplicationContext());
			                // Clear all previous data in database for user
			                userFunction.logoutUser(getApplicationContext());
			                // Storing user details in the local database
			                db.addUser(json.getString(MyFunctions.KEY_INTERNALCODE),
                                    json.getString(MyFunctions.KEY_AJANS_CODE),
                                    json.getString(MyFunctions.KEY_RANANDEHCODE),
                                    json.getString(MyFunctions.KEY_NAME),
                                    json.getString(MyFunctions.KEY_FAMILY),
                                    json.getString(MyFunctions.KEY_LASTLAT),
                                    json.getString(MyFunctions.KEY_LASTLONG),
                                    json.getString(MyFunctions.KEY_STATUS1),
                                    json.getString(MyFunctions.KEY_STATUS2),
                                    json.getString(MyFunctions.KEY_MOBILE),
                                    json.getString(MyFunctions.KEY_BEDEHI),
                                    json.getString(MyFunctions.KEY_IMEI),
                                    json.getString(MyFunctions.KEY_EZAFI),
                                    json.getString(MyFunctions.KEY_MOSAFER),
                                    json.getString(MyFunctions.KEY_MASIR),
                                    json.getString(MyFunctions.KEY_ALARM),
                                    json.getString(MyFunctions.KEY_PRICE),
                                    json.getString(MyFunctions.KEY_SHARJ),
                                    json.getString(MyFunctions.KEY_IstgahNo),
                                    json.getString(MyFunctions.KEY_IstgahNobat),
                                    json.getString(MyFunctions.KEY_IstgahExtra),
                                    json.getString(MyFunctions.KEY_TABADOL_STATUS),
                                    json.getString(MyFunctions.KEY_TABADOL_ISTGAH_NAME),
                                    json.getString(MyFunctions.KEY_EXTRA1)
                                    );

                            Log.e("JSON", json.toString());
			                Log.d(getString(R.string.shahab_debug_message), "user added");
			                // Launch Dashboard Screen
                            Intent upanel;
                            // The destination depends on withMap: true opens MainWithMap, false
                            // opens Main.
                            if(withMap){
                            	upanel = new Intent(getApplicationContext(), MainWithMap.class);
                            }else{
                            	upanel = new Intent(getApplicationContext(), Main.class);
                            }
                            // withMap is cleared on every outcome, so the next attempt is a plain
                            // login unless the map button sets it again.
                            withMap = false;
			                // Close all views before launching Dashboard
			                upanel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                pDialog.dismiss();
			                // FLAG_ACTIVITY_CLEAR_TOP together with finish leaves the chosen main
			                // screen running without this login screen behind it.
			                startActivity(upanel);
			                // Close Login Screen
			                finish();
		                }else{
		                	// Codes 1 to 4 each show their own message. Any other non-zero code
		                	// shows no text but still gets the animation and the error sound
		                	// below.
		                	withMap = false;
		                	pDialog.dismiss();
		                	// Error in login
		                	if(Integer.parseInt(res) == 1){
			                	loginErrorMsg.setText(getString(R.string.login_login_error));
			                	Toast.makeText(Login.this, getString(R.string.login_login_error), Toast.LENGTH_SHORT).show();
		                	}
		                	if(Integer.parseInt(res) == 2){
			                	loginErrorMsg.setText(getString(R.string.login_version_error));
			                	Toast.makeText(Login.this, getString(R.string.login_version_error), Toast.LENGTH_SHORT).show();
		                	}
		                	if(Integer.parseInt(res) == 3){
			                	loginErrorMsg.setText(getString(R.string.login_sharj_error));
			                	Toast.makeText(Login.this, getString(R.string.login_sharj_error), Toast.LENGTH_SHORT).show();
		                	}
		                	if(Integer.parseInt(res) == 4){
			                	loginErrorMsg.setText(getString(R.string.login_gps_error));
			                	Toast.makeText(Login.this, getString(R.string.login_gps_error), Toast.LENGTH_SHORT).show();
		                	}
		                	loginErrorMsg.startAnimation(animScale);
		                	myFunctions.mySoundError(getApplicationContext());
		                }
					}
					else{
						withMap = false;
	                	pDialog.dismiss();
						// A null reply is treated as a connection failure, and
						// setMobileDataEnabled is asked to turn mobile data on before the user
						// tries again.
						if(json == null){
	                        Log.e("JSON", "NULL");
		                	loginErrorMsg.setText(getString(R.string.login_internet_error));
				        	Toast.makeText(Login.this, getString(R.string.login_internet_error), Toast.LENGTH_SHORT).show();
		                	myFunctions.setMobileDataEnabled(getApplicationContext(), true);
						}else{
                            Log.e("JSON", json.toString());
	                        loginErrorMsg.setText(getString(R.string.login_server_error));
				        	Toast.makeText(Login.this, getString(R.string.login_server_error), Toast.LENGTH_SHORT).show();
						}
	                	loginErrorMsg.startAnimation(animScale);
	                	myFunctions.mySoundError(getApplicationContext());
					}
			} catch (JSONException e) {
				// The raw exception message is shown, for example when a success reply lacks a
				// field that addUser reads.
				loginErrorMsg.setText(e.getMessage());
				loginErrorMsg.startAnimation(animScale);
				pDialog.dismiss();
				e.printStackTrace();
				myFunctions.mySoundError(getApplicationContext());
			}
		}
	}
    
}
