/*
 * Hosts a sign-in page in a full-size WebView dialog and waits for a navigation to the redirect
 * address. The first URL that starts with that prefix ends the flow: the dialog closes and the
 * whole URL goes to onComplete, or to onError when it contains "error" anywhere. A page load
 * failure also closes the dialog and reports the WebView's description.
 */
package com.dornenia.all;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a network's sign-in page in a WebView. The redirect to redirectUrl, which carries the
 * token or an error, goes to the listener and closes the dialog.
 */
public class LoginDialog extends Dialog {

	public interface LoginDialogListener {
		void onComplete(String url);

		void onError(String description);
	}

	private final String mUrl;
	private final String mRedirectUrl;
	private final LoginDialogListener mListener;

	public LoginDialog(Context context, String url, String redirectUrl, LoginDialogListener listener) {
		super(context);
		mUrl = url;
		mRedirectUrl = redirectUrl;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before content is added, which happens through
		// setContentView at the end of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(mRedirectUrl)) {
					// Any other address loads in the WebView as usual.
					return false;
				}
				dismiss();
				if (url.contains("error")) {
					mListener.onError(url);
				} else {
					mListener.onComplete(url);
				}
				// Returning true stops the WebView from loading the redirect page itself.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				dismiss();
				mListener.onError(description);
			}
		});
		webView.loadUrl(mUrl);
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
