/*
 * Drives a home-screen widget that shows a proverb. onUpdate only hands each widget id to
 * UpdateService. The service reads that widget's style and category from "widget_pref", picks a
 * random proverb shorter than 241 characters, or the newest logged status for category 1000, and
 * pushes the views to AppWidgetManager. Tapping refresh starts the service again for that widget,
 * and tapping the text opens a proverb or main screen. Category, DB_NAME and WidgetId are static,
 * so each build overwrites them for the widget being drawn.
 */
package com.dornenia.all.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.dornenia.all.ExternalDbOpenHelper;
import com.dornenia.all.Main;
import com.dornenia.all.R;
import com.dornenia.all.RandomProverb;

import java.util.Arrays;

public class MyWidgetProvider extends AppWidgetProvider {

	static final String LOG_TAG = "myLogs";
	
	/**
	 * Chosen on each build: "myproverbs" for category 1000, otherwise "proverbs_all".
	 */
	static String DB_NAME;
	
	static final String KEY_STATUS = "status";
	
	private static final String TABLE_NAME = "proverbs";
	private static final String TABLE_LOG = "proverblog";
	
	private static final String DB_MY = "myproverbs";
	private static final String DB = "proverbs_all";
	
	private static final String PROVERB_ID = "code";
	private static final String PROVERB_CAT = "catID";
	private static final String PROVERB_TEXT = "proverb";
	private static final String PROVERB_TIME = "data";
	
	private static final String NET_VK = "vk";
	private static final String NET_OK = "ok";
	private static final String NET_MM = "mm";
	private static final String NET_FB = "fb";
	private static final String NET_TW = "tw";
	
	/**
	 * 0 means any category, 1000 means the user's own history, and any other value is matched
	 * against catID.
	 */
	static int Category = 0;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Log.d(LOG_TAG, "onUpdate " + Arrays.toString(appWidgetIds));

