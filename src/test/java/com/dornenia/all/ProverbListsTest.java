/*
 * Robolectric tests for the proverb screens reached from Main: a category list, its context menu
 * (copy, share, favourite and network items), the favourites screen and the random-proverb screen.
 * The Main in the field initializer is fresh for each test, because JUnit creates a new test
 * instance for every test method. openRow clicks one of Main's rows and returns the intent Main
 * started, and the tests build the target activity from that intent. Expected contents come from
 * the proverbs_all and myproverbs databases through TestSupport.rows, which returns each row's
 * columns joined by "|".
 */
package com.dornenia.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dornenia.all.vkontakte.VkontakteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProverbListsTest {

	private Main main = Robolectric.buildActivity(Main.class).setup().get();

	private Intent openRow(int row) {
		shadowOf(main.getListView()).performItemClick(row);
		// getNextStartedActivity removes the intent it returns, so each openRow call sees only
		// what its own click started.
		return shadowOf(main).getNextStartedActivity();
	}

	private IdevOwnSqliteDbActivity category(int row) {
		return Robolectric.buildActivity(IdevOwnSqliteDbActivity.class, openRow(row)).setup().get();
	}

	@Test
	public void categoryRowListsThatPeoplesProverbs() {
		// Row 3 lists catID 137. The random-proverb tests map catID to a row by subtracting 134,
		// and 137 - 134 = 3.
		IdevOwnSqliteDbActivity list = category(3);
		assertEquals("Немецкие", ((android.widget.TextView) list.findViewById(R.id.hello)).getText().toString());
		List<String> expected = TestSupport.rows(list, "proverbs_all", "SELECT proverb FROM proverbs WHERE catID = ?", "137");
		assertEquals(3, expected.size());
		assertEquals(expected.size(), list.getListAdapter().getCount());
		for (int i = 0; i < expected.size(); i++) {
			// Membership is checked rather than position, because the query has no ORDER BY.
			assertTrue(expected.contains(list.getListAdapter().getItem(i)));
		}
	}

	@Test
	public void copyShareAndSaveFromCategory() {
		IdevOwnSqliteDbActivity list = category(3);
		String proverb = (String) list.getListAdapter().getItem(1);
		// A single context menu for row 1 is reused for all three items, since none of them
		// changes the list.
		ContextMenuBuilder menu = TestSupport.contextMenu(list, list.getListView(), 1);

		list.onContextItemSelected(menu.findItem(IdevOwnSqliteDbActivity.IDM_COPY));
		ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied and shared text is the proverb, a space, a slash and the category name shown
		// in the header.
		assertEquals(proverb + " /Немецкие", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		list.onContextItemSelected(menu.findItem(IdevOwnSqliteDbActivity.IDM_SEND));
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(proverb + " /Немецкие", share.getStringExtra(Intent.EXTRA_TEXT));

		list.onContextItemSelected(menu.findItem(IdevOwnSqliteDbActivity.IDM_FVR));
		// The favourite is filed under the category's catID, 137.
		assertEquals(List.of("137|" + proverb),
				TestSupport.rows(list, "myproverbs", "SELECT catID, proverb FROM myproverbs"));
	}

	@Test
	public void networkItemsFollowSettingsLengthAndConnection() {
		IdevOwnSqliteDbActivity list = category(7);
		int shortRow = -1, longRow = -1;
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			// A text longer than 140 characters counts as long, and the last row of each kind
			// wins. Row 7 must contain at least one row of each kind, otherwise -1 is passed on as
			// a row.
			if (((String) list.getListAdapter().getItem(i)).length() > 140) longRow = i; else shortRow = i;
		}
		ContextMenuBuilder menu = TestSupport.contextMenu(list, list.getListView(), shortRow);
		assertNotNull(menu.findItem(IdevOwnSqliteDbActivity.IDM_TWs));
		// The tw item is offered only for a text of at most 140 characters.
		assertNull(TestSupport.contextMenu(list, list.getListView(), longRow).findItem(IdevOwnSqliteDbActivity.IDM_TWs));

		list.onContextItemSelected(menu.findItem(IdevOwnSqliteDbActivity.IDM_VKs));
		Intent vk = shadowOf(list).getNextStartedActivity();
		assertEquals(VkontakteActivity.class.getName(), vk.getComponent().getClassName());
		// The chosen proverb is passed to the network screen in the "status" extra, the same extra
		// that MyStatusActivity fills its text field from.
		assertEquals(list.getListAdapter().getItem(shortRow), vk.getStringExtra("status"));

		// With no active network, the same vk item starts nothing and shows the send_noinet toast.
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.onContextItemSelected(menu.findItem(IdevOwnSqliteDbActivity.IDM_VKs));
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(list.getString(R.string.send_noinet), ShadowToast.getTextOfLatestToast());

		PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("vk", false).commit();
		// Once "vk" is stored as false, a newly built menu leaves out the vk item.
		assertNull(TestSupport.contextMenu(list, list.getListView(), shortRow).findItem(IdevOwnSqliteDbActivity.IDM_VKs));
	}

	@Test
	public void favouritesNewestFirstDeleteOneAndAll() {
		// german is saved first and japanese second, so japanese's proverb is the newest favourite
		// and must be listed first.
		IdevOwnSqliteDbActivity german = category(3);
		german.onContextItemSelected(TestSupport.contextMenu(german, german.getListView(), 0)
				.findItem(IdevOwnSqliteDbActivity.IDM_FVR));
		IdevOwnSqliteDbActivity japanese = category(5);
		String newest = (String) japanese.getListAdapter().getItem(0);
		japanese.onContextItemSelected(TestSupport.contextMenu(japanese, japanese.getListView(), 0)
				.findItem(IdevOwnSqliteDbActivity.IDM_FVR));

		// Row 0 of Main opens FVRProverbs rather than a category list.
		Intent intent = openRow(0);
		assertEquals(FVRProverbs.class.getName(), intent.getComponent().getClassName());
		FVRProverbs fvr = Robolectric.buildActivity(FVRProverbs.class, intent).setup().get();
		ListView list = fvr.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(newest, list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		// Tapping a favourite toasts text that begins with its category name followed by " -- ".
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Японские -- "));

		fvr.onContextItemSelected(TestSupport.contextMenu(fvr, list, 0).findItem(FVRProverbs.IDM_DEL));
		assertEquals(1, TestSupport.rows(fvr, "myproverbs", "SELECT * FROM myproverbs").size());
		// Deleting one favourite finishes the screen and starts it again, and the restarted screen
		// is then built from the next started intent.
		assertTrue(fvr.isFinishing());

		FVRProverbs again = Robolectric.buildActivity(FVRProverbs.class, shadowOf(fvr).getNextStartedActivity()).setup().get();
		assertEquals("Избранное", ((android.widget.TextView) again.findViewById(R.id.hello)).getText().toString());
		// IDM_DELALL only asks for confirmation, so the row count is still 1 until the positive
		// button is clicked and the main looper is idled to run the work that click queued.
		again.onContextItemSelected(TestSupport.contextMenu(again, again.getListView(), 0).findItem(FVRProverbs.IDM_DELALL));
		assertEquals(1, TestSupport.rows(again, "myproverbs", "SELECT * FROM myproverbs").size());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(TestSupport.rows(again, "myproverbs", "SELECT * FROM myproverbs").isEmpty());
	}

	@Test
	public void randomProverbNextSwipeSaveAndCategory() {
		main.findViewById(R.id.btnRandom).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		RandomProverb random = Robolectric.buildActivity(RandomProverb.class, intent).setup().get();
		android.widget.TextView citate = random.findViewById(R.id.citate);
		android.widget.TextView author = random.findViewById(R.id.author);
		assertShowsRow(random, citate.getText().toString(), author.getText().toString());

		String first = citate.getText().toString();
		// Up to 50 presses are allowed because a random pick may repeat the proverb already shown;
		// the loop stops at the first change.
		for (int i = 0; i < 50 && first.equals(citate.getText().toString()); i++) {
			random.findViewById(R.id.arrowright).performClick();
		}
		assertFalse(first.equals(citate.getText().toString()));
		assertShowsRow(random, citate.getText().toString(), author.getText().toString());

		String before = citate.getText().toString();
		for (int i = 0; i < 50 && before.equals(citate.getText().toString()); i++) {
			// Each swipe runs from x 400 to x 100 at y 100 and must change the proverb just as the
			// arrow does.
			swipe(citate, 400, 100);
		}
		assertFalse(before.equals(citate.getText().toString()));

		String shown = citate.getText().toString();
		String catID = TestSupport.rows(random, "proverbs_all",
				"SELECT catID FROM proverbs WHERE proverb = ?", shown).get(0);
		ContextMenuBuilder menu = new ContextMenuBuilder(random);
		random.onCreateContextMenu(menu, citate, null);
		random.onContextItemSelected(menu.findItem(RandomProverb.IDM_CAT));
		Intent cat = shadowOf(random).getNextStartedActivity();
		assertEquals(IdevOwnSqliteDbActivity.class.getName(), cat.getComponent().getClassName());
		// The category screen is opened with mId equal to catID - 134. For example, catID 139
		// gives 5, which is the row the japanese list came from.
		assertEquals(Integer.parseInt(catID) - 134, cat.getIntExtra("mId", -1));
	}

	@Test
	public void randomProverbByCodeShowsThatProverb() {
		String row = TestSupport.rows(main, "proverbs_all", "SELECT code, proverb FROM proverbs WHERE catID = ?", "139").get(0);
		// The "status" extra carries the proverb's code, which is the row's first field; the
		// second field is the proverb text that must be shown.
		Intent intent = new Intent(main, RandomProverb.class).putExtra("status", row.split("\\|")[0]);
		RandomProverb random = Robolectric.buildActivity(RandomProverb.class, intent).setup().get();
		assertEquals(row.split("\\|")[1], ((android.widget.TextView) random.findViewById(R.id.citate)).getText().toString());
		assertEquals("Японские", ((android.widget.TextView) random.findViewById(R.id.author)).getText().toString());

		// A favourite saved here is filed under the shown proverb's own people.
		ContextMenuBuilder menu = new ContextMenuBuilder(random);
		random.onCreateContextMenu(menu, random.findViewById(R.id.citate), null);
		random.onContextItemSelected(menu.findItem(RandomProverb.IDM_FVR));
		// The saved favourite has catID 139, the same category the query selected the proverb
		// from.
		assertEquals(List.of("139|" + row.split("\\|")[1]),
				TestSupport.rows(random, "myproverbs", "SELECT catID, proverb FROM myproverbs"));
	}

	private static void assertShowsRow(RandomProverb random, String proverb, String people) {
		String catID = TestSupport.rows(random, "proverbs_all",
				"SELECT catID FROM proverbs WHERE proverb = ?", proverb).get(0);
		// senderMenu is indexed by catID - 134, so catID 137 maps to index 3 ("Немецкие").
		assertEquals(random.getResources().getStringArray(R.array.senderMenu)[Integer.parseInt(catID) - 134], people);
	}

	private static void swipe(android.view.View view, float fromX, float toX) {
		// The three events share one down time t, with event times at t, t + 50 and t + 100 ms,
		// and the move lands halfway between fromX and toX.
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, toX, 100, 0));
	}
}
