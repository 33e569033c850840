/*
 * Robolectric tests for the five network screens, each run against the SocialApiServer stub. Each
 * test first commits the "htime" preference, then opens the screen from the context menu of the
 * first proverb in Main's row 1. It logs in through the stub's browser sign-in and presses post
 * buttons, checking the toast, the stub's recorded posts and the proverblog table in myproverbs.
 * It then logs out, writes a token the stub never issued into the screen's preferences, rebuilds
 * the screen and expects that network's error text. The proverb field is set by open and read by
 * assertLogged, so open must run before any count. logIn and pressAndWait are static and are also
 * used by MyStatusTest.
 */
package com.dornenia.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.dornenia.all.facebook.FacebookActivity;
import com.dornenia.all.moimir.MMActivity;
import com.dornenia.all.odnoklassniki.OKActivity;
import com.dornenia.all.twitter.TwitterActivity;
import com.dornenia.all.vkontakte.VkontakteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import socialstub.SocialApiServer;

/** Each network screen, started from a proverb's context menu, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NetworksTest {

	/**
	 * Obtained anew in setUp; posts(net) lists that network's recorded posts, with the newest one
	 * last.
	 */
	private SocialApiServer server;
	/**
	 * Null until open runs.
	 */
	private String proverb;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
	}

	/** Opens the network's screen from the context menu of the first Russian proverb. */
	private <T extends Activity> T open(Class<T> screen, int menuItem) {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Row 1 opens a category list, whereas row 0 would open FVRProverbs.
		shadowOf(main.getListView()).performItemClick(1);
		IdevOwnSqliteDbActivity list = Robolectric.buildActivity(IdevOwnSqliteDbActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		proverb = (String) list.getListAdapter().getItem(0);
		// TestSupport.contextMenu builds row 0's context menu, and the network item is handed to
		// onContextItemSelected, just as choosing it from the menu would.
		list.onContextItemSelected(TestSupport.contextMenu(list, list.getListView(), 0).findItem(menuItem));
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Fails early if menuItem starts a different screen than the one requested.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Presses login and lets the replacement server's sign-in answer the dialog's page. */
	static void logIn(Activity screen, int loginButton, String net) throws Exception {
		screen.findViewById(loginButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The sign-in page is a WebView somewhere inside the dialog's decor view.
		WebView web = findWebView(dialog.getWindow().getDecorView());
		// The stub turns the URL the WebView last loaded into a redirect URL. Passing it to the
		// screen's WebViewClient plays the browser's part of following the redirect, and that must
		// close the dialog.
		String redirect = TestSupport.server().browserSignIn(net, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		assertTrue(!dialog.isShowing());
	}

	private static WebView findWebView(View view) {
		// Depth-first search: the first WebView found wins, and null is returned when the tree
		// contains none.
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses a button whose work runs on a thread and waits until its toast shows. */
	static String pressAndWait(Activity screen, int button) throws Exception {
		// The toasts are reset first so that a toast from an earlier press cannot end the wait,
		// which means the returned text is the one this press produced.
		ShadowToast.reset();
		screen.findViewById(button).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private void assertLoggedIn(Activity screen, boolean in, int... postButtons) {
		// When logged in, the button reads logout and every given post button is VISIBLE. When
		// logged out, it reads login and each post button is GONE.
		assertEquals(screen.getString(in ? R.string.logout : R.string.login),
				((Button) screen.findViewById(R.id.login)).getText().toString());
		for (int id : postButtons) {
			assertEquals(in ? View.VISIBLE : View.GONE, screen.findViewById(id).getVisibility());
		}
	}

	/** Logs out, also after a post that failed. */
	private void logOut(Activity screen, int... postButtons) throws Exception {
		// The label changes only after the logout work ends, so the wait must come before the
		// visibility check.
		screen.findViewById(R.id.login).performClick();
		TestSupport.waitFor(() -> ((Button) screen.findViewById(R.id.login)).getText().toString()
				.equals(screen.getString(R.string.login)));
		assertLoggedIn(screen, false, postButtons);
	}

	private void keepLog() {
		// Committed before the screen is opened, so the value is already in the default
		// preferences when the screen logs a post; the counts in assertLogged rely on those log
		// rows.
		PreferenceManager.getDefaultSharedPreferences(
				org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("htime", "3600").commit();
	}

	private void assertLogged(Activity screen, String net, int rows) {
		// Counts proverblog rows where the network's column is "1" and the proverb matches. net is
		// spliced into the SQL as a column name, so it must be one of the five network keys.
		assertEquals(rows, TestSupport.rows(screen, "myproverbs",
				"SELECT proverb FROM proverblog WHERE " + net + " = ? AND proverb = ?", "1", proverb).size());
	}

	private static void forgeToken(Activity screen, String prefs, String... keyValues) {
		android.content.SharedPreferences.Editor e = screen.getSharedPreferences(prefs, 0).edit();
		// keyValues alternates key and value; an odd count would throw
		// ArrayIndexOutOfBoundsException at keyValues[i + 1].
		for (int i = 0; i < keyValues.length; i += 2) {
			e.putString(keyValues[i], keyValues[i + 1]);
		}
		// The access-time key is the first two characters of the prefs name followed by
		// AccessTime, set to the current time. For example, "Fb:Settings" gives FbAccessTime and
		// "OK:Settings" gives OKAccessTime.
		e.putLong(prefs.substring(0, 2) + "AccessTime", System.currentTimeMillis()).commit();
	}

	@Test
	public void facebookLoginPostErrorLogout() throws Exception {
		keepLog();
		FacebookActivity fb = open(FacebookActivity.class, IdevOwnSqliteDbActivity.IDM_FBs);
		assertLoggedIn(fb, false, R.id.postwall);
		logIn(fb, R.id.login, "fb");
		assertLoggedIn(fb, true, R.id.postwall);
		assertEquals(fb.getString(R.string.successwall), pressAndWait(fb, R.id.postwall));
		List<SocialApiServer.Post> posts = server.posts("fb");
		assertEquals(proverb, posts.get(posts.size() - 1).text);
		assertLogged(fb, "fb", 1);
		logOut(fb, R.id.postwall);

		// The rebuilt screen reads these preferences, treats itself as logged in and sends the
		// forged token, which the stub then rejects.
		forgeToken(fb, "Fb:Settings", "FbAccessToken", "never-issued", "FbExpiresIn", "0");
		fb = Robolectric.buildActivity(FacebookActivity.class, fb.getIntent()).setup().get();
		// The toast combines the stub's error code and error message.
		assertEquals("Ошибка 190 Сообщение: Invalid OAuth access token.", pressAndWait(fb, R.id.postwall));
		logOut(fb, R.id.postwall);
	}

	@Test
	public void twitterLoginPostErrorLogout() throws Exception {
		keepLog();
		TwitterActivity tw = open(TwitterActivity.class, IdevOwnSqliteDbActivity.IDM_TWs);
		assertLoggedIn(tw, false, R.id.postwall);
		logIn(tw, R.id.login, "tw");
		assertLoggedIn(tw, true, R.id.postwall);
		assertEquals(tw.getString(R.string.successwall), pressAndWait(tw, R.id.postwall));
		List<SocialApiServer.Post> posts = server.posts("tw");
		assertEquals(proverb, posts.get(posts.size() - 1).text);
		assertLogged(tw, "tw", 1);
		// One screen sends nine tweets; the tenth is refused and says so.
		for (int i = 2; i < 10; i++) {
			// i runs from 2 to 9, so this is eight presses, which together with the first post
			// make nine accepted posts.
			pressAndWait(tw, R.id.postwall);
		}
		assertEquals("error post to wall", pressAndWait(tw, R.id.postwall));
		// The refused tenth post adds no log row, so the count stays at 9.
		assertLogged(tw, "tw", 9);
		logOut(tw, R.id.postwall);

		forgeToken(tw, "Tw:Settings", "TwAccessToken", "never-issued", "TwAccessTokenSecret", "x");
		tw = Robolectric.buildActivity(TwitterActivity.class, tw.getIntent()).setup().get();
		// A forged token gives the same toast text as the refused tenth post.
		assertEquals("error post to wall", pressAndWait(tw, R.id.postwall));
		logOut(tw, R.id.postwall);
	}

	@Test
	public void vkontakteLoginStatusWallErrorLogout() throws Exception {
		keepLog();
		VkontakteActivity vk = open(VkontakteActivity.class, IdevOwnSqliteDbActivity.IDM_VKs);
		assertLoggedIn(vk, false, R.id.postwall, R.id.poststatus);
		logIn(vk, R.id.login, "vk");
		assertLoggedIn(vk, true, R.id.postwall, R.id.poststatus);
		assertEquals(vk.getString(R.string.successstatus), pressAndWait(vk, R.id.poststatus));
		assertEquals(vk.getString(R.string.successwall), pressAndWait(vk, R.id.postwall));
		List<SocialApiServer.Post> posts = server.posts("vk");
		// The status is pressed before the wall, so status.set is the second-to-last post and
		// wall.post is the last, both carrying the same proverb.
		assertEquals("status.set " + proverb, posts.get(posts.size() - 2).method + " " + posts.get(posts.size() - 2).text);
		assertEquals("wall.post " + proverb, posts.get(posts.size() - 1).method + " " + posts.get(posts.size() - 1).text);
		// Both posts log a row for the same proverb under vk, so the count is 2.
		assertLogged(vk, "vk", 2);
		logOut(vk, R.id.postwall, R.id.poststatus);

		forgeToken(vk, "Vk:Settings", "VkAccessToken", "never-issued", "VkExpiresIn", "0");
		vk = Robolectric.buildActivity(VkontakteActivity.class, vk.getIntent()).setup().get();
		assertEquals("Ошибка 5 Сообщение: User authorization failed: invalid access_token", pressAndWait(vk, R.id.postwall));
		logOut(vk, R.id.postwall, R.id.poststatus);
	}

	@Test
	public void odnoklassnikiLoginStatusErrorLogout() throws Exception {
		keepLog();
		OKActivity ok = open(OKActivity.class, IdevOwnSqliteDbActivity.IDM_OKs);
		// The ok screen offers only a status button, so only poststatus is checked for visibility.
		assertLoggedIn(ok, false, R.id.poststatus);
		logIn(ok, R.id.login, "ok");
		assertLoggedIn(ok, true, R.id.poststatus);
		assertEquals(ok.getString(R.string.successstatus), pressAndWait(ok, R.id.poststatus));
		List<SocialApiServer.Post> posts = server.posts("ok");
		assertEquals(proverb, posts.get(posts.size() - 1).text);
		assertLogged(ok, "ok", 1);
		logOut(ok, R.id.poststatus);

		forgeToken(ok, "OK:Settings", "OKAccessToken", "never-issued", "OKExpiresIn", "0");
		ok = Robolectric.buildActivity(OKActivity.class, ok.getIntent()).setup().get();
		assertEquals("Ошибка 102 Сообщение: PARAM_SESSION_EXPIRED : Session expired", pressAndWait(ok, R.id.poststatus));
		logOut(ok, R.id.poststatus);
	}

	@Test
	public void moiMirLoginStatusWallErrorLogout() throws Exception {
		keepLog();
		MMActivity mm = open(MMActivity.class, IdevOwnSqliteDbActivity.IDM_MMs);
		assertLoggedIn(mm, false, R.id.postwall, R.id.poststatus);
		logIn(mm, R.id.login, "mm");
		assertLoggedIn(mm, true, R.id.postwall, R.id.poststatus);
		assertEquals(mm.getString(R.string.successstatus), pressAndWait(mm, R.id.poststatus));
		assertEquals(mm.getString(R.string.successwall), pressAndWait(mm, R.id.postwall));
		List<SocialApiServer.Post> posts = server.posts("mm");
		assertEquals(proverb, posts.get(posts.size() - 1).text);
		// As with vk, both the status post and the wall post are counted under the mm column.
		assertLogged(mm, "mm", 2);
		logOut(mm, R.id.postwall, R.id.poststatus);

		forgeToken(mm, "MM:Settings", "MMAccessToken", "never-issued", "MMExpiresIn", "0");
		mm = Robolectric.buildActivity(MMActivity.class, mm.getIntent()).setup().get();
		assertEquals("Ошибка 102 Сообщение: Session key invalid", pressAndWait(mm, R.id.postwall));
		logOut(mm, R.id.postwall, R.id.poststatus);
	}
}
