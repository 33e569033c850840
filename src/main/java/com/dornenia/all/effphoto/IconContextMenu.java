/*
 * Builds a list dialog whose rows each carry their own title, optional left icon, typeface and
 * text size, and maps a picked row back to the action tag given when it was added. Items are added
 * first, and then createMenu builds an AlertDialog over the current list; each call makes a new
 * dialog over the same items. The click listener is read at click time, so it may be set after
 * createMenu.
 */
package com.dornenia.all.effphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A dialog menu whose rows carry an optional icon and are drawn in their own typeface and text
 * size. A pick hands the row's action tag to the listener.
 */
public class IconContextMenu {

	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	/**
	 * Row data fixed when the item is added; toString supplies the title for the adapter's default
	 * text binding.
	 */
	private static class Item {
		final String title;
		final Drawable icon;
		final Typeface typeface;
		final int textSize;
		final int actionTag;

		Item(String title, Drawable icon, Typeface typeface, int textSize, int actionTag) {
			this.title = title;
			this.icon = icon;
			this.typeface = typeface;
			this.textSize = textSize;
			this.actionTag = actionTag;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	private final Activity parentActivity;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private IconContextMenuOnClickListener clickHandler;

	/** id names the menu for its caller. */
	public IconContextMenu(Activity parent, int id) {
		parentActivity = parent;
	}

	/** An imageResourceId of -1 gives a row without an icon; a null typeface keeps the default. */
	public void addItem(Resources res, String title, int imageResourceId, Typeface typeface,
			int textSize, int actionTag) {
		// The drawable is loaded when the item is added, not when the menu shows.
		Drawable icon = imageResourceId == -1 ? null : res.getDrawable(imageResourceId);
		items.add(new Item(title, icon, typeface, textSize, actionTag));
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}

	public Dialog createMenu(String menuTitle) {
		ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(parentActivity,
				android.R.layout.select_dialog_item, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Every attribute is set on each call because a recycled row may still carry
				// another item's size, typeface or icon; a null icon clears the old one.
				TextView row = (TextView) super.getView(position, convertView, parent);
				Item item = getItem(position);
				// setTextSize with a plain number uses scaled pixel units, so 18 means 18sp.
				row.setTextSize(item.textSize);
				row.setTypeface(item.typeface);
				row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
				return row;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(menuTitle);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (clickHandler != null) {
					// which is the row position, and it matches the index in items because the
					// adapter shows that list in order.
					clickHandler.onClick(items.get(which).actionTag);
				}
			}
		});
		return builder.create();
	}
}
