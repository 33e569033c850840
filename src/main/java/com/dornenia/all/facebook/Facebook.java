/*
 * Holds one shared Facebook client that signs in through a web dialog, keeps the resulting access
 * token in FbSession, and posts text or a photo to the Graph API. showLoginDialog opens FbDialog
 * with an implicit-grant authorize URL. When the dialog reaches the redirect URL, onComplete
 * parses the token and expiry from the URL fragment, stores them with the current time and tells
 * the registered listener. isAuthorized reloads the stored token into the fields that postToWall
 * and postWithPhoto send, so it must run, or a login must complete, before posting. Both posting
 * methods block on the network and return null on success or an error text otherwise.
 */
package com.dornenia.all.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dornenia.all.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook implements FbDialog.FbDialogListener{

    /**
     * Read without a lock in getInstance; volatile makes a fully built instance visible to other
     * threads under double-checked locking.
     */
    private volatile static Facebook instance = null;
    private FacebookListener _listener;
    private Context _context;
    ProgressDialog pDialog;
    private SharedPreferences _prefs;
    private final String PREFS_NAME = "Fb:Captcha";
    private FbSession _fbSess;
    /**
     * Base of every Graph API request, which the fb.api.url system property can replace; it must
     * end with a slash because paths such as me/feed are appended directly.
     */
    private String FB_API_URL = System.getProperty("fb.api.url", "https://graph.facebook.com/");
    private String _accessToken;
    /**
     * Token lifetime in seconds, kept as text; isAuthorized treats "0" as a token that never
     * expires.
     */
    private String _expiresIn;
    /**
     * Milliseconds since the epoch when the token was stored, loaded by isAuthorized.
     */
    private long _accessTime;

    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String CALLBACK_URL = "http://facebook.com/";
    static final String REDIRECT_URL = "https://www.facebook.com/connect/login_success.html";
    /**
     * Asks for response_type=token, so Facebook returns the token in the fragment of REDIRECT_URL
     * rather than a code; FbDialog watches for that URL and getAccessToken parses it.
     */
    private static final String OAUTH_AUTHORIZE_URL = "https://www.facebook.com/dialog/oauth/?" +
    "client_id=" + APP_ID +
    "&scope=publish_stream,user_status,offline_access" +
    "&redirect_uri=" + REDIRECT_URL +
    "&display=touch" +
    "&response_type=token";

    /**
     * Private, so instances come only from getInstance or getInstanceOut; the context is kept for
     * resources, preferences and the login dialog, and the CookieSyncManager singleton is created
     * before any WebView cookie work.
     */
    private Facebook(Context context) {
        _context = context;
        _fbSess = new FbSession(_context);
        _prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        CookieSyncManager.createInstance(context);
    }

    /**
     * Copies token and expiry into the fields used by posting; a null array leaves the previous
     * values in place.
     */
    private void fillTokenData(String[] tokenData) {
        if (tokenData != null) {
            _accessToken = tokenData[0];
            _expiresIn = tokenData[1];
        }
    }

    /**
     * Builds the instance only on the first call; later calls ignore their context, so the first
     * caller's context stays in use.
     */
    public static Facebook getInstance(Context context){
    	if(instance == null){
    		synchronized (Facebook.class) {
				if(instance == null) {
					instance = new Facebook(context);
				}
			}
    	}
    	return instance;
    }
    
    /**
     * Always builds a new instance with the given context and makes it the shared one, replacing
     * any earlier instance and its listener.
     */
    public static Facebook getInstanceOut(Context context){
    	synchronized (Facebook.class) {
    		instance = new Facebook(context);
    	}
    	return instance;
    }

    public void setListener(FacebookListener listener)
    {
        this._listener = listener;
    }

    public void showLoginDialog(){
    	new FbDialog(_context,  OAUTH_AUTHORIZE_URL, this).show();
    }

    /**
     * Loads the stored session and decides whether the token is still usable. Example: expires_in
     * "5183999" stored 6,000,000 s ago gives sec >= expiry, so false; stored one hour ago gives
     * true. Non-numeric expiry or time text throws NumberFormatException.
     */
    public boolean isAuthorized(){
        boolean result = false;
        String[] tokenData = _fbSess.getAccessToken();
        if (tokenData != null)
        {
        	fillTokenData(tokenData);
            _accessTime = Long.parseLong(tokenData[2]);
            long ms = System.currentTimeMillis();
            // Elapsed whole seconds since the token was saved; milliseconds are truncated, so
            // within the first second sec is 0.
            long sec = (ms - this._accessTime) / 1000;
            boolean res = _accessToken.equals("");
            // no stored session at all
            res = (_accessTime == 0) & (_expiresIn.equals("") & res);
            if ((res)) {
                result = false;
            } else if (_expiresIn.equals("0")) {
                result = true;
            } else if  (((sec != 0) & (sec >= Long.parseLong(_expiresIn)))) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Clears every WebView cookie, so the next login dialog asks for credentials again, then wipes
     * the stored token; the in-memory fields keep their values until isAuthorized reloads them.
     */
    public void logOut() {
        CookieManager cm = android.webkit.CookieManager.getInstance();
        cm.removeAllCookie();
        this.resetAccessToken();
    }

    /**
     * Expects a fragment whose first parameter is access_token and second is expires_in, e.g.
     * ...#access_token=ABC&expires_in=5183999 yields {"ABC","5183999"}; a URL without # or with
     * fewer than two parameters throws ArrayIndexOutOfBoundsException.
     */
    public String[] getAccessToken(String url)
    {
    	String[] urlParts = url.split("#");
        String[] tokenData = urlParts[1].split("&");
        tokenData[0] = tokenData[0].replace("access_token=", "");
        tokenData[1] = tokenData[1].replace("expires_in=", "");
        fillTokenData(tokenData);

        return tokenData;
    }

    /**
     * FbSession also records the current time as the start of the token's lifetime.
     */
    public void saveAccessToken(String accessToken, String expiresIn){
        _fbSess.saveAccessToken(accessToken, expiresIn);
    }

    public void resetAccessToken() {
        _fbSess.resetAccessToken();
    }


/*******************************************
	Making Post
******************************************/

    public String postToWall(String message){
        return sendPost(message);
    }

    public String postWithPhoto(String message, String imagePath){
    	return sendPhoto(message, imagePath);
    }

    /**
     * Sends access_token and message as parameters to me/feed and returns null on success,
     * otherwise a text for the user; FacebookActivity calls it from a worker thread because it
     * blocks on the network.
     */
    private String sendPost(String message) {
		String error = null;		    	
	    	List<NameValuePair> postParam = new ArrayList<NameValuePair>();  
	    	postParam.add(new BasicNameValuePair("access_token", _accessToken));
	    	postParam.add(new BasicNameValuePair("message", message));
	    	
    	    // Getting JSON from URL    	    
    	    JSONParser jParser = new JSONParser();
    	    String url = FB_API_URL + "me/feed";
    	    JSONObject jsonObj = jParser.getJSONFromUrl(url, postParam);

            // A null result from the parser is reported as no connection; a body without an error
            // key counts as success.
            if (jsonObj == null) {
            	error = "No connect to Facebook";
            } else if (jsonObj.has("error")) {
                // Joins the localized prefixes err1 and err2 with Facebook's error code and
                // message; an error object lacking either field falls back to "error".
                try {
                	JSONObject objErr = jsonObj.getJSONObject("error");
                    int code = objErr.getInt("code");
                    String msg = objErr.getString("message");
                    error = _context.getResources().getString(R.string.err1) + code + " " + _context.getResources().getString(R.string.err2) + msg; 
                } catch (JSONException e) {
					e.printStackTrace();
					error = "error";
				}
            }
		return error;
    }
	    
    /**
     * Scales the image with decodeFile, re-encodes it as JPEG at quality 100 and uploads it with
     * the token and message as a multipart POST to me/photos. Returns null on success, the Graph
     * error text, or "error" for any I/O, protocol or JSON failure.
     */
    private String sendPhoto(String message, String imagePath) {
    	String error = null;
    	try {
    		File image = new File(imagePath);
    		Bitmap bitmap = decodeFile(image);
    		// A missing or unreadable picture is reported like any other failed upload.
    		if (bitmap == null) return "error";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] data = bos.toByteArray();

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(FB_API_URL + "me/photos");

            // Fixed upload file name; the caption travels in the message part.
            ByteArrayBody bab = new ByteArrayBody(data, "forest.jpg");

            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("access_token", new StringBody(_accessToken));
            // The message is encoded as UTF-8 so non-Latin text survives; the token part is left
            // at the library's default charset.
            reqEntity.addPart("message", new StringBody(message, Charset.forName("UTF-8")));
            reqEntity.addPart("file", bab);
            postRequest.setEntity(reqEntity);

            HttpResponse response = httpclient.execute(postRequest);
            HttpEntity resEntity = response.getEntity();

            String resp = EntityUtils.toString(resEntity);
            // The body has already been read fully into resp, so the connection can be shut down
            // before parsing.
            httpclient.getConnectionManager().shutdown();
            JSONObject jsonObj = new JSONObject(resp);
            if (jsonObj == null) {
            	error = "No connect to Facebook";
            } else if (jsonObj.has("error")) {
                JSONObject objErr = jsonObj.getJSONObject("error");
                int code = objErr.getInt("code");
                String msg = objErr.getString("message");
                error = _context.getResources().getString(R.string.err1) + code + " " + _context.getResources().getString(R.string.err2) + msg; 
            }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			error = "error";
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			error = "error";
		} catch (IOException e) {
			e.printStackTrace();
			error = "error";
		} catch (JSONException e) {
			e.printStackTrace();
			error = "error";
		}
        return error;
    }
    
    /**
     * Callbacks for the owner of this client; this class itself calls only onLoginComplete and
     * onLoginError.
     */
    public interface FacebookListener {
        public void onLoginComplete(String values);
        public void onLoginError(String values);
        public void onPostComplete(String values);
        public void onPostError(String values);
        public void didEndGettingUserInfo(String json);       
    }

    /**
     * Called by FbDialog with the redirect URL: parses and stores the token, then notifies the
     * listener, which must have been set with setListener or a NullPointerException follows.
     */
    public void onComplete(String values) {
        String[] tokenData = getAccessToken(values);
    	saveAccessToken(tokenData[0], tokenData[1]);
    	_listener.onLoginComplete(values);
    }

	/**
	 * Passes the WebView error description on unchanged.
	 */
	public void onError(String values) {
		_listener.onLoginError(values);   	
	}
	 
	 /**
	  * Halves the decode size by powers of two while both halved sides would stay at 700 pixels or
	  * more. Example: 3000x2000 gives scale 2, because the next step would leave 2000/2/2=500, so
	  * the bitmap is 1500x1000. Smaller images decode at full size.
	  */
	 public static Bitmap decodeFile(File f) {
	        Bitmap b = null;
	        try {
	          //Decode image size
	          BitmapFactory.Options o = new BitmapFactory.Options();
	          // Only the dimensions are read here and no pixels are allocated; the stream is
	          // reopened below because this pass consumes it.
	          o.inJustDecodeBounds = true;

	          FileInputStream bounds = new FileInputStream(f);
	          BitmapFactory.decodeStream(bounds, null, o);
	          bounds.close();

	          int scale = 1;
	          while (o.outWidth / scale / 2 >= 700 && o.outHeight / scale / 2 >= 700) {
	            scale *= 2;
	          }

	          //Decode with inSampleSize
	          BitmapFactory.Options o2 = new BitmapFactory.Options();
	          // The decoder keeps one pixel in every scale along each side, which cuts memory use.
	          o2.inSampleSize = scale;
	          FileInputStream pixels = new FileInputStream(f);
	          b = BitmapFactory.decodeStream(pixels, null, o2);
	          pixels.close();
	        } catch (IOException e) {}
	        // Null when an IOException occurred, including a missing file, or when the decoder
	        // could not read the data.
	        return b;
	    }
 }
