/*
 * Stand-in for the in-app billing helper over the Play Store, which can't be had here (a billing
 * service). Its store lives in memory and answers unpaid: setup succeeds, nothing is owned and a
 * purchase flow fails. Only a test's own call adds an owned purchase or SKU details, or lets the
 * next purchase be paid.
 */
package tw.ralvaza.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Owned purchases by token. */
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	private static boolean payNext = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose() {
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * The inventory holds every owned purchase and, when asked, the details of the owned SKUs and
	 * of moreSkus that the store knows.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (Purchase purchase : owned.values()) {
			inventory.addPurchase(purchase);
			if (querySkuDetails && details.containsKey(purchase.getSku())) {
				inventory.addSkuDetails(details.get(purchase.getSku()));
			}
		}
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				if (details.containsKey(sku)) {
					inventory.addSkuDetails(details.get(sku));
				}
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/**
	 * Ends at once: unpaid, the listener gets a failure and no purchase; paid (payNextPurchase), a
	 * new owned purchase carrying the payload.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload, String userIdHash) {
		if (!payNext) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
			return;
		}
		payNext = false;
		Purchase purchase = addOwnedPurchase(sku, payload);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (purchase != null && owned.remove(purchase.getToken()) != null) {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
		} else {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
		}
	}

	/**
	 * No store screen is ever started, so no result belongs to the helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** For tests: the store holds a paid, unconsumed purchase of sku. */
	public static Purchase addOwnedPurchase(String sku, String payload) {
		try {
			String token = UUID.randomUUID().toString();
			String json = new JSONObject()
					.put("orderId", "order." + token)
					.put("productId", sku)
					.put("purchaseToken", token)
					.put("purchaseTime", System.currentTimeMillis())
					.put("developerPayload", payload)
					.toString();
			Purchase purchase = new Purchase("inapp", json, "");
			owned.put(token, purchase);
			return purchase;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** For tests: the store knows this SKU. */
	public static void addSkuDetails(SkuDetails skuDetails) {
		details.put(skuDetails.getSku(), skuDetails);
	}

	/** For tests: the next purchase flow is paid. */
	public static void payNextPurchase() {
		payNext = true;
	}

	/** For tests: the store as on a new device. */
	public static void reset() {
		owned.clear();
		details.clear();
		payNext = false;
	}
}
