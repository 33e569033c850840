/*
 * Screen that shows a status text from the launching intent and lets the user sign in to Facebook,
 * post that text to the wall, or sign out. It takes over the shared Facebook client with
 * getInstanceOut and registers itself as listener, so login results arrive in onLoginComplete.
 * Logout and posting run on a background thread; a Handler built on the UI thread in onClick then
 * dismisses the progress dialog and shows the outcome held in errorMessage. A successful post may
 * be recorded in a local SQLite log, whose entries older than the configured time window are
 * removed.
 */
package com.dornenia.all.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dornenia.all.ExternalDbOpenHelper;
import com.dornenia.all.GoogleAdListener;
import com.dornenia.all.MyStatusActivity;
import com.dornenia.all.R;

public class FacebookActivity extends Activity implements View.OnClickListener, Facebook.FacebookListener {
	private Button postStatusButton;
	private Button postWallButton;
	private Button loginButton;
	private Button backButton;
    private Facebook fb = null;
    ProgressDialog pdialog;
    String status;
    /**
     * Written by the worker thread and read by the handler; null means success, and each click
     * resets it.
     */
    String errorMessage;
    /**
     * Replaced on every click; the worker reads it only after start, so it reaches the handler of
     * its own click.
     */
    Handler handler;
    
    static final String KEY_STATUS = "status";
    private static final String DB = "myproverbs";
    private static final String TABLE_LOG = "proverblog";
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.vk);
        
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.setAdListener(new GoogleAdListener(this, adView));
        adView.loadAd(adRequest);
        
        // Null if the intent carries no status extra; the value is shown and posted as it is.
        status = getIntent().getStringExtra(KEY_STATUS);
        
        // Replaces any shared client, so its context and listener belong to this activity.
        fb = Facebook.getInstanceOut(FacebookActivity.this);
        fb.setListener(this);
                
        final ImageView imgNet = (ImageView) findViewById(R.id.imageVK);
        final TextView nameNet = (TextView) findViewById(R.id.nameVK);
		imgNet.setImageResource(R.drawable.fb);
		nameNet.setText(getString(R.string.fb));
       
        final TextView mTextView = (TextView) findViewById(R.id.vkstatus);
        mTextView.setText(status);  
                
        postStatusButton = (Button)findViewById(R.id.poststatus);
        postStatusButton.setOnClickListener(this);
        postWallButton = (Button)findViewById(R.id.postwall);
        postWallButton.setOnClickListener(this);
        loginButton = (Button)findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        backButton = (Button)findViewById(R.id.backlist);
        backButton.setOnClickListener(this);

        configureViewForState(fb.isAuthorized());
    }     
    
	/**
	 * When logged in, the wall button is shown and clickable and the text reads logout; when
	 * logged out, the wall button is hidden and the text reads login. The status button stays
	 * hidden in both states.
	 */
	private void configureViewForState(boolean isLoggedIn) {
		int postButVis = View.GONE;
		int actionString = R.string.login;
		if(isLoggedIn) {
			postButVis = View.VISIBLE;
			actionString = R.string.logout;
		}
 
		loginButton.setText(actionString);
		postWallButton.setVisibility(postButVis);		
		postWallButton.setClickable(isLoggedIn);
		postStatusButton.setVisibility(View.GONE);
		postStatusButton.setClickable(false);
	}
	
	/**
	 * Logout and posting block on I/O, so they run on a new thread while a progress dialog shows;
	 * logging in opens the web dialog instead and finishes through onLoginComplete without
	 * messaging the handler.
	 */
	public void onClick(View v) {
		Thread thread = null;
		errorMessage = null;
		if(v.getId() == R.id.login) {
			if(fb.isAuthorized()) {
				pdialog = ProgressDialog.show(FacebookActivity.this, "", getString(R.string.making));
			thread = new Thread() {
			        @Override
			          public void run() {
			        	try {
						fb.logOut();
						} catch (Exception e) {
							errorMessage = e.toString();
							Log.e("tag", errorMessage);
							}
			        	handler.sendEmptyMessage(0);
			        	}
			        };
			} else {
				fb.showLoginDialog();
			}
		} else if(v.getId() == R.id.postwall) {
			pdialog = ProgressDialog.show(FacebookActivity.this, "", getString(R.string.making));
			thread = new Thread() {
			        @Override
			          public void run() {
			        	try {
							errorMessage = fb.postToWall(status);
						} catch (Exception e) {
							errorMessage = e.toString();
							Log.e("tag", errorMessage);
						}
			        	handler.sendEmptyMessage(0);
			        	}
			      };
		} else if(v.getId() == 6) {
			Intent i = new Intent(this, MyStatusActivity.class);
			i.putExtra(KEY_STATUS, status);		
			startActivity(i);
			Toast toast = Toast.makeText(this, getString(R.string.send_edit), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			this.finish();
		} else if (v.getId() == R.id.backlist) {
			finish();
		}
		
		// Created here on the UI thread, so handleMessage runs there and may touch views; it
		// captures v to know which button started the work.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The dialog may already be gone, for example after the activity closed; failures
				// here are ignored so the result is still reported.
				try {
					pdialog.dismiss();
					pdialog = null;
				} catch (Exception e) {}
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FacebookActivity.this);
				// htime is stored as text; a non-numeric value makes parseInt throw on the UI
				// thread, and a value of 0 or less turns logging off.
				String htime1 = pref.getString("htime", "0");
				int htime = Integer.parseInt(htime1);
				
				if (errorMessage == null) {
					if(v.getId() == R.id.postwall) {
						Toast.makeText(FacebookActivity.this, R.string.successwall, Toast.LENGTH_SHORT).show();
						if (htime > 0) {
							addMyStatus(DB, TABLE_LOG, "fb", status, htime);
						}
						
					} else if(v.getId() == R.id.login) {
						configureViewForState(fb.isAuthorized());
					}
				} else {
					Toast.makeText(FacebookActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}; 
		// Started only once the handler exists, as the thread may finish at once.
		if (thread != null) thread.start();
	}

	public void onPostComplete(String values) {
	}		 
	
	public void onPostError(String values) {
	}
	
	public void onLoginComplete(String values) {		    		
		configureViewForState(fb.isAuthorized());
	}

	public void onLoginError(String values) {
	}		 

	public void didEndGettingUserInfo(String json) {		    
	}	
	
	/**
	 * Inserts the status with a 1 in the column named by net and the current time in seconds, then
	 * deletes every row older than htime seconds. Example: now 1,000,000 and htime 86,400 delete
	 * rows whose data is below 913,600.
	 */
	public void addMyStatus(String db, String table, String net, String status, int htime) {
		ExternalDbOpenHelper dbhelper = new ExternalDbOpenHelper(getApplicationContext(), db);
		SQLiteDatabase database = dbhelper.openDataBase();
		ContentValues values = new ContentValues();
		long mtp = System.currentTimeMillis() / 1000;
		int now = (int) mtp;
		values.put("proverb", status);
		values.put(net, "1");
		values.put("data", now);
		database.insert(table, null, values);
		
		int ofData = now - htime;
		String whereClause = "data < " + ofData;
		database.delete(table, whereClause, null);
		// Closing the helper releases the database opened above.
		dbhelper.close();
	}
}
