/*
 * Holds one popup menu row: a fixed id and title, plus an icon that setIcon may set later and that
 * returns the item for chaining; the row text comes from toString.
 */
package com.dornenia.all;

import android.graphics.drawable.Drawable;

/**
 * One row of a PopupMenu: the id its listener switches on, its title and an icon.
 */
public class MenuItem {
	private final int itemId;
	private final String title;
	private Drawable icon;

	MenuItem(int itemId, String title) {
		this.itemId = itemId;
		this.title = title;
	}

	public MenuItem setIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}

	Drawable getIcon() {
		return icon;
	}

	public int getItemId() {
		return itemId;
	}

	/** The row shows the title. */
	@Override
	public String toString() {
		return title;
	}
}
