package com.dornenia.all.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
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

/**
 * This activity for Twitter. 
 * 
 * 
 */

public class TwitterActivity extends Activity implements View.OnClickListener,
		Twitter.TwitterListener {

	/** The button login (logout). */
	private Button loginButton;

	/** The name button post status. */
	private Button postStatusButton;

	/** The name button post  wall. */
	private Button postWallButton;
	
	/** The  back list. */
	private Button backButton; 

	/** The object twitter instance . */
	private Twitter tw = null;
	private static final String TABLE_LOG = "proverblog";
	private static final String DB = "myproverbs";
	/** The symbol status. */
	static final String KEY_STATUS = "status";
	
	/** The status. */
	String status;
	
	/** The post result. */
	String postResult;
	
	Handler handler;
	
	/** The processing dialog. */
	ProgressDialog pdialog;

	
	/* @ * (non-Javadoc) 
	 * @see android.app.Activity#onCreate(android.os.Bundle) */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vk);
		// Loading banner
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(this,adView));
		adView.loadAd(adRequest);
		// StrictMode exists from API 9, and this applies on API 10 and later. permitAll lets
		// showLoginDialog make its request-token call on the main thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}	
		// Getting the status.
		status = this.getIntent().getStringExtra(KEY_STATUS);
		// Getting a new object twitter	
		tw = Twitter.getInstanceOut(this);
		
		tw.setListener(this);
		// Icon and name of network
		ImageView imgNet = (ImageView) this.findViewById(R.id.imageVK);
		TextView nameNet = (TextView) this.findViewById(R.id.nameVK);
		imgNet.setImageResource(R.drawable.tw);
		nameNet.setText(getString(R.string.tw));
		// Status
		TextView mTextView = (TextView) this.findViewById(R.id.vkstatus);		
		mTextView.setText(status);
		// Buttons
		postStatusButton = (Button) findViewById(R.id.poststatus);
		postStatusButton.setOnClickListener(this);
		postWallButton = (Button) findViewById(R.id.postwall);
		postWallButton.setOnClickListener(this);
		loginButton = (Button) this.findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		backButton = (Button) this.findViewById(R.id.backlist);
		backButton.setOnClickListener(this);
		// Show or hide the buttons for the current login state.	
		configureViewForState(tw.isAuthorized());
	}

	/**
	 * Shows or hides the buttons for the login state.
	 * In the state of un-authorized user:
	 * <li>Button login is visible.</li>
	 * <li>Button post wall is hidden.</li>
	 * In the state of authorized user:
	 * <li>Button logout is visible.</li>
	 * <li>Button post to wall is visible.</li>
	 * The button post status is always hidden.<br>
	 *
	 * @param signed the un-authorized/authorized user
	 */
	private void configureViewForState(boolean signed) {
		int visibility;
		int loginText;
		if (signed) {
			// User already signed in
			visibility = View.VISIBLE;
			loginText = R.string.logout;
		} else {
			visibility = View.GONE;
			loginText = R.string.login;			
		}
		loginButton.setText(loginText);
	
		postWallButton.setVisibility(visibility);
		postWallButton.setClickable(signed);
			
		postStatusButton.setVisibility(View.GONE);
		postStatusButton.setClickable(false);
	}
	
	/*
	  (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {	
		Thread thread = null;
		postResult = null;
		 if (v.getId()==R.id.login) {// Push, login (logout)
			 if (tw.isAuthorized()) {// Push, logout
				 pdialog = ProgressDialog.show(
						 this, "",
						 getString(R.string.making));
				 // Logout runs on a worker thread. The message sent to handler brings the result
				 // back to the main thread.
				 thread = new Thread() {
						public void run() {
							try {
								tw.logOut();
							} catch (Exception e) {
								  postResult = e.toString();
								  Log.e("tag", postResult);
							}
							handler.sendEmptyMessage(0);
						}
					};
		
			}else {//  Push, login
				tw.showLoginDialog();
			}
		} else if (v.getId()==R.id.postwall) {// Push, post wall	
			pdialog = ProgressDialog.show(
					this, "",
					getString(R.string.making));
			 thread = new Thread() {
					public void run() {
						try {
							// postResult is written on the worker thread and read by handler on
							// the main thread. Each click clears it first, so a logout is not
							// judged by the last post's result.
							postResult = tw.postToWall(status);
						} catch (Exception e) {
							  postResult = e.toString();
							  Log.e("tag", postResult);
						}
						handler.sendEmptyMessage(0);
					}
				};
		}else if (v.getId()==6) {//Push, post status
			Intent i = new Intent(this, MyStatusActivity.class);
			i.putExtra(KEY_STATUS, status);
			startActivity(i);
			Toast toast = Toast.makeText(this, getString(R.string.send_edit), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();//back to aplet now
		
		}else if (v.getId()==R.id.backlist) {// Push, back list
			finish();
		}
		// A no-argument Handler binds to the Looper of the thread that creates it. onClick runs on
		// the main thread, so handleMessage can touch views. It captures v to tell which button
		// started the work.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// pdialog may be null or already detached, so any exception from dismiss is
					// ignored.
					pdialog.dismiss();
					pdialog = null;
				} catch (Exception e) {
				}
				// Time store

				SharedPreferences sPref = PreferenceManager
						.getDefaultSharedPreferences(TwitterActivity.this);
		        // htime is stored as a string preference. The default "0" turns logging off, and a
		        // non-numeric value makes parseInt throw.
		        String htime1 = sPref.getString("htime", "0");
		        int htime = Integer.parseInt(htime1);
				
				if (postResult == null) {
					if (v.getId() == R.id.postwall) {						
						Toast.makeText(TwitterActivity.this, R.string.successwall, Toast.LENGTH_SHORT).show();
						// Logging happens only when htime is positive, which also keeps the row
						// just inserted from being deleted straight away.
						if (htime > 0) {
						addMyStatus(DB, TABLE_LOG, "tw", status, htime);
						}
					} else if (v.getId() == R.id.login) {
						configureViewForState(tw.isAuthorized());
					}
				} else {
					Toast.makeText(TwitterActivity.this, postResult, Toast.LENGTH_SHORT).show();	
				}			
			}
		};
		// Started only once the handler exists, as the thread may finish at once.
		if (thread != null) thread.start();
		
	}

	/* @
	  (non-Javadoc)
	 * @see com.dornenia.all.twitter.Twitter.TwitterListener#onPostComplete(java.lang.String)
	 */
	@Override
	public void onPostComplete(String value) {
	}

	/* @
	  (non-Javadoc)
	 * @see com.dornenia.all.twitter.Twitter.TwitterListener#onPostError(java.lang.String)
	 */
	@Override
	public void onPostError(String error) {
	}

	/* @
	  (non-Javadoc)
	 * @see com.dornenia.all.twitter.Twitter.TwitterListener#onLoginComplete(java.lang.String)
	 */
	@Override
	public void onLoginComplete(String value) {
		 configureViewForState(tw.isAuthorized());
	}

	/* @
	  (non-Javadoc)
	 * @see com.dornenia.all.twitter.Twitter.TwitterListener#onLoginError(java.lang.String)
	 */
	@Override
	public void onLoginError(String error) {
	}
	
	/* @ * (non-Javadoc)
	 * @see com.dornenia.all.twitter.Twitter.TwitterListener#didEndGettingUserInfo(java.lang.String)
	 */
	@Override
	public void didEndGettingUserInfo(String uri) {
	}		
	
	// "The method of adding my status into the logs"
	public void addMyStatus(String nameDB, String nameTable, String name,
			String status,
			int htime) {
		ExternalDbOpenHelper dbbt = new ExternalDbOpenHelper(
				getApplicationContext(), nameDB);
		SQLiteDatabase dbt = dbbt.openDataBase();
		ContentValues value = new ContentValues();
		// This is seconds since the epoch, cast to int. That is valid while the value stays at or
		// below 2147483647.
		long currentTime1 = System.currentTimeMillis() / 1000L;
		int currentTime = (int) currentTime1;

		value.put("proverb", status);
		// The column named by name, "tw" here, is set to "1" to mark where the status was posted.
		value.put(name, "1");
		value.put("data", currentTime);

		dbt.insert(nameTable, null, value);
		// For example, with currentTime 1000000 and htime 3600, rows whose data is below 996400
		// are deleted. htime is in seconds.
		int expireTime = currentTime - htime;
		// Remove expired records.
		String ss = "data < " + expireTime;

		dbt.delete(nameTable, ss, null);
		dbbt.close();
	}

}
