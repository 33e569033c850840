/*
 * Robolectric tests for the Main activity, each starting from a fresh Main built with setup() and
 * driven by clicks, options menu items or back. After each action the test reads what the shadows
 * recorded: the next started activity, the latest popup window or dialog, or the default shared
 * preferences. No state is shared between tests, so each "next started activity" check only sees
 * intents from the Main built in that same test.
 */
package com.dornenia.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void launcherStartsMainWithCategoriesAndButtons() {
		// Main is built from the package manager's launch intent, so it must be the activity that
		// the package's launcher intent resolves to.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dornenia.all");
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		ListView list = main.getListView();
		String[] rows = main.getResources().getStringArray(R.array.FirstSenderMenu);
		// There is one list row per entry of R.array.FirstSenderMenu, and row 0 is the entry from
		// which ProverbListsTest opens FVRProverbs.
		assertEquals(rows.length, list.getAdapter().getCount());
		assertEquals("Избранное", list.getAdapter().getItem(0));
		assertNotNull(main.findViewById(R.id.btnRandom));
		assertNotNull(main.findViewById(R.id.plus));
		assertNotNull(main.findViewById(R.id.upicon));
		// After setup the ad view must stay GONE.
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
		// The README's start command shows the first screen through this line.
		System.out.println("Main: " + java.util.Arrays.toString(rows) + ", buttons: "
				+ ((android.widget.Button) main.findViewById(R.id.btnRandom)).getText());
	}

	@Test
	public void popupOpensSearchAndSettings() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.plus).performClick();
		// The popup cannot be reached through Main, so the application shadow's latest popup
		// window is read, and it only belongs to this click because the click just opened it.
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = popup.getContentView().findViewById(R.id.items);
		assertEquals(2, items.getAdapter().getCount());
		assertEquals(main.getString(R.string.search), items.getAdapter().getItem(0).toString());

		// Choosing item 0 must both dismiss the popup and start AdvancedSearchActivity.
		shadowOf(items).performItemClick(0);
		assertFalse(popup.isShowing());
		assertEquals(AdvancedSearchActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// A second click builds a new popup, so its list is fetched again rather than reused from
		// the dismissed one; item 1 of that list opens SetPreferences.
		main.findViewById(R.id.plus).performClick();
		ListView again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.items);
		shadowOf(again).performItemClick(1);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SetPreferences.class.getName(), settings.getComponent().getClassName());

		// Switching a network off in settings stores it off for the context menus.
		SetPreferences prefs = Robolectric.buildActivity(SetPreferences.class, settings).setup().get();
		// The read below falls back to true, so it can pass only if unchecking "vk" really stored
		// false under that key in the default shared preferences.
		android.preference.CheckBoxPreference vk = (android.preference.CheckBoxPreference) prefs.findPreference("vk");
		assertTrue(vk.isChecked());
		vk.setChecked(false);
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(main).getBoolean("vk", true));
		// The "htime" preference must exist on the same screen, and NetworksTest writes that key
		// directly.
		assertNotNull(prefs.findPreference("htime"));
	}

	@Test
	public void optionsMenuAboutAndExit() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// clickMenuItem returns true only when Main's menu handling accepted the item, and each
		// accepted item must start exactly the expected activity.
		assertTrue(shadowOf(main).clickMenuItem(R.id.search));
		assertEquals(AdvancedSearchActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(main).clickMenuItem(R.id.options));
		assertEquals(SetPreferences.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The up icon opens an AboutDialog, and it is dismissed before the about menu item is
		// checked so that the second check sees a newly shown dialog.
		main.findViewById(R.id.upicon).performClick();
		android.app.Dialog about = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		assertTrue(about.isShowing());
		assertEquals(main.getString(R.string.about1), shadowOf(about).getTitle().toString());
		String info = ((android.widget.TextView) about.findViewById(R.id.info_text)).getText().toString();
		// Only the start of the info text is fixed, so text after that prefix can change without
		// breaking the test.
		assertTrue(info.startsWith("Пословицы народов мира"));
		assertFalse(((android.widget.TextView) about.findViewById(R.id.legal_text)).getText().toString().isEmpty());
		about.dismiss();

		assertTrue(shadowOf(main).clickMenuItem(R.id.about));
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof AboutDialog);

		// The exit menu item must finish Main directly.
		assertTrue(shadowOf(main).clickMenuItem(R.id.exit));
		assertTrue(main.isFinishing());
	}

	@Test
	public void backFinishesAndNothingMoreShows() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Back must finish Main without starting any other activity and without showing any
		// dialog.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}
}
