/*
 * Shows the saved favourite proverbs from the local "myproverbs" database as a list and lets the
 * user share, copy or delete them. onCreate reads the whole table through fillLists into three
 * parallel lists holding code, category and text, binds the text list to the ListView, and then
 * closes the database. After that every handler works only on those in-memory lists. The context
 * menu stores the row position as each entry's group id, and onContextItemSelected reads it back
 * to pick that row's text, category and code. Deleting reopens the database, then finishes and
 * relaunches this activity so the list is rebuilt.
 */
package com.dornenia.all;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dornenia.all.facebook.FacebookActivity;
import com.dornenia.all.moimir.MMActivity;
import com.dornenia.all.odnoklassniki.OKActivity;
import com.dornenia.all.twitter.TwitterActivity;
import com.dornenia.all.vkontakte.VkontakteActivity;

import java.util.ArrayList;

public class FVRProverbs extends ListActivity {

	/**
	 * Database name. The delete calls pass it as the table name, which works because it matches
	 * TABLE_NAME.
	 */
	private static final String DB = "myproverbs";
	private static final String TABLE_NAME = "myproverbs";
	private SQLiteDatabase database;
	private ListView listView;
	private static final String PROVERB_ID = "code";
	private static final String PROVERB_CAT = "catID";
	private static final String PROVERB_TEXT = "proverb";
	/**
	 * Parallel lists filled in the same loop: index i in statuses, statuscat and statuscode
	 * describes the same row, and that index is also the list position.
	 */
	private ArrayList<String> statuses;
	private ArrayList<Integer> statuscat;
	private ArrayList<String> statuscode;

