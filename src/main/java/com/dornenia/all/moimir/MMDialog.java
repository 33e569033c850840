/*
 * Shows a web login page in a dialog and reports the outcome through MMDialogListener. onCreate
 * builds a spinner and a vertical layout holding a JavaScript-enabled WebView that loads the given
 * URL, then sizes the content to the screen minus a margin. The nested WebViewClient checks each
 * URL. A success redirect without "error", or any URL carrying "access_token", goes to onComplete.
 * URLs containing "error" and page load failures dismiss the dialog, and other pages show the
 * spinner until they finish.
 */
package com.dornenia.all.moimir;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dornenia.all.R;

public class MMDialog extends Dialog
{

  static final FrameLayout.LayoutParams FILL =
    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                 ViewGroup.LayoutParams.MATCH_PARENT);
  static final int MARGIN = 4;
  static final int PADDING = 2;

  /**
   * Density-independent amounts taken off the screen width and height, in that order; portrait
   * removes more width.
   */
  public static final float[] DIMENSIONS_LANDSCAPE = { 20, 60 };
  public static final float[] DIMENSIONS_PORTRAIT = { 40, 60 };

  private String mUrl;
  private MMDialogListener mListener;
  private ProgressDialog mSpinner;
  private WebView mWebView;
  private LinearLayout mContent;

  public MMDialog(Context context, String url, MMDialogListener listener)
  {
    super(context);
    mUrl = url;
    mListener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    mSpinner = new ProgressDialog(getContext());

    mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
    String making_request = getContext().getResources().getString(R.string.making);
    mSpinner.setMessage(making_request);

    mContent = new LinearLayout(getContext());
    mContent.setOrientation(LinearLayout.VERTICAL);
    setUpWebView();
    Display display = getWindow().getWindowManager().getDefaultDisplay();
    final float scale = getContext().getResources().getDisplayMetrics().density;
    // Portrait is chosen when the screen is taller than it is wide. At density 2 in portrait on a
    // 1080x1920 screen, the width becomes 1080 - 80 = 1000 and the height 1920 - 120 = 1800;
    // adding 0.5f rounds each product to the nearest pixel.
    float[] dimensions = (display.getWidth() < display.getHeight()) ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;
    addContentView(mContent, new FrameLayout.LayoutParams(display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
    display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
  }

  private void setUpWebView()
  {
    mWebView = new WebView(getContext());
    mWebView.setVerticalScrollBarEnabled(true);
    mWebView.setHorizontalScrollBarEnabled(true);
    mWebView.setWebViewClient(new MMWebViewClient());
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.loadUrl(mUrl);
    mWebView.setLayoutParams(FILL);
    mContent.addView(mWebView);
  }

  private class MMWebViewClient extends WebViewClient
  {

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
      // Pages with certificate errors are not loaded.
      handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // Returning true tells WebView this method handled the URL; the final branch does that by
      // loading the URL into the same view itself.
      boolean result = true;
      Log.d("ME", "Redirecting URL " + url);
      // Success needs the callback page without "error"; the full URL, with whatever the server
      // appended, goes to the listener.
      if (url.startsWith("http://connect.mail.ru/oauth/success.html") & !url.contains("error"))
      {
        Log.d("ME", "url contains callback url");
        mListener.onComplete(url);
        MMDialog.this.dismiss();
      }
      else if (url.contains("error"))
      {
        Log.d("ME", "url error");
        MMDialog.this.dismiss();
        result = false;
      }
      else
      {
        Log.d("ME", "url not contains callback url");
        view.loadUrl(url);
      }
      return result;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      Log.d("ME", "Page error: " + description);

      super.onReceivedError(view, errorCode, description, failingUrl);
      // The listener hears the error before the dialog closes.
      mListener.onError(description);
      MMDialog.this.dismiss();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      Log.d("ME", "Loading URL: " + url);
      super.onPageStarted(view, url, favicon);
      // Checked here as well because WebView does not route loadUrl calls, such as the first page,
      // through shouldOverrideUrlLoading.
      if (url.contains("error"))
      {
        MMDialog.this.dismiss();
        return;
      }
      else if (url.contains("access_token"))
      {
        // The dialog is dismissed first, so the listener runs with it already closed.
        MMDialog.this.dismiss();
        mListener.onComplete(url);
        return;
      }
      else
      {
        try
        {
          // Any exception from showing or hiding the spinner is ignored so page loading carries
          // on.
          mSpinner.show();
        }
        catch (Exception e)
        {
        }
      }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
      try
      {
        mSpinner.dismiss();
      }
      catch (Exception e)
      {
      }
    }
  }

  public static interface MMDialogListener
  {

    public abstract void onComplete(String url);

    public abstract void onError(String description);
  }
}
