/*
 * The two deposit calls each build a form, send it with post to NetworkHelper.getHost() plus a
 * path, and report to their listener once the HttpPostAsyncTask answers or fails. The undeposited
 * store is a JSON array text under one preferences key, matched by the purchase's original JSON. A
 * purchase given to addUndepositedPurchase stays there until a post of it gets status 0 or 1, so
 * getUndepositedPurchase is what a caller can retry from. Every read and write goes through
 * readUndeposited and writeUndeposited, which reread the whole array each time.
 */
package tw.ralvaza.aga;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.ralvaza.iab.Purchase;
import tw.ralvaza.network.HttpPostAsyncTask;
import tw.ralvaza.network.HttpRequestListener;
import tw.ralvaza.util.Util;

/**
 * Talks to the game server at NetworkHelper.getHost() about deposits: prepare asks for the store
 * item and a payload for a product, post hands a paid purchase over so the server grants it.
 * Answers are JSON with a "status": 0 granted or ready, 1 already deposited, anything else an
 * error. Purchases not yet granted are kept in SharedPreferences until a post succeeds.
 */
public class ColoplDepositHelper {

	private static final String TAG = "ColoplDepositHelper";
	private static final String PATH_PREPARE = "/deposit/prepare";
	private static final String PATH_POST = "/deposit/post";
	private static final String PREF_FILE_NAME = "ColoplDepositHelper";
	/**
	 * Holds objects with "type", "json" and "signature" strings, at most one per distinct original
	 * purchase JSON.
	 */
	private static final String PREF_KEY_UNDEPOSITED = "undeposited";

	public static final int STATUS_OK = 0;
	public static final int STATUS_ALREADY = 1;

	public interface PrepareDepositFinishedListener {
		void onPrepareDepositFinished(PrepareResult result);
	}

	public interface PostDepositFinishedListener {
		void onPostDepositFinished(PostDepositResult result);
	}

	/**
	 * Its defaults describe a network failure: success false with the generic network error title
	 * and message, which is what an error callback delivers unchanged.
	 */
	public static class PrepareResult {
		private boolean success;
		private String itemId;
		private String payload;
		private int errorTitle = R.string.network_error;
		private int errorMessage = R.string.network_error_occurred;

		public boolean getSuccess() {
			return success;
		}

		public String getItemId() {
			return itemId;
		}

		public String getPayload() {
			return payload;
		}

		/** A string resource id. */
		public int getErrorTitle() {
			return errorTitle;
		}

		/** A string resource id. */
		public int getErrorMessage() {
			return errorMessage;
		}
	}

	public static class PostDepositResult {
		private boolean success;
		/**
		 * -1 means no status was parsed (network error or unusable answer), so neither
		 * isValidStatusCode nor isAlreadyCancelled holds and the purchase stays stored.
		 */
		private int statusCode = -1;
		private Purchase purchase;
		private String json;

		/** True when the server answered with JSON, whatever its status. */
		public boolean getSuccess() {
			return success;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public boolean isValidStatusCode() {
			return statusCode == STATUS_OK;
		}

		/**
		 * True for status 1, which the server uses for a purchase it already took.
		 */
		public boolean isAlreadyCancelled() {
			return statusCode == STATUS_ALREADY;
		}

		public Purchase getPurchase() {
			return purchase;
		}

		/** The server's answer as it came. */
		public String getJSON() {
			return json;
		}
	}

	private Context context;

	public ColoplDepositHelper(Context context) {
		this.context = context;
	}

	public void prepareDepositAsync(String productId, final PrepareDepositFinishedListener listener) {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("product_id", productId));
		// The listener is always called exactly once, from either branch, even when the answer
		// can't be parsed.
		post(PATH_PREPARE, postData, new HttpRequestListener() {
			@Override
			public void onReceiveError(HttpPostAsyncTask task, Exception e) {
				Util.eLog(TAG, "prepare failed " + e);
				listener.onPrepareDepositFinished(new PrepareResult());
			}

			@Override
			public void onReceiveResponse(HttpPostAsyncTask task, String response) {
				PrepareResult result = new PrepareResult();
				try {
					JSONObject json = new JSONObject(response);
					// A missing or non-integer status throws into the catch, so the result keeps
					// the network error strings.
					if (json.getInt("status") == STATUS_OK) {
						result.itemId = json.getString("item_id");
						// If item_id is present but payload is missing, itemId stays set while
						// success remains false.
						result.payload = json.getString("payload");
						result.success = true;
					} else {
						// Only the message changes; the title stays the network error title.
						result.errorMessage = R.string.network_purchase_error;
					}
				} catch (JSONException e) {
					Util.eLog(TAG, "prepare answer " + e);
				}
				listener.onPrepareDepositFinished(result);
			}
		});
	}

