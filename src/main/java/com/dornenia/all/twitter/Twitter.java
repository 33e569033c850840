package com.dornenia.all.twitter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The Class Twitter represents the user's social network. 
 * 
 *
 */
public class Twitter implements TwDialog.TwDialogListener {
	
	ProgressDialog pDialog;
	String[] params;
	private twitter4j.Twitter mTwitter;
	private RequestToken mRequestToken;
	
	/** The Constant CONSUMER_KEY. */
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	
	/** The Constant CONSUMER_SECRET. */
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	
	/** The Constant CALLBACK_URL. */
	public static final String CALLBACK_URL = "http://twitter-callback.com";
	
	
	/**
	 * The listener interface for receiving twitter events.
	 * The class that is interested in processing a twitter
	 * event implements this interface, and the object created
	 * with that class is registered using the
	 * <code>setListener</code> method. When
	 * the twitter event occurs, that object's appropriate
	 * method is invoked.
	 *
	 */
	public interface TwitterListener {
		
		/**
		 * On post complete.
		 *
		 * @param value the value
		 */
		public void onPostComplete(String value);

		/**
		 * On post error.
		 *
		 * @param error the error
		 */
		public void onPostError(String error);

		/**
		 * On login complete.
		 *
		 * @param value the value
		 */
		public void onLoginComplete(String value);

		/**
		 * On login error.
		 *
		 * @param error the error
		 */
		public void onLoginError(String error);
		
		/**
		 * Did end getting user info.
		 *
		 * @param value the value
		 */
		public void didEndGettingUserInfo(String value);
		
	}

	private TwSession _twSess;	
	
		
	/** The Access token Token. */
	private String _accessToken;
	
	/** The Access token Token Secret. */
	private String _accessTokenSecret;
	
	/** The Access token Time. */
	private long _accessTime;
	
	/** The object Twitter instance. */
	private static volatile Twitter instance = null;	

		
	/** This <code>TwitterListener</code> object.
	 *  Used to transfer the reference to <code>TwitterListener</code><br>
	 *  <code>TwitterListener</code>.
	 *
	 * @see com.dornenia.all.twitter.Twitter.TwitterListener
	 */
	private TwitterListener _listener;

	/** The application <code>Context</code>. */
	private Context _context;


	private final String PREFS_NAME = "Tw:Captcha";
	private SharedPreferences _prefs;
	private int postCount;
	/** 
	 * Instantiates a new Twitter object.
	 *
	 * @param context the context
	 */
	private Twitter(Context context) {
		_context = context;
		_twSess = new TwSession(_context);
		
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// CookieSyncManager.getInstance() throws until createInstance() has run. It runs again for
		// every new Twitter object.
		CookieSyncManager.createInstance(context);
	}
	/**
	 * Only the token and secret are copied here; isAuthorized parses the time itself. A null array
	 * leaves both fields unchanged.
	 */
	private void fillTokenData(String[] TokenData) {
		if (TokenData != null) {
			_accessToken = TokenData[0];
			_accessTokenSecret = TokenData[1];
		}
	}

	/**
	 * Return instance of class Twitter.
	 *
	 * @param context the context
	 * @return Instance of class Twitter
	 */
	public static Twitter getInstance(Context context) {
		// Double-checked locking: volatile makes the unlocked read see a fully built object. Only
		// the context from the first call is kept.
		if (instance == null) {
			synchronized (Twitter.class) {
				if (instance == null) {
					instance = new Twitter(context);
				}
			}
		}
		return instance;
	}
	/** 
	 * Always instantiates a new Twitter object and replaces the shared instance.
	 *
	 * @param context the context
	 */
	public static Twitter getInstanceOut(Context context) {
		// This always replaces the shared object. Earlier holders keep the old one, with its own
		// listener, tokens and post counter.
		synchronized (Twitter.class) {
			instance = new Twitter(context);
		}
		return instance;
	}

	/**
	 * Sets the listener.
	 *
	 * @param listener the new listener
	 */
	public void setListener(TwitterListener listener) {
		_listener = listener;
	}	
	

	/**
	 * Show login dialog.
	 */
	public void showLoginDialog() {
	    // A new client is built for each login. onComplete exchanges the verifier on this same
	    // client, so showLoginDialog must run first.
	    mTwitter = new TwitterFactory().getInstance();
	    mRequestToken = null;
	    mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	    try {
			// This is a blocking network request. On failure the method tells the listener and
			// returns without showing a dialog.
			mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
		} catch (TwitterException e) {
			e.printStackTrace();
			onError(e.getMessage());
			return;
		}
	    new TwDialog(_context, mRequestToken.getAuthenticationURL(), this).show();

	}    	
	
	
	
