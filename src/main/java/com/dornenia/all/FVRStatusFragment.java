/*
 * Shows the user's own proverbs for one category as a list read from the local myproverbs
 * database. The category id comes from the "position" argument, and -1 means all categories.
 * StatusDataLoad reads the rows off the UI thread into three parallel lists (codes, category ids,
 * texts) whose indices match the adapter rows, and setUpList binds them and loads the category
 * names. A long press opens a context menu whose group id carries the row index, so
 * onContextItemSelected can add, edit, delete, copy, share or pass that text to another activity.
 * Every change ends in setData, which rebuilds the fragment's view so the list is read again.
 */
package com.dornenia.all;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dornenia.all.facebook.FacebookActivity;
import com.dornenia.all.moimir.MMActivity;
import com.dornenia.all.odnoklassniki.OKActivity;
import com.dornenia.all.twitter.TwitterActivity;
import com.dornenia.all.vkontakte.VkontakteActivity;

import java.util.ArrayList;

public class FVRStatusFragment extends ListFragment {

	private static final String PROVERB_CAT = "catID";

	private static final String PROVERB_ID = "code";

	private static final String PROVERB_TEXT = "proverb";

	private static final String TABLE_CAT = "mycategories";

	private static final String CAT_ID = "code";

	private static final String CAT_NAME = "cat_name";

	/**
	 * Context menu item ids; onContextItemSelected switches on them, and each item's group id
	 * holds the row index instead.
	 */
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

	public static final int IDM_ADD = 215;

	/**
	 * Created once by showProgressDialog and reused for every later load.
	 */
	ProgressDialog pDialog;

	static final String KEY_STATUS = "status";

	/**
	 * Parallel lists replaced as a whole by fillLists: one index in statuses, statuscat and
	 * statuscode describes one list row.
	 */
	private ArrayList<String> statuses;

	private ArrayList<String> statuscat;

	/**
	 * Filled by fillCatData: index 0 is a synthetic entry with code "0", and index n ≥ 1 is the
	 * n-th mycategories row by ascending code.
	 */
	private ArrayList<String> catcode;

	private ArrayList<String> statuscode;

	/**
	 * Snapshot of the row chosen from the context menu, read later by CustomDialog3 and by the
	 * delete path.
	 */
	String statuses1, statuscode1, statuscat1;

	private ArrayList<String> catname;

	private SQLiteDatabase database;

	private ListView listView;

	/**
	 * flag picks the dialog mode (1 add, 2 edit) and must be set before CustomDialog3 is built;
	 * catpos is the spinner index chosen in the dialog.
	 */
	int flag, catpos;

	private static final String DB_MY = "myproverbs";

	private static final String TABLE_MY = "myproverbs";

	// newInstance constructor for creating fragment with arguments
	
	public static FVRStatusFragment newInstance(int mId1) {
		// Stores the category id under "position"; getPosition reads it back, with 0 when the key
		// is absent.
		FVRStatusFragment details = new FVRStatusFragment();
		Bundle b = new Bundle();
		b.putInt("position", mId1);
		details.setArguments(b);
		return details;
	}

	int getPosition() {
		return getArguments().getInt("position", 0);
	}

