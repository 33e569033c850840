/*
 * Shows one proverb from a bundled SQLite database, with its category name looked up in the
 * senderMenu string array. The proverb is either picked at random or chosen by the code passed in
 * the launching intent's "status" extra. The next arrow and horizontal flings load another random
 * proverb, and a long press opens a context menu to copy, share, send to separate share
 * activities, save to a favourites database or open the category list. fillText and ShowCit fill
 * the auth and cittext fields that onCreateContextMenu reads, so the menu works only after one of
 * them has run. onCreateContextMenu then sets cat1, cat2 and statuses1 for onContextItemSelected.
 */
package com.dornenia.all;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dornenia.all.facebook.FacebookActivity;
import com.dornenia.all.moimir.MMActivity;
import com.dornenia.all.odnoklassniki.OKActivity;
import com.dornenia.all.twitter.TwitterActivity;
import com.dornenia.all.vkontakte.VkontakteActivity;

public class RandomProverb extends Activity {

	private GestureDetector gestureDetector;

	/**
	 * Fling limits in pixels and pixels per second. Vertical drift over 250 rejects the gesture; a
	 * horizontal travel over 120 at a speed over 200 counts as a swipe.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Subtracted from a row's catID to index senderMenu; catID 134 maps to entry 0 and catID 136
	 * maps to entry 2.
	 */
	private int catadd = 134;

	private static final String TABLE_NAME = "proverbs";
	private static final String TABLE_MY = "myproverbs";
	private static final String PROVERB_ID = "code";
	private static final String PROVERB_CAT = "catID";
	private static final String PROVERB_TEXT = "proverb";
	private static final String DB = "proverbs_all";
	private static final String DB_MY = "myproverbs";
	/**
	 * Reassigned on every load or favourite save, so it holds the most recently opened database.
	 */
	private SQLiteDatabase database;
	private TextView Citate, Author;
	/**
	 * auth and cittext hold the raw catID and text of the proverb on screen; statuses1 and cat2
	 * are copies taken when the context menu opens.
	 */
	private String statuses1, cat2, cittext, auth;
	private int cat1;
	
	/**
	 * Key of the incoming extra naming which proverb to show, and of the text extra passed to the
	 * share activities.
	 */
	static final String KEY_STATUS = "status";
	
