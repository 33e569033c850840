/*
 * Handles the Odnoklassniki session. showLoginDialog opens LoginDialog on the authorize address,
 * onComplete stores the access token, session secret, lifetime and save time in private
 * preferences, and isAuthorized checks them. postToStatus signs a users.setStatus call with the
 * session secret through sign, which MoiMir also uses, and adds the access token outside the
 * signature. Each post ends in null or a message string instead of an exception, and the call
 * blocks on the network.
 */
package com.dornenia.all.odnoklassniki;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dornenia.all.LoginDialog;
import com.dornenia.all.R;
import com.dornenia.all.facebook.JSONParser;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Singleton that signs in to Odnoklassniki through LoginDialog, keeps the session in private
 * preferences and sets the user's status through the API. postToStatus returns null on success
 * and the error text otherwise.
 */
public class Odnoklass implements LoginDialog.LoginDialogListener {

	public interface OKListener {
		public void onPostComplete(String response);

		public void onPostError(String response);

		public void onLoginComplete(String response);

		public void onLoginError(String response);

		public void didEndGettingUserInfo(String response);
	}

	public static final String APP_ID = "YOUR_OK_APP_ID";
	public static final String APP_KEY = "YOUR_OK_APP_PUBLIC_KEY";
	static final String REDIRECT_URL = "https://api.ok.ru/blank.html";
	private static final String OAUTH_AUTHORIZE_URL = "https://connect.ok.ru/oauth/authorize?client_id="
			+ APP_ID + "&scope=VALUABLE_ACCESS;SET_STATUS&response_type=token&redirect_uri="
			+ REDIRECT_URL + "&layout=m";
	/**
	 * The endpoint can be changed through the ok.api.url system property, which is read when the
	 * instance is built.
	 */
	private final String OK_API_URL = System.getProperty("ok.api.url", "https://api.ok.ru/fb.do");
	/**
	 * All session values live in this one preferences file, so logOut can clear it as a whole.
	 */
	private final String PREFS_NAME = "OK:Settings";

	/**
	 * Replaced by each getInstanceOut; callers that kept an earlier instance keep its context and
	 * listener.
	 */
	private volatile static Odnoklass instance = null;
	private Context _context;
	private SharedPreferences _prefs;
	private OKListener _listener;

	private Odnoklass(Context context) {
		_context = context;
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		CookieSyncManager.createInstance(context);
	}

	/** Always builds a new instance that holds the given context. */
	public static Odnoklass getInstanceOut(Context context) {
		synchronized (Odnoklass.class) {
			instance = new Odnoklass(context);
		}
		return instance;
	}

	public void setListener(OKListener listener) {
		_listener = listener;
	}

	public void showLoginDialog() {
		new LoginDialog(_context, OAUTH_AUTHORIZE_URL, REDIRECT_URL, this).show();
	}

	/** A stored token is usable until expires_in seconds have passed; "0" never expires. */
	public boolean isAuthorized() {
		String token = _prefs.getString("OKAccessToken", "");
		String expiresIn = _prefs.getString("OKExpiresIn", "0");
		// OKAccessTime is in milliseconds and expires_in in seconds. For example, a token saved
		// 7,200,000 ms ago has run 7200 s and has lapsed when expires_in is 3600.
		long sec = (System.currentTimeMillis() - _prefs.getLong("OKAccessTime", 0)) / 1000;
		return !token.equals("") && (expiresIn.equals("0") || sec < Long.parseLong(expiresIn));
	}

	public void logOut() {
		CookieManager.getInstance().removeAllCookie();
		// Clearing the file removes the token, secret, lifetime and save time together.
		_prefs.edit().clear().commit();
	}

	/** The redirect carries "#access_token=T&session_secret_key=S&expires_in=N". */
	public void onComplete(String url) {
		Uri uri = Uri.parse(url.replace('#', '?'));
		// The save time is taken now and marks the start of the expires_in period.
		_prefs.edit().putString("OKAccessToken", uri.getQueryParameter("access_token"))
				.putString("OKSecretKey", uri.getQueryParameter("session_secret_key"))
				.putString("OKExpiresIn", uri.getQueryParameter("expires_in"))
				.putLong("OKAccessTime", System.currentTimeMillis()).commit();
		_listener.onLoginComplete(url);
	}

	public void onError(String description) {
		_listener.onLoginError(description);
	}

	/**
	 * Calls users.setStatus, signed with the session's secret key: sig is the MD5 of the sorted
	 * "name=value" pairs followed by that key. The API answers true, or an error object.
	 */
	public String postToStatus(String text) {
		TreeMap<String, String> signed = new TreeMap<String, String>();
		signed.put("application_key", APP_KEY);
		signed.put("format", "json");
		signed.put("method", "users.setStatus");
		signed.put("status", text);
		try {
			// The session secret from login is the signing key here, unlike MoiMir, which signs
			// with its app secret.
			List<NameValuePair> params = sign(signed, _prefs.getString("OKSecretKey", ""));
			// access_token is added after sig, so it is sent but is not part of the signed text.
			params.add(new BasicNameValuePair("access_token", _prefs.getString("OKAccessToken", "")));
			String answer = new JSONParser().getStringFromUrl(OK_API_URL, params).trim();
			// A plain true body means success. Any other body is read as a JSON error object, and
			// if it does not parse, the connection message below is returned.
			if (answer.equals("true")) {
				return null;
			}
			JSONObject err = new JSONObject(answer);
			return _context.getString(R.string.err1) + err.optInt("error_code") + " "
					+ _context.getString(R.string.err2) + err.optString("error_msg");
		} catch (Exception e) {
			e.printStackTrace();
			return "No connect to Odnoklassniki";
		}
	}

	/**
	 * The pairs in name order, followed by sig: the MD5 of their "name=value" concatenation with
	 * the secret key appended.
	 */
	public static List<NameValuePair> sign(TreeMap<String, String> signed, String secret)
			throws Exception {
		StringBuilder base = new StringBuilder();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A TreeMap iterates in name order, for example application_key, format, method, status.
		for (String name : signed.keySet()) {
			base.append(name).append('=').append(signed.get(name));
			params.add(new BasicNameValuePair(name, signed.get(name)));
		}
		// The signed text is the pairs joined with no separator and followed by the secret, for
		// example a=1b=2 plus the secret, hashed as UTF-8 bytes.
		byte[] digest = MessageDigest.getInstance("MD5").digest((base + secret).getBytes("UTF-8"));
		// BigInteger with sign 1 reads the digest as a positive number, and %032x pads it to 32
		// lower-case hex digits so leading zero bytes are kept.
		params.add(new BasicNameValuePair("sig", String.format("%032x", new BigInteger(1, digest))));
		return params;
	}
}
