package com.dornenia.all.twitter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class of saving and obtaining of an access token.
 *
 * Token is saved in <code>Context</code>. For this purpose
 * <code>SharedPreferences</code> is used.
 *
 * @see android.content.Context
 * @see android.content.SharedPreferences
 */
public class TwSession {
	
	/** Default object <code>SharedPreferences</code> for the operation
	 *  on the data store */
	private SharedPreferences _prefs;
	
	/** The object <code>Editor</code> for making changes in the data store. */
	private SharedPreferences.Editor _editor;
	
	/** The application <code>Context</code>. */
	private Context _context;
		
	/**
	 * Tokens are kept in their own private preferences file, apart from the "Tw:Captcha" file that
	 * Twitter opens.
	 */
	private final String PREFS_NAME = "Tw:Settings";
	public TwSession(Context context) {
		_context = context;
	
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// This one editor is shared by every save and reset done through this object.
		_editor = _prefs.edit();
	}

	/**
	 * Save access token. After saving the operation
	 * <code>commit</code> is perfomed to write data synchronously.
	 *
	 * @param Token The access token.
	 * @param TokenSecret The secret of access token.
	 */
	public void saveAccessToken(String Token, String TokenSecret) {
		_editor.putString("TwAccessToken", Token);
		_editor.putString("TwAccessTokenSecret", TokenSecret);
		// The save time is stored so that a nonzero TwAccessTime marks a token that was really
		// saved.
		_editor.putLong("TwAccessTime", System.currentTimeMillis());
		_editor.commit();
	}

	/**
	 * Obtain of an access token.
	 *
	 * @return The access token, its secret and time of access stored in an array.
	 */
	public String[] getAccessToken() {
		// Missing keys come back as "" and 0. The array always has three elements, and the third
		// is the time written as a decimal string.
		String[] params = { _prefs.getString("TwAccessToken", ""),
						 _prefs.getString("TwAccessTokenSecret", ""),
						 String.valueOf(_prefs.getLong("TwAccessTime", 0)) };
		return params;
	}
	
	
	/**
	 * Reset access token. After saving, the operation
	 * <code>commit</code> is perfomed to write data synchronously.
	 * 
	 */
	public void resetAccessToken() {
		_editor.putString("TwAccessToken", "");
		_editor.putString("TwAccessTokenSecret", "");
		// A reset writes the same values that missing keys return, so after a reset the store
		// reads exactly like one that was never written.
		_editor.putLong("TwAccessTime",0);
		_editor.commit();
	}
	

}
