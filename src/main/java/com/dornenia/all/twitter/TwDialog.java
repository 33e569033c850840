package com.dornenia.all.twitter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dornenia.all.R;

/**
 * The Class is responsible for loading of dialog window, which contains
 * <code>WebView</code>.
 * The interface <code>TwDialogListener</code> used to <code>pass
 * token</code> or <code> error</code> to the object <code>Twitter</code>
 * .
 */
public class TwDialog extends Dialog {
	
	public static interface TwDialogListener {
		void onComplete(String url);

		void onError(String description);
	}

	/** Default size of window. */
	static final int MARGIN = 4;

	/** Default size of <code>WebView</code>.*/
	static final int PADDING = 2;

	/** Default size of <code>Dialog</code> for landscape orientation. */
	public static final float[] DIMENSIONS_LANDSCAPE = { 20, 60 };

	/** Default size of <code>Dialog</code> for portrait orientation. */
	public static final float[] DIMENSIONS_PORTRAIT = { 40, 60 };

	/**
	 * Layout parameters which specify the behavior of a view and its
	 * placement in a layout.
	 */
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);

	/** The url.*/
	private String mUrl;

	/** The listener.*/
	private TwDialogListener mListener;

	/** The spinner.*/
	private ProgressDialog mSpinner;
	
	/** The web view.*/
	private WebView mWebView;
	
	/** The content.*/
	private LinearLayout mContent;

	/**
	 * Constructor for dialog.
	 *
	 * @param context the context
	 * @param url the url
	 * @param listener the listener
	 */
	public TwDialog(Context context, String url, TwDialogListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
	}

	/* @ * (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, so this has to stay ahead
		// of addContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner = new ProgressDialog(getContext());

		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		String text=getContext().getResources().getString(R.string.making);
		mSpinner.setMessage(text);
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		setUpWebView();
		// Multiplying by density turns the dp margins into pixels. The +0.5f rounds to the nearest
		// pixel instead of truncating.
		float scale = getContext().getResources().getDisplayMetrics().density;
		DisplayMetrics displaysize = getContext().getResources().getDisplayMetrics();
		int Dwidth = displaysize.widthPixels;
		int Dheight = displaysize.heightPixels;
		// A screen counts as portrait only when it is strictly taller than it is wide, so a square
		// screen gets the landscape margins.
		float[] dimens = (Dwidth < Dheight) ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;
		// For example, at density 2.0 in portrait, 40 * 2 + 0.5 = 80.5, which becomes 80 px, and
		// 60 * 2 + 0.5 = 120.5 becomes 120 px. On a 1080x1920 screen the content is then
		// 1000x1800.
		int dipwidth = (int) (dimens[0] * scale + 0.5f);
		int dipheight = (int) (dimens[1] * scale + 0.5f);		
		
		addContentView(mContent, new FrameLayout.LayoutParams(
				Dwidth-dipwidth, Dheight-dipheight));
	}

	/**
	 * Sets up WebView.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// The custom client sees every redirect, so it can catch the callback URL before the
		// WebView tries to load it.
		mWebView.setWebViewClient(new TwWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		
		mContent.addView(mWebView);
	}

	/**
	 * The Class TwWebViewClient implements work of <code>WebViewClient</code>
	 * for our <code>WebView</code>
	 *
	 * 
	 * @see android.webkit.WebViewClient
	 */
	private class TwWebViewClient extends WebViewClient {

		/* @
		 * (non-Javadoc)
		 * @see
		 * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit
		 * .WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("ME", "Redirecting URL " + url);
			// These are plain substring tests anywhere in the URL, query included. A match closes
			// the dialog without notifying the listener, and returning false lets the WebView
			// handle the URL itself.
			if (url.contains("denied") || url.contains("signup")
					|| url.contains("login") || url.contains("privacy")
					|| url.contains("tos") || url.contains("home")) {
				TwDialog.this.dismiss();
				return false;
			}
			// This prefix must match Twitter.CALLBACK_URL. It is tested after the word list, so a
			// callback URL containing one of those words closes the dialog without reaching
			// onComplete.
			if (url.contains("http://twitter-callback.com")) {
				Log.d("ME", "url contains callback url");
				// The callback carries the OAuth verifier for the listener.
				mListener.onComplete(url);
				TwDialog.this.dismiss();
			} else {
				Log.d("ME", "url not contains callback url");
				// Load all other urls normally.
				view.loadUrl(url);
			}
			// Returning true tells the WebView this client has taken care of the URL.
			return true;
		}

		/* @
		 * (non-Javadoc)
		 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.d("ME", "Page error: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The listener is told about the error before the dialog closes.
			mListener.onError(description);
			TwDialog.this.dismiss();
		}

		/* @
		 * (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("ME", "Loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			// Unlike the callback branch, the dialog closes here before the listener runs.
			if (url.contains("access_token")) {
				TwDialog.this.dismiss();
				mListener.onComplete(url);
			} else {
			try { 
				   // Any exception from show() is swallowed, so a spinner that cannot be shown
				   // never interrupts page loading.
				   mSpinner.show();
				} 
				catch (Exception e) { 

				}
			}
		}

		
		/* @
		 * (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);			
			  try { 
				  // Dismiss failures are ignored for the same reason as show() in onPageStarted.
				  mSpinner.dismiss();
					} 
					catch (Exception e) { 
		
					}
		}
		
	}

}
