/*
 * Posts the status text from the intent to Odnoklassniki and logs successful posts in a local
 * table, using the shared network screen layout with the wall button hidden. Each click clears
 * postResult, prepares the action's thread, and then builds a new Handler on the UI thread for
 * that thread to signal when it is done. The handler closes the progress dialog and shows either
 * success or the error held in postResult. Login goes through the Odnoklass dialog, which calls
 * onLoginComplete to refresh the buttons, while logout runs on a worker thread and refreshes
 * through the handler.
 */
package com.dornenia.all.odnoklassniki;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dornenia.all.ExternalDbOpenHelper;
import com.dornenia.all.GoogleAdListener;
import com.dornenia.all.R;

/**
 * Screen that sets the text received in the intent as the Odnoklassniki status, and switches
 * between login and logout. The network has no wall here, so only the status button is offered.
 */
public class OKActivity extends Activity implements View.OnClickListener, Odnoklass.OKListener {

	private Odnoklass ok = null;

	private Button postWallButton, postStatusButton, loginButton, backButton;

	private static final String DB = "myproverbs";
	/**
	 * A log row holds the posted text, a "1" in the column named after the network, and its time
	 * in seconds; addMyStatus prunes rows by the htime preference.
	 */
	private static final String TABLE_LOG = "proverblog";

	ProgressDialog pdialog;

	Handler handler;

	String status;
	/**
	 * Written by the worker thread and read by the handler; null means the action succeeded.
	 */
	String postResult;

	static final String KEY_STATUS = "status";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vk);

		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(this, adView));
		adView.loadAd(adRequest);

		status = getIntent().getStringExtra(KEY_STATUS);

		// A new instance for each screen, holding this activity as its context, so the login
		// dialog opens over this window.
		ok = Odnoklass.getInstanceOut(this);
		ok.setListener(this);

		ImageView imgNet = (ImageView) findViewById(R.id.imageVK);
		TextView nameNet = (TextView) findViewById(R.id.nameVK);
		imgNet.setImageResource(R.drawable.ok);
		nameNet.setText(getString(R.string.ok));

		TextView mTextView = (TextView) findViewById(R.id.vkstatus);
		mTextView.setText(status);

		postStatusButton = (Button) findViewById(R.id.poststatus);
		postStatusButton.setOnClickListener(this);
		postWallButton = (Button) findViewById(R.id.postwall);
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.backlist);
		backButton.setOnClickListener(this);

		configureViewForState(ok.isAuthorized());
	}

	/** The status button shows only while logged in and only for texts of at most 140 characters. */
	private void configureViewForState(boolean isAuthorized) {
		loginButton.setText(isAuthorized ? R.string.logout : R.string.login);
		postWallButton.setVisibility(View.GONE);
		boolean canPost = isAuthorized && status.length() < 141;
		postStatusButton.setVisibility(canPost ? View.VISIBLE : View.GONE);
		postStatusButton.setClickable(canPost);
	}

	@Override
	public void onClick(final View v) {
		Thread thread = null;
		// Reset before any action, so a result from an earlier click is not shown again.
		postResult = null;
		if (v.getId() == R.id.login) {
			if (ok.isAuthorized()) {
				pdialog = ProgressDialog.show(this, "", getString(R.string.making));
				thread = new Thread() {
					@Override
					public void run() {
						try {
							ok.logOut();
						} catch (Exception e) {
							postResult = e.toString();
							Log.e("tag", postResult);
						}
						handler.sendEmptyMessage(0);
					}
				};
			} else {
				// Login needs no thread, because the dialog reports back through onLoginComplete
				// and not through the handler.
				ok.showLoginDialog();
			}
		} else if (v.getId() == R.id.poststatus) {
			pdialog = ProgressDialog.show(this, "", getString(R.string.making));
			thread = new Thread() {
				@Override
				public void run() {
					try {
						postResult = ok.postToStatus(status);
					} catch (Exception e) {
						postResult = e.toString();
						Log.e("tag", postResult);
					}
					handler.sendEmptyMessage(0);
				}
			};
		} else if (v.getId() == R.id.backlist) {
			// finish does not stop this method, so the handler below is still built, but no thread
			// starts and nothing sends it a message.
			finish();
		}

		// Built on the UI thread for each click; v tells which action finished.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Any failure while dismissing is ignored, so the result below is still
					// handled.
					pdialog.dismiss();
					pdialog = null;
				} catch (Exception e) {
				}
				String htime1 = PreferenceManager.getDefaultSharedPreferences(OKActivity.this)
						.getString("htime", "0");
				// The htime preference holds seconds as a string; the default of 0 turns the post
				// log off.
				int htime = Integer.parseInt(htime1);
				if (postResult == null) {
					if (v.getId() == R.id.poststatus) {
						Toast.makeText(OKActivity.this, R.string.successstatus, Toast.LENGTH_SHORT).show();
						if (htime > 0) addMyStatus(DB, TABLE_LOG, "ok", status, htime);
					} else if (v.getId() == R.id.login) {
						// After logout the token is gone, so the button switches back to login and
						// the status button hides.
						configureViewForState(ok.isAuthorized());
					}
				} else {
					// A non-null result is either the error text from postToStatus or the text of
					// the caught exception, and it is shown as it is.
					Toast.makeText(OKActivity.this, postResult, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Started only once the handler exists, as the thread may finish at once.
		if (thread != null) thread.start();
	}

	public void onPostComplete(String response) {
	}

	public void onPostError(String response) {
	}

	public void onLoginComplete(String response) {
		// Runs after the redirect's token has been saved, so isAuthorized sees it and the status
		// button can appear.
		configureViewForState(ok.isAuthorized());
	}

	public void onLoginError(String response) {
	}

	public void didEndGettingUserInfo(String response) {
	}

	/**
	 * Logs a posted text with "1" in the column named by net and a seconds timestamp, then prunes
	 * rows older than htime seconds.
	 */
	public void addMyStatus(String db, String table, String net, String proverb, int htime) {
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), db);
		SQLiteDatabase database = dbOpenHelper.openDataBase();
		ContentValues values = new ContentValues();
		// Seconds since the epoch, the unit stored in data and used for the cutoff below.
		int now = (int) (System.currentTimeMillis() / 1000);
		values.put("proverb", proverb);
		values.put(net, "1");
		values.put("data", now);
		database.insert(table, null, values);
		// Deletes rows whose data is earlier than now minus htime. For example, now 1000000 with
		// htime 3600 removes rows older than 996400. With a positive htime the new row stays.
		database.delete(table, "data < ?", new String[] { String.valueOf(now - htime) });
		dbOpenHelper.close();
	}
}
