/*
 * Lets a user change a password. The form checks that the new password is not empty and matches
 * its repeat, then an AsyncTask sends the internal code and both passwords through
 * UserFunctions.chgPass and shows a message for the result code. The internal code comes from the
 * launching Intent's extras. The change button's click handler writes the three password fields
 * before it starts the task, and doInBackground reads them later on a worker thread, so these
 * fields are the state the two share.
 */
package com.dalvevia.Radyab5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevia.Radyab5.Library.MyFunctions;
import com.dalvevia.Radyab5.Library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends Activity{
	UserFunctions userFunction;
	MyFunctions myFunctions;
	EditText oldpass;
	EditText newpass;
	EditText repeatpass;
	Button changepass;
	Button cancel;
	TextView alert;
	
	/**
	 * Set by the change button's click handler just before the task starts; doInBackground reads
	 * oldPassword and newPassword from a worker thread.
	 */
	String oldPassword;
	String newPassword;
	String repeatPassword;
    String imei;
    String internalcode;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.changepassword);
        
        myFunctions = new MyFunctions();
        userFunction = new UserFunctions(getApplicationContext());
        oldpass = (EditText)findViewById(R.id.oldPass); 
        newpass = (EditText)findViewById(R.id.newPass);
        repeatpass = (EditText)findViewById(R.id.repeatPass);
        alert = (TextView)findViewById(R.id.alertpass);
        
        Intent i = getIntent();
        // getStringExtra gives null for an extra the launching Intent did not set; internalcode
        // goes unchanged into chgPass.
        imei = i.getStringExtra("imei");
        internalcode = i.getStringExtra("internalcode");
        
    	final Animation animScale = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
    		
        cancel = (Button)findViewById(R.id.btcancel);
        cancel.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
			public void onClick(View arg0) {
				cancel.startAnimation(animScale);
				finish();
			}
        });
        
    	changepass = (Button) findViewById(R.id.btchangepass2);
    	changepass.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
			public void onClick(View view) {
    			changepass.startAnimation(animScale);
    			oldPassword = oldpass.getText().toString();
    			newPassword = newpass.getText().toString();
    			repeatPassword = repeatpass.getText().toString();
    			// The match check comes before the emptiness check. An empty new password with a
    			// non-empty repeat reports "not equal", while both empty reach the empty-password
    			// message. The old password is not checked here, so an empty one is still sent.
    			if(newPassword.equals(repeatPassword)){
	    			if(!newPassword.equals("")){
	    				// Only this branch reaches the server; every other branch shows a message
	    				// and plays the error sound locally.
	    				NetAsync(view);
	    			}else{
	        			alert.setText(getString(R.string.login_ramz_khali));
	        			Toast.makeText(getApplicationContext(), getString(R.string.login_ramz_khali), Toast.LENGTH_SHORT).show();
	        			myFunctions.mySoundError(getApplicationContext());
	    			}
    			}
    			else
    			{
        			alert.setText(getString(R.string.changepass_notequal));
        			Toast.makeText(ChangePassword.this, getString(R.string.changepass_notequal), Toast.LENGTH_SHORT).show();
        			myFunctions.mySoundError(getApplicationContext());
    			}
    		}
    	}); 
	}

	/**
	 * Each call builds a new task, because an AsyncTask instance can be executed only once.
	 */
	public void NetAsync(View view){
        new ProcessChangePassword().execute();
    }
	
    private class ProcessChangePassword extends AsyncTask<String, Integer, JSONObject> {
		private ProgressDialog pDialog;
		String password;
    	
		@Override
		protected void onPreExecute() {
    		Log.d(getString(R.string.shahab_debug_message), "onPreExecute login");
			super.onPreExecute();
			// The dialog is cancelable, so the user can dismiss it while the request is still
			// running; onPostExecute also dismisses it on every path.
			pDialog = new ProgressDialog(ChangePassword.this);
			pDialog.setTitle(getString(R.string.login_login_title));
			pDialog.setMessage(getString(R.string.main_send_data));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
    		Log.d(getString(R.string.shahab_debug_message), "doInBackground login");
	   		 // Without an active, connected network the request is skipped and null is returned,
	   		 // which onPostExecute reports as an internet error.
	   		 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	   		 NetworkInfo netInfo = cm.getActiveNetworkInfo();
			 JSONObject json = null;
	   		 if (netInfo != null && netInfo.isConnected()) {
				json = userFunction.chgPass(internalcode,oldPassword,newPassword);
	   		 }
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
    		Log.d(getString(R.string.shahab_debug_message), "onPostExecute login");
			try {
					// JSONObject.getString throws JSONException when the success key is missing,
					// rather than returning null, so a reply without that key ends in the catch
					// block.
					if (json != null && json.getString(MyFunctions.KEY_SUCCESS) != null){
						String res = json.getString(MyFunctions.KEY_SUCCESS); 
						// Result codes: 0 means the change succeeded, 2 means the old password was
						// rejected, and any other number shows the generic change error.
						if(Integer.parseInt(res) == 0){
			    			pDialog.dismiss();
		        			alert.setText(getString(R.string.changepass_ok));
		        			Toast.makeText(ChangePassword.this, getString(R.string.changepass_ok), Toast.LENGTH_SHORT).show();
		        			myFunctions.mySoundError(getApplicationContext());
						}else if (Integer.parseInt(res) == 2){
			    			pDialog.dismiss();
		        			alert.setText(getString(R.string.changepass_invalidold));
		        			Toast.makeText(ChangePassword.this, getString(R.string.changepass_invalidold), Toast.LENGTH_SHORT).show();
		        			myFunctions.mySoundError(getApplicationContext());
						}else{
			    			pDialog.dismiss();
		        			alert.setText(getString(R.string.changepass_error));
		        			Toast.makeText(ChangePassword.this, getString(R.string.changepass_error), Toast.LENGTH_SHORT).show();
		        			myFunctions.mySoundError(getApplicationContext());
						}
					}
					else{
			    		pDialog.dismiss();
	        			alert.setText(getString(R.string.login_internet_error));
	        			Toast.makeText(ChangePassword.this, getString(R.string.login_internet_error), Toast.LENGTH_SHORT).show();
	        			myFunctions.mySoundError(getApplicationContext());
					}
			} catch (JSONException e) {
				pDialog.dismiss();
				alert.setText(e.getMessage());
				e.printStackTrace();
				myFunctions.mySoundError(getApplicationContext());
			}
		}
	}
}
