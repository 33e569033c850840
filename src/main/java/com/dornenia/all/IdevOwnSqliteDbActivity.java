/*
 * Lists the proverbs of one category from the "proverbs_all" database and offers sharing, copying
 * and saving to favourites. onCreate turns the "mId" extra into a header title and into the
 * category value 134 + mId. fillLists then loads the matching rows into two parallel lists before
 * the database helper is closed. The context menu tags each entry with the row position as its
 * group id, and onContextItemSelected uses that position to fetch the text. Saving to favourites
 * writes the text with the same category value into "myproverbs", the database FVRProverbs reads.
 */
package com.dornenia.all;

import android.app.ListActivity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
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

public class IdevOwnSqliteDbActivity extends ListActivity {

	private static final String DB = "proverbs_all";
	private static final String TABLE_NAME = "proverbs";
	private SQLiteDatabase database;
	private ArrayList<String> statuses;
	private ArrayList<String> statuscode;
	private ListView listView;
	private static final String PROVERB_ID = "code";
	private static final String PROVERB_CAT = "catID";
	private static final String PROVERB_TEXT = "proverb";
	/**
	 * Starts at the offset 134 and becomes 134 + mId in fillLists; that value is stored as catID
	 * in favourites and subtracted back to an index.
	 */
	private int Category = 134;
	/**
	 * Favourites database and table, the same name FVRProverbs opens and lists.
	 */
	private static final String DB_MY = "myproverbs";
	private static final String TABLE_MY = "myproverbs";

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

	public static final int IDM_FVR = 211;
	static final String KEY_STATUS = "status";
	String DB_NAME;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.smslist);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.setAdListener(new GoogleAdListener(this, mAdView));
		mAdView.loadAd(adRequest);
		final Bundle bd = this.getIntent().getExtras();
		// The launching intent must carry extras with "mId". The same value picks the header title
		// and, in fillLists, the category.
		final int mId = bd.getInt("mId");
		final String mString = getStringFromArray(R.array.senderMenu, mId);

		final TextView mTextView = (TextView) findViewById(R.id.hello);
		mTextView.setText(mString);

		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB);
		database = dbOpenHelper.openDataBase();

		// fillLists must run before setUpList, because setUpList binds the statuses list that
		// fillLists creates.
		fillLists(mId);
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
				Toast.makeText(getApplicationContext(),
						getString(R.string.adv_context), Toast.LENGTH_SHORT)
						.show();

			}
		});
	}

	private void fillLists(int Id) {
		// Runs once per activity instance, so Category becomes 134 + Id, e.g. Id 2 gives 136.
		Category = Category + Id;
		// open cursor
		statuscode = new ArrayList<String>();
		statuses = new ArrayList<String>();

		// LIKE without wildcards compares the whole catID text, so only rows whose category equals
		// the computed value are returned. No ORDER BY is given, so the order is up to SQLite.
		Cursor friendCursor = database.query(TABLE_NAME, new String[] {
				PROVERB_ID, PROVERB_CAT, PROVERB_TEXT }, PROVERB_CAT + " like '"
				+ Category + "'", null, null, null, null);

		friendCursor.moveToFirst();
		// is there any data?
		if (!friendCursor.isAfterLast()) {
			do {
				// add the item

				final String code = friendCursor.getString(0);
				statuscode.add(code);

				// Column 1 (the category) is queried but not kept, since every returned row shares
				// Category.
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
		// An ArrayAdapter's item id equals its position, so item indexes statuses and becomes each
		// entry's group id below.
		final int item = (int) adapter.getItemId((int) info.id);
		final String status = statuses.get(item);
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		final Boolean vk = prefs.getBoolean("vk", true);
		final Boolean ok = prefs.getBoolean("ok", true);
		final Boolean mm = prefs.getBoolean("mm", true);
		final Boolean fb = prefs.getBoolean("fb", true);
		final Boolean tw = prefs.getBoolean("tw", true);

		if (vk == true) {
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
		// Twitter is offered only for texts of up to 140 characters.
		if (status.length() < 141 && tw == true) {
			menu.add(item, IDM_TWs, 0, R.string.menu_twcoms);
		}
		menu.add(item, IDM_COPY, 0, R.string.menu_copy);
		// Favourites entry, whose handler copies the text into the myproverbs database.
		menu.add(item, IDM_FVR, 0, R.string.menu_fvr);
		menu.add(item, IDM_SEND, 0, R.string.menu_send);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Toast toast;
		CharSequence t="";
		int gr; // get group id
		String status;
		String scat;
		int scat1;
		// Group id is the row position set in onCreateContextMenu.
		gr = item.getGroupId();
		status = statuses.get(gr);
		// Reverses the offset, so scat1 equals the launching mId and scat is the same title shown
		// in the header.
		scat1 = Category - 134;
		scat = getStringFromArray(R.array.senderMenu, scat1);
		final int SDK_INT = android.os.Build.VERSION.SDK_INT;

		switch (item.getItemId()) { // получаем ID нажатого пункта меню

		case IDM_VKs:
			// Network cases pass the text to the posting activity under KEY_STATUS only when a
			// connection is reported. Otherwise only the no-internet message is set.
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
		case IDM_COPY: //status
			t = getString(R.string.send_copy);
			// Older clipboard class below API 11, ClipData from 11 on. Both copy the text followed
			// by " /" and the category title.
			if (SDK_INT < 11) {
				ClipboardManager clippy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clippy.setText(status + " /" + scat);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("simple text", status
						+ " /" + scat);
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
		case IDM_FVR:
			t = getString(R.string.send_fvr);
			
			
			// For this insert the database field is pointed at the favourites database, and the
			// helper is closed right after.
			ExternalDbOpenHelper dbOpenHelper2 = new ExternalDbOpenHelper(this, DB_MY);
			database = dbOpenHelper2.openDataBase();
			ContentValues cv = new ContentValues();
			     // Only category and text are put, and code is not set here. FVRProverbs subtracts
			     // 134 from this catID to find the title again, e.g. 136 gives entry 2.
			     cv.put(PROVERB_CAT, Category);
			     cv.put(PROVERB_TEXT, status);     
			    database.insert(TABLE_MY, null, cv);
			   dbOpenHelper2.close();
		
			break; 
				
		default:
			super.onContextItemSelected(item);
		}
		// Shown after every case, centred on screen. The selection is always reported as handled.
		toast = Toast.makeText(this, t, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		return true;
	}

	/**
	 * Returns the array entry at number, or an empty string if the lookup throws, e.g. for an
	 * index past the end.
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
	 * True only if an active network exists and is connected or connecting.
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
