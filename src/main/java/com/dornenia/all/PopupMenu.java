/*
 * Items are collected through add, and then show inflates the popup layout, sets the header and
 * binds the items to a list whose rows show each title with its icon on the left. A row click
 * passes the item at that position to the listener. A click does not close the popup; dismiss
 * does, and only after show has created the window.
 */
package com.dornenia.all;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small menu shown in a PopupWindow below its anchor: a header and one row per item, each with
 * its icon. Picking a row hands that row's item to the listener.
 */
public class PopupMenu {

	public interface OnItemSelectedListener {
		void onItemSelected(MenuItem item);
	}

	private final Context context;
	private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	private String headerTitle;
	private OnItemSelectedListener listener;
	/**
	 * Set by show and used by dismiss; it stays null until the first show, which dismiss checks
	 * for.
	 */
	private PopupWindow window;

	public PopupMenu(Context context) {
		this.context = context;
	}

	public void setHeaderTitle(String title) {
		headerTitle = title;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public MenuItem add(int itemId, int titleRes) {
		// The title resource is resolved now, so the text follows the locale in effect when add is
		// called.
		MenuItem item = new MenuItem(itemId, context.getString(titleRes));
		items.add(item);
		return item;
	}

	public void show(View anchor) {
		View content = LayoutInflater.from(context).inflate(R.layout.popup_menu, null);
		((TextView) content.findViewById(R.id.header_title)).setText(headerTitle);
		ListView list = (ListView) content.findViewById(R.id.items);
		list.setAdapter(new ArrayAdapter<MenuItem>(context, R.layout.my_list_row, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter sets the text from toString, which is the title. The icon is
				// then set at the left, and a null icon clears the one a recycled row may still
				// hold.
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIcon(), null, null, null);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener must be set before a row is clicked; the position indexes the same
				// list the adapter shows.
				listener.onItemSelected(items.get(position));
			}
		});
		window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (window != null) {
			window.dismiss();
		}
	}
}
