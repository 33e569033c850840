/*
 * Lets the user set up one home-screen widget before it is placed: a category, a background, and
 * the color and size of the quote and author lines, each shown at once on preview views in the
 * layout. onCreate reads the widget ID from the launching intent, sets a cancelled result, and
 * wires every control to dialogs whose callbacks update shared fields (catpos, colors, sizes,
 * colorShape and its flag). The Ok handler onClick writes those fields to the "widget_pref"
 * preferences under keys ending in the widget ID, asks MyWidgetProvider to redraw the widget, and
 * returns RESULT_OK.
 */
package com.dornenia.all.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornenia.all.R;
import com.dornenia.all.effphoto.IconContextMenu;
import com.dornenia.all.effphoto.pickcolor.ColorPickerDialog;

public class WidgetConfig extends Activity implements ColorPickerDialog.OnColorChangedListener {
	
	/**
	 * Preference file name; the constants after it are key prefixes that get the widget ID
	 * appended, e.g. "widget_color_" with ID 7 becomes "widget_color_7". Several of them also
	 * serve as picker keys that ColorDialog hands to the picker and onColorChanged compares.
	 */
	public static final String WIDGET_PREF = "widget_pref";
	public static final String WIDGET_THEME = "widget_theme_";
	public static final String WIDGET_COLOR = "widget_color_";
	public static final String WIDGET_COLOR_AUTHOR = "widget_color_author";
	public static final String WIDGET_TEXTFACE = "widget_textface_";
	public static final String WIDGET_TEXTSIZE = "widget_textsize_";
	public static final String WIDGET_TEXTSIZE_AUTHOR = "widget_textsize_author";
	public static final String WIDGET_SHAPE = "widget_shape_";
	public static final String WIDGET_SHAPE_FLAG = "widget_shape_flag";
	
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries an ID.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	Intent resultValue;
	final String LOG_TAG = "myLogs";
	private ColorPickerDialog mDialog;
	private TextView textQuote, textAuthor;
	private int catpos = 0;
	/**
	 * Set to 1 when the size menu is opened for the quote and to 2 for the author, so the one
	 * shared menu callback knows which text to resize.
	 */
	private int MENU_SIZE = 1;
	private IconContextMenu iconContextMenu=null;
	/**
	 * Defaults that are saved as they are if the user never opens a size menu.
	 */
	private float mSize = 12;
	private float mSizeAuthor = 12;
	private int colorQuote = Color.parseColor("#0101A1");
	private int colorAuthor = Color.BLACK;
	private RelativeLayout shape;
	/**
	 * Holds either a drawable resource ID or an ARGB color, depending on colorShapeFlag.
	 */
	private int colorShape = R.drawable.appwidget_v14_bg;
	/**
	 * 0 means colorShape holds a drawable resource ID. It becomes 1 when the custom picker's
	 * callback stores an ARGB color in colorShape.
	 */
	private int colorShapeFlag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate config");
		Resources res = getResources();

		// извлечение ID конфигурируемого виджета
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetID = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without a widget ID there is nothing to configure, so the activity is asked to close.
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		// формируем intent ответа
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

		// отрицательный ответ
		setResult(RESULT_CANCELED,resultValue);
		setContentView(R.layout.widget_config);
		
		textQuote = (TextView) findViewById(R.id.update_text);
		textAuthor = (TextView) findViewById(R.id.author);
		shape = (RelativeLayout) findViewById(R.id.layout);