	/**
	 * A granted or already deposited purchase leaves the undeposited store.
	 */
	public void postDepositAsync(final Purchase purchase, final PostDepositFinishedListener listener) {
		// The sku is sent as item_id, matching the item_id that prepare returned.
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("item_id", purchase.getSku()));
		postData.add(new BasicNameValuePair("order_id", purchase.getOrderId()));
		postData.add(new BasicNameValuePair("payload", purchase.getDeveloperPayload()));
		postData.add(new BasicNameValuePair("purchase_data", purchase.getOriginalJson()));
		postData.add(new BasicNameValuePair("signature", purchase.getSignature()));
		post(PATH_POST, postData, new HttpRequestListener() {
			@Override
			public void onReceiveError(HttpPostAsyncTask task, Exception e) {
				Util.eLog(TAG, "post failed " + e);
				// The purchase is attached so the caller knows which one failed; nothing is
				// removed from the store.
				PostDepositResult result = new PostDepositResult();
				result.purchase = purchase;
				listener.onPostDepositFinished(result);
			}

			@Override
			public void onReceiveResponse(HttpPostAsyncTask task, String response) {
				PostDepositResult result = new PostDepositResult();
				result.purchase = purchase;
				result.json = response;
				try {
					// success turns true only after an integer status is read, so an answer that
					// is not JSON leaves success false and statusCode -1 while json still holds
					// the raw text.
					result.statusCode = new JSONObject(response).getInt("status");
					result.success = true;
				} catch (JSONException e) {
					Util.eLog(TAG, "post answer " + e);
				}
				// Removal happens before the listener runs, so a listener that calls
				// getUndepositedPurchase no longer sees this purchase; any other status, including
				// -1, keeps it for a later retry.
				if (result.isValidStatusCode() || result.isAlreadyCancelled()) {
					removeUndepositedPurchase(purchase);
				}
				listener.onPostDepositFinished(result);
			}
		});
	}

	public void addUndepositedPurchase(Purchase purchase) {
		JSONArray stored = readUndeposited();
		// Duplicates are found by comparing the original purchase JSON, so adding the same
		// purchase twice stores it once.
		for (int i = 0; i < stored.length(); i++) {
			if (purchase.getOriginalJson().equals(stored.optJSONObject(i).optString("json"))) {
				return;
			}
		}
		try {
			stored.put(new JSONObject()
					.put("type", purchase.getItemType())
					.put("json", purchase.getOriginalJson())
					.put("signature", purchase.getSignature()));
		} catch (JSONException e) {
			Util.eLog(TAG, e.toString());
		}
		// The whole array is rewritten each time, not appended.
		writeUndeposited(stored);
	}

	/**
	 * Each stored entry is rebuilt into a Purchase; an entry missing a field is logged and
	 * skipped, so the list can be shorter than the store.
	 */
	public ArrayList<Purchase> getUndepositedPurchase() {
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		JSONArray stored = readUndeposited();
		for (int i = 0; i < stored.length(); i++) {
			JSONObject entry = stored.optJSONObject(i);
			try {
				purchases.add(new Purchase(entry.getString("type"), entry.getString("json"), entry.getString("signature")));
			} catch (JSONException e) {
				Util.eLog(TAG, e.toString());
			}
		}
		return purchases;
	}

	private void removeUndepositedPurchase(Purchase purchase) {
		JSONArray stored = readUndeposited();
		// Builds a new array without every entry whose json matches, so all copies of that
		// purchase go at once.
		JSONArray kept = new JSONArray();
		for (int i = 0; i < stored.length(); i++) {
			if (!purchase.getOriginalJson().equals(stored.optJSONObject(i).optString("json"))) {
				kept.put(stored.opt(i));
			}
		}
		writeUndeposited(kept);
	}

	private void post(String path, List<NameValuePair> postData, HttpRequestListener listener) {
		// Relies on NetworkHelper.init having run, since getHost reads the context it keeps.
		HttpPostAsyncTask task = new HttpPostAsyncTask(context, NetworkHelper.getHost() + path, postData);
		task.setListener(listener);
		task.execute();
	}

	private JSONArray readUndeposited() {
		try {
			// With nothing stored yet, "[]" gives an empty array.
			return new JSONArray(getPreferences().getString(PREF_KEY_UNDEPOSITED, "[]"));
		} catch (JSONException e) {
			// Unparseable stored text reads as empty, and the next write replaces it.
			return new JSONArray();
		}
	}

	private void writeUndeposited(JSONArray purchases) {
		// commit writes before returning, unlike apply, so the store is on disk before the
		// listener is told.
		getPreferences().edit().putString(PREF_KEY_UNDEPOSITED, purchases.toString()).commit();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	}
}
