/*
 * Blocking form POST helper on Apache HttpClient. createCookies splits the stored Config cookie
 * string into trimmed pairs, and post sends a UTF-8 form with those pairs in a single header,
 * returning the body or null. Each call makes its own client and shuts it down afterwards.
 */
package tw.ralvaza.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import tw.ralvaza.config.Config;

public class HTTP {

	private static final String TAG = "HTTP";

	public static List<String> createCookies(Config config) {
		List<String> cookies = new ArrayList<String>();
		// "a=1; ;b=2" gives ["a=1", "b=2"]; an empty stored cookie splits into one empty piece,
		// which is dropped, so the list is empty.
		for (String cookie : config.getCookie().split(";")) {
			if (!cookie.trim().isEmpty()) {
				cookies.add(cookie.trim());
			}
		}
		return cookies;
	}

	/**
	 * Sends the form as UTF-8 with the cookies in one Cookie header.
	 *
	 * @return the body of a 2xx answer, or null when the request failed or the status was another
	 */
	public static String post(String url, List<NameValuePair> postData, List<String> cookies) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			if (cookies != null && !cookies.isEmpty()) {
				httpPost.setHeader("Cookie", String.join("; ", cookies));
			}
			HttpResponse response = client.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status is checked, so an error answer is consumed too;
			// an answer with no entity counts as an empty body.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			// Integer division keeps the hundreds digit: 204 gives 2 and is returned, 302 gives 3
			// and yields null.
			if (status / 100 != 2) {
				Util.eLog(TAG, "post " + url + " status " + status);
				return null;
			}
			return body;
		} catch (IOException | IllegalArgumentException e) {
			Util.eLog(TAG, "post " + url + " " + e);
			return null;
		} finally {
			// Runs on success, failure and early return alike, releasing the connections of this
			// call's client.
			client.getConnectionManager().shutdown();
		}
	}
}
