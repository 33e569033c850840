package com.dornenia.all;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private AdvancedSearchActivity open() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.search);
		return Robolectric.buildActivity(AdvancedSearchActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private void search(AdvancedSearchActivity search, String keyword) {
		((EditText) search.findViewById(R.id.etSearch)).setText(keyword);
		search.findViewById(R.id.btnSearch).performClick();
	}

	@Test
	public void keywordInAllCategoriesThenInOne() {
		AdvancedSearchActivity search = open();
		TextView result = search.findViewById(R.id.search_result);
		search(search, "что");
		assertEquals(search.getString(R.string.search_result1) + ": 3", result.getText().toString());
		assertEquals(3, search.getListAdapter().getCount());
		// In all categories each row keeps its own people.
		search.onContextItemSelected(TestSupport.contextMenu(search, search.getListView(), 0)
				.findItem(AdvancedSearchActivity.IDM_FVR));

		Spinner spinner = search.findViewById(R.id.spinner);
		spinner.setSelection(6);
		shadowOf(Looper.getMainLooper()).idle();
		search(search, "что");
		assertEquals(search.getString(R.string.search_result1) + ": 1", result.getText().toString());
		String chinese = (String) search.getListAdapter().getItem(0);
		assertEquals(List.of(chinese), TestSupport.rows(search, "proverbs_all",
				"SELECT proverb FROM proverbs WHERE catID = ? AND proverb LIKE ?", "140", "%что%"));
		search.onContextItemSelected(TestSupport.contextMenu(search, search.getListView(), 0)
				.findItem(AdvancedSearchActivity.IDM_FVR));
		assertEquals(List.of("136", "140"), TestSupport.rows(search, "myproverbs",
				"SELECT catID FROM myproverbs ORDER BY code"));

		// Rows keep the search they came from when the spinner moves on afterwards.
		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(search.getListView()).performItemClick(0);
		assertEquals(search.getString(R.string.adv_context), ShadowToast.getTextOfLatestToast());
		search.onContextItemSelected(TestSupport.contextMenu(search, search.getListView(), 0)
				.findItem(AdvancedSearchActivity.IDM_FVR));
		assertEquals(List.of("136", "140", "140"), TestSupport.rows(search, "myproverbs",
				"SELECT catID FROM myproverbs ORDER BY code"));
	}

	@Test
	public void shortKeywordRunsNoQuery() {
		AdvancedSearchActivity search = open();
		search(search, "Собака");
		assertEquals(1, search.getListAdapter().getCount());
		search(search, "С");
		assertEquals(search.getString(R.string.search_result0),
				((TextView) search.findViewById(R.id.search_result)).getText().toString());
		assertEquals(1, search.getListAdapter().getCount());
	}
}