		Spinner catspin=(Spinner) findViewById(R.id.catspin);
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
				this, R.array.senderMenu1,
				android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		catspin.setAdapter(adapter1);
		// catpos is 0 here, so the first category is preselected; its index later selects the
		// entry at the same position in R.array.widget_cat.
		catspin.setSelection(catpos);
		catspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				catpos=pos;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//Shape menu
		String colors[] = getResources().getStringArray(R.array.backgrounds);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this,
				android.R.layout.select_dialog_item,
				colors);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.fill_color));
		// Position 0 restores the light drawable and position 1 picks the dark drawable and also
		// forces both text colors to white. Both reset the flag to 0, so colorShape is read as a
		// resource ID. Position 2 opens the custom picker, and any other position does nothing.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				if (pos == 0){
					colorShapeFlag = 0;
					colorShape = R.drawable.appwidget_v14_bg;
					shape.setBackgroundResource(colorShape);
				}
				else if (pos == 1){
					colorShapeFlag = 0;
					colorQuote = Color.WHITE;
					textQuote.setTextColor(colorQuote);
					colorAuthor = Color.WHITE;
					textAuthor.setTextColor(colorAuthor);
					colorShape = R.drawable.appwidget_v14_dark_bg;
					shape.setBackgroundResource(colorShape);
				}
				else if (pos == 2){
					ColorDialog(WIDGET_SHAPE);
				}
			}
		});
		// Built once and reused on each button press.
		final AlertDialog dialog = builder.create();
		Button shapeColor = (Button)findViewById (R.id.shapecolor);
		shapeColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.show();
			}
		});
		
		//Text menu
		iconContextMenu = new IconContextMenu(this, MENU_SIZE);
		// The last argument is the menu ID from 1 to 7 that the click listener maps back to the
		// sizes 12 to 18.
		iconContextMenu.addItem(res, "Размер 12", -1, null, 12, 1);
		iconContextMenu.addItem(res, "Размер 13", -1, null, 13, 2);
		iconContextMenu.addItem(res, "Размер 14", -1, null, 14, 3);
		iconContextMenu.addItem(res, "Размер 15", -1, null, 15, 4);
		iconContextMenu.addItem(res, "Размер 16", -1, null, 16, 5);
		iconContextMenu.addItem(res, "Размер 17", -1, null, 17, 6);
		iconContextMenu.addItem(res, "Размер 18", -1, null, 18, 7);
		
		Button textSize = (Button)findViewById (R.id.sizefont);
		textSize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MENU_SIZE = 1;
				iconContextMenu.createMenu(getString(R.string.select_size)).show();
			}
		});
		
		Button textAuthorSize = (Button)findViewById (R.id.sizefont2);
		textAuthorSize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MENU_SIZE = 2;
				iconContextMenu.createMenu(getString(R.string.select_size)).show();
			}
		});
	
		iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			public void onClick(int menuId) {
				// mSize is used as a scratch value for both texts, so the quote's size is kept
				// here before it is overwritten.
				float quoteSize = mSize;
				// Each ID maps to the size ID + 11, e.g. 4 gives 15. An unknown ID leaves mSize
				// unchanged.
				switch(menuId){
				case 1:
					mSize = 12;
					break;
				case 2:
					mSize = 13;
					break;
				case 3:
					mSize = 14;
					break;
				case 4:
					mSize = 15;
					break;
				case 5:
					mSize = 16;
					break;
				case 6:
					mSize = 17;
					break;
				case 7:
					mSize = 18;
					break;
				}
				// Example: the quote is at 14 and the author menu picks ID 6, so mSize becomes 17,
				// the author is set to 17 and stored in mSizeAuthor, and mSize goes back to 14.
				if (MENU_SIZE == 1){
					textQuote.setTextSize(mSize);
				}
				else{
					textAuthor.setTextSize(mSize);
					mSizeAuthor = mSize;
					// The people pick leaves the proverb's size as it was.
					mSize = quoteSize;
				}
			}
		});
		
		//Text color
		Button textColor = (Button)findViewById (R.id.textcolor);
		textColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ColorDialog(WIDGET_COLOR);
			}
		});
		
		Button authorColor = (Button)findViewById (R.id.textcolor2);
		authorColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ColorDialog(WIDGET_COLOR_AUTHOR);
			}
		});
		
	}

	// нажатие клавиши Ok
	public void onClick(View v) {
		// The chosen category entry must parse as an integer for the saved theme.
		String catid = getStringFromArray(R.array.widget_cat, catpos);
		SharedPreferences sp = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(WIDGET_THEME + widgetID, Integer.parseInt(catid));
		editor.putInt(WIDGET_COLOR + widgetID, colorQuote);
		editor.putInt(WIDGET_COLOR_AUTHOR + widgetID, colorAuthor);
		editor.putInt(WIDGET_SHAPE + widgetID, colorShape);
		editor.putInt(WIDGET_SHAPE_FLAG + widgetID, colorShapeFlag);
		editor.putFloat(WIDGET_TEXTSIZE + widgetID, mSize);
		editor.putFloat(WIDGET_TEXTSIZE_AUTHOR + widgetID, mSizeAuthor);
		// commit applies the changes before returning, so updateWidget, given the same sp, reads
		// the new values.
		editor.commit();

		// положительный ответ
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// The host does not send an update for a widget that has a configuration activity, so the
		// first redraw happens here.
		MyWidgetProvider.updateWidget(this, appWidgetManager, sp, widgetID);
		setResult(RESULT_OK, resultValue);
		Log.d(LOG_TAG, "finish config " + widgetID);
		finish();
	}
	
	//Диалог цвета
	private boolean ColorDialog(String key){
		int init;
		// The starting value is the field controlled by the key, so the picker opens on the
		// current setting.
		if (key == WIDGET_COLOR_AUTHOR)
			init = colorAuthor;
		else if (key == WIDGET_SHAPE)
			init = colorShape;
		else
			init = colorQuote;
		
		mDialog = new ColorPickerDialog(this, key, init);
		// The key is passed back to onColorChanged so it can route the chosen color.
		mDialog.setOnColorChangedListener(this,key);
        boolean mAlphaSliderEnabled = false; //Enable alpha slider?
        boolean mHexValueEnabled = false; //Enable hex code?
        // Only the background picker shows the alpha slider, so only the background can be made
        // translucent.
        if(key == WIDGET_SHAPE)
        	mAlphaSliderEnabled = true;
        if (mAlphaSliderEnabled)
        	mDialog.setAlphaSliderVisible(true);
        if(mHexValueEnabled) 
        	mDialog.setHexValueEnabled(true);
        mDialog.show();
        return false;
	}
	
	//Обработчик цвета
	public void onColorChanged(String key, int color) {
		// Routes by key, and any key other than the author and shape keys sets the quote color.
		if (key == WIDGET_COLOR_AUTHOR){
			colorAuthor = color;
			textAuthor.setTextColor(colorAuthor);			
		}
		else if (key == WIDGET_SHAPE){
			colorShapeFlag = 1;
			colorShape = color;
			// Replaces the drawable preview with the plain chosen color.
			shape.setBackgroundColor(colorShape);
		}
		else{
			colorQuote = color;
			textQuote.setTextColor(colorQuote);
		}
	}
	
	/**
	 * Returns the array entry at pos, or the initial empty string when the lookup throws, e.g.
	 * when pos is out of range.
	 */
	private String getStringFromArray(int res_array,int pos){	
		String base ="";
		try {
			String bases[] = getResources().getStringArray(res_array);
			base = bases[pos];
		} catch (Exception e) {

		}		
		return base;
	}

}