	/**
	 * Item ids added in onCreateContextMenu and dispatched in onContextItemSelected.
	 */
	public static final int IDM_VK   		= 201;
	public static final int IDM_MAILRU	= 202;
	public static final int	IDM_COPY		= 203;
	public static final int	IDM_SEND		= 204;
	public static final int	IDM_VKs		= 205;
	public static final int	IDM_OKs		= 206;
	public static final int IDM_FBs		= 207;
	public static final int IDM_TWs		= 208;
	public static final int IDM_MMs		= 209;
	public static final int IDM_EDIT	= 210;
	public static final int IDM_FVR		= 211;
	public static final int IDM_CAT		= 212;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onestatus);

		// Create an ad.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.setAdListener(new GoogleAdListener(this, adView));
		adView.loadAd(adRequest);
		
		Citate = (TextView) findViewById(R.id.citate);
		Author = (TextView) findViewById(R.id.author);
		View mainview = findViewById(R.id.citate);

		// Кнопка назад
		ImageView img = (ImageView) this.findViewById(R.id.option_icon1);
		img.setImageResource(R.drawable.upicon);
		
		TextView hello =  (TextView) findViewById(R.id.hello);
		hello.setText(R.string.randomproverb);

		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Main.class);
				startActivity(intent);
			}
		});

		// The view is registered, but the long press is also routed through the gesture detector
		// because the touch listener below hands every event to it.
		registerForContextMenu(Citate);
		gestureDetector = new GestureDetector(
				new MyGestureDetector() {
					@Override
				        public void onLongPress(MotionEvent e) {

				        		Log.e("", "Longpress detected");

				        		openContextMenu(Citate); 
				        }
				});

		//получение номера пословицы
		String citid = getIntent().getStringExtra(KEY_STATUS);
		
		// The literal "random" picks any row; every other value is taken as a proverb code.
		if ("random".equals(citid)) { fillText(); } else { ShowCit(citid); }
		
		// Следующий афоризм
		ImageView btnNext = (ImageView) findViewById(R.id.arrowright);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				fillText();

			}
		});

		// The listener returns the detector's result, which is true from onDown onward, so later
		// events of the same gesture reach it for fling and long-press detection.
		mainview.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				return gestureDetector.onTouchEvent(event);

			}

		});
		
	}

	/**
	 * Loads one random row and shows it. The table must hold at least one row, and its catID must
	 * parse as an integer in the range catadd allows.
	 */
	private void fillText() {


		String[] authorname =  getResources().getStringArray(R.array.senderMenu);
        //initiate database adapter
        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB);
        database = dbOpenHelper.openDataBase();

        // The limit is appended to the ORDER BY text, giving the SQL "ORDER BY RANDOM() LIMIT 1",
        // so the query yields exactly one randomly ordered row.
        Cursor friendCursor = database.query(TABLE_NAME, new String[]{
                PROVERB_ID, PROVERB_CAT, PROVERB_TEXT},null,null, null, null,"RANDOM() LIMIT 1");
        
        friendCursor.moveToFirst();
		auth = friendCursor.getString(1);
		// With catID "140", the index is 140 - 134 = 6, the seventh category name.
		int id = Integer.parseInt(auth) - catadd;
		Author.setText(authorname[id]);
		cittext = friendCursor.getString(2);
		Citate.setText(cittext);
		// Close the cursor
        friendCursor.close();
        dbOpenHelper.close();
	}

		private void ShowCit(String citId) {


			String[] authorname =  getResources().getStringArray(R.array.senderMenu);
	        //initiate database adapter
	        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB);
	        database = dbOpenHelper.openDataBase();

            // Without % or _ in the argument, LIKE matches the code text itself. If several rows
            // match, only the first is shown.
            Cursor friendCursor = database.query(TABLE_NAME, new String[]{
            PROVERB_ID, PROVERB_CAT, PROVERB_TEXT},"code like ?", new String[]{citId}, null, null, null);
	        
	        friendCursor.moveToFirst();
			auth = friendCursor.getString(1);
			int id = Integer.parseInt(auth) - catadd;
			Author.setText(authorname[id]);
			cittext = friendCursor.getString(2);
			Citate.setText(cittext);
			// Close the cursor
	        friendCursor.close();
	        dbOpenHelper.close();
	        
		}
		
	class MyGestureDetector extends SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// A fling that drifts more than 250 pixels vertically is ignored, whatever its
			// horizontal travel.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
			    return false;

			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

			    fillText();
			    Citate.startAnimation(AnimationUtils.loadAnimation(RandomProverb.this, R.anim.slide_in_right));

			// left to right swipe
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

			    fillText();
			    Citate.startAnimation(AnimationUtils.loadAnimation(RandomProverb.this, R.anim.slide_in_left));

			}

		    // Returns false even after a swipe is handled, so the fling is not reported as
		    // consumed.
		    return false;

		}
	  @Override
	        public boolean onDown(MotionEvent e) {

	                // Returning true claims the gesture; otherwise the detector would not see the
	                // moves and releases that make a fling or long press.
	                return true;

	        }
	}

	//Контекстное меню
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// получение номера категории пословицы		
		cat1 = Integer.parseInt(auth) - catadd;
		// Yields an empty title rather than throwing if the index is outside the array.
		cat2=getStringFromArray (R.array.senderMenu, cat1);
		statuses1 = cittext;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each share entry appears unless its preference has been set to false; an unset
		// preference counts as true.
		Boolean vk = prefs.getBoolean("vk", true);
		Boolean ok = prefs.getBoolean("ok", true);
		Boolean mm = prefs.getBoolean("mm", true);
		Boolean fb = prefs.getBoolean("fb", true);
		Boolean tw = prefs.getBoolean("tw", true);
		// Меню выбора категории
		menu.add(0, IDM_CAT, 0, cat2);
		if(vk)menu.add(0, IDM_VKs, 0, R.string.menu_vkcoms);
		if(ok)menu.add(0, IDM_OKs, 0, R.string.menu_okrus);
		if(mm)menu.add(0, IDM_MMs, 0, R.string.menu_mmrus);
		if(fb)menu.add(0, IDM_FBs, 0, R.string.menu_fbcoms);		
		// The tw entry appears only for text of at most 140 characters.
		if(statuses1.length() < 141) {if(tw)menu.add(0, IDM_TWs, 0, R.string.menu_twcoms);}
		menu.add(0, IDM_COPY, 0, R.string.menu_copy);
		menu.add(0, IDM_FVR, 0, R.string.menu_fvr);
		menu.add(0, IDM_SEND, 0, R.string.menu_send);		
	}

	public boolean onContextItemSelected(MenuItem item) {
		Toast toast;
		CharSequence t = "";
		// Every branch sets t, which is then shown as a centred short toast; the default branch
		// shows an empty one.
		switch (item.getItemId()) {
		case IDM_COPY:
			t = getString(R.string.send_copy);
			 // Below API 11 only the text-based clipboard class exists; newer versions use
			 // ClipData with the framework clipboard.
			 if (Build.VERSION.SDK_INT < 11) {
			//API < 11
				ClipboardManager clippy = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				// Copied and shared text is the proverb followed by " /" and its category name.
				clippy.setText(statuses1 + " /" + cat2);
			//API >= 11
			 } else {
			    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
		                getSystemService(Context.CLIPBOARD_SERVICE); 
			    	android.content.ClipData clip = android.content.ClipData.newPlainText("simple text",statuses1 + " /" + cat2);
		         clipboard.setPrimaryClip(clip);
			 }
			break;
		case IDM_SEND:
			t = getString(R.string.send_share);		
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_share1));
			shareIntent.putExtra(Intent.EXTRA_TEXT, statuses1 + " /" + cat2);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.send_share2)));  
			break; 
		case IDM_VKs:
			// Each share activity is started only when a network is available; otherwise the toast
			// reports no connection and nothing is launched.
			if(isOnline()) {
			t = getString(R.string.send_vk);		
			Intent intent = new Intent(this, VkontakteActivity.class);
			intent.putExtra(KEY_STATUS, statuses1);
			startActivity(intent);
			} else	t = getString(R.string.send_noinet);
			break;
		case IDM_OKs:
			if(isOnline()) {
			t = getString(R.string.send_ok);		
			Intent intent = new Intent(this, OKActivity.class);
			intent.putExtra(KEY_STATUS, statuses1);
			startActivity(intent);	
			} else	t = getString(R.string.send_noinet);
			break;
		case IDM_FBs:
			if(isOnline()) {
			t = getString(R.string.send_fb);		
			Intent intent = new Intent(this, FacebookActivity.class);
			intent.putExtra(KEY_STATUS, statuses1);
			startActivity(intent);		
			} else	t = getString(R.string.send_noinet);
			break;
		case IDM_TWs:
			if(isOnline()) {
			t = getString(R.string.send_tw);		
			Intent intent = new Intent(this, TwitterActivity.class);
			intent.putExtra(KEY_STATUS, statuses1);
			startActivity(intent);	
			} else	t = getString(R.string.send_noinet);
			break;
		case IDM_MMs:
			if(isOnline()) {
			t = getString(R.string.send_mailru);		
			Intent intent = new Intent(this, MMActivity.class);
			intent.putExtra(KEY_STATUS, statuses1);
			startActivity(intent);		
			} else	t = getString(R.string.send_noinet);
			break;
		case IDM_EDIT:
			if(isOnline()) {
			t = getString(R.string.send_edit);		
			Intent intent = new Intent(this, MyStatusActivity.class);
			intent.putExtra(KEY_STATUS, statuses1);
			startActivity(intent);		
			} else	t = getString(R.string.send_noinet);
			break;
		case IDM_FVR:
			t = getString(R.string.send_fvr);	
			//initiate database adapter      
	        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);
	        database = dbOpenHelper.openDataBase();
	        ContentValues values = new ContentValues();
			values.put("catID", Integer.parseInt(auth));
			values.put("proverb", statuses1);
			database.insert(TABLE_MY, null, values);
			dbOpenHelper.close();
			break;
		case IDM_CAT:
			t = cat2;	
			Bundle BundleId = new Bundle();
			// Passes the zero-based category index under "mId" and starts the list for a result
			// with request code 1.
			BundleId.putInt("mId", cat1);
			Intent intent = new Intent(this, IdevOwnSqliteDbActivity.class);
			intent.putExtras(BundleId);
			startActivityForResult(intent, 1);			
			break;			
		default:
			super.onContextItemSelected(item);
			break;
		}
	    	toast = Toast.makeText(this, t, Toast.LENGTH_SHORT);
	    	toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		return true;
	}

	/**
	 * Any failure, such as a bad resource id or an index out of range, is swallowed and leaves s
	 * as the empty string.
	 */
	private String getStringFromArray (int arrayId, int id) {
		String[] bases;
		String s = "";
		try {
			bases = getResources().getStringArray(arrayId);
			s = bases[id];
		} catch (Exception e) {

		}
		return s;
	}

	// метод, проверяющий включен ли интернет

		public boolean isOnline() {

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			// A network that is still connecting also counts as online; with no active network,
			// getActiveNetworkInfo gives null and the method returns false.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {

				return true;

			}

			return false;

		}


}
