/*
 * Handles the VK session and posting. showLoginDialog opens LoginDialog, onComplete stores the
 * token, lifetime, user id and save time in private preferences, and isAuthorized checks them.
 * Every API request goes through call, which adds the token and API version and returns parsed
 * JSON or null, and errorOf turns each answer into null or a message. postWithPhoto chains three
 * API calls around a multipart upload and stops at the first error. All requests block on the
 * network.
 */
package com.dornenia.all.vkontakte;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dornenia.all.LoginDialog;
import com.dornenia.all.R;
import com.dornenia.all.facebook.JSONParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Singleton that signs in to VK through LoginDialog, keeps the token in private preferences and
 * posts through the VK API. Post methods return null on success and the error text otherwise.
 */
public class Vkontakte implements LoginDialog.LoginDialogListener {

	public interface VkontakteListener {
		public void onPostComplete(String response);

		public void onPostError(String response);

		public void onLoginComplete(String response);

		public void onLoginError(String response);

		public void didEndGettingUserInfo(String response);
	}

	public static final String APP_ID = "YOUR_VK_APP_ID";
	static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";
	private static final String OAUTH_AUTHORIZE_URL = "https://oauth.vk.com/authorize?client_id="
			+ APP_ID + "&scope=wall,status,photos,offline&redirect_uri=" + REDIRECT_URL
			+ "&display=touch&response_type=token";
	private static final String API_VERSION = "5.131";
	/**
	 * The endpoint can be changed through the vk.api.url system property; method names are
	 * appended to it directly, so it must end with a slash.
	 */
	private final String VK_API_URL = System.getProperty("vk.api.url", "https://api.vk.com/method/");
	private final String PREFS_NAME = "Vk:Settings";

	/**
	 * Replaced by each getInstanceOut; callers that kept an earlier instance keep its context and
	 * listener.
	 */
	private volatile static Vkontakte instance = null;
	private Context _context;
	private SharedPreferences _prefs;
	private VkontakteListener _listener;

	private Vkontakte(Context context) {
		_context = context;
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		CookieSyncManager.createInstance(context);
	}

	/** Always builds a new instance that holds the given context. */
	public static Vkontakte getInstanceOut(Context context) {
		synchronized (Vkontakte.class) {
			instance = new Vkontakte(context);
		}
		return instance;
	}

	public void setListener(VkontakteListener listener) {
		_listener = listener;
	}

	public void showLoginDialog() {
		new LoginDialog(_context, OAUTH_AUTHORIZE_URL, REDIRECT_URL, this).show();
	}

	/** A stored token is usable until expires_in seconds have passed; "0" never expires. */
	public boolean isAuthorized() {
		String token = _prefs.getString("VkAccessToken", "");
		String expiresIn = _prefs.getString("VkExpiresIn", "0");
		// VkAccessTime is in milliseconds and VkExpiresIn in seconds. For example, a token saved
		// 10,000,000 ms ago has run 10000 s and is still valid when expires_in is 86400.
		long sec = (System.currentTimeMillis() - _prefs.getLong("VkAccessTime", 0)) / 1000;
		return !token.equals("") && (expiresIn.equals("0") || sec < Long.parseLong(expiresIn));
	}

	public void logOut() {
		CookieManager.getInstance().removeAllCookie();
		_prefs.edit().clear().commit();
	}

	/** The redirect carries "#access_token=T&expires_in=N&user_id=U". */
	public void onComplete(String url) {
		Uri uri = Uri.parse(url.replace('#', '?'));
		// The save time is taken now and marks the start of the expires_in period.
		_prefs.edit().putString("VkAccessToken", uri.getQueryParameter("access_token"))
				.putString("VkExpiresIn", uri.getQueryParameter("expires_in"))
				.putString("VkUserId", uri.getQueryParameter("user_id"))
				.putLong("VkAccessTime", System.currentTimeMillis()).commit();
		_listener.onLoginComplete(url);
	}

	public void onError(String description) {
		_listener.onLoginError(description);
	}

	public String postToStatus(String text) {
		return errorOf(call("status.set", "text", text));
	}

	public String postToWall(String message) {
		return errorOf(call("wall.post", "message", message));
	}

	/**
	 * Uploads the picture to the wall upload server, saves it as a wall photo and posts the
	 * message with that photo attached.
	 */
	public String postWithPhoto(String message, String path) {
		// The first step asks for an upload address; an error stops the chain before the file is
		// touched.
		JSONObject answer = call("photos.getWallUploadServer");
		String error = errorOf(answer);
		if (error != null) {
			return error;
		}
		try {
			// The upload goes straight to the returned address rather than through call, so it
			// carries no token or version.
			HttpPost upload = new HttpPost(answer.getJSONObject("response").getString("upload_url"));
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("photo", new FileBody(new File(path)));
			upload.setEntity(entity);
			HttpResponse response = new DefaultHttpClient().execute(upload);
			// The upload answer supplies server, photo and hash, which are passed to saveWallPhoto
			// unchanged.
			JSONObject uploaded = new JSONObject(EntityUtils.toString(response.getEntity()));
			answer = call("photos.saveWallPhoto", "server", uploaded.getString("server"), "photo",
					uploaded.getString("photo"), "hash", uploaded.getString("hash"));
			error = errorOf(answer);
			if (error != null) {
				return error;
			}
			// saveWallPhoto answers with an array, and the first photo's owner and id form the
			// attachment; for example, owner 5 and id 7 give photo5_7.
			JSONObject photo = answer.getJSONArray("response").getJSONObject(0);
			return errorOf(call("wall.post", "message", message, "attachments",
					"photo" + photo.getString("owner_id") + "_" + photo.getString("id")));
		} catch (Exception e) {
			e.printStackTrace();
			// Failures after the first step, such as an unreadable file or a missing JSON field,
			// return this generic text.
			return "error";
		}
	}

	/** Calls an API method with name-value pairs; null when there is no answer. */
	private JSONObject call(String method, String... nameValues) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Arguments come in name and value pairs, so the count must be even; for example, ("text",
		// "hi") adds text=hi.
		for (int i = 0; i < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		// The token and version go last, after the method's own pairs.
		params.add(new BasicNameValuePair("access_token", _prefs.getString("VkAccessToken", "")));
		params.add(new BasicNameValuePair("v", API_VERSION));
		return new JSONParser().getJSONFromUrl(VK_API_URL + method, params);
	}

	/** Null for an answer without "error", else the text shown to the user. */
	private String errorOf(JSONObject answer) {
		if (answer == null) {
			// A null answer from call means the request or the JSON parsing failed.
			return "No connect to VK";
		}
		JSONObject err = answer.optJSONObject("error");
		if (err == null) {
			return null;
		}
		// Joins two localized labels with the error code and message, for example code 5 followed
		// by its error_msg.
		return _context.getString(R.string.err1) + err.optInt("error_code") + " "
				+ _context.getString(R.string.err2) + err.optString("error_msg");
	}
}
