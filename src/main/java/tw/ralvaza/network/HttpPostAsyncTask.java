/*
 * Runs one HTTP POST off the UI thread and reports the outcome to an optional listener. The
 * background step sends the stored form fields and cookies through HTTP.post; a response string
 * goes to onReceiveResponse, and a null result or other failure reported through handleError goes
 * to onReceiveError. Both callbacks carry this task, so a listener can read its tag.
 */
package tw.ralvaza.network;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;

import tw.ralvaza.config.Config;
import tw.ralvaza.util.HTTP;

public class HttpPostAsyncTask extends BetterAsyncTask<Void, Void, String> {

	/**
	 * Caller-chosen number returned by getTag, letting one listener tell several tasks apart.
	 */
	private int tag;
	private HttpRequestListener listener;
	private String url;
	private List<NameValuePair> postData;
	private List<String> cookies;

	public void setListener(HttpRequestListener listener) {
		this.listener = listener;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public HttpPostAsyncTask(Context context, String url,
			List<NameValuePair> postData) {
		super(context);
		this.url = url;
		this.postData = postData;
		// Cookies are built from the app Config here; the other constructor takes them as given.
		this.cookies = HTTP.createCookies(new Config(context));
	}

	public HttpPostAsyncTask(Context context, String url,
			List<NameValuePair> postData, List<String> cookies) {
		super(context);
		this.url = url;
		this.postData = postData;
		this.cookies = cookies;
	}

	@Override
	protected String doCheckedInBackground(Context context, Void... params)
			throws Exception {
		super.doCheckedInBackground(context, params);

		String result = HTTP.post(url, postData, cookies);
		if (result == null) {
			throw new Exception();
		}
		return result;
	}

	@Override
	protected void after(Context context, String result) {
		if (listener != null) {
			listener.onReceiveResponse(this, result);
		}
	}

	@Override
	protected void handleError(Context context, Exception e) {
		if (listener != null) {
			listener.onReceiveError(this, e);
		}
	}
}
