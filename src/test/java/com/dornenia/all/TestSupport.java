package com.dornenia.all;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import socialstub.SocialApiServer;

/** Helpers shared by the tests: context menus, the replacement server, waiting for threads. */
final class TestSupport {

	private static SocialApiServer server;

	private TestSupport() {
	}

	/** Builds the context menu the activity offers for row position of its list. */
	static ContextMenuBuilder contextMenu(Activity activity, AdapterView<?> list, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		View row = new View(activity);
		activity.onCreateContextMenu(menu, list,
				new AdapterView.AdapterContextMenuInfo(row, position, position));
		return menu;
	}

	/** The replacement server, started once, with every client's API address pointed at it. */
	static synchronized SocialApiServer server() throws Exception {
		if (server == null) {
			server = SocialApiServer.start(0);
			String base = server.baseUrl();
			System.setProperty("vk.api.url", base + "/vk/method/");
			System.setProperty("ok.api.url", base + "/ok/fb.do");
			System.setProperty("mm.api.url", base + "/mm/api");
			System.setProperty("fb.api.url", base + "/fb/");
			System.setProperty("twitter4j.restBaseURL", base + "/tw/1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "/tw/oauth/request_token");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "/tw/oauth/access_token");
		}
		return server;
	}

	/** Runs the main looper until the condition holds (work on other threads posts back to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The rows of a query, its values passed as selection arguments, as "col1|col2|..." strings. */
	static List<String> rows(Activity context, String db, String sql, String... args) {
		ExternalDbOpenHelper helper = new ExternalDbOpenHelper(context, db);
		Cursor c = helper.openDataBase().rawQuery(sql, args);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.append(i > 0 ? "|" : "").append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		helper.close();
		return rows;
	}
}