	/**
	 * Checks if is authorized
	 *
	 * @return true, if is authorized
	 */
	public boolean isAuthorized() {
		boolean authorised;
		String[] TokenData = _twSess.getAccessToken();
		
		if (TokenData != null) {			
			fillTokenData(TokenData);
			_accessTime = Long.parseLong(TokenData[2]);
			// Both operands of & are always evaluated. For example, "" token, "" secret and time 0
			// give false; any non-empty token or nonzero time gives true.
			boolean IsEmpty = (_accessToken.equals("") & _accessTokenSecret
					.equals(""));
			boolean IsExpired = (_accessTime == 0);
			authorised = !(IsEmpty & IsExpired);
		} else {// TokenData==null
			authorised = false;
		}		
		return authorised;
	}

	/**
	 * Disconnect.
	 */
	public void logOut() {
		CookieManager cookieManager = CookieManager.getInstance();
		// This clears every WebView cookie, so the next login dialog asks for credentials again.
		cookieManager.removeAllCookie();
		resetAccessToken();
	}	

	
	/**
	 * Save access token.
	 *
	 * @param accessToken the access token
	 * @param accessTokenSecret the access token secret
	 */
	public void saveAccessToken(String accessToken, String accessTokenSecret) {
		_twSess.saveAccessToken(accessToken,accessTokenSecret);
	}
	
	/**
	 * Reset access token.
	 */
	public void resetAccessToken() {
		_twSess.resetAccessToken();
	}

	/**
	 * Post to wall.
	 *
	 * @param message the status text
	 * @return if an error occurred, error message, otherwise null
	 */
	public String postToWall(String message) {
		String postResult = null;
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(CONSUMER_KEY);
		cb.setOAuthConsumerSecret(CONSUMER_SECRET);
		// These fields are filled only by isAuthorized(). saveAccessToken() does not update them,
		// so isAuthorized() must run on this instance before posting.
		cb.setOAuthAccessToken(_accessToken);
		cb.setOAuthAccessTokenSecret(_accessTokenSecret);
	    Configuration conf = cb.build();
		twitter4j.Twitter twi = new TwitterFactory(conf).getInstance();
		// The counter belongs to this instance and counts every call. Calls 1 to 9 post; from the
		// tenth on, updateStatus is skipped and the error text is returned.
		postCount++;
		try {
			if (postCount<10) {
			twi.updateStatus(message);
			}
			else postResult = "error post to wall";
		}
		// Error
		catch (TwitterException e) {
			e.printStackTrace();
			// Only TwitterException is caught, and the caller gets a fixed message rather than the
			// exception text.
			postResult = "error post to wall";
		}
		return postResult;
	}	
	
	/**
	 * Post with photo.
	 *
	 * @param message the message
	 * @param path the path to forwarded data
	 * @return if an error occurred, error message, otherwise null
	 */
	public String postWithPhoto(String message, String path) {
		String postResult = null;
		
		File pic= new File(path);
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(CONSUMER_KEY);
		cb.setOAuthConsumerSecret(CONSUMER_SECRET);
		cb.setOAuthAccessToken(_accessToken);
		cb.setOAuthAccessTokenSecret(_accessTokenSecret);
	    Configuration conf = cb.build();
		twitter4j.Twitter twi = new TwitterFactory(conf).getInstance();
		postCount++;
		try {
			if (postCount<10) {
			twi.updateStatus(new StatusUpdate(message)
			.possiblySensitive(false).media(pic));
			}
			else postResult = "error post to wall";
		} catch (TwitterException e) {
			e.printStackTrace();
			postResult = "error post to wall";
		}
		
		return postResult;
	}	

	
	/**
	 * Complete loading TwDialog.
	 *
	 * @param url the string of url
	 */
	@Override
	public void onComplete(String url) {
        Uri uri = Uri.parse(url);
        // This is null when the URL has no oauth_verifier parameter.
        String oauthVerifier = uri.getQueryParameter("oauth_verifier");
        AccessToken accessToken;
		try {
			accessToken = mTwitter.getOAuthAccessToken(oauthVerifier);
			String theToken = accessToken.getToken();
			String theTokenSecret = accessToken.getTokenSecret();
			saveAccessToken(theToken,theTokenSecret);
		} catch (TwitterException e) {
			e.printStackTrace();
			// A failed exchange saves no token and reaches the listener as an error.
			onError(e.getMessage());
			return;
		}
		// setListener() must have been called before this point.
		_listener.onLoginComplete(url);
	}
	
	/**
	 * The string of error error.
	 *
	 * @param error the string of error
	 */
	@Override
	public void onError(String error){
		_listener.onLoginError(error);
 	}

}
