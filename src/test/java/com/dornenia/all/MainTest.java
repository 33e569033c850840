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
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dornenia.all");
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		ListView list = main.getListView();
		String[] rows = main.getResources().getStringArray(R.array.FirstSenderMenu);
		assertEquals(rows.length, list.getAdapter().getCount());
		assertEquals("Избранное", list.getAdapter().getItem(0));
		assertNotNull(main.findViewById(R.id.btnRandom));
		assertNotNull(main.findViewById(R.id.plus));
		assertNotNull(main.findViewById(R.id.upicon));
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
		// The README's start command shows the first screen through this line.
		System.out.println("Main: " + java.util.Arrays.toString(rows) + ", buttons: "
				+ ((android.widget.Button) main.findViewById(R.id.btnRandom)).getText());
	}
}
