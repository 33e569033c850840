package com.dornenia.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornenia.all.effphoto.pickcolor.ColorPickerDialog;
import com.dornenia.all.widget.MyWidgetProvider;
import com.dornenia.all.widget.WidgetConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
	private MyWidgetProvider.UpdateService service;

	/** Runs the service start that the app last asked for, as the system would. */
	private View runUpdateService() {
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(MyWidgetProvider.UpdateService.class.getName(), start.getComponent().getClassName());
		// A started service keeps running, so later starts reach the same instance.
		if (service == null) {
			service = Robolectric.buildService(MyWidgetProvider.UpdateService.class, start).create().get();
		}
		service.onStartCommand(start, 0, 1);
		return widgets.getViewFor(widgetId);
	}

	private WidgetConfig configure(int category) {
		WidgetConfig config = Robolectric.buildActivity(WidgetConfig.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		((Spinner) config.findViewById(R.id.catspin)).setSelection(category);
		shadowOf(Looper.getMainLooper()).idle();
		return config;
	}

	private static void pickColor(int hue) {
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		((SeekBar) picker.findViewById(R.id.hue)).setProgress(hue);
		((SeekBar) picker.findViewById(R.id.saturation)).setProgress(100);
		((SeekBar) picker.findViewById(R.id.value)).setProgress(100);
		picker.findViewById(R.id.button1).performClick();
	}

	@Test
	public void configuredWidgetShowsAProverbOfItsPeople() {
		shadowOf(app).clearStartedServices();
		WidgetConfig config = configure(4);
		config.findViewById(R.id.sizefont).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 6, 6);
		config.findViewById(R.id.sizefont2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		config.findViewById(R.id.textcolor2).performClick();
		pickColor(120);
		config.findViewById(R.id.shapecolor).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, picker.findViewById(R.id.alpha).getVisibility());
		((SeekBar) picker.findViewById(R.id.alpha)).setProgress(128);
		picker.findViewById(R.id.button1).performClick();

		config.onClick(null);
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertTrue(config.isFinishing());
		SharedPreferences sp = app.getSharedPreferences(WidgetConfig.WIDGET_PREF, 0);
		assertEquals(138, sp.getInt("widget_theme_" + widgetId, 0));
		assertEquals(Color.GREEN, sp.getInt("widget_color_author" + widgetId, 0));
		assertEquals(128, Color.alpha(sp.getInt("widget_shape_" + widgetId, 0)));

		View widget = runUpdateService();
		TextView text = widget.findViewById(R.id.update_text);
		TextView author = widget.findViewById(R.id.author);
		assertEquals("Французские", author.getText().toString());
		assertEquals(Color.GREEN, author.getCurrentTextColor());
		float scaled = app.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(18f * scaled, text.getTextSize(), 0.01);
		assertEquals(14f * scaled, author.getTextSize(), 0.01);
		String code = TestSupport.rows(config, "proverbs_all", "SELECT code FROM proverbs WHERE catID = ? AND proverb = ?", "138",
				text.getText().toString()).get(0);

		text.performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(RandomProverb.class.getName(), tap.getComponent().getClassName());
		assertEquals(code, tap.getStringExtra("status"));

		widget.findViewById(R.id.refresh).performClick();
		TextView again = runUpdateService().findViewById(R.id.update_text);
		assertEquals(1, TestSupport.rows(config, "proverbs_all", "SELECT code FROM proverbs WHERE catID = ? AND proverb = ?", "138",
				again.getText().toString()).size());

		new MyWidgetProvider().onDeleted(app, new int[] { widgetId });
		assertFalse(sp.contains("widget_color_" + widgetId));
		assertFalse(sp.contains("widget_shape_" + widgetId));
	}

	@Test
	public void postLogEntryShowsNewestPostOrNoHistory() {
		shadowOf(app).clearStartedServices();
		WidgetConfig config = configure(9);
		config.findViewById(R.id.shapecolor).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		config.onClick(null);
		TextView text = runUpdateService().findViewById(R.id.update_text);
		assertEquals(app.getString(R.string.nohistory), text.getText().toString());
		assertEquals(Color.WHITE, text.getCurrentTextColor());

		ExternalDbOpenHelper helper = new ExternalDbOpenHelper(app, "myproverbs");
		for (String proverb : new String[] { "первый", "последний" }) {
			ContentValues values = new ContentValues();
			values.put("proverb", proverb);
			values.put("vk", "1");
			helper.openDataBase().insert("proverblog", null, values);
		}
		helper.close();
		configure(7).onClick(null);
		assertEquals("Арабские", ((TextView) runUpdateService().findViewById(R.id.author)).getText().toString());
		configure(9).onClick(null);
		View widget = runUpdateService();
		assertEquals(app.getString(R.string.widget_mystatus) + " последний",
				((TextView) widget.findViewById(R.id.update_text)).getText().toString());
		assertEquals("", ((TextView) widget.findViewById(R.id.author)).getText().toString());
	}

	@Test
	public void configWithoutWidgetIdFinishes() {
		WidgetConfig config = Robolectric.buildActivity(WidgetConfig.class).create().get();
		assertTrue(config.isFinishing());
	}
}
