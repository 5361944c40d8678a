/*
 * Single-method callback that takes one result string.
 */
package tw.ralvaza.network;

public interface PostLocationAsGuestAsyncTaskDelegate {

	public void onPostLocationAsGuest(String result);

}
