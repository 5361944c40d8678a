/*
 * Runs WebViewActivity under Robolectric with an intent carrying a url, a cookie string and a
 * gameobject name, then inspects the WebView it builds. The first test checks several things: the
 * cookie reaches CookieManager for the url's host, the url is loaded, the "Unity" JavaScript
 * interface relays a call as "<gameobject> CallFromJS <argument>", and Back sends "closewindow"
 * and finishes the activity. The second checks that the page's WebViewClient keeps same-host links
 * in place and finishes the activity on a link to another host.
 */
package tw.ralvaza.aga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WebViewActivityTest extends AppTestCase {

	@Test
	public void pageLoadsWithCookiesAndTalksToUnity() throws Exception {
		launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("url", "http://publisher.example/help/opinion").putExtra("cookie", "sid=1;lang=zh")
				.putExtra("gameobject", "WebView");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// The cookie extra "sid=1;lang=zh" must be stored under the host taken from the url, not
		// under the full url.
		assertTrue(CookieManager.getInstance().getCookie("publisher.example").contains("sid=1"));
		WebView web = find(page.getWindow().getDecorView());
		assertEquals("http://publisher.example/help/opinion", shadowOf(web).getLastLoadedUrl());
		Object unity = shadowOf(web).getJavascriptInterface("Unity");
		// The test cannot see the interface object's type, so it calls the one-String "call"
		// method by reflection.
		unity.getClass().getMethod("call", String.class).invoke(unity, "hello");
		assertTrue(sent("WebView CallFromJS hello"));
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(sent("WebView CallFromJS closewindow"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void onlyThePagesOwnHostStays() {
		launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("url", "http://publisher.example").putExtra("cookie", "sid=2").putExtra("gameobject", "WebView");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertTrue(CookieManager.getInstance().getCookie("publisher.example").contains("sid=2"));
		WebViewClient client = shadowOf(find(page.getWindow().getDecorView())).getWebViewClient();
		// Returning false lets the WebView load the link itself. The view argument is null here,
		// so this relies on the client deciding from the url alone.
		assertFalse(client.shouldOverrideUrlLoading(null, "http://publisher.example/static/a.html"));
		assertFalse(page.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(null, "http://other.example/static/a.html"));
		assertTrue(page.isFinishing());
	}

	/**
	 * Searches the tree depth first, in child order, and returns the first WebView it meets, or
	 * null if there is none.
	 */
	private static WebView find(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