	// Inflate the view for the fragment based on layout XML

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_list_fragment, container, false);
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Starts the first load once the activity exists, since the task needs getActivity() for
		// the database helper and the preferences.
		new StatusDataLoad().execute(getPosition());
	}

	/**
	 * Loads the rows for one category on a worker thread, then onPostExecute binds them on the UI
	 * thread or shows result as a toast when st is false.
	 */
	public class StatusDataLoad extends AsyncTask<Integer, Void, Void> {

		private String result;
		private boolean st;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Integer... mId) {
			
			final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
					getActivity(), DB_MY);
			// The database field is shared with fillLists, which queries it; the helper is closed
			// as soon as the lists are built.
			database = dbOpenHelper.openDataBase();
			
			fillLists(mId[0]);
			dbOpenHelper.close();

			st	= true;
			
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			// Skips touching the UI when the activity is already going away or this page has left it.
			if (getActivity() != null && !getActivity().isFinishing()) {
				if (st)
					setUpList();
				else
					Toast.makeText(getActivity(), result, Toast.LENGTH_LONG)
							.show();
				dismissProgressDialog();
			}
		}

	}

	/**
	 * Reuses one dialog so repeated loads do not stack dialogs; setCancelable(false) keeps it up
	 * until onPostExecute or onDestroy dismisses it.
	 */
	private void showProgressDialog() {
		if (pDialog == null) {
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.making));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
		}
		pDialog.show();
	}

	private void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		// Dismissed before the fragment goes, so a running load cannot leave the dialog showing.
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so rows changed while the fragment was paused appear.
		new StatusDataLoad().execute(getPosition());
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.i("ME", " selected: ");
		// A resumed page that becomes visible is rebuilt if its positive id has no row in
		// mycategories, or if it has no proverbs. Example: position 5 with no category coded 5
		// calls setData; position -1 or 0 goes straight to the proverb count.
		if ((isResumed()) & isVisibleToUser) {
			
			if (((CheckCat(getPosition()) == 0) & (getPosition() > 0))) {
				setData();
			} else if (CheckStatuses(getPosition()) == 0) {
				setData();
			}
		}
	}

	/**
	 * Binds statuses to the rows. fillLists replaces the list objects rather than changing them,
	 * so each load needs a new adapter from this method.
	 */
	private void setUpList() {
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.my_list_row2, statuses));
		listView = getListView();
		registerForContextMenu(getListView());
		 
		// catname must be loaded before any click, since the click handler indexes into it.
		fillCatData();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Code "-1" marks the placeholder row that fillLists adds for an empty category.
				// Tapping it opens the add dialog preset to that category.
				if (statuscode.get(position) == "-1") {
					flag = 1;
					statuscat1 = statuscat.get(position);
					CustomDialog3 addDialog = new CustomDialog3(
							getActivity());
					addDialog.show();
				} else {
					int cat1 = Integer.parseInt(statuscat.get(position)) - 134 + 2;
					String str_text = catname.get(cat1) + " -- Подсказка:" + 
					getString(R.string.adv_context);
					Toast.makeText(getActivity(), str_text,
					Toast.LENGTH_SHORT).show();
				}
			}
			});
	}
	/**
	 * Queries myproverbs for category Id, or every row when Id is -1. The sortst preference is
	 * passed as the ORDER BY clause, and null leaves the order to the database.
	 */
	private void fillLists(int Id) {
		String cond;
		int Category = Id;
		if (Category == -1)
			cond = null;
		else
			cond = PROVERB_CAT + " like " + "'" + Category + "'";
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String sort = prefs.getString("sortst", null);
		// Filled here first and handed to the fields whole, so the UI thread never reads a list
		// that is still being filled.
		ArrayList<String> statuscode = new ArrayList<String>();
		ArrayList<String> statuscat = new ArrayList<String>();
		ArrayList<String> statuses = new ArrayList<String>();
		Cursor friendCursor = database.query(TABLE_MY, new String[] {
				PROVERB_ID, PROVERB_CAT, PROVERB_TEXT }, cond, null, null, null,
				sort);
		// Column indices follow the projection order: code, catID, proverb.
		final int code_Column = 0;
		final int name_Column = 2;
int i = 0;
		friendCursor.moveToFirst();
		if (!friendCursor.isAfterLast()) {
			do {
				String code = friendCursor.getString(code_Column);
				statuscode.add(code);
				String category = friendCursor.getString(1);
				statuscat.add(category);
				final String name = friendCursor.getString(name_Column);
				statuses.add(name);
				i++;
			} while (friendCursor.moveToNext());
		}
		friendCursor.close();
		// An empty result still yields one row with code "-1", the requested category and the
		// no_proverb text, so the list never shows empty and the click and menu code can spot the
		// placeholder. Example: Id 7 with no rows gives codes ["-1"], categories ["7"] and one
		// no_proverb text.
		if (i == 0) {
      	 	String code = "-1";
      	  	statuscode.add(code);
      	  	String category = String.valueOf(Id);
      	  	statuscat.add(category);
      	  	final String name = getString(R.string.no_proverb);
      	  	statuses.add(name);
      	  	i++;
		}
		this.statuscode = statuscode;
		this.statuscat = statuscat;
		this.statuses = statuses;
	}

	/**
	 * Builds the menu for the long-pressed row, passing the row index as the group id of every
	 * item, because onContextItemSelected receives only the MenuItem.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Adapter adapter = getListAdapter();
		// For an ArrayAdapter the item id equals the position, so this gives the row index into
		// the parallel lists.
		int item = (int) adapter.getItemId( (int) info.id);
		final String statuses1 = statuses.get(item);
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Each network entry shows unless its preference is switched off; all of them default to
		// on.
		Boolean vk = prefs.getBoolean("vk", true);
		Boolean ok = prefs.getBoolean("ok", true);
		Boolean mm = prefs.getBoolean("mm", true);
		Boolean fb = prefs.getBoolean("fb", true);
		Boolean tw = prefs.getBoolean("tw", true);

		// Add is offered on every row, the placeholder included; all the other entries appear only
		// on real rows.
		menu.add(item, IDM_ADD, 0, R.string.menu_add);
		if (statuscode.get(item) != "-1") {

			// Editing is offered only for texts of at most 250 characters.
			if (statuses1.length() < 251)
				menu.add(item, IDM_EDIT, 0, R.string.menu_edit);
			menu.add(item, IDM_DEL, 0, R.string.menu_del);
			menu.add(item, IDM_DELALL, 0, R.string.menu_delall);
			if (vk)
				menu.add(item, IDM_VKs, 0, R.string.menu_vkcoms);
			if (ok)
				menu.add(item, IDM_OKs, 0, R.string.menu_okrus);

			if (mm)
				menu.add(item, IDM_MMs, 0, R.string.menu_mmrus);

			if (fb)
				menu.add(item, IDM_FBs, 0, R.string.menu_fbcoms);

			// The Twitter entry needs both a text of at most 140 characters and the tw preference.
			if ((statuses1.length()) < 141)
				if (tw)
					menu.add(item, IDM_TWs, 0, R.string.menu_twcoms);
			menu.add(item, IDM_COPY, 0, R.string.menu_copy);
			menu.add(item, IDM_SEND, 0, R.string.menu_send);
		}

	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		String t = "";
		// Every attached ListFragment page receives this callback; only the visible page acts, and
		// returning false passes the item on to the others.
		if (!getUserVisibleHint())
			return false;

		final int item1 = item.getGroupId();

		// Copies the chosen row into the shared fields so CustomDialog3 and the delete code can
		// read it after this method returns.
		statuses1 = statuses.get(item1);
		statuscode1 = statuscode.get(item1);
		statuscat1 = statuscat.get(item1);

		switch (item.getItemId()) {

		case IDM_ADD:
			flag = 1;
			CustomDialog3 addDialog = new CustomDialog3(getActivity());
			addDialog.show();
			break;
		case IDM_EDIT:
			flag = 2;
			CustomDialog3 editDialog = new CustomDialog3(getActivity());
			editDialog.show();
			break;
		case IDM_DEL:
			t = getString(R.string.send_del);
			final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
					getActivity(), DB_MY);
			SQLiteDatabase database = dbOpenHelper.openDataBase();
			
			// Deletes the single row with this code, then setData rebuilds the view so the list
			// reloads.
			String where = PROVERB_ID + " = " + statuscode1;
			database.delete(TABLE_MY, where, null);
			dbOpenHelper.close();
			setData();
			break;
		// Asks first, then deletes every proverb in this page's category, or the whole table when
		// the position is -1.
		case IDM_DELALL:
			AlertDialog.Builder added_bld = new AlertDialog.Builder(
					getActivity());
			added_bld
					.setMessage(R.string.delall)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									
									final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
											getActivity(), DB_MY);
									SQLiteDatabase database = dbOpenHelper.openDataBase();
									String cond;
									if (getPosition() == -1)
										cond = null;
									else
										cond = PROVERB_CAT + " = "
												+ getPosition();
									database.delete(TABLE_MY, cond, null);
									dbOpenHelper.close();
									setData();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
			AlertDialog alert = added_bld.create();
			alert.setTitle(R.string.menu_delall);
			alert.show();
			break;
		case IDM_COPY:
			t = getString(R.string.send_copy);
			int androidOS = Build.VERSION.SDK_INT;
			// Below API 11 only the older text ClipboardManager exists; later versions take a
			// ClipData.
			if (androidOS < 11) {
				ClipboardManager clippy = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clippy.setText(statuses1);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("simple text", statuses1);
				clipboard.setPrimaryClip(clip);

			}
			break;
		case IDM_SEND:
			t = getString(R.string.send_share);
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, statuses1);
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.send_share2)));
			break;

		case IDM_VKs:

			// Each network case checks connectivity first and hands the text under KEY_STATUS to
			// that network's activity; when offline, only the toast is shown.
			if (isOnline()) {
				t = getString(R.string.send_vk);
				Intent intent = new Intent(getActivity(), VkontakteActivity.class);
				intent.putExtra(KEY_STATUS, statuses1);
				startActivity(intent);
			} else {
				t = getString(R.string.send_noinet);
			}
			break;
		case IDM_OKs:
			if (isOnline()) {
				t = getString(R.string.send_ok);
				Intent intent = new Intent(getActivity(), OKActivity.class);
				intent.putExtra(KEY_STATUS, statuses1);
				startActivity(intent);
			} else
				t = getString(R.string.send_noinet);
			break;
		case IDM_MMs:
			if (isOnline()) {
				t = getString(R.string.send_mailru);
				Intent intent = new Intent(getActivity(), MMActivity.class);
				intent.putExtra(KEY_STATUS, statuses1);
				startActivity(intent);
			} else
				t = getString(R.string.send_noinet);
			break;
		case IDM_FBs:
			if (isOnline()) {
				t = getString(R.string.send_fb);
				Intent intent = new Intent(getActivity(),
						FacebookActivity.class);
				intent.putExtra(KEY_STATUS, statuses1);
				startActivity(intent);
			} else
				t = getString(R.string.send_noinet);
			break;
		case IDM_TWs:
			if (isOnline()) {
				t = getString(R.string.send_tw);
				Intent intent = new Intent(getActivity(), TwitterActivity.class);
				intent.putExtra(KEY_STATUS, statuses1);
				startActivity(intent);

			} else
				t = getString(R.string.send_noinet);
			break;
		default:
			super.onContextItemSelected(item);
			break;
		}
		// t is set only by cases that give feedback; add, edit and delete-all leave it at its
		// initial value, so no toast appears for them.
		if (t != "") {
			Toast toast = Toast.makeText(getActivity(), t, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
					0, 0);
			toast.show();
		}

		return true;
	}

	/**
	 * True when an active network is connected or connecting; no active network counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	/**
	 * Detaching and reattaching the fragment tears down and rebuilds its view, which starts a new
	 * load; every change in this class is shown this way.
	 */
	public void setData() {

		getFragmentManager().beginTransaction().detach(this).attach(this)
				.commit();
	}

	/**
	 * Reads mycategories into catcode and catname, ordered by code, with a leading entry coded "0"
	 * named no_dir so that spinner index 0 means no category. Example: rows (3, A) and (5, B) give
	 * codes ["0", "3", "5"]. An empty table leaves both lists empty.
	 */
	private void fillCatData() {

		final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
				getActivity(), DB_MY);
		SQLiteDatabase database = dbOpenHelper.openDataBase();
		catcode = new ArrayList<String>();
		catname = new ArrayList<String>();
		Cursor friendCursor = database.query(TABLE_CAT, new String[] { CAT_ID,
				CAT_NAME }, null, null, null, null, CAT_ID + " ASC");
		final int code_Column = 0;
		final int name_Column = 1;
		friendCursor.moveToFirst();
		int i = 0;
		if (!friendCursor.isAfterLast()) {
			do {
				if (i == 0) {
					String code = "0";
					catcode.add(code);
					String name = getString(R.string.no_dir);
					catname.add(name);
					i++;
				}
				String code = friendCursor.getString(code_Column);
				catcode.add(code);
				String name = friendCursor.getString(name_Column);
				catname.add(name);
			} while (friendCursor.moveToNext());
		}
		friendCursor.close();
		dbOpenHelper.close();
	}

	/**
	 * Counts the mycategories rows whose code matches id; the caller only checks for zero.
	 */
	private int CheckCat(int id) {

		final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
				getActivity(), DB_MY);
		SQLiteDatabase database = dbOpenHelper.openDataBase();

		int i = 0;
		Cursor friendCursor = database.query(TABLE_CAT, new String[] { CAT_ID,
				CAT_NAME }, CAT_ID + " like " + "'" + id + "'", null, null, null,
				null);

		friendCursor.moveToFirst();
		if (!friendCursor.isAfterLast()) {
			do {
				i++;
			} while (friendCursor.moveToNext());
		}
		friendCursor.close();
		dbOpenHelper.close();
		return i;
	}

	/**
	 * Returns 0 when the category (every row when id is -1) has no proverbs. Otherwise the loop
	 * stops after its second pass without reading further rows and returns 2; the caller only
	 * tests for zero.
	 */
	private int CheckStatuses(int id) {
		String cond1;
		final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
				getActivity(), DB_MY);
		SQLiteDatabase database = dbOpenHelper.openDataBase();
		if (id == -1)
			cond1 = null;
		else
			cond1 = PROVERB_CAT + " like " + "'" + id + "'";

		int i = 0;
		Cursor friendCursor = database.query(TABLE_MY, new String[] { PROVERB_ID,
				PROVERB_CAT, PROVERB_TEXT }, cond1, null, null, null, null);
		friendCursor.moveToFirst();
		if (!friendCursor.isAfterLast()) {
			do {
				i++;
			} while (i == 1);
		}
		friendCursor.close();
		dbOpenHelper.close();
		return i;
	}

	/**
	 * Add and edit dialog. The caller sets flag first; for edit, statuses1, statuscode1 and
	 * statuscat1 must already hold the chosen row.
	 */
	class CustomDialog3 extends Dialog implements View.OnClickListener {
		EditText number;
		Button cancelButton, okButton;
		Context mContext;
		EditText etStatus;

		public CustomDialog3(Context context) {
			super(context);
			mContext = context;
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_status_edit);
			// Reloads the categories so the spinner lists the current ones.
			fillCatData();
			Spinner catspin = (Spinner) findViewById(R.id.catspin);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, catname);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			catspin.setAdapter(adapter);
			// Adding from the all (-1) or 0 page starts on the no-category entry; otherwise the
			// spinner starts on the row's category, found by its code. Example: statuscat1 "5"
			// with catcode ["0", "3", "5"] selects index 2.
			if ((getPosition() == -1 || getPosition() == 0) & (flag == 1))
				catpos = 0;
			else

				catpos = catcode.indexOf(statuscat1);

			catspin.setSelection(catpos);
			catspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {

					catpos = pos;

				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			cancelButton = (Button) findViewById(R.id.backlist);
			etStatus = (EditText) findViewById(R.id.statusSend);
			okButton = (Button) findViewById(R.id.myButton);
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);

			// While the text box is touched, parent views are told not to intercept, so they do
			// not take its scroll gestures; ACTION_UP hands them back, and returning false leaves
			// the EditText's own handling in place.
			etStatus.setOnTouchListener(new View.OnTouchListener() {

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (v.getId() == R.id.statusSend) {
						v.getParent().requestDisallowInterceptTouchEvent(true);
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							v.getParent()
									.requestDisallowInterceptTouchEvent(false);
							break;
						}
					}
					return false;
				}
			});

			// Edit mode starts from the current text.
			if (flag == 2)
				etStatus.setText(statuses1);
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}

		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
			if (v == okButton) {

				final String status = etStatus.getText().toString();

				// Index 0 is the no-category entry, so a real category must be chosen, and texts
				// shorter than 2 characters are refused; in both cases the dialog stays open.
				if (catpos < 1) {
					Toast.makeText(v.getContext(), R.string.sendstatus4,
							Toast.LENGTH_SHORT).show();
				} else if (status.length() < 2) {
					Toast.makeText(v.getContext(), R.string.mystatus5,
							Toast.LENGTH_SHORT).show();
				} else {
					if (flag == 1)
						addFVR("myproverbs", TABLE_MY, catcode.get(catpos), status);
					if (flag == 2)
						UpdateStatusFVR("myproverbs", TABLE_MY, statuscode1,
								catcode.get(catpos), status);
					// The view is rebuilt before the dialog closes, so the saved row shows in the
					// list.
					setData();
					dismiss();
				}
			} else if (v == cancelButton) {
				dismiss();
			}
		}
	}

	/**
	 * Rewrites the category and text of the row whose code matches, opening the named database for
	 * this call only.
	 */
	private void UpdateStatusFVR(String db, String table, String code,
			String catcode, String status) {
		final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
				getActivity(), db);
		SQLiteDatabase database = dbOpenHelper.openDataBase();
		// the proverb text is bound as a parameter so quotes in it are kept
		String sql = "UPDATE "
				+ table
				+ " SET "
				+ PROVERB_CAT
				+ " = "
				+ catcode
				+ ", "
				+ PROVERB_TEXT
				+ " = ? "
				+ "WHERE "
				+ PROVERB_ID
				+ " = "
				+ code;
		database.execSQL(sql, new Object[] { status });
		dbOpenHelper.close();
	}

	/**
	 * Inserts a new row holding only a category and a text; no code value is given.
	 */
	public void addFVR(String db, String table, String catcode, String status) {
		final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
				getActivity(), db);

		SQLiteDatabase database = dbOpenHelper.openDataBase();
		ContentValues values = new ContentValues();
		values.put(PROVERB_CAT, catcode);
		values.put(PROVERB_TEXT, status);
		database.insert(table, null, values);
		dbOpenHelper.close();
	}


}
