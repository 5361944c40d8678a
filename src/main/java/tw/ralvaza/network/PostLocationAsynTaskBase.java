package tw.ralvaza.network;

import android.content.Context;
import android.location.Location;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

import tw.ralvaza.config.Config;
import tw.ralvaza.util.HTTP;

/**
 * Posts the form that getPostData builds from the locations. As in HttpPostAsyncTask, a failed
 * post reaches handleError and an answer reaches after.
 */
public abstract class PostLocationAsynTaskBase extends BetterAsyncTask<Void, Void, String> {

	private String url;
	private HashMap<String, Location> locations;

	public PostLocationAsynTaskBase(Context context, String url, HashMap<String, Location> locations) {
		super(context);
		this.url = url;
		this.locations = locations;
	}

	protected abstract List<NameValuePair> getPostData();

	protected HashMap<String, Location> getLocations() {
		return locations;
	}

	@Override
	protected String doCheckedInBackground(Context context, Void... params) throws Exception {
		String result = HTTP.post(url, getPostData(), HTTP.createCookies(new Config(context)));
		if (result == null) {
			throw new Exception("post failed: " + url);
		}
		return result;
	}
}
