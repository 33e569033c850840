/*
 * Robolectric tests of MyStatusActivity, which sends a status, and of the AuthActivity it leads
 * to, run against the SocialApiServer returned by TestSupport.server(). Shared text or a "status"
 * extra opens MyStatusActivity. Its btAuth button finishes it and starts AuthActivity, where
 * NetworksTest.logIn signs networks in through the stub. A status screen built after those logins
 * lists one checkbox row per sending option, and myButton sends to the checked rows. Results are
 * read from the report AlertDialog that follows the progress dialog, from the stub's recorded
 * posts and from the mycitates database.
 */
package com.dornenia.all;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import socialstub.SocialApiServer;

@RunWith(RobolectricTestRunner.class)
public class MyStatusTest {

	/**
	 * AUTH_BUTTONS and NETS are parallel arrays: index i pairs a login button with the network key
	 * the stub signs in, so reordering one requires reordering the other.
	 */
	private static final int[] AUTH_BUTTONS = { R.id.authVK, R.id.authOK, R.id.authMM, R.id.authFB, R.id.authTW };
	private static final String[] NETS = { "vk", "ok", "mm", "fb", "tw" };

	/**
	 * Builds MyStatusActivity as if plain text had been shared to it with ACTION_SEND.
	 */
	private static MyStatusActivity shared(String text) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		return Robolectric.buildActivity(MyStatusActivity.class, send).setup().get();
	}

	/**
	 * btAuth must finish the status screen, and the intent it started is then used to build
	 * AuthActivity, so the auth screen receives exactly what the status screen sent.
	 */
	private static AuthActivity openAuth(MyStatusActivity status) {
		status.findViewById(R.id.btAuth).performClick();
		assertTrue(status.isFinishing());
		return Robolectric.buildActivity(AuthActivity.class, shadowOf(status).getNextStartedActivity()).setup().get();
	}

	private static String label(Activity a, int id) {
		return ((Button) a.findViewById(id)).getText().toString();
	}

	@Test
	public void authLogsInAndOutOfEachNetwork() throws Exception {
		TestSupport.server();
		AuthActivity auth = openAuth(shared("текст"));
		for (int i = 0; i < NETS.length; i++) {
			assertEquals(auth.getString(R.string.login), label(auth, AUTH_BUTTONS[i]));
			NetworksTest.logIn(auth, AUTH_BUTTONS[i], NETS[i]);
			assertEquals(auth.getString(R.string.logout), label(auth, AUTH_BUTTONS[i]));
		}
		// A newly built AuthActivity must show every network as logged in, which shows that the
		// logins outlived the first auth screen. Each logout is then awaited, because the label
		// returns to login only after the logout work ends.
		auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		for (int i = 0; i < NETS.length; i++) {
			// Copied into effectively final locals so the waitFor lambda can capture them.
			final AuthActivity screen = auth;
			final int button = AUTH_BUTTONS[i];
			assertEquals(auth.getString(R.string.logout), label(auth, button));
			auth.findViewById(button).performClick();
			TestSupport.waitFor(() -> label(screen, button).equals(screen.getString(R.string.login)));
		}
		auth.findViewById(R.id.backlist).performClick();
		assertTrue(auth.isFinishing());
	}

	@Test
	public void sharedTextGoesToEveryCheckedNetworkWithPicture() throws Exception {
		SocialApiServer server = TestSupport.server();
		MyStatusActivity status = shared("Поделились текстом");
		// Before any login, the status screen offers no network row.
		assertEquals(0, boxes(status).getChildCount());
		AuthActivity auth = openAuth(status);
		NetworksTest.logIn(auth, R.id.authVK, "vk");
		NetworksTest.logIn(auth, R.id.authTW, "tw");

		// The "status" extra fills the text field directly, without ACTION_SEND.
		status = Robolectric.buildActivity(MyStatusActivity.class,
				new Intent().putExtra("status", "Пословица для сетей")).setup().get();
		assertEquals("Пословица для сетей", ((EditText) status.findViewById(R.id.statusSend)).getText().toString());
		// Two logins give three rows. The send report below shows them to be the vk status, vk
		// wall and tw rows, in that order.
		assertEquals(3, boxes(status).getChildCount());

		// The relative path resolves against the test process's working directory, so tests must
		// run from the project root.
		File picture = new File("res/drawable/vk.png").getAbsoluteFile();
		status.findViewById(R.id.upload).performClick();
		// Item 1 of the upload dialog starts a chooser that wraps ACTION_GET_CONTENT, while item
		// 0, used in cameraPictureArrivesAfterTheScreenTurns, starts a capture with EXTRA_OUTPUT.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent chooser = shadowOf(status).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The chooser intent is passed as the request, so the result reaches the activity under
		// the request code it used when starting the chooser.
		shadowOf(status).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertNotNull(((android.widget.ImageView) status.findViewById(R.id.image)).getDrawable());

		for (int i = 0; i < 3; i++) {
			((CheckBox) ((TableRow) boxes(status).getChildAt(i)).getChildAt(0)).setChecked(true);
		}
		((CheckBox) status.findViewById(R.id.chkfvr)).setChecked(true);
		// Because chkfvr is checked, the send also saves the text to favourites, and that appears
		// as the report's last line.
		status.findViewById(R.id.myButton).performClick();
		String report = waitForReport();
		// The report has one line per checked row in row order, then the favourites line, joined
		// by newlines with no trailing newline. Here that gives four lines: vk status, vk wall, tw
		// wall, fvr.
		assertEquals(status.getString(R.string.vk) + ": " + status.getString(R.string.successstatus) + "\n"
				+ status.getString(R.string.vk) + ": " + status.getString(R.string.successwall) + "\n"
				+ status.getString(R.string.tw) + ": " + status.getString(R.string.successwall) + "\n"
				+ status.getString(R.string.fvr) + ": " + status.getString(R.string.send_fvr), report);

		// The last vk post is the wall post carrying the picture's bytes, and the post before it,
		// the status, carries no picture.
		byte[] bytes = Files.readAllBytes(picture.toPath());
		List<SocialApiServer.Post> vk = server.posts("vk");
		assertEquals("Пословица для сетей", vk.get(vk.size() - 1).text);
		assertArrayEquals(bytes, vk.get(vk.size() - 1).picture);
		assertNull(vk.get(vk.size() - 2).picture);
		List<SocialApiServer.Post> tw = server.posts("tw");
		assertArrayEquals(bytes, tw.get(tw.size() - 1).picture);
		// Rows come back with their columns joined by "|". The favourite is stored under category
		// 0, and citateslog marks each network column 1 or 0, here 1 only for vk and tw.
		assertEquals(List.of("0|Пословица для сетей"), TestSupport.rows(status, "mycitates", "SELECT cat, quote FROM mycitates"));
		assertEquals(List.of("Пословица для сетей|1|0|0|0|1"), TestSupport.rows(status, "mycitates",
				"SELECT statustext, vk, ok, mm, fb, tw FROM citateslog"));

		// The next send logs only the networks it went to.
		((CheckBox) ((TableRow) boxes(status).getChildAt(2)).getChildAt(0)).setChecked(false);
		// After row 2 is unchecked, the second log row reads 1|0|0|0|0: vk stays 1 because its two
		// rows are still checked, and tw becomes 0.
		status.findViewById(R.id.myButton).performClick();
		waitForReport();
		assertEquals(List.of("1|0|0|0|1", "1|0|0|0|0"), TestSupport.rows(status, "mycitates",
				"SELECT vk, ok, mm, fb, tw FROM citateslog ORDER BY rowid"));
	}

	@Test
	public void pictureWithoutFilePathStillSends() throws Exception {
		TestSupport.server();
		NetworksTest.logIn(openAuth(shared("текст")), R.id.authFB, "fb");
		MyStatusActivity status = shared("Пословица с картинкой");
		// The resolver shadow returns the cursor below for this content uri.
		Uri picked = Uri.parse("content://pictures/7");
		// The picture's provider has no file path column.
		shadowOf(status.getContentResolver()).setCursor(picked, new BaseCursor() {
			@Override
			public int getColumnIndex(String column) {
				// Lookup by getColumnIndex finds nothing (-1), and getColumnIndexOrThrow throws,
				// so neither lookup style can reach a file path column.
				return -1;
			}

			@Override
			public int getColumnIndexOrThrow(String column) {
				throw new IllegalArgumentException("no column " + column);
			}
		});
		status.findViewById(R.id.upload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(status).receiveResult(shadowOf(status).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(picked));
		((CheckBox) ((TableRow) boxes(status).getChildAt(0)).getChildAt(0)).setChecked(true);
		((CheckBox) status.findViewById(R.id.chkfvr)).setChecked(true);
		status.findViewById(R.id.myButton).performClick();
		// The expected report is an fb error line followed by the favourites line, so the send
		// must still reach its report and save the favourite.
		assertEquals(status.getString(R.string.fb) + ": error\n" + status.getString(R.string.fvr) + ": "
				+ status.getString(R.string.send_fvr), waitForReport());
	}

	@Test
	public void cameraPictureArrivesAfterTheScreenTurns() throws Exception {
		ActivityController<MyStatusActivity> screen = Robolectric.buildActivity(MyStatusActivity.class,
				new Intent().putExtra("status", "Снимок")).setup();
		screen.get().findViewById(R.id.upload).performClick();
		// Item 0 starts a capture whose EXTRA_OUTPUT names the file for the photo, and the test
		// writes vk.png there itself.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Uri output = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(output.getPath());
		photo.getParentFile().mkdirs();
		Files.copy(new File("res/drawable/vk.png").toPath(), photo.toPath());
		// recreate() destroys and rebuilds the activity, so the preview below can appear only if
		// the output location outlives that rebuild.
		screen.recreate();
		// The result arrives with request code 1 and null data, so the photo has to be found
		// through the stored output location.
		screen.get().onActivityResult(1, Activity.RESULT_OK, null);
		ImageView preview = screen.get().findViewById(R.id.image);
		assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
	}

	/** The send's report dialog, which follows the progress dialog. */
	private static String waitForReport() throws Exception {
		// ProgressDialog extends AlertDialog, so the latest alert dialog stays the progress dialog
		// until the report dialog replaces it.
		TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static TableLayout boxes(MyStatusActivity status) {
		return status.findViewById(R.id.myTable);
	}

	@Test
	public void shortTextOrNoNetworkIsRefused() throws Exception {
		// A one-letter text is refused with the mystatus5 toast before any dialog is shown.
		MyStatusActivity status = shared("ж");
		assertEquals("ж", ((EditText) status.findViewById(R.id.statusSend)).getText().toString());
		status.findViewById(R.id.myButton).performClick();
		assertEquals(status.getString(R.string.mystatus5), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((EditText) status.findViewById(R.id.statusSend)).setText("без сетей");
		// A text long enough to pass, with no network checked, still reaches a report dialog,
		// whose message is mystatus3.
		status.findViewById(R.id.myButton).performClick();
		assertEquals(status.getString(R.string.mystatus3), waitForReport());
	}
}
