/*
 * Searches a proverbs database by keyword, optionally narrowed to one category chosen in a
 * spinner, and lists the matches with a per-row context menu for copying, sharing, saving to
 * favorites or posting to social networks. The search button or the Enter key calls fillLists,
 * which rebuilds the parallel result lists from a query, and then setUpList, which binds the texts
 * to the list. The context menu code later indexes those same lists by row position and reads
 * searchPos to decide whether a row's category comes from statuscat or from the widget_cat array,
 * so the lists must stay in step with the adapter.
 */
package com.dornenia.all;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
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

public class AdvancedSearchActivity extends ListActivity {
	/**
	 * TABLE_NAME in DB holds the searched proverbs; TABLE_MY in DB_MY receives the rows saved as
	 * favorites.
	 */
	private static final String TABLE_NAME = "proverbs" ;
	private static final String TABLE_MY = "myproverbs" ;
	private static final String DB = "proverbs_all";
	private static final String DB_MY = "myproverbs";
	
    /**
     * Number of rows the last fillLists call read; it is shown as the result count.
     */
    private int col = 0; 
    /**
     * Spinner position of the current selection, 0 meaning all categories; it is an index into the
     * widget_cat array, not a catID.
     */
    private int Category = 0;  
    /** Spinner position of the search that filled the list; the rows' clicks and menus read it. */
    private int searchPos = 0;
    String DB_NAME;
    /**
     * Proverb codes, one per result row, in the same order as statuses.
     */
    private ArrayList<String> statuscode;
    /**
     * Raw catID of each row; filled only when the search spans all categories, since otherwise
     * every row has the searched catID.
     */
    private ArrayList<Integer> statuscat;
    /**
     * Proverb texts shown in the list; the adapter and the context menu index into it by row.
     */
    private ArrayList<String> statuses;
    private ListView listView;
     private SQLiteDatabase database; 

    private static final String PROVERB_ID = "code";
    private static final String PROVERB_CAT = "catID"; 
    private static final String PROVERB_TEXT = "proverb"; 

    static final String KEY_STATUS = "status";
    /**
     * Offset subtracted from a catID to get the index of that category's name in the senderMenu
     * array; for example catID 140 gives index 6.
     */
    public static final int catadd=134;

	/**
	 * Menu item IDs, used both when building the context menu and in the switch of
	 * onContextItemSelected.
	 */
	public static final int IDM_VK=201;
	public static final int IDM_MAILRU=202;
    public static final int IDM_COPY = 203;
    public static final int IDM_SEND = 204;
    public static final int IDM_VKs = 205;
    public static final int IDM_OKs = 206;
    public static final int IDM_FBs = 207;
    public static final int IDM_TWs = 208;
    public static final int IDM_MMs = 209;
    public static final int IDM_EDIT = 210;
    public static final int IDM_FVR = 211;

   	@Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

    	AdView adView = (AdView) this.findViewById(R.id.adView);
 	   AdRequest adRequest = new AdRequest.Builder()
 	  		.build();
 	   adView.setAdListener(new GoogleAdListener(this,adView));

// Start loading the ad in the background.
 	   adView.loadAd(adRequest);
        
    	 String qw1 = getString(R.string.upsearch);

    	 TextView mTextView = (TextView) findViewById(R.id.hello);
    	 mTextView.setText(qw1);
    		
    	Button button = ( Button ) findViewById( R.id.btnSearch );

        final EditText etSearch = (EditText)findViewById(R.id.etSearch);
        final TextView tvResults = (TextView)findViewById(R.id.search_result);

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        
        // Spinner labels come from senderMenu1, while fillLists maps the chosen position through
        // widget_cat, so both arrays must line up position by position.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.senderMenu1, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
  			 


		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

