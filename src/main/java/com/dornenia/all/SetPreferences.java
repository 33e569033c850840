/*
 * Shows the preference screen built from the searchpref XML resource; other screens read these
 * settings through the default shared preferences.
 */
package com.dornenia.all;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: which networks the menus offer (vk, ok, mm, fb, tw) and how many seconds posts stay
 * in the post log (htime).
 */
public class SetPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.searchpref);
	}
}
