/*
 * Shows a status text passed in through the launching intent and lets the user log in to or out of
 * the MoiMir service, then post that text to a wall or as a status. onCreate reads the text,
 * registers the activity as the MoiMir listener and sets the buttons from the login state through
 * configureViewForState. onClick runs logout or posting on a background thread. That thread stores
 * any error string in postResult and then messages a Handler built during the same click. The
 * handler closes the progress dialog and shows a toast, and after a successful post it records the
 * text through addMyStatus when the "htime" preference is positive.
 */
package com.dornenia.all.moimir;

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
import android.view.View.OnClickListener;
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

public class MMActivity extends Activity implements OnClickListener, MoiMir.MMListener{

	private static final String DB = "myproverbs";
	static final String KEY_STATUS = "status";
	private static final String TABLE_LOG = "proverblog";

	private Button postStatusButton;
	private Button postWallButton;
	private Button loginButton;
	private Button backButton;
	
	private MoiMir MM = null;
	ProgressDialog pdialog;
	 /**
	  * Text to post, read from the KEY_STATUS extra; configureViewForState calls its length, so
	  * the activity expects the extra to be present.
	  */
	 String status;
	 /**
	  * The worker thread writes postResult and then messages this handler, which reads postResult
	  * on the main thread.
	  */
	 Handler handler;
	 String postResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vk);
		// Create the adView
		AdView adView = (AdView) this.findViewById(R.id.adView);
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();
	    adView.setAdListener(new GoogleAdListener(this, adView));
	    adView.loadAd(adRequest);
		Intent i = getIntent();
		status = i.getStringExtra(KEY_STATUS);
		// Registering as listener lets onLoginComplete refresh the buttons once the MoiMir login
		// dialog finishes.
		MM = MoiMir.getInstanceOut(this);
		MM.setListener(this);
		ImageView imgNet = (ImageView) findViewById(R.id.imageVK);
		TextView nameNet = (TextView) findViewById(R.id.nameVK);
		imgNet.setImageResource(R.drawable.mm);
		nameNet.setText(getString(R.string.mm));
		TextView mTextView = (TextView) findViewById(R.id.vkstatus);
		mTextView.setText(status);
		postStatusButton = (Button) findViewById(R.id.poststatus);
		postStatusButton.setOnClickListener(this);
		postStatusButton.setText(R.string.poststatus1);
		postWallButton = (Button) findViewById(R.id.postwall);
		postWallButton.setOnClickListener(this);
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.backlist);
		backButton.setOnClickListener(this);
		configureViewForState(MM.isAuthorized());

	}

	/**
	 * Shows the wall and status buttons only when logged in, and switches the login button label
	 * between login and logout. The status button stays hidden for texts of 141 characters or more
	 * in either state: a 140-character text with a logged-in user shows it, but a 141-character
	 * text does not.
	 */
	private void configureViewForState(boolean isAuthorized) {
		int vis;
		int name;
		if (isAuthorized) {
			vis = View.VISIBLE;
			name = R.string.logout;
		} else {
			vis = View.GONE;
			name = R.string.login;
		}
		loginButton.setText(name);
		postWallButton.setVisibility(vis);
		postWallButton.setClickable(isAuthorized);
		if (status.length()<141)
		{
			postStatusButton.setVisibility(vis);
			postStatusButton.setClickable(isAuthorized);
		}
		else
		{
			postStatusButton.setVisibility(View.GONE);
			postStatusButton.setClickable(false);
		}

	}

	@Override
	public void onClick(final View v) {
		Thread thread = null;
		// Cleared so that a result left from an earlier click is not read as this one's; the
		// handler treats null as success.
		postResult = null;
		if (v.getId() == R.id.login) {
			if (MM.isAuthorized()) {
				pdialog = ProgressDialog.show(this, "", 
						getString(R.string.making));
				thread = new Thread() {
					public void run() {
						try {
							MM.logOut();			
						} catch (Exception e) {
							postResult = e.toString();
							Log.e("tag", postResult);
						}
						handler.sendEmptyMessage(0);

					}
				};

			} else {
				// Login goes through MoiMir's dialog rather than a thread, so thread stays null
				// and the handler is never messaged here; the buttons refresh in onLoginComplete
				// instead.
				MM.showLoginDialog();
			}
		} else if (v.getId() == R.id.postwall) {
			pdialog = ProgressDialog.show(MMActivity.this, "", 
					getString(R.string.making));

			thread = new Thread() {
				public void run() {
					try {
						// The handler reads a null postResult as success and shows any other value as a
						// toast.
						postResult = MM.postToWall(status);
					} catch (Exception e) {
						postResult = e.toString();
						Log.e("tag", postResult);
					}
					handler.sendEmptyMessage(0);
				}

			};
		} else if (v.getId() == R.id.poststatus) {

			pdialog = ProgressDialog.show(MMActivity.this, "",  getString(R.string.making));
			thread = new Thread() {
				public void run() {
					try 
					{
						postResult = MM.postToStatus(status);
					} catch (Exception e) {
						postResult = e.toString();
						Log.e("tag", postResult);
					}
					handler.sendEmptyMessage(0);
				}
			};
		} else if (v.getId() == 6) {
			// Hands the same text to MyStatusActivity, shows a hint toast and closes this screen,
			// with no thread started.
			Intent i = new Intent(MMActivity.this, MyStatusActivity.class);
			i.putExtra(KEY_STATUS, status);
			startActivity(i);
			Toast toast = Toast
					.makeText(this, getString(R.string.send_edit),
							Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
		}
		else if (v.getId() == R.id.backlist) {
			finish();
		}


		// Created on the main thread, so handleMessage runs there and can touch views; it captures
		// v to tell which action finished.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any failure while dismissing the dialog is ignored so the result toast is still
				// shown.
				try {
					pdialog.dismiss();
					pdialog = null;
				} catch (Exception e) {

				}
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(MMActivity.this);
				// htime is a window in seconds, stored as a string; the default "0" turns logging
				// off, and a non-numeric value throws NumberFormatException here.
				String htime1 = sp.getString("htime", "0");
				int htime = Integer.parseInt (htime1);
				if (postResult == null) {
					if (v.getId() == R.id.poststatus) {
						Toast.makeText(MMActivity.this, R.string.successstatus,
								Toast.LENGTH_SHORT).show();
						if (htime>0) addMyStatus(DB, TABLE_LOG, "mm", status, htime);
					} else if (v.getId() == R.id.postwall) {
						Toast.makeText(MMActivity.this, R.string.successwall,
								Toast.LENGTH_SHORT).show();
						if (htime>0) addMyStatus(DB, TABLE_LOG, "mm", status, htime);
					}
					else if (v.getId() == R.id.login) 
					{
						// After a successful logout the buttons switch back to the logged-out
						// layout.
						configureViewForState(MM.isAuthorized());
					}
				} else {
					Toast.makeText(MMActivity.this, postResult, Toast.LENGTH_SHORT)
					.show();
				}
			}
		}; 
		// Started only once the handler exists, as the thread may finish at once.
		if (thread != null) thread.start();
	}

	@Override
	public void onPostComplete(String response) {
		
	}

	@Override
	public void onPostError(String error) {
	}

	@Override
	public void onLoginComplete(String response) {
		configureViewForState(MM.isAuthorized());
	}

	@Override
	public void onLoginError(String error) {
	}

	@Override
	public void didEndGettingUserInfo(String photoPath) {
		
	}
	/**
	 * Inserts a row holding the text, a "1" in the column named by net and the current Unix time
	 * in seconds, then deletes rows older than htime seconds. For example, at time 1000000 with
	 * htime 86400 the cutoff is 913600, so rows whose data is below 913600 are removed. The
	 * database is opened and closed on every call.
	 */
	public void addMyStatus(String DB, String TABLE, String net, String str1, int htime)
	{
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), DB);
		SQLiteDatabase database = dbOpenHelper.openDataBase();
		ContentValues value = new ContentValues();
		long unix_time1 = System.currentTimeMillis() / 1000L;
		int unix_time = (int) unix_time1;
		value.put("proverb", str1);
		value.put(net, "1");
		value.put("data", unix_time);
		database.insert(TABLE, null, value);
		int htime1 = unix_time-htime;
		String querydelete = "data < "+htime1;
		database.delete(TABLE, querydelete, null);
		dbOpenHelper.close();
	}

}
