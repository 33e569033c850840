/*
 * Dialog that hosts a WebView for the Facebook login page and checks each navigation for the
 * redirect that carries the access token. On that redirect it hands the full URL to its listener's
 * onComplete and closes; a page load error goes to onError instead. A progress spinner shows while
 * pages start loading and hides when they finish.
 */
package com.dornenia.all.facebook;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dornenia.all.R;

public class FbDialog extends Dialog {

    /**
     * Margins in dp subtracted from the screen size, index 0 from the width and index 1 from the
     * height.
     */
    public static final float[] DIMENSIONS_LANDSCAPE = {20, 60};
    public static final float[] DIMENSIONS_PORTRAIT = {40, 60};

    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    static final int MARGIN = 4;
    static final int PADDING = 2;

    private String mUrl;
    private FbDialogListener mListener;
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private LinearLayout mContent;

    public interface FbDialogListener {
        public void onComplete(String values);
        public void onError(String values);
    }

    public FbDialog(Context context, String url, FbDialogListener listener) {
        super(context);
        mUrl = url;
        mListener = listener;
    }
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        String t = this.getContext().getResources().getString(R.string.making);
        mSpinner.setMessage(t);
		mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        setUpWebView();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        float[] dimensions = display.getWidth() < display.getHeight() ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;
        // Converts the dp margins to pixels with rounding. Example: density 2 on a 720x1280
        // portrait screen gives 720-80=640 by 1280-120=1160.
        addContentView(mContent, new FrameLayout.LayoutParams(display.getWidth() - (int) ((dimensions[0] * scale) + 0.5f),
                display.getHeight() - (int) ((dimensions[1] * scale) + 0.5f)));
    }
    
    /**
     * JavaScript is switched on for the login pages and loading starts at once; the
     * FbWebViewClient is set first so the first redirect is caught.
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new FbWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        mContent.addView(mWebView);
    }

    private class FbWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // the fragment may carry the access token, so it is not logged
            Log.d("ME", "Redirecting URL " + url.split("#")[0]);
            // True for the token redirect and for ordinary links, which are loaded into this same
            // view; for a URL containing r.php the dialog closes and false lets the WebView handle
            // it.
            boolean status = true;
            if (url.startsWith(Facebook.REDIRECT_URL) && url.contains("access_token")) {
                Log.d("ME", "url contains callback url");
                mListener.onComplete(url);
                dismiss();
            } else if (url.contains("r.php")) {
            	dismiss();
            	status = false;
            } else {
                Log.d("ME", "url not contains callback url");
                view.loadUrl(url);
            }
            return status;
        }
 
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The listener gets only the description text, and the dialog then closes, so a retry
            // needs a new dialog.
            Log.d("ME", "Page error: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            mListener.onError(description);
            FbDialog.this.dismiss();
        }
 
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("ME", "Loading URL: " + url.split("#")[0]);
            super.onPageStarted(view, url, favicon);

            // Checks for the token redirect here as well, but closes before notifying, the reverse
            // of the order in shouldOverrideUrlLoading.
            if (url.startsWith(Facebook.REDIRECT_URL) && url.contains("access_token")) {
                FbDialog.this.dismiss();
                mListener.onComplete(url);
            } else {
                // show and dismiss may fail once the hosting window is gone; such failures are
                // ignored.
                try {
                	mSpinner.show();
                } catch (Exception e) {
                }
            }
        }
 
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
            	mSpinner.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
