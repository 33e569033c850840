/*
 * Shows the user's proverb categories from a local SQLite database as a list, each row showing a
 * category name and its count, and lets the user open, add, rename or delete categories. Loading
 * runs through StatusDataLoad, started from onActivityCreated and onResume: it shows a progress
 * dialog, reads the category table in the background into three parallel lists, then binds them to
 * the list on the UI thread. A long press opens a context menu whose choice is stored in the
 * fields catname, catcode1 and flag, which CustomDialog3 and the delete confirmation read after
 * the menu callback has returned. After each database change, setData recreates the fragment's
 * view so the list is rebuilt from the updated tables. Categories with code "-1" or "0" are
 * special: they cannot be renamed and their rows are never deleted.
 */
package com.dornenia.all;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FVRCatFragment extends ListFragment{
	/**
	 * Set from the chosen row in onContextItemSelected: flag is 1 for add and 2 for rename.
	 */
	String catname;
	String catcode1;
	int flag;
	/**
	 * The given text is stored in the arguments bundle under the key "bString".
	 */
	public static FVRCatFragment newInstance(String sampleText) {
		FVRCatFragment details = new FVRCatFragment();
	     Bundle b = new Bundle();
	    b.putString("bString", sampleText);
	    details.setArguments(b);
	    return details;
	}

	/**
	 * Returns 0 when the arguments hold no "position" entry.
	 */
	int getPosition(){
		return getArguments().getInt("position", 0);
	}

	 private ListView listView;
	 /**
	  * These three lists run in parallel: index i of each describes the same category row, in
	  * ascending code order, and fillLists replaces all three together.
	  */
	 private ArrayList<String> catcode;
	 private ArrayList<String> catnames;
	 private ArrayList<String> catnums;
	 /**
	  * Assigned by StatusDataLoad on its background thread just before it calls fillLists, which
	  * reads it.
	  */
	 private SQLiteDatabase database;
	 static final String KEY_STATUS = "status";
     private static final String TABLE_CAT = "mycategories";
     private static final String DB_MY = "myproverbs";
     private final static String PROVERB_CAT = "catID";
	 private static final String CAT_ID = "code";
	 private static final String CAT_NAME = "cat_name";
	 private static final String CAT_NUMS = "nums";
	 private static final String TABLE_MY = "myproverbs";		
	
	 public static final int IDM_ADD = 204; 
	 public static final int IDM_EDIT = 210;
	 public static final int IDM_DEL = 211;
	 public static final int catadd = 134; 
	
	 
	    @Override 
	    public View onCreateView(LayoutInflater inflater,
				ViewGroup container,
				Bundle savedInstanceState) {
		View v = inflater.inflate(
						R.layout.tab_list_fragment,
						container,
						false);

		return v;
	}
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        new StatusDataLoad().execute();
	    }
	    ProgressDialog pDialog;	  
	    
	    /**
	     * One dialog is created on the first call and reused for later loads; it cannot be
	     * cancelled, so it stays up until the load finishes.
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
	    
	    /**
	     * Does nothing when no dialog exists or it is already hidden, so onDestroy and
	     * onPostExecute can both call it.
	     */
	    private void dismissProgressDialog() {				        
	        if (pDialog != null && pDialog.isShowing()) {
	            pDialog.dismiss();
	        }
	    }
	    @Override
		public void onDestroy() {
			dismissProgressDialog();
			super.onDestroy();
		}
	    
	    @Override
	    public void onResume()
	    {
	        super.onResume();
	        new StatusDataLoad().execute();
	    }
	    
		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
	        Log.i("ME", " selected: ");
			// The counts are recomputed only when the fragment becomes visible while resumed, and
			// the view is rebuilt only when updateTableCat reports true.
			if (isResumed()& isVisibleToUser) {
				boolean fl;
				ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getActivity(), DB_MY);
				SQLiteDatabase database = dbOpenHelper.openDataBase();
				fl = ExternalDbOpenHelper.updateTableCat(getActivity(), 
						database);
				dbOpenHelper.close();
				
				if (fl) {
					setData();
				}
			}
		}
	
		 
	   /**
	    * Each category becomes one map whose keys match the from array, so SimpleAdapter puts the
	    * name in option_text1 and the count in option_text2.
	    */
	   private void setUpList(){
		    	ArrayList<Map<String, String> >  data = new ArrayList<Map<String, String> >(catnames.size());
		    	for(int i=0; i<catnames.size();i++){
				// Skips any index that has no matching count, so 3 names and 2 counts give 2 rows.
				boolean fl=i<catnames.size() & i<catnums.size();	
				if (fl) {					
				HashMap<String, String> m = new HashMap<String, String>();
		    	String name =  catnames.get(i);
		    	m.put("cat_name", name);
		    	String num =  catnums.get(i);
		    	m.put("nums", num);
		    	data.add(m);
				}					
		    	}
		    	String[] from = { "cat_name", "nums" };
		    	SimpleAdapter sAdapter = new SimpleAdapter(getActivity(), data, R.layout.my_list_row1,
			        from, new int[] { R.id.option_text1, R.id.option_text2 });		
		    	 setListAdapter(sAdapter);   
		    	 listView = getListView();    
		    	 registerForContextMenu(getListView());
		    	 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    		 @Override
		    		 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    			 // Row positions line up with catcode because rows are added in list
		    			 // order. The code is parsed to an int, which throws if it is not numeric,
		    			 // and is passed as "mId1"; the host activity is finished right after
		    			 // FVRProverbs starts.
		    			 String catcode1 = catcode.get(position);    			
		    			 int catId = Integer.parseInt(catcode1);
		    			 Bundle BundleId = new Bundle();
		    			 BundleId.putInt("mId1", catId);
		    			 Intent Intent1 = new Intent(getActivity(), FVRProverbs.class);	
		    			 Intent1.putExtras(BundleId);		             	
		    			 startActivityForResult(Intent1, 1);
		    			 getActivity().finish();
		    		 }
		    	 });
	    }
		
		   private void fillLists(){
			   // Filled here first and handed to the fields whole, so the UI thread never reads a
			   // list that is still being filled.
			   ArrayList<String> catcode = new ArrayList<String>();
			   ArrayList<String> catnames = new ArrayList<String>();
			   ArrayList<String> catnums = new ArrayList<String>();
				// The columns are read by index 0, 1 and 2, matching the order of this projection.
				Cursor friendCursor = 	database.query(TABLE_CAT,
				            new String[] { CAT_ID, CAT_NAME, CAT_NUMS},
				           null,
				            null,
				            null,
				            null,
				            CAT_ID+" ASC");
				friendCursor.moveToFirst();
				// On an empty table moveToFirst leaves the cursor after the last row, so the lists
				// stay empty.
				if(!friendCursor.isAfterLast()){
					do{
						String code = friendCursor.getString(0);
						catcode.add(code);
						String name = friendCursor.getString(1);
						catnames.add(name);
						String nums = friendCursor.getString(2);
						catnums.add(nums);
					}while(friendCursor.moveToNext());
				}
				friendCursor.close();
				this.catcode = catcode;
				this.catnames = catnames;
				this.catnums = catnums;
		    }
		 
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			AdapterView.AdapterContextMenuInfo info = 
				(AdapterView.AdapterContextMenuInfo) menuInfo;
			Adapter adapter1 = getListAdapter();
			// SimpleAdapter returns the position as the item id, so item1 is the row index. It is
			// used as the menu group id so that onContextItemSelected can recover the row.
			int item1  = (int) adapter1.getItemId((int) info.id);
			menu.add(item1, IDM_ADD, 0, R.string.menu_add);
			boolean fl1 =!catcode.get(item1).equals("-1") && !catcode.get(item1).equals("0");
			if (fl1) {
				menu.add(item1, IDM_EDIT, 0, R.string.menu_edit);
			}
			menu.add(item1, IDM_DEL, 0, R.string.menu_del);
		}	
		
		@Override
		public boolean onContextItemSelected(android.view.MenuItem item) {
			boolean fl5=false;
			// Context item selections are offered to each fragment in turn; only the visible one
			// acts, and any other returns false so the selection passes on.
			if (getUserVisibleHint()) {
			CharSequence t="";
			int item1 = item.getGroupId();
	    	catname = catnames.get(item1);
	    	catcode1 = catcode.get(item1);		

			switch (item.getItemId()) {
			case IDM_ADD:
				// Must be set before the dialog is constructed, because the constructor reads it
				// to decide whether to prefill the name.
				flag=1;
				final CustomDialog3 addDialog = new CustomDialog3(getActivity());
				addDialog.show();
				break; 
			case IDM_EDIT:
				flag=2;
				final CustomDialog3 editDialog = new CustomDialog3(getActivity());
				editDialog.show();
				break;				
			case IDM_DEL:
				AlertDialog.Builder added_bld = new AlertDialog.Builder(getActivity());	
				added_bld.setMessage(R.string.delall).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					 @Override
						public void onClick(DialogInterface dialog, int id) {
					 ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getActivity(), DB_MY);
						SQLiteDatabase database = dbOpenHelper.openDataBase();
						
						// Only ordinary categories lose their row; the "-1" and "0" rows are kept.
						if ((!catcode1.equals("-1")) && (!catcode1.equals("0"))){
					 String where = CAT_ID + " = " + catcode1;
					 database.delete(TABLE_CAT, where, null);
					 }
					 // "-1" deletes every saved proverb
					 String where2 = null;
					 // For any other code, only proverbs in that category are removed: code "5"
					 // deletes the category row with code 5 and the proverbs whose catID is 5.
					 if (!catcode1.equals("-1")) {
						 where2 = PROVERB_CAT + " = " + catcode1;
					 }
					 database.delete(TABLE_MY,where2,null);
					 // Counts are recomputed before setData so the rebuilt list shows them.
					 ExternalDbOpenHelper.updateTableCat(getActivity(), database);
						dbOpenHelper.close();
					    setData();
					 }
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
            }

        });
