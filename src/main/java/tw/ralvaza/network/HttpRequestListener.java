/*
 * Callback pair for HttpPostAsyncTask: one for a response body, one for failures.
 */
package tw.ralvaza.network;

public interface HttpRequestListener {
	public void onReceiveError(HttpPostAsyncTask task, Exception e);

	public void onReceiveResponse(HttpPostAsyncTask task, String response);
}
