/*
 * Lets the user send one text to several social network clients at once, optionally with a
 * picture, save it as a favourite, and keep a timed log of each send. onCreate builds the form: it
 * shows a checkbox for each authorized client and wires the picture chooser, submit and navigation
 * buttons. Submit starts a worker thread that posts through each ticked client and builds a text
 * report. The worker then messages a UI-thread Handler, which logs the per-network outcome to
 * SQLite and shows the report. onActivityResult turns a camera or file pick into the path that
 * picture-capable sends attach.
 */
package com.dornenia.all;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dornenia.all.facebook.Facebook;
import com.dornenia.all.moimir.MoiMir;
import com.dornenia.all.odnoklassniki.Odnoklass;
import com.dornenia.all.twitter.Twitter;
import com.dornenia.all.vkontakte.Vkontakte;

import java.io.File;

public class MyStatusActivity extends Activity {
	static final String KEY_STATUS = "status";
	/**
	 * Outcome flags that the worker fills and the handler reads when it logs. st2 collects the
	 * report text, and st1 holds the last client call's return value, where null means success.
	 */
	int vk1 = 0, ok1 = 0, mm1 = 0, fb1 = 0, tw1 = 0;
	String st1, st2 = "";
	String status;
	ProgressDialog pdialog;
	Handler handler;
	CheckBox chkvk1;
	CheckBox chkvk2; // wall
	CheckBox chkmm;
	CheckBox chkok;
	CheckBox chktw;
	CheckBox chkfb;
	CheckBox chkfvr;
	
	/**
	 * The favourites table and the send log both live in this one database, which each write opens
	 * through ExternalDbOpenHelper.
	 */
	private static final String DB_MY = "mycitates";

	private static final String TABLE_LOG = "citateslog";
	private static final String TABLE_MY = "mycitates";
	TableLayout table;

	/**
	 * These request codes tell onActivityResult which chooser answered; any code other than
	 * PICK_FROM_FILE is treated as a camera result.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	
	private static final int PICK_FROM_FILE = 2;
	private Uri mImageCaptureUri;
    private ImageView mImageView;
    private File file;
    /**
     * File path of the chosen or captured picture. When it is set, the VK wall, Twitter and
     * Facebook sends call postWithPhoto; otherwise they post text only.
     */
    private String path;
    
	/**
	 * Client objects fetched in onCreate; whether each is authorized decides which checkboxes
	 * appear.
	 */
	private Vkontakte vk = null;
	private Odnoklass ok = null;
	private MoiMir mm = null;
	private Facebook fb = null;
	private Twitter tw = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A camera shot may arrive after the screen was made again, e.g. turned.
		if (savedInstanceState != null) mImageCaptureUri = savedInstanceState.getParcelable("captureUri");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The retention preference is stored as a string and parsed here, so a non-integer value
		// makes parseInt throw. A value of 0 or less turns logging off, as the handler checks.
		String htime1 = prefs.getString("htime", "604800");
		final int htime = Integer.parseInt(htime1);
		