AlertDialog alert = added_bld.create();
alert.setTitle(R.string.menu_delall);
alert.show();
break; 
			 default: 
				super.onContextItemSelected(item);
			}
			if (t!="") {
				Toast toast = Toast.makeText(getActivity(), t,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			fl5=true;
		}
		return fl5;	
		}
		
	    /**
	     * Returns true when an active network is connected or connecting, and false when there is
	     * no active network.
	     */
	    public boolean isOnline() {
	        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	            return true;
	        }
	        return false;
	    }
		/**
		 * A single-field dialog for naming a category. It reads the fragment's flag, catname and
		 * catcode1, so these must be set before it is shown.
		 */
		class CustomDialog3 extends Dialog implements
		View.OnClickListener {
	Context mContext;
	EditText name;
	EditText number;
	Button cancelButton;
	Button okButton;
	
	public CustomDialog3(Context context) {
		super(context);

		mContext = context;
		// Use no title for this dialog
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflate the layout into this dialog
		setContentView(R.layout.custom_dialog2);

		// Grab handles to our controls
		name = (EditText) findViewById(R.id.dlgDisplayName);
		okButton = (Button) findViewById(R.id.button1);
		cancelButton = (Button) findViewById(R.id.button2);
		
		// Renaming starts from the current name; adding starts empty.
		if (flag==2) {
		name.setText(catname);
		}

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

	}
	

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			// An empty name shows a toast and keeps the dialog open.
			if(TextUtils.isEmpty(name.getText()))
			   {
			      Toast.makeText(v.getContext(), R.string.sendstatus4, Toast.LENGTH_SHORT).show();
			      
			   }
			else {
				
				if (flag==1) {
					addFVRCat(name.getText().toString());
				}
				if (flag==2) {
					updateFVRCat(catcode1,name.getText().toString());
				}
			   // The database write happens before setData, so the rebuilt view sees the change.
			   setData();
			   dismiss();
			}
		} else if (v == cancelButton) {
			dismiss();
		}
	}
}

		   /**
		    * Detaching and reattaching in one transaction destroys and recreates this fragment's
		    * view, so the list is rebuilt from the database.
		    */
		   public void setData() {
		   	FragmentTransaction ft = getFragmentManager().beginTransaction();
	        ft.detach(this).attach(this).commit();		
			}
		   
		   /**
		    * Only the name is written; the code and count columns are left to the table
		    * definition.
		    */
		   public void addFVRCat(String text){
			   ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getActivity(), DB_MY);
				SQLiteDatabase database = dbOpenHelper.openDataBase();
				ContentValues values = new ContentValues();
				values.put("cat_name", text);
				database.insert(TABLE_CAT, null, values);
					dbOpenHelper.close();
		}
		   
		   public void updateFVRCat(String code,String text){
			   ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getActivity(), DB_MY);
				SQLiteDatabase myDatabase = dbOpenHelper.openDataBase();	   
					// The new name is bound as an argument, while the code goes into the statement
					// text unquoted, as it does in the delete condition.
					myDatabase.execSQL("UPDATE mycategories SET cat_name = ? WHERE code = "+code+"", new Object[] { text });
					dbOpenHelper.close();}
		
		   /**
		    * onPreExecute and onPostExecute run on the UI thread around the background read, so
		    * the dialog is visible for the whole load.
		    */
		   public class StatusDataLoad extends AsyncTask<Void, Void, Void>{
			private String result;
			private boolean st;

		   @Override 
		   protected void onPreExecute() {
			   showProgressDialog();
		   }		
	 @Override
		 protected Void doInBackground(Void... args) {
		 ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getActivity(), DB_MY);
			// This sets the shared database field that fillLists reads.
			database = dbOpenHelper.openDataBase();					
						fillLists();	
			dbOpenHelper.close();
			// Set only after fillLists has returned, so onPostExecute builds the list only from
			// completed data.
			st=true;
			return null;
	 }
	 
		   @Override
		   protected void onPostExecute(Void unused) {
			   // The list is built only while the fragment is attached to an activity that is not
			   // finishing, and the progress dialog is dismissed in both outcomes.
			   if (getActivity() != null && !getActivity().isFinishing()) {
				   if (st) {
					   setUpList();
				   } else {
		            Toast.makeText(getActivity(), result,
				              Toast.LENGTH_LONG).show();
				   }
		            dismissProgressDialog();
				   }
		   }
		   }
}
