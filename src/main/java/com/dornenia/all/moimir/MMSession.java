/*
 * Keeps the login tokens in a private SharedPreferences file, together with the time they were
 * saved. getAccessToken returns a five-element array: token, expiry, user id, refresh token, and
 * save time in milliseconds as a string. Before any save, or after resetAccessToken, the four
 * strings are empty and the time is "0".
 */
package com.dornenia.all.moimir;

import android.content.Context;
import android.content.SharedPreferences;

public class MMSession {

	private final String PREFS_NAME = "MM:Settings";
	private Context _context;
	
	private SharedPreferences _prefs;
	private SharedPreferences.Editor _editor;
	
	public MMSession(Context context)
	{
		_context = context;
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// One editor serves every save and reset for the object's life, and each of them ends in a
		// synchronous commit.
		_editor = _prefs.edit();
	}
	
	public void saveAccessToken(String accessToken,  String expiresIn, String userId, String refreshToken)
	{
		_editor.putString("MMAccessToken", accessToken);
		_editor.putString("MMExpiresIn", expiresIn);
		_editor.putString("MMUserId", userId);
		_editor.putString("MMRefreshToken", refreshToken);
		_editor.putLong("MMAccessTime", System.currentTimeMillis());
		_editor.commit();
	}
	
	public String[] getAccessToken()
	{
		String[] str = {_prefs.getString("MMAccessToken", ""),
			_prefs.getString("MMExpiresIn", ""),
			_prefs.getString("MMUserId", ""),
			_prefs.getString("MMRefreshToken", ""), 
			String.valueOf(_prefs.getLong("MMAccessTime", 0))};
		
		return str;
		
	}
	public void resetAccessToken()
	{
		
		_editor.putString("MMAccessToken", "");
		_editor.putString("MMExpiresIn", "");
		_editor.putString("MMUserId", "");
		_editor.putString("MMRefreshToken", "");
		_editor.putLong("MMAccessTime", 0);
		_editor.commit();
	}
}
