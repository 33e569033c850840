/*
 * Sends a form-encoded POST with the given pairs and returns the body as text or as a parsed JSON
 * object. Each call creates its own HTTP client and blocks the calling thread until the answer
 * arrives.
 */
package com.dornenia.all.facebook;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts form parameters and reads the answer as JSON.
 */
public class JSONParser {

	/** Returns null when there is no answer or it is not a JSON object. */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		try {
			// Exceptions of every kind end here and are logged with the URL before null is
			// returned.
			return new JSONObject(getStringFromUrl(url, params));
		} catch (Exception e) {
			Log.e("JSONParser", "No answer from " + url + ": " + e);
			return null;
		}
	}

	/** Posts the parameters as a UTF-8 form and returns the answer's text. */
	public String getStringFromUrl(String url, List<NameValuePair> params) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = new DefaultHttpClient().execute(post);
		// UTF-8 applies only when the response declares no charset of its own.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