		setContentView(R.layout.mystatus);
		final AdView adView = (AdView) findViewById(R.id.adView);// Google
		final AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(this, adView)); // Google
		adView.loadAd(adRequest); // Google

		// Lifts StrictMode's thread checks for the UI thread on API levels above 9.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		final Intent in = getIntent();
		String action = in.getAction();
		String type = in.getType();
		// A text share fills the box from EXTRA_TEXT, and a share of any other type leaves status
		// null. Any other launch reads the KEY_STATUS extra.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				status = in.getStringExtra(Intent.EXTRA_TEXT);
			} 
		} else {
			status = in.getStringExtra(KEY_STATUS);	
		}
		
		
		chkfvr = (CheckBox) findViewById(R.id.chkfvr);
		Button btAuth = (Button) findViewById(R.id.btAuth);
		Button backButton = (Button) findViewById(R.id.backlist);
		final EditText et = (EditText) findViewById(R.id.statusSend);
		et.setText(status);
		final Button notifySubmitButton = (Button) findViewById(R.id.myButton);
		table = (TableLayout) findViewById(R.id.myTable);
		
		
		// Item order matters: the click handler treats index 0 as the camera and any other index
		// as the file picker.
		final String items [] = new String [] {getString(R.string.picfromcam), getString(R.string.picfromsd)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.select_dialog_item,items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
        builder.setTitle(getString(R.string.selectimg));
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int item ) {
                   
                	if (item == 0) {
                		Intent intent = new Intent ("android.media.action.IMAGE_CAPTURE");
                		
                		// The timestamp gives each shot its own file in external storage. The
                		// camera writes the picture to this URI, and onActivityResult reads the
                		// path back from mImageCaptureUri.
                		file = new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + System.currentTimeMillis() + ".jpg");
                		mImageCaptureUri = Uri.fromFile(file);
                		
                		try {
                			
                			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                			intent.putExtra("return-data", true);
                			
                			startActivityForResult(intent, PICK_FROM_CAMERA);
                		} catch (Exception e) {
                			
                			e.printStackTrace();
                		}
                		
                		dialog.cancel();
                	} else {
                		//pick from file
                		Intent intent = new Intent();
                		intent.setType("image/*");
                		intent.setAction(Intent.ACTION_GET_CONTENT);
                		// The picked content comes back through data.getData() under
                		// PICK_FROM_FILE.
                		startActivityForResult (Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
                	}
                }
        } );
        final AlertDialog dialog = builder.create(); 
        mImageView = (ImageView) findViewById(R.id.image);
        
        final Button uploadButton = (Button) findViewById(R.id.upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.show();
			}
		});

		// button for vkontakte
		vk = Vkontakte.getInstanceOut(this);
		// Each checkbox is created even for an unauthorized client, so the worker can call
		// isChecked on it. Only authorized clients get a table row, and hidden boxes stay
		// unchecked, so their sends are skipped.
		chkvk1 = new CheckBox(this);
		if (vk.isAuthorized()) {
			TableRow row = new TableRow(this);
			chkvk1.setText(getString(R.string.vks));
			chkvk1.setTextColor(Color.BLACK);
			row.addView(chkvk1);
			table.addView(row);
		} else
			chkvk1.setChecked(false);
		
		// This second VK box posts to the wall, with the picture when path is set, instead of
		// posting the status.
		chkvk2 = new CheckBox(this);
		if (vk.isAuthorized()) {
			TableRow row = new TableRow(this);
			chkvk2.setText(getString(R.string.vkw));
			chkvk2.setTextColor(Color.BLACK);
			row.addView(chkvk2);
			table.addView(row);
		} else
			chkvk2.setChecked(false);
		
		// button for odnoklasniki
		ok = Odnoklass.getInstanceOut(this);
		chkok = new CheckBox(this);
		if (ok.isAuthorized()) {
			TableRow row = new TableRow(this);
			chkok.setText(getString(R.string.oks));
			chkok.setTextColor(Color.BLACK);
			row.addView(chkok);
			table.addView(row);
		} else
			chkok.setChecked(false);

		// button for moimir
		mm = MoiMir.getInstanceOut(this);
		chkmm = new CheckBox(this);
		if (mm.isAuthorized()) {
			TableRow row = new TableRow(this);
			chkmm.setText(getString(R.string.mmw));
			chkmm.setTextColor(Color.BLACK);
			row.addView(chkmm);
			table.addView(row);
		} else
			chkmm.setChecked(false);

		// button for facebook
		fb = Facebook.getInstanceOut(this);
		chkfb = new CheckBox(this);
		if (fb.isAuthorized()) {
			TableRow row = new TableRow(this);
			chkfb.setText(getString(R.string.fbw));
			chkfb.setTextColor(Color.BLACK);
			row.addView(chkfb);
			table.addView(row);
		} else
			chkfb.setChecked(false);
		
		tw = Twitter.getInstanceOut(this);
		chktw = new CheckBox(this);
		if (tw.isAuthorized()) {
			TableRow row = new TableRow(this);
			chktw.setText(getString(R.string.tww));
			chktw.setTextColor(Color.BLACK);
			row.addView(chktw);
			table.addView(row);
		} else
			chktw.setChecked(false);
		
		// скрываем клаву
		InputMethodManager mgrClose = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgrClose.hideSoftInputFromWindow(et.getWindowToken(), 0);
		
		notifySubmitButton.setOnClickListener(new View.OnClickListener() {

			// Send the status. //
			public void onClick(View v) {
				// скрываем клаву
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
				String status = et.getText().toString();
				
				// Example: an empty or one-character text only shows a toast; two or more
				// characters start the send.
				if (status.length() < 2) {
					Toast.makeText(v.getContext(), R.string.mystatus5, Toast.LENGTH_SHORT).show();
				} else {
			
				
				pdialog = ProgressDialog.show(v.getContext(), "",
						getString(R.string.making));

				// Client posts and the favourites insert run off the UI thread. Results come back
				// through shared fields, not through the message.
				Thread thread = new Thread() {
					public void run() {
						try {
							// The report starts empty each time, so a second press does not repeat
							// the previous text.
							st2 = "";
							vk1 = ok1 = mm1 = fb1 = tw1 = 0;
							// Example: if the VK status succeeds and the OK post returns message
							// m, st2 ends as the VK label, ": ", the success text and a newline,
							// then the OK label, ": ", m and a newline.
							if (chkvk1.isChecked()) {
								st1 = vk.postToStatus(status);
								if (st1 == null) {
									st2 += getString(R.string.vk) + ": "
											+ getString(R.string.successstatus) + "\n";
									// The flags are 1 for success and 0 for failure, and they are
									// written to the log. Each send starts them all at 0.
									vk1 = 1;
								} else {
									st2 += getString(R.string.vk) + ": " + st1
											+ "\n";
									vk1 = 0;
								}
							}
							if (chkvk2.isChecked()) {
								// A picture chosen earlier switches this send to the photo post.
								if (path != null)
									st1 = vk.postWithPhoto(status, path);
								else
									st1 = vk.postToWall (status);
								if (st1 == null) {
									st2 += getString(R.string.vk)+ ": " + getString(R.string.successwall) + "\n";
									vk1 = 1;
								} else {
									st2 += getString(R.string.vk) + ": " + st1
											+ "\n";
									vk1 = 0;
								}
							}
							if (chkok.isChecked()) {
								st1 = ok.postToStatus(status);
								if (st1 == null) {
									st2 += getString(R.string.ok) + ": "
											+ getString(R.string.successstatus) + "\n";
									ok1 = 1;
								} else {
									st2 += getString(R.string.ok) + ": " + st1
											+ "\n";
									ok1 = 0;
								}
							}
							if (chkmm.isChecked()) {
								st1 = mm.postToStatus(status);
								if (st1 == null) {
									st2 += getString(R.string.mm) + ": "
											+ getString(R.string.successwall)  + "\n";
									mm1 = 1;
								} else {
									st2 += getString(R.string.mm) + ": " + st1
											+ "\n";
									mm1 = 0;
								}
							}
							if (chktw.isChecked()) {
								if (path != null) 
									st1 = tw.postWithPhoto(status, path);
								else
									st1 = tw.postToWall(status);
								if (st1 == null) {
									st2 += getString(R.string.tw) + ": "
											+ getString(R.string.successwall) + "\n";
									tw1 = 1;
								} else {
									st2 += getString(R.string.tw) + ": " + st1
											+ "\n";
									tw1 = 0;
								}
							}
							if (chkfb.isChecked()) {
								if (path != null) 
									st1 = fb.postWithPhoto(status, path);
								else
									st1 = fb.postToWall(status);
								if (st1 == null) {
									st2 += getString(R.string.fb) + ": "
											+ getString(R.string.successwall)  + "\n";
									fb1 = 1;
								} else {
									st2 += getString(R.string.fb) + ": " + st1
											+ "\n";
									fb1 = 0;
								}
							}
							
							// The favourites line has no trailing newline, so it comes last in the
							// report.
							if (chkfvr.isChecked()) {
								addFVR(DB_MY, TABLE_MY, status);
								st2 += getString(R.string.fvr) + ": "
										+ getString(R.string.send_fvr);
							}
							
							// An empty report means no box was ticked, so a fixed message is shown
							// instead.
							if ("".equals(st2)) st2 = getString(R.string.mystatus3);
						} catch (Exception e) {
							// The report says where the send stopped.
							st2 += e.toString();
							Log.e("tag", e.toString());
						}
						// The message is sent after the try block either finishes or catches an
						// Exception, so the progress dialog is still dismissed in both cases.
						handler.sendEmptyMessage(0);
					}
				};

				// Built without a Looper argument, this Handler binds to the UI thread that
				// creates it, so handleMessage can touch dialogs and views.
				handler = new Handler() {
					public void handleMessage(Message msg) {
						try {
							// Any exception from dismissing is swallowed, so the log write and the
							// report still follow.
							pdialog.dismiss();
							pdialog = null;
						} catch (Exception e) {
						}
						
						// The log row is written here on the UI thread, using the flags the worker
						// left behind.
						if (htime > 0) {
						addMyStatus(DB_MY, TABLE_LOG, vk1 , ok1 , mm1 , fb1, tw1, status, htime);
						}
						
						AlertDialog.Builder added_bld = new AlertDialog.Builder(v.getContext());
						added_bld.setMessage(st2)
							.setCancelable(true)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											
										}
									});
						AlertDialog alert = added_bld.create();
						alert.setTitle(R.string.mystatus2);
						alert.show();
					}
				};
				// start only once the handler exists, the thread may finish at once
				thread.start();
				
				}

			}
		});

		// Both navigation buttons finish this screen after starting the next one, so it does not
		// stay behind it.
		btAuth.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showActivity(AuthActivity.class);
				finish();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showActivity(Main.class);
				finish();
			}
		});

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onCreate reads, so a camera result that arrives after
		// recreation still finds its file.
		outState.putParcelable("captureUri", mImageCaptureUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the previous path and preview unchanged.
		if (resultCode != RESULT_OK) return;
		Bitmap bitmap = null;
		if (requestCode == PICK_FROM_FILE) {
			mImageCaptureUri = data.getData();
			// A gallery content URI resolves through the MediaStore data column. Otherwise the
			// URI's own path is used.
			path = getRealPathFromURI(mImageCaptureUri); //from Gallery
			
			if (path == null) path = mImageCaptureUri.getPath();//from File Manager
			// If neither source gives a path, bitmap stays null and the preview is cleared.
			if (path != null)
			bitmap = Facebook.decodeFile(new File(path));
		} else {
			// The camera result is read from the file URI set before launching, not from the
			// returned intent.
			path = mImageCaptureUri.getPath();
			bitmap = Facebook.decodeFile(new File(path));
		}
		mImageView.setImageBitmap(bitmap);
	}
	
	public String getRealPathFromURI (Uri contentUri) {
	    String result = null;
	    String[] proj = { MediaStore.Images.Media.DATA };
	    // A null cursor, a provider without a file path column or no row leaves the result null,
	    // which the caller treats as "not from the gallery".
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    if (cursor != null) {
	        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	        if (column_index >= 0 && cursor.moveToFirst())
	        result = cursor.getString(column_index);
	    }
	    return result;
	}
	
	private void showActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	public void addFVR(String db, String table, String status) { 

		// The database is opened and closed on each call; this runs on the worker thread.
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, db);
		SQLiteDatabase database = dbOpenHelper.openDataBase();

		ContentValues values = new ContentValues();
		values.put("cat", 0);
		values.put("quote", status);
		database.insert(table, null, values);

		dbOpenHelper.close();
	}
	
	public void addMyStatus(String db, String table, int vk, int ok, int mm, int fb, int tw, String status, int htime) {

		ExternalDbOpenHelper dbOpenHelper;
		dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), db);
		SQLiteDatabase database = dbOpenHelper.openDataBase();
		
		ContentValues values = new ContentValues();
		// Time is kept in whole seconds and narrowed to int, the same unit the expiry comparison
		// below uses.
		long currentTime1 = System.currentTimeMillis() / 1000;
		int currentTime = (int) currentTime1;
		
		values.put("statustext", status);
		values.put("vk", vk);
		values.put("ok", ok);
		values.put("mm", mm);
		values.put("fb", fb);
		values.put("tw", tw);
		values.put("data", currentTime);

		database.insert(table, null, values);
		
		// drop log entries older than htime seconds
		int expireTime = currentTime - htime;
		String where = "data < " + expireTime; 
		database.delete(table, where, null);
				
		dbOpenHelper.close();
	}

}
