/*
 * Shows a web page over the Unity app, configured entirely by the launching intent's url, cookie,
 * gameobject and margin extras. Cookies are attached to the URL's host before the page loads, and
 * a JavaScript object named Unity lets the page message the given GameObject. The activity closes
 * itself when navigation or any loaded resource leaves the allowed paths. A tap outside the
 * WebView or the back key also closes it, after telling Unity "closewindow".
 */
package tw.ralvaza.aga;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity {
  private FrameLayout layout = null;
  private WebView mWebView;
  private WebViewPluginInterface webviewPluginInterface;

  @Override protected void onCreate(Bundle savedInstanceState) {
    // Has to come before setContentView, which the window rejects feature requests after.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    Intent intent = getIntent();
    String cookies = intent.getStringExtra("cookie");
    String buildUrl = intent.getStringExtra("url");

    CookieSyncManager.createInstance(this);
    CookieManager cookieManager = CookieManager.getInstance();
    for (String cookie : cookies.split(";")) {
      int end = buildUrl.indexOf("/", 10);
      cookieManager.setCookie((end < 0 ? buildUrl : buildUrl.substring(0, end))
          .replace("http://", "").replace("https://", ""), cookie);
    }
    CookieSyncManager.getInstance().sync();

    mWebView = new WebView(this);
    mWebView.setVisibility(View.VISIBLE);
    mWebView.setFocusable(true);
    mWebView.setFocusableInTouchMode(true);

    // layout is null on a first create, so the container is built once here.
    if (layout == null) {
      layout = new FrameLayout(this);
      layout.setFocusable(true);
      layout.setFocusableInTouchMode(true);
    }
    layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
    // These params replace those given to addView above, so the intent's margins, each defaulting
    // to 0, take effect.
    FrameLayout.LayoutParams webViewParams =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
    webViewParams.setMargins(intent.getIntExtra("margin_left", 0),
        intent.getIntExtra("margin_top", 0), intent.getIntExtra("margin_right", 0),
        intent.getIntExtra("margin_bottom", 0));
    mWebView.setLayoutParams(webViewParams);

    mWebView.setWebChromeClient(new WebChromeClient());
    mWebView.setWebViewClient(new WebViewClient() {

      // Returns false only for URLs on the opened page's host whose text contains /img/, /static/
      // or help/opinion. So same-host /static/app.js stays, while same-host /home or any URL on
      // another host finishes the activity.
      boolean isFinishUrl(String url) {
        // Only the opened page's own host may stay, since the page can call Unity.
        if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(buildUrl).getHost())
            && (url.indexOf("/img/") >= 0 ||  url.indexOf("/static/") >= 0 ||  url.indexOf("help/opinion") >= 0)) {
          return false;
        } else {
          return true;
        }
      }

      // Returning true cancels the navigation while the activity finishes.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (isFinishUrl(url)) {
          WebViewActivity.this.finish();
          return true;
        } else {
          return false;
        }
      }

      // Also checked for every subresource, so a page that loads any script, image or frame from
      // outside the allowed paths closes the activity.
      @Override public void onLoadResource(WebView view, String url) {
        if (isFinishUrl(url)) {
          WebViewActivity.this.finish();
          return;
        }
        super.onLoadResource(view, url);
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (isFinishUrl(url)) {
          WebViewActivity.this.finish();
          return;
        }
        super.onPageStarted(view, url, favicon);
      }
    });

    webviewPluginInterface = new WebViewPluginInterface(intent.getStringExtra("gameobject"));
    mWebView.addJavascriptInterface(webviewPluginInterface, "Unity");

    WebSettings webSettings = mWebView.getSettings();
    webSettings.setSupportZoom(false);
    webSettings.setJavaScriptEnabled(true);

    webSettings.setPluginState(WebSettings.PluginState.ON);
    mWebView.loadUrl(buildUrl);

    // The transparent full-size button sits in frameLayout beneath layout, which holds the
    // WebView. Where the WebView's margins leave space, taps reach the button and close the view.
    RelativeLayout relativeLayout = new RelativeLayout(this);
    FrameLayout frameLayout = new FrameLayout(this);
    Button btn = new Button(this);
    btn.setBackgroundColor(Color.argb(0, 0, 0, 0));
    btn.setAlpha(0);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        closeWebView();
      }
    });
    frameLayout.addView(btn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
    relativeLayout.addView(frameLayout,
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    frameLayout.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    this.setContentView(relativeLayout);

    layout.requestFocus();
    mWebView.requestFocus();

    super.onCreate(savedInstanceState);
  }

  /**
   * Sends "closewindow" to the GameObject through the same CallFromJS path the page uses, then
   * finishes.
   */
  void closeWebView() {
    webviewPluginInterface.call("closewindow");
    finish();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      closeWebView();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
  }

  /**
   * Forwards the change to the Unity player of the current activity, which must be a
   * StartActivity, so Unity keeps track of rotation while this activity covers it.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    StartActivity activity = (StartActivity) UnityPlayer.currentActivity;
    activity.mUnityPlayer.configurationChanged(newConfig);
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so getIntent returns the newest one. onCreate does not run again,
    // so the page shown stays the same.
    setIntent(intent);
  }

}
