/*
 * Callback that PostLocationAsyncTask invokes with the server reply, or with null on failure.
 */
package tw.ralvaza.network;

public interface PostLocationAsyncTaskDelegate {

	public void onPostLocation(String result);

}
