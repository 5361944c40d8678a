/*
 * Posts one location, chosen from the locations map held by the base class, as a single encoded
 * form field, and hands the outcome to a delegate. Success passes the response text and any error
 * passes null, so the delegate must treat null as failure.
 */
package tw.ralvaza.network;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import tw.ralvaza.util.LocationUtil;

public class PostLocationAsyncTask extends PostLocationAsynTaskBase {

	PostLocationAsyncTaskDelegate mDelegate;

	public PostLocationAsyncTask(Context context, String url, HashMap<String, Location> locations) {
		super(context, url, locations);
	}

	@Override
	protected List<NameValuePair> getPostData() {
		// The encoder takes a list, so the one chosen location is wrapped in a one-element list.
		ArrayList<Location> single_location_array = new ArrayList<Location>();
		Location loc = LocationUtil.getMostAccurateLocation(getLocations());
		single_location_array.add(loc);
		String encrypted_location = LocationUtil
				.getEncryptedLocations(single_location_array);
		List<NameValuePair> postData = new ArrayList<NameValuePair>(1);
		postData.add(new BasicNameValuePair("location", encrypted_location));
		return postData;
	}

	@Override
	protected void after(Context context, String result) {
		// Neither callback checks for null, so setDelegate must be called before the task
		// finishes.
		mDelegate.onPostLocation(result);
	}

	@Override
	protected void handleError(Context context, Exception e) {
		mDelegate.onPostLocation(null);
	}
	
	public void setDelegate(PostLocationAsyncTaskDelegate delegate) {
		mDelegate = delegate;
	}
	
	public PostLocationAsyncTaskDelegate getDelegate() {
		return mDelegate;
	}
}
