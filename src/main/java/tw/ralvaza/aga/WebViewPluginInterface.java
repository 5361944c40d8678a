/*
 * Exposed to page JavaScript as the Unity object; each call forwards its string to the
 * GameObject's CallFromJS method.
 */
package tw.ralvaza.aga;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

class WebViewPluginInterface {
  private String mGameObject;

  public WebViewPluginInterface(String gameObject) {
    mGameObject = gameObject;
  }

  @SuppressWarnings("unused") @JavascriptInterface public void call(String message) {
    UnityPlayer.UnitySendMessage(mGameObject, "CallFromJS", message);
  }
}
