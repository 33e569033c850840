/*
 * Shows a list of top-level categories from a string array and opens a sub-list for the tapped
 * row. The row's position picks a numeric id from a parallel array, which is shifted and passed on
 * as an extra. A banner ad and an interstitial ad are loaded on create, and the interstitial is
 * shown on back if it has finished loading. Search and settings open from both the options menu
 * and a popup menu behind the plus button.
 */
package com.dornenia.all;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Main extends ListActivity implements PopupMenu.OnItemSelectedListener {
	/**
	 * Extra key that the random button sets to "random" on the RandomProverb intent.
	 */
	static final String KEY_STATUS = "status";

	/**
	 * Popup item ids that onItemSelected switches on, so the two values must stay distinct.
	 */
	private static final int SEARCH = 0;
	private static final int SETTINGS = 1;
	private ImageButton ibOperationMore;

	/**
	 * Created and loaded in onCreate; onBackPressed reads it afterwards.
	 */
	private InterstitialAd interstitial;
	
	PopupMenu	menu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Resources res = getResources();
		// Google Admob ads start
		AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(this, adView));
		adView.loadAd(adRequest);
		// Google Admob ads end
		// Google Admob interstitial ads start
		interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId(getString(R.string.admob_publisher_id_int));

	    AdRequest adRequestInt = new AdRequest.Builder().build();
	    interstitial.loadAd(adRequestInt);
		// Google Admob ads end
		
		menu = new PopupMenu(this);
		menu.setHeaderTitle("Title");
	    menu.setOnItemSelectedListener(this);

		// The first argument becomes the item id that onItemSelected compares against SEARCH and
		// SETTINGS.
		menu.add(SEARCH, R.string.search).setIcon(getResources().getDrawable(R.drawable.search32));
		menu.add(SETTINGS, R.string.options).setIcon(getResources().getDrawable(R.drawable.settings32));
		ibOperationMore = (ImageButton)findViewById(R.id.plus);
		ibOperationMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.show(v);
			}
		});
		Button btnRandom = (Button)findViewById(R.id.btnRandom);
		btnRandom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), RandomProverb.class);
				intent.putExtra(KEY_STATUS, "random");
				startActivity(intent);
			}
		});
		ImageButton btnAbout = (ImageButton)findViewById(R.id.upicon);
		btnAbout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AboutDialog about = new AboutDialog(v.getContext());
				String aboutTitle = getString(R.string.about1);
				about.setTitle(aboutTitle);
				about.show();
			}
		});
		// Row order here must match widget_cat, because a row's id is used as an index into that
		// array.
		String[] sendersChosen = res.getStringArray(R.array.FirstSenderMenu);
		ArrayAdapter<String> topCategory = new ArrayAdapter<String>(this,
				R.layout.my_list_row, sendersChosen);

		setListAdapter(topCategory);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// With an ArrayAdapter the row id equals its position, so id 0 is the first row.
		showSubList(id);
	}
	
	private void showSubList(long id) {
		Bundle bundle = new Bundle();
		final String catID = getStringFromArray(R.array.widget_cat, (int)id);
		// An out-of-range id makes getStringFromArray return the empty string, and parseInt then
		// throws NumberFormatException.
		final int category = Integer.parseInt(catID);
		// For example, a widget_cat entry of "135" gives mId 1.
		final int categoryId = category - 134;
		bundle.putInt("mId", categoryId);
		Intent intent;
		// Only the first row opens FVRProverbs; every other row opens the same activity and is
		// told apart by mId.
		if (id == 0) {
			intent = new Intent(this, FVRProverbs.class);
		} else {
			intent = new Intent(this, IdevOwnSqliteDbActivity.class);
		}
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);

	}
	/**
	 * Returns the entry at position, or the empty string when the array lookup throws.
	 */
	private String getStringFromArray(int arrayID, int position) {
		String title = "";
		
		try {
			String[] titles = getResources().getStringArray(arrayID);
			title = titles[position];
		} catch (Exception e) {
			
		}
		return title;
	}
	/**
	 * Menu Part
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean rc = true;
		// About and exit are reachable only here, not from the popup menu.
		switch (item.getItemId()) {
		case R.id.search:
			Intent intent = new Intent(this, AdvancedSearchActivity.class);
			startActivity(intent);
			break;
		case R.id.options:
			Intent settings = new Intent(this, SetPreferences.class);
			startActivity(settings);
			break;
		case R.id.about:
			AboutDialog about = new AboutDialog(this);
			String aboutTitle = getString(R.string.about1);
			about.setTitle(aboutTitle);
			about.show();
			break;
		case R.id.exit:
			finish();
			break;
		default:
			// Unknown ids return whatever the superclass reports.
			rc = super.onOptionsItemSelected(item);
			break;
		}
		return rc;
	}

	@Override
	public void onItemSelected(MenuItem item) {
		// The popup is closed before the next activity starts, so it is not left open when
		// returning.
		menu.dismiss();
		switch(item.getItemId()){
		case SEARCH:
			showActivity(AdvancedSearchActivity.class);
			break;
		case SETTINGS:
			showActivity(SetPreferences.class);
			break;
		default:
			break;
		}
	}

	private void showActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		// The interstitial is shown only if loading finished; otherwise back just closes the
		// screen.
		if (interstitial.isLoaded()) {
		    interstitial.show();
		  }
	}
}
