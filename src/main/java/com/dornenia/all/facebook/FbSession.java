/*
 * Persists the Facebook token, its lifetime text and the save time in milliseconds in private
 * preferences named Fb:Settings, and reads them back as one three-element string array.
 */
package com.dornenia.all.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class FbSession {
	private Context _context;
	private SharedPreferences.Editor _editor;
	private SharedPreferences _prefs;
	private final String PREFS_NAME = "Fb:Settings";

	public FbSession(Context context){
		_context = context;
        _prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        _editor = _prefs.edit();
	}

	public void saveAccessToken(String token, String expiresIn){
		_editor.putString("FbAccessToken", token);
		_editor.putString("FbExpiresIn", expiresIn);
		_editor.putLong("FbAccessTime", System.currentTimeMillis());
        // commit writes synchronously, so a read that follows sees the new values.
        _editor.commit();
	}

	/**
	 * Always returns three elements; missing values become "", "" and "0", which isAuthorized
	 * treats as no session.
	 */
	public String[] getAccessToken() {
		long accessTime = _prefs.getLong("FbAccessTime", 0);
		String[] result = new String[] {_prefs.getString("FbAccessToken", ""), _prefs.getString("FbExpiresIn", ""), String.valueOf(accessTime)};
        return result;
	}

	/**
	 * Writes the same defaults getAccessToken returns when nothing is stored, so the session reads
	 * as absent.
	 */
	public void resetAccessToken() {
		_editor.putString("FbAccessToken", "");
		_editor.putString("FbExpiresIn", "");
		_editor.putLong("FbAccessTime", 0);
        _editor.commit();
	}
}