		SharedPreferences sp = context.getSharedPreferences("widget_pref",
				Context.MODE_PRIVATE);
		for (int id : appWidgetIds) {
			updateWidget(context, appWidgetManager, sp, id);
		}
	}

	/**
	 * Does no drawing itself; UpdateService builds and applies the views for widgetID.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			SharedPreferences sp, int widgetID) {
		Log.d(LOG_TAG, "updateWidget " + widgetID);

		// Build the intent to call the service
		Intent intent = new Intent(context,
				UpdateService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Update the widgets via the service
		context.startService(intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));

		// удаляем Preferences

		SharedPreferences.Editor editor = context.getSharedPreferences(
				"widget_pref", Context.MODE_PRIVATE).edit();
		// Removes the color and shape keys of each deleted widget.
		for (int widgetID : appWidgetIds) {
			editor.remove("widget_color_" + widgetID);
			editor.remove("widget_shape_" + widgetID);
		}
		editor.commit();
	}
	
	public static class UpdateService extends Service {

		/**
		 * Keeps the id from the previous intent when a new intent lacks the extra, since that
		 * value is the default at the read below.
		 */
		private static int WidgetId = 0;

		private Cursor friendCursor;
		
		private String status;
		private String citid;
		private String nation;
		
		private boolean hasTable;
		/**
		 * Stays 0 until a proverb passes the length check, which decides the click target, and is
		 * reset at the end of buildUpdate so the next build searches again.
		 */
		private int wflag = 0;
		

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);
			Bundle extras = intent.getExtras();
			WidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					WidgetId);
			RemoteViews updateViews = buildUpdate(this);

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(WidgetId, updateViews);
			// The widget is drawn, so this start is done; a later start runs the service again.
			stopSelf(startId);
			// If the process is killed before that, the system restarts the service and redelivers
			// this same intent.
			return START_REDELIVER_INTENT;
		}

		public RemoteViews buildUpdate(Context context) {

			RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget_layout);

			// color, update Color, size, shape
			SharedPreferences sp = this.getSharedPreferences("widget_pref",
					Context.MODE_PRIVATE);
			
			// Keys are the prefix followed directly by the widget id, such as "widget_theme_5";
			// the author keys have no underscore before the id, such as "widget_color_author5".
			Category = sp.getInt("widget_theme_" + WidgetId, 0);
			int Color = sp.getInt("widget_color_" + WidgetId,
					android.graphics.Color.parseColor("#0101A1"));
			int ColorAuthor = sp.getInt("widget_color_author" + WidgetId,
					android.graphics.Color.parseColor("#000000"));
			float size = sp.getFloat("widget_textsize_" + WidgetId, 14);
			float size2 = sp.getFloat("widget_textsize_author" + WidgetId, 12);
			updateViews.setFloat(R.id.update_text, "setTextSize", size);
			updateViews.setFloat(R.id.author, "setTextSize", size2);
			updateViews.setTextColor(R.id.update_text, Color);
			updateViews.setTextColor(R.id.author, ColorAuthor);
			if (Build.VERSION.SDK_INT > 7) {
				int widget_shape_flag = sp.getInt("widget_shape_flag" + WidgetId, 0);
				int widget_shape = sp.getInt("widget_shape_" + WidgetId, R.drawable.appwidget_v14_bg);
				// With a flag of 0, widget_shape holds a drawable resource id; otherwise it is
				// used as a color value.
				if (widget_shape_flag == 0) updateViews.setInt(R.id.layout, "setBackgroundResource", widget_shape);
				else updateViews.setInt(R.id.layout, "setBackgroundColor",	widget_shape);	
			}

			String catname[]=getResources().getStringArray(R.array.senderMenu);
			
   			if(Category == 1000) {
   				DB_NAME = DB_MY;
   			}else {
   				DB_NAME = DB;
   			}
   			
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), DB_NAME);
			SQLiteDatabase database = dbOpenHelper.openDataBase();
			
			// data from DB		
			if (Category == 0) 
    		{
    			// Draws random rows until one is shorter than 241 characters, opening and closing
    			// a cursor on each try.
    			while (wflag == 0) {
					friendCursor = database.query(TABLE_NAME, new String[] { PROVERB_ID , PROVERB_CAT, PROVERB_TEXT }, null, null, null, null, "RANDOM() LIMIT 1");
					friendCursor.moveToFirst();
					if (friendCursor.getString(2).length() < 241) {
						wflag = 1;
						citid = friendCursor.getString(0);
						// catID is offset by 134 into the senderMenu array, so catID 134 maps to
						// catname[0] and catID 140 maps to catname[6].
						int id = Integer.parseInt(friendCursor.getString(1)) - 134;
						nation = catname[id];
						status = friendCursor.getString(2);
					}
					friendCursor.close();
				}
			} else if (Category == 1000) {
				// Takes the newest history row by code. When the table is empty, moveToFirst
				// returns false and the "no history" text is shown.
				friendCursor = database.query(TABLE_LOG, new String[] { PROVERB_ID , PROVERB_TEXT, NET_VK, NET_OK, NET_MM, NET_FB, NET_TW, PROVERB_TIME }, null, null, null, null, PROVERB_ID +" DESC LIMIT 1");
				hasTable = friendCursor.moveToFirst();
				if(hasTable) status = friendCursor.getString(1);
				friendCursor.close();
			} else {				
				while (wflag == 0) {
					// The category number is placed in the LIKE text without wildcards, so it
					// matches a catID equal to that number written as text.
					friendCursor = database.query(TABLE_NAME, new String[] { PROVERB_ID , PROVERB_CAT, PROVERB_TEXT },
							PROVERB_CAT+" like '" + Category + "'", null, null, null, "RANDOM() LIMIT 1");
						friendCursor.moveToFirst();
						if (friendCursor.getString(2).length() < 241) {
						wflag = 1;
						citid = friendCursor.getString(0);
						int id = Integer.parseInt(friendCursor.getString(1)) - 134;
						nation = catname[id];
						status = friendCursor.getString(2);
					}
					friendCursor.close();
				}
			} 	
    			
			if(Category == 1000){
				if(!hasTable){
					updateViews.setTextViewText(R.id.update_text, getString(R.string.nohistory));	
					updateViews.setTextViewText(R.id.author, "");	
				}else{
					updateViews.setTextViewText(R.id.update_text, getString(R.string.widget_mystatus)+" "+status);	
					updateViews.setTextViewText(R.id.author, "");
				}
			} else {
				updateViews.setTextViewText(R.id.update_text, status);	
				updateViews.setTextViewText(R.id.author, nation);
			}
    		dbOpenHelper.close();

			// update click

			Intent clickIntent1 = new Intent(context, UpdateService.class);
			clickIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetId);
			// Using WidgetId as the request code keeps a separate pending intent for each widget,
			// and FLAG_UPDATE_CURRENT replaces its extras.
			PendingIntent pendingIntent2 = PendingIntent.getService(context, WidgetId, clickIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.refresh, pendingIntent2);
			
			// open main

			Intent intent = null;
			
			// Still 0 here only for category 1000, because both other branches loop until it is 1.
			// History widgets therefore open Main, while the others open RandomProverb with the
			// proverb's code.
			if(wflag == 0){
    			intent = new Intent(context, Main.class);
    		}else{
		    	intent = new Intent(this, RandomProverb.class);
		    	intent.putExtra(KEY_STATUS, citid);
    		}
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetId);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, WidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.update_text, pendingIntent);

			wflag = 0;
			
			return updateViews;
		}

		@Override
		public IBinder onBind(Intent intent) {
			// The service is only started, never bound.
			return null;
		}
		
	}
}
