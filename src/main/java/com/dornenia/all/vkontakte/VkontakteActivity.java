/*
 * Shows a status text passed in by the launching intent and lets the user log in or out of
 * Vkontakte, post that text to their wall or as their status, or go back. Network work runs on a
 * plain thread, and a Handler created on the UI thread then dismisses the progress dialog and
 * reports the outcome. The two share postResult: null means the action succeeded, and anything
 * else is the error text to show. After a successful post, when the "htime" preference is above
 * zero, the text is written to a local history table and older rows are pruned.
 */
package com.dornenia.all.vkontakte;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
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

public class VkontakteActivity extends Activity implements View.OnClickListener, Vkontakte.VkontakteListener {

	/**
	 * Obtained in onCreate, which registers this activity as its listener so that login callbacks
	 * can refresh the buttons.
	 */
	private Vkontakte vk = null;

	private Button postWallButton, postStatusButton, loginButton, backButton;
	
	private static final String DB = "myproverbs";
	private static final String TABLE_LOG = "proverblog";
	
	ProgressDialog pdialog;
	
	Handler handler;
	
	/**
	 * Read from the "status" extra; configureViewForState calls length() on it, so the extra must
	 * be present.
	 */
	String status;
	/**
	 * Written by the worker thread and read by the handler; it is reset to null at the start of
	 * each click.
	 */
	String postResult;
	