	    	Toast.makeText(parent.getContext(), "Выбран пункт " + 
	    	parent.getItemAtPosition(pos).toString(), Toast.LENGTH_LONG).show();
	    	// Only the position is stored here; fillLists and onContextItemSelected turn it into
	    	// a catID.
	    	Category = pos;
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

 

		}});

     // Treats Enter and D-pad center on key down as a search, hiding the keyboard first; other
     // keys return false so the EditText still receives them as typed text.
     etSearch.setOnKeyListener(new OnKeyListener() {
            
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        	InputMethodManager imm = (InputMethodManager)getSystemService(
    					      Context.INPUT_METHOD_SERVICE);
    					imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
							
    					String keywd = etSearch.getText().toString();
                            
                            // Keywords shorter than two characters only show the search_result0
                            // text and leave the current list as it was.
                            if (keywd.length() < 2) {
                            	tvResults.setText(getString(R.string.search_result0)); }
                            else {
                            // fillLists must run before the count is shown and before setUpList,
                            // since it sets col and rebuilds statuses.
                            fillLists(Category, keywd);
                            tvResults.setText(getString(R.string.search_result1)+": "+col);

                            setUpList();  }
              			return true;
                       default: break;
                    }
                }
                return false;
            }
        });
        
        // Same search flow as the Enter key, without hiding the keyboard.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
 				
            String keywd = etSearch.getText().toString();
            if (keywd.length() < 2) {
            	tvResults.setText(getString(R.string.search_result0)); }
            else {
            fillLists(Category, keywd);
            tvResults.setText(getString(R.string.search_result1)+": "+col);

            setUpList();  }
            
            }
        });

    }
    
    /**
     * Binds a new adapter over the freshly built statuses list and attaches the context menu and
     * click handlers; called after every accepted search.
     */
    private void setUpList(){
    	setListAdapter(new ArrayAdapter<String>(this, R.layout.my_list_row2 , statuses));

        listView = getListView();
        
       // Long-pressing a row opens the menu built by onCreateContextMenu.
       registerForContextMenu(getListView());
               
     listView.setOnItemClickListener(new OnItemClickListener() {

    public void onItemClick(AdapterView<?> parent, View view,
      int position, long id) {


      // After an all-category search the row's catID is known from statuscat, so the toast names
      // the category, e.g. catID 136 minus catadd 134 gives index 2 in senderMenu; otherwise only
      // the hint is shown.
      if (searchPos == 0) {


      int cat1 = statuscat.get(position) - catadd;

   	 String cat2 = getStringFromArray(R.array.senderMenu, cat1);
   	  
   	    Toast.makeText(getApplicationContext(),
  	          cat2 + " -- "+"Подсказка:"+getString(R.string.adv_context),
  	          Toast.LENGTH_SHORT).show();
         
      }
      else  {
  	    Toast.makeText(getApplicationContext(),
    	          R.string.adv_context, 
    	          Toast.LENGTH_SHORT).show();
      }	  

    }
  });          
}
    
	/**
	 * Runs the keyword query and rebuilds the result lists, recording Category in searchPos before
	 * it is overwritten below. The parameter shadows the field of the same name.
	 */
	private void fillLists(int Category, String Keyword){
		
		String t1 = "";
		searchPos = Category;

		 // Single quotes are doubled so the keyword stays inside the SQL string literal, e.g. it's
		 // becomes it''s.
		 String s = Keyword.replaceAll("'", "''");
			
		   ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), DB);
	     	   database = dbOpenHelper.openDataBase();
	      	   
	      	   if (Category == 0 )
   	    	      	   t1="proverb like '%"+s+"%'"; 
	      	   else
	      	   {
	      		  // Maps the spinner position to a catID via widget_cat; from here on Category
	      		  // holds that catID, which the checks below compare with 0. Example: position 3
	      		  // with a widget_cat entry of 137 gives the filter catID like 137 AND proverb
	      		  // like '%word%'.
	      		  String catID = getStringFromArray(R.array.widget_cat, Category);
	      		  Category = Integer.parseInt(catID);
	      	   
	      	   t1="catID like "+Category+" AND proverb like '%"+s+"%'";}

		col = 0;
		// New list objects are made on each call; statuscat is replaced only when Category is 0.
		this.statuscode = new ArrayList<String>(); 
		
		if (Category == 0) {
		this.statuscat = new ArrayList<Integer>(); }
		this.statuses = new ArrayList<String>();


        // Selects code, catID and proverb, which the loop reads by column index 0, 1 and 2.
        Cursor friendCursor = database.query(TABLE_NAME,                 
		new String[] { PROVERB_ID, PROVERB_CAT, PROVERB_TEXT },
		t1, null , null, null, null);

        friendCursor.moveToFirst(); 
        
        // An empty result leaves the cursor after the last row, so the loop is skipped and col
        // stays 0.
        if (!friendCursor.isAfterLast()) { 
        	do {
        		String code  = friendCursor.getString(0);
        		statuscode.add(code); 
        		
        		if (Category == 0) {
        		int cat  = friendCursor.getInt(1); 
        		statuscat.add(cat); }
        		
        		String name = friendCursor.getString(2);
        		statuses.add(name);
        		
        		col++; 
        	} while (friendCursor.moveToNext());
        } 
        
        // The cursor is closed before its helper closes the database.
        friendCursor.close();
        dbOpenHelper.close();
        
	}


   /**
    * Builds the long-press menu for one row. The row index is passed as each item's group ID so
    * onContextItemSelected can find the text again through getGroupId.
    */
   @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		
		Adapter adapter = getListAdapter();
		// For an ArrayAdapter the item ID equals the position, so item is the row index into
		// statuses.
		int item = (int)adapter.getItemId((int)info.id);
		
		String statuses1 = statuses.get(item);
		   
	     // Each network entry appears unless its preference is set to false; a missing preference
	     // counts as true.
	     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         Boolean vk=prefs.getBoolean("vk", true);
         Boolean ok=prefs.getBoolean("ok", true);
         Boolean mm=prefs.getBoolean("mm", true);
         Boolean fb=prefs.getBoolean("fb", true);
         Boolean tw=prefs.getBoolean("tw", true);
         
		 if (vk)
		   menu.add(item, IDM_VKs , 0, R.string.menu_vkcoms);
		 if (ok)
		   menu.add(item, IDM_OKs , 0, R.string.menu_okrus);
     	 if (mm)
       	   menu.add(item, IDM_MMs , 0, R.string.menu_mmrus);
     	 if (fb)
         	 menu.add(item, IDM_FBs , 0, R.string.menu_fbcoms);
         
         // Twitter is offered only for texts of at most 140 characters.
         if (statuses1.length()<141&&tw)
        	 menu.add(item, IDM_TWs , 0, R.string.menu_twcoms);
         
    	 // Copy, favorites and share entries are added for every row.
    	 menu.add(item, IDM_COPY , 0, R.string.menu_copy);
     	 menu.add(item, IDM_FVR , 0, R.string.menu_fvr);
    	 menu.add(item, IDM_SEND , 0, R.string.menu_send);
    	 
	}

   /**
    * Acts on the chosen entry for the row named by the group ID, then shows a centered toast with
    * the matching status text; it returns true so the event counts as handled.
    */
   @Override
	public boolean onContextItemSelected(MenuItem item) {

		int item1 = item.getGroupId();

		String statuses1 = statuses.get(item1);
		 int catfvr;
		   // In a single-category search every row shares the searched category, so its catID is
		   // looked up again instead of read from statuscat.
		   if (searchPos == 0)
		   {
			   catfvr = statuscat.get(item1); // запись-кат-ID
		   }
		   else {
			   
			   String catID = getStringFromArray(R.array.widget_cat, searchPos);
	      		  catfvr = Integer.parseInt(catID);
		   }
			
		// Turns the catID into a senderMenu index for the category name that copied and shared
		// text gets appended as " /name".
		int cat1 = catfvr - catadd;
		
	    String cat2 = getStringFromArray(R.array.senderMenu, cat1);
	    CharSequence t = "";
	    
	    switch (item.getItemId()) {
        case IDM_COPY :  //копировать в буфер
    		t = getString(R.string.send_copy);
	    	  int androidOS1 = android.os.Build.VERSION.SDK_INT;
	    	  // Before Honeycomb only the older android.text.ClipboardManager exists, so the copy
	    	  // goes through it; later versions set a ClipData.
	    	  if (androidOS1 < Build.VERSION_CODES.HONEYCOMB){
	    		  android.text.ClipboardManager clippy = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	    		  clippy.setText(statuses1+" /"+cat2);
	    	  }
	    	  else {
	    		  
	    	 android.content.ClipboardManager clipboard = 
	    			                  (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		      android.content.ClipData clip = android.content.ClipData.newPlainText("simple text",statuses1+" /"+cat2);
		      clipboard.setPrimaryClip(clip);
	    	  }
	    	
	    	break;
        case IDM_EDIT: 
	    	if (isOnline()) {
	    	t = getString(R.string.send_edit);
	    	Intent intent = new Intent(this, MyStatusActivity.class);
			intent.putExtra(KEY_STATUS, statuses1);
		    startActivity(intent); } else {
        	t = getString(R.string.send_noinet);
        }
	    	break;
	    // Opens DB_MY and inserts the row's catID and text into myproverbs, reusing the database
	    // field for this connection.
	    case IDM_FVR:   // в избранное 
    		t = getString(R.string.send_fvr);

	    	  ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);
	     	  database = dbOpenHelper.openDataBase();
	     	  
		      ContentValues values = new ContentValues();
		      values.put("catID", catfvr);
		      values.put("proverb", statuses1);
		      database.insert(TABLE_MY, null, values);
		  	   dbOpenHelper.close();
	    	
	    	break; 

	    case IDM_SEND:    // другие отправки 
    		t = getString(R.string.send_share);
	    	
	    	 // Sharing goes through the system chooser and needs no network check here.
	    	 Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		     shareIntent.setType("text/plain");
		     shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_share1));
		     shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, statuses1+" /"+cat2);
		     startActivity(Intent.createChooser(shareIntent, getString(R.string.send_share2)));
	    	break; 

	        // Each network entry starts its posting activity with the text under KEY_STATUS when
	        // online, and otherwise only reports that there is no connection.
	        case IDM_VKs:  // отправить Вк
	        	if (isOnline()) {
	        	t = getString(R.string.send_vk);
	        	Intent intent = new Intent(this, VkontakteActivity.class);
				intent.putExtra(KEY_STATUS, statuses1);
			    startActivity(intent); } else {
	        	t = getString(R.string.send_noinet);
	        }
		      break;   

	        case IDM_OKs: // отправить Ok
	        	if (isOnline()) {
		    	t = getString(R.string.send_ok);
		    	Intent intent = new Intent(this, OKActivity.class);
				intent.putExtra(KEY_STATUS, statuses1);
			    startActivity(intent); } else {
	        	t = getString(R.string.send_noinet);
	        }
	        break;
        
	        case IDM_FBs:  // отправить Фб
	        	if (isOnline()) {
		    	t = getString(R.string.send_fb);
		    	Intent intent = new Intent(this, FacebookActivity.class);
				intent.putExtra(KEY_STATUS, statuses1);
			    startActivity(intent); } else {
	        	t = getString(R.string.send_noinet);
	        }
	        break;
	        
	        case IDM_TWs:  // отправить твитер
	        	if (isOnline()) {
		    	t = getString(R.string.send_tw);
		    	Intent intent = new Intent(this, TwitterActivity.class);
				intent.putExtra(KEY_STATUS, statuses1);
			    startActivity(intent); } else {
	        	t = getString(R.string.send_noinet);
	        }
	        break;
	        
	        case IDM_MMs:  // отправить мм
	        	if (isOnline()) {
		    	t = getString(R.string.send_mailru);
		    	Intent intent = new Intent(this, MMActivity.class);
				intent.putExtra(KEY_STATUS, statuses1);
			    startActivity(intent); } else {
	        	t = getString(R.string.send_noinet);
	        }
	        break;

	        default:
	            super.onContextItemSelected(item);
	            break;
	      }
	     	        
	     Toast toast = Toast.makeText(this,t, Toast.LENGTH_LONG);
	     toast.setGravity(Gravity.CENTER, 0, 0);
	     toast.show();
	     
		return true;
	}

  /**
   * Returns the entry at index in the string-array resource id, or an empty string when the lookup
   * throws, such as for an index past the end.
   */
  private String getStringFromArray(int id, int index){

	   String stuff = "";
	   try{
	   Resources res = getResources();
	   String[] bases = res.getStringArray(id);
       stuff = bases[index];
	   } catch (Exception ex){}

		return   stuff;
	}
  
  /**
   * True when an active network exists and is connected or still connecting; with no active
   * network the info is null and the result is false.
   */
  public boolean isOnline() {
      ConnectivityManager cm =
          (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      if (netInfo != null && netInfo.isConnectedOrConnecting()) {
          return true;
      }
      return false;
  } 

}
