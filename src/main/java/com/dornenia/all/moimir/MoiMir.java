/*
 * Runs the Moi Mir side of the app. showLoginDialog opens MMDialog with this object as its
 * listener, onComplete stores the token fields from the redirect in MMSession and tells the
 * registered MMListener, and the post methods send a signed REST call carrying that token. The
 * listener must be set before a login finishes, because both callbacks call it directly. Posts
 * block on the network, and call turns every outcome into null or a message string instead of
 * throwing.
 */
package com.dornenia.all.moimir;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dornenia.all.R;
import com.dornenia.all.facebook.JSONParser;
import com.dornenia.all.odnoklassniki.Odnoklass;

import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Singleton that signs in to Moi Mir through MMDialog, keeps the session in MMSession and posts
 * to the user's stream through the REST API. Post methods return null on success and the error
 * text otherwise.
 */
public class MoiMir implements MMDialog.MMDialogListener {

	public interface MMListener {
		public void onPostComplete(String response);

		public void onPostError(String response);

		public void onLoginComplete(String response);

		public void onLoginError(String response);

		public void didEndGettingUserInfo(String response);
	}

	public static final String APP_ID = "YOUR_MM_APP_ID";
	public static final String SECRET_KEY = "YOUR_MM_SECRET_KEY";
	static final String REDIRECT_URL = "http://connect.mail.ru/oauth/success.html";
	private static final String OAUTH_AUTHORIZE_URL = "https://connect.mail.ru/oauth/authorize?client_id="
			+ APP_ID + "&response_type=token&scope=stream&display=mobile&redirect_uri="
			+ REDIRECT_URL;
	/**
	 * The endpoint can be changed through the mm.api.url system property, which is read when the
	 * instance is built.
	 */
	private final String MM_API_URL = System.getProperty("mm.api.url",
			"http://www.appsmail.ru/platform/api");

	/**
	 * Replaced by each getInstanceOut; callers that kept an earlier instance keep its context and
	 * listener.
	 */
	private volatile static MoiMir instance = null;
	private Context _context;
	private MMSession _mmSess;
	private MMListener _listener;

	private MoiMir(Context context) {
		_context = context;
		_mmSess = new MMSession(context);
		CookieSyncManager.createInstance(context);
	}

	/** Always builds a new instance that holds the given context. */
	public static MoiMir getInstanceOut(Context context) {
		synchronized (MoiMir.class) {
			instance = new MoiMir(context);
		}
		return instance;
	}

	public void setListener(MMListener listener) {
		_listener = listener;
	}

	public void showLoginDialog() {
		new MMDialog(_context, OAUTH_AUTHORIZE_URL, this).show();
	}

	/** A stored token is usable until expires_in seconds have passed; "0" never expires. */
	public boolean isAuthorized() {
		String[] session = _mmSess.getAccessToken();
		// As read here, session[4] is the save time in milliseconds and session[1] the lifetime in
		// seconds. For example, a token saved 3,600,000 ms ago gives 3600 s, which is still valid
		// when expires_in is 86400.
		long sec = (System.currentTimeMillis() - Long.parseLong(session[4])) / 1000;
		return !session[0].equals("")
				&& (session[1].equals("0") || sec < Long.parseLong(session[1]));
	}

	public void logOut() {
		CookieManager.getInstance().removeAllCookie();
		_mmSess.resetAccessToken();
	}

	/** The redirect carries "#access_token=T&refresh_token=R&expires_in=N&x_mailru_vid=U". */
	public void onComplete(String url) {
		// Replacing the fragment marker with a query marker lets Uri read the fragment's pairs
		// through getQueryParameter.
		Uri uri = Uri.parse(url.replace('#', '?'));
		_mmSess.saveAccessToken(uri.getQueryParameter("access_token"),
				uri.getQueryParameter("expires_in"), uri.getQueryParameter("x_mailru_vid"),
				uri.getQueryParameter("refresh_token"));
		// Called after the save, so a listener that calls isAuthorized sees the new token.
		_listener.onLoginComplete(url);
	}

	public void onError(String description) {
		_listener.onLoginError(description);
	}

	public String postToWall(String text) {
		return call("stream.post", text);
	}

	public String postToStatus(String text) {
		return call("stream.publish", text);
	}

	/**
	 * A secure call: sig is the MD5 of the sorted "name=value" pairs followed by the app's secret
	 * key. An answer with an "error" object is a failure.
	 */
	private String call(String method, String text) {
		// A TreeMap keeps the parameters sorted by name, which is the order the signature uses:
		// app_id, method, secure, session_key, text.
		TreeMap<String, String> signed = new TreeMap<String, String>();
		signed.put("app_id", APP_ID);
		signed.put("method", method);
		signed.put("secure", "1");
		signed.put("session_key", _mmSess.getAccessToken()[0]);
		signed.put("text", text);
		try {
			List<NameValuePair> params = Odnoklass.sign(signed, SECRET_KEY);
			String answer = new JSONParser().getStringFromUrl(MM_API_URL, params).trim();
			// Only a body starting with { is parsed; any other body, and any object without an
			// error member, counts as success.
			JSONObject err = answer.startsWith("{") ? new JSONObject(answer).optJSONObject("error") : null;
			if (err == null) {
				return null;
			}
			return _context.getString(R.string.err1) + err.optInt("error_code") + " "
					+ _context.getString(R.string.err2) + err.optString("error_msg");
		} catch (Exception e) {
			e.printStackTrace();
			// Network, JSON and signing failures all end here with a fixed message instead of an
			// exception for the caller.
			return "No connect to Moi Mir";
		}
	}
}