	static final String KEY_STATUS = "status";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vk);

		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		adView.setAdListener(new GoogleAdListener(this, adView));
		adView.loadAd(adRequest);
		
		Intent intent = getIntent();
		status = intent.getStringExtra(KEY_STATUS);
		
		vk = Vkontakte.getInstanceOut(this);
		
		vk.setListener(this);
		
		ImageView imgNet = (ImageView) findViewById(R.id.imageVK);
	    TextView nameNet = (TextView) findViewById(R.id.nameVK);
		imgNet.setImageResource(R.drawable.vk);
		nameNet.setText(getString(R.string.vk));
		
		TextView mTextView = (TextView) findViewById(R.id.vkstatus);
		mTextView.setText(status);
		
		postStatusButton = (Button) findViewById(R.id.poststatus);
		postStatusButton.setOnClickListener(this);

		postWallButton = (Button) findViewById(R.id.postwall);
		postWallButton.setOnClickListener(this);

		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		
		backButton = (Button) findViewById(R.id.backlist);
		backButton.setOnClickListener(this);

		configureViewForState(vk.isAuthorized());
	}

	private void configureViewForState(boolean isAuthorized) {
		int visibility = isAuthorized ? View.VISIBLE : View.GONE;
		int loginText = isAuthorized ? R.string.logout : R.string.login;
		loginButton.setText(loginText);
		postWallButton.setVisibility(visibility);
		postWallButton.setClickable(isAuthorized);
		// Status posting is offered only for texts of at most 140 characters: a 141-character text
		// hides the status button even when logged in, while the wall button still shows.
		if (status.length() < 141){
			postStatusButton.setVisibility(visibility);
			postStatusButton.setClickable(isAuthorized);
		} else {
			postStatusButton.setVisibility(View.GONE);
			postStatusButton.setClickable(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Stays null in the branches that do no network work, such as showing the login dialog or
		// going back, so nothing is started at the end.
		Thread thread = null;
		postResult = null;

		if (v.getId() == R.id.login) {
			if (vk.isAuthorized()) {
				pdialog = ProgressDialog.show(this, "", getString(R.string.making));
				thread = new Thread() {
					@Override
					public void run() {
						try {
							vk.logOut();
						} catch (Exception e) {
							postResult = e.toString();
							Log.e("tag", postResult);
						}
						handler.sendEmptyMessage(0);
					}
				};
			} else {
				// Login finishes asynchronously through onLoginComplete, not through the handler
				// below.
				vk.showLoginDialog();
			}
		} else if (v.getId() == R.id.postwall) {
			pdialog = ProgressDialog.show(this, "", getString(R.string.making));
			thread = new Thread() {
				@Override
				public void run() {
					try {
						postResult = vk.postToWall(status);
					} catch (Exception e) {
						postResult = e.toString();
						Log.e("tag", postResult);
					}
					handler.sendEmptyMessage(0);
				}
			};
		} else if (v.getId() == R.id.poststatus) {
			pdialog = ProgressDialog.show(this, "", getString(R.string.making));
			thread = new Thread() {
				@Override
				public void run() {
					try {
						postResult = vk.postToStatus(status);
					} catch (Exception e) {
						postResult = e.toString();
						Log.e("tag", postResult);
					}
					handler.sendEmptyMessage(0);
				}
			};
		}else if (v.getId() == 6) {
			Intent intentme = new Intent(VkontakteActivity.this, MyStatusActivity.class);
			intentme.putExtra(KEY_STATUS, status);
			startActivity(intentme);
			Toast toast = Toast.makeText(VkontakteActivity.this, getString(R.string.send_edit), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
		}else if (v.getId() == R.id.backlist) {
			finish();
		}

		// A new handler is created on the UI thread for each click, so handleMessage can safely
		// touch the dialog, toasts and buttons.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
				// Any failure while dismissing is swallowed so that the result is still reported.
				pdialog.dismiss();
				pdialog = null;
				}
				catch (Exception e) {
				}
				// Stored as a string preference with a default of "0"; a value of zero or less
				// turns off history logging.
				String htime1 = PreferenceManager.getDefaultSharedPreferences(VkontakteActivity.this).getString("htime", "0");
				int htime = Integer.parseInt(htime1);
				if (postResult == null) {
					if (v.getId() == R.id.poststatus) {
						Toast.makeText(VkontakteActivity.this, R.string.successstatus, Toast.LENGTH_SHORT).show();
						if (htime > 0) addMyStatus(DB, TABLE_LOG, "vk", status, htime);
					} else if (v.getId() == R.id.postwall) {
						Toast.makeText(VkontakteActivity.this, R.string.successwall, Toast.LENGTH_SHORT).show();
						if (htime > 0) addMyStatus(DB, TABLE_LOG, "vk", status, htime);
					} else if (v.getId() == R.id.login) {
						// After a logout, the buttons are redrawn for the logged-out state.
						configureViewForState(vk.isAuthorized());
					}
				} else {
					// Request send error handle
					Toast.makeText(VkontakteActivity.this, postResult, Toast.LENGTH_SHORT).show();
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
	public void onPostError(String response) {
	}

	@Override
	public void onLoginComplete(String response) {

		configureViewForState(vk.isAuthorized());
	}

	@Override
	public void onLoginError(String response) {
	}

	@Override
	public void didEndGettingUserInfo(String response) {
	}
	
	/**
	 * Inserts a row holding the text, a "1" in the column named by nate and the current time in
	 * seconds, then deletes rows older than time seconds. For example, at now = 1,000,000 and time
	 * = 86,400, rows with data below 913,600 are removed.
	 */
	public void addMyStatus(String DB, String TABLE_NAME, String nate, String proverb, int time) {
		
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), DB);
		SQLiteDatabase database = dbOpenHelper.openDataBase();

		ContentValues values = new ContentValues();
		
		long currentTime1 = System.currentTimeMillis()/1000;
		int currentTime = (int) currentTime1;
		
		values.put("proverb", proverb);
		values.put(nate, "1");
		values.put("data", currentTime);
	    
	    database.insert(TABLE_NAME, null, values);
	    
	    int htime = currentTime - time;
	    
	    // The cutoff is an int joined straight into the clause, so it needs no quoting.
	    String where = "data" + " < " + htime;
	    
	    database.delete(TABLE_NAME, where, null);
	    
	    dbOpenHelper.close(); 
	}
	
}