	/**
	 * Offset added to the sender menu index when a favourite's category is stored. Subtracting it
	 * recovers the index, e.g. catID 137 gives senderMenu entry 3.
	 */
	public static final int catadd = 134;
	public static final int IDM_VK = 201;
	public static final int IDM_MAILRU = 202;
	public static final int IDM_COPY = 203;
	public static final int IDM_SEND = 204;
	public static final int IDM_VKs = 205;
	public static final int IDM_OKs = 206;
	public static final int IDM_FBs = 207;
	public static final int IDM_TWs = 208;
	public static final int IDM_MMs = 209;
	public static final int IDM_EDIT = 210;
	public static final int IDM_DEL = 211;
	public static final int IDM_DELALL = 212;
	static final String KEY_STATUS = "status";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.smslist);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.setAdListener(new GoogleAdListener(this, mAdView));
		mAdView.loadAd(adRequest);
		// The launching intent must carry extras with "mId", otherwise bd is null and getInt
		// throws. mId selects the header title from senderMenu.
		final Bundle bd = this.getIntent().getExtras();
		final int mId = bd.getInt("mId");
		String mString = getStringFromArray(R.array.senderMenu, mId);

		final TextView mTextView = (TextView) findViewById(R.id.hello);
		mTextView.setText(mString);

		// Rows are copied out of the cursor before the helper is closed, so the adapter does not
		// depend on the open database.
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB);
		database = dbOpenHelper.openDataBase();
		fillLists();
		setUpList();
		dbOpenHelper.close();

	}

	private void setUpList() {

		setListAdapter(new ArrayAdapter<String>(this, R.layout.my_list_row2,
				statuses));
		listView = getListView();
		registerForContextMenu(getListView());

		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Stored category minus catadd gives the senderMenu index for the hint. An
				// out-of-range result yields an empty name from getStringFromArray.
				final int cat0 = statuscat.get(pos);
				int cat1;
				cat1 = cat0 - catadd;
				String cat2 = getStringFromArray(R.array.senderMenu, cat1);

				Toast.makeText(
						getApplicationContext(),
						cat2 + " -- " + "Подсказка:"
								+ getString(R.string.adv_context),
						Toast.LENGTH_SHORT).show();

			}
		});
	}

	private void fillLists() {

		// open cursor
		statuscode = new ArrayList<String>();
		statuscat = new ArrayList<Integer>();
		statuses = new ArrayList<String>();

		// Reads every favourite with no filter, ordered by code descending, so list position 0
		// holds the row with the highest code.
		Cursor friendCursor = database.query(TABLE_NAME, new String[] {
				PROVERB_ID, PROVERB_CAT, PROVERB_TEXT }, null, null, null, null,
				PROVERB_ID + " DESC");

		// On an empty table moveToFirst leaves the cursor after the last row, so the isAfterLast
		// check skips the loop and the lists stay empty.
		friendCursor.moveToFirst();
		// is there any data?
		if (!friendCursor.isAfterLast()) {
			do {
				// add the item

				final String code = friendCursor.getString(0);
				statuscode.add(code);

				final int cat = friendCursor.getInt(1);
				statuscat.add(cat);

				final String name = friendCursor.getString(2);
				statuses.add(name);
			} while (friendCursor.moveToNext());
		}
		friendCursor.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		Adapter adapter = getListAdapter();
		// For an ArrayAdapter the item id equals the position, so item is the pressed row's index
		// into the parallel lists.
		final int item = (int) adapter.getItemId((int) info.id);

		final String status = statuses.get(item);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Each network entry is shown unless the user turned it off in the default preferences; a
		// missing key counts as enabled.
		final Boolean vk = prefs.getBoolean("vk", true);
		final Boolean ok = prefs.getBoolean("ok", true);
		final Boolean mm = prefs.getBoolean("mm", true);
		final Boolean fb = prefs.getBoolean("fb", true);
		final Boolean tw = prefs.getBoolean("tw", true);

		if (vk == true) {
			// The row index becomes the group id of every entry added here, and
			// onContextItemSelected reads it back with getGroupId to find the row again.
			menu.add(item, IDM_VKs, 0, R.string.menu_vkcoms); // groupId, itemId,
														// order, title
		}
		if (ok == true) {
			menu.add(item, IDM_OKs, 0, R.string.menu_okrus);
		}
		if (mm == true) {
			menu.add(item, IDM_MMs, 0, R.string.menu_mmrus);
		}
		if (fb == true) {
			menu.add(item, IDM_FBs, 0, R.string.menu_fbcoms);
		}
		// Twitter is offered only for texts of at most 140 characters.
		if (status.length() < 141 && tw == true) {
			menu.add(item, IDM_TWs, 0, R.string.menu_twcoms);
		}
		menu.add(item, IDM_COPY, 0, R.string.menu_copy);
		menu.add(item, IDM_DEL, 0, R.string.menu_del);
		menu.add(item, IDM_DELALL, 0, R.string.menu_delall);
		menu.add(item, IDM_SEND, 0, R.string.menu_send);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Toast toast;
		CharSequence t="";
		int gr; // get group id
		String status;
		int category;
		String statuscode1;
		String scat;
		int scat1;

		// Group id is the row index set in onCreateContextMenu, and it indexes all three parallel
		// lists.
		gr = item.getGroupId();
		status = statuses.get(gr);

		category = statuscat.get(gr);
		statuscode1= statuscode.get(gr);

		// Same offset reversal as the click hint: e.g. category 136 gives index 2, and that
		// senderMenu title is appended to copied and shared text.
		scat1 = category - catadd;

		scat = getStringFromArray(R.array.senderMenu, scat1);
		final int SDK_INT = android.os.Build.VERSION.SDK_INT;
		switch (item.getItemId()) { // получаем ID нажатого пункта меню
		case IDM_VKs:
			// Each network case starts its posting activity with the proverb under KEY_STATUS only
			// when isOnline reports a network. Otherwise only the no-internet message is set.
			if (isOnline() == true) {
				t = getString(R.string.send_vk);
				Intent intent1a = new Intent(this, VkontakteActivity.class);
				intent1a.putExtra(KEY_STATUS, status);
				startActivity(intent1a);

			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_FBs:
			if (isOnline() == true) {
				t = getString(R.string.send_fb);
				Intent intent2 = new Intent(this, FacebookActivity.class);
				intent2.putExtra(KEY_STATUS, status);
				startActivity(intent2);

			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_OKs:
			if (isOnline() == true) {
				t = getString(R.string.send_ok);
				Intent intent3 = new Intent(this, OKActivity.class);
				intent3.putExtra(KEY_STATUS, status);
				startActivity(intent3);

			} else {
				t = getString(R.string.send_noinet);
			}
			break;

		case IDM_MMs:
			if (isOnline() == true) {
				t = getString(R.string.send_mailru);
				Intent intent4 = new Intent(this, MMActivity.class);
				intent4.putExtra(KEY_STATUS, status);
				startActivity(intent4);

			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_TWs:
			if (isOnline() == true) {
				t = getString(R.string.send_tw);
				Intent intent5 = new Intent(this, TwitterActivity.class);
				intent5.putExtra(KEY_STATUS, status);
				startActivity(intent5);

			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_COPY:
			t = getString(R.string.send_copy);
			// Below API 11 only the older android.text clipboard exists, and newer versions use
			// ClipData. Both copy the text followed by " /" and the category title.
			if (SDK_INT < 11) {
				ClipboardManager clippy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clippy.setText(status + " /" + scat);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("simple text", status + " /" + scat);
				clipboard.setPrimaryClip(clip);
			}
			break;
		case IDM_SEND:
			t = getString(R.string.send_share);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.send_share1));
			shareIntent.putExtra(Intent.EXTRA_TEXT, status + " /" + scat);
			// The chooser lets the user pick any app that accepts plain text.
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.send_share2)));

			break;

		case IDM_EDIT:
			if (isOnline() == true) {
				t = getString(R.string.send_edit);
				Intent intent6 = new Intent(this, MyStatusActivity.class);
				intent6.putExtra(KEY_STATUS, status);
				startActivity(intent6);

			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_DEL:
			t = getString(R.string.send_del);
			
			ExternalDbOpenHelper dbOpenHelper2 = new ExternalDbOpenHelper(this, DB);
			database = dbOpenHelper2.openDataBase();
			// The where clause matches the row by the code stored in statuscode at the same index.
			final String delwhere ="code = " + statuscode1;
			database.delete(DB, delwhere, null);
			dbOpenHelper2.close();
			// The in-memory lists still hold the deleted row, so finishing and restarting reloads
			// them from the database. With mId 0 the header shows senderMenu entry 0.
			finish();
			Intent goback = new Intent(this,
					FVRProverbs.class);
			goback.putExtra("mId", 0);
			startActivity(goback);
			
			break; 
			
		case IDM_DELALL:
			t = getString(R.string.send_delall);
			// Deleting all rows waits for the positive button. The toast below appears as soon as
			// the dialog opens, whichever button is later pressed.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.delall)
			       .setCancelable(false)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	  
						ExternalDbOpenHelper dbOpenHelper3 = new ExternalDbOpenHelper(FVRProverbs.this, DB);
						database = dbOpenHelper3.openDataBase();
						// A null where clause deletes every row of the table.
						database.delete(DB, null, null);
						dbOpenHelper3.close();
						finish();
						Intent goback = new Intent(FVRProverbs.this, FVRProverbs.class);
						goback.putExtra("mId", 0);
						startActivity(goback);

			           }
			       })
			       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			           }
			       });
			AlertDialog alert = builder.create();
			alert.setTitle(R.string.menu_delall);
			alert.show();
			
			break;
		default:
			super.onContextItemSelected(item);
		}

		// Runs after every case and shows the chosen message centred on screen. The method always
		// reports the selection as handled.
		toast = Toast.makeText(this, t, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		return true;
	}

	/**
	 * Returns entry number of the string array with resource id, or an empty string when the
	 * lookup throws, for example for an index outside the array.
	 */
	private String getStringFromArray(int id, int number) {
		String strreturn = "";
		try {
			String as[] = getResources().getStringArray(id);
			strreturn = as[number];
		} catch (Exception exception) {
		}
		return strreturn;
	}

	/**
	 * True when the active network is connected or connecting, false when there is no active
	 * network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

}
