/*
 * Part of the billing stand-in (see IabHelper): one purchase as the store reports it, read from its
 * JSON, plus the game server's answer that the app attaches before consuming.
 */
package tw.ralvaza.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads only the order id, SKU, token and payload from the JSON, each an empty string when its key
 * is absent; the game server's answer is set later through setRelutResource.
 */
public class Purchase {

	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String sku;
	private final String token;
	private final String developerPayload;
	private String relutResource;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		orderId = json.optString("orderId");
		sku = json.optString("productId");
		token = json.optString("purchaseToken");
		developerPayload = json.optString("developerPayload");
	}

	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getRelutResource() {
		return relutResource;
	}

	public void setRelutResource(String relutResource) {
		this.relutResource = relutResource;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}
