/*
 * Bridges Unity's shop screen and the in-app billing helper through static state, so init must run
 * first: it stores the IabHelper and StartActivity that every later call uses. requestMarket
 * records the product name, id and user hash, then hands the purchase to the activity. The product
 * id is also written through NetworkHelper, so getProductId returns the stored value.
 * sendInventoryToUnity and getSkuDetails both turn the AppConsts.itemCodeId list into one JSON
 * message for Unity's ShopReceiver object.
 */
package tw.ralvaza.aga;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.ralvaza.iab.IabException;
import tw.ralvaza.iab.IabHelper;
import tw.ralvaza.iab.IabResult;
import tw.ralvaza.iab.Inventory;
import tw.ralvaza.iab.SkuDetails;
import tw.ralvaza.util.Util;

public class InAppBillingHelper {
    
    private static final String TAG = "InAppBillingHelper";
    
    /**
     * Null until init runs; getSkuDetails dereferences it directly.
     */
    public static IabHelper mHelper = null;

    public static StartActivity activity = null;
    
    public static String productName;
    
    public static String userIdHash;
    public static String paymentReturnUrl;
    
    private static String productId;
    
    public static void init(IabHelper helper, StartActivity a) {
        mHelper = helper;
        mHelper.enableDebugLogging(false);
        activity = a;
        Util.dLog(TAG, "  " + (activity == null));
    }

    public static void requestMarket(String id, String hash){
        Util.dLog(TAG, "productId: " + id + ", userIdHash: " + hash);
        
        // All three fields are set before inappbillingStart is called, so they hold this request's
        // values when the activity's flow begins.
        productName = AppConsts.getProductNameById(id, activity);
        setProductId(id);
        userIdHash = hash;

        activity.inappbillingStart();
    }
    
    public static void restorePurchasedItem(boolean onlyTokenClear) {
        activity.restoreInventory(onlyTokenClear);
    }
    
    public static void setProductId(String pId) {
        productId = pId;
        NetworkHelper.setSharedString("productId", pId);
    }

    /**
     * Reads shared storage instead of returning the field, so an id set before a restart is still
     * found; the field is refreshed as a side effect.
     */
    public static String getProductId() {
        productId = NetworkHelper.getSharedString("productId");
        return productId;
    }

    /**
     * Builds {"ItemList":[...]} with one entry per itemCodeId, in that order, so Unity can match
     * entries by index. An id the inventory lacks yields an empty object: three ids with only the
     * second known give [{}, {sku,...}, {}].
     */
    public static void sendInventoryToUnity(Inventory inventory) {
        JSONArray itemArray = new JSONArray();
        for (int i = 0; i < AppConsts.itemCodeId.length; i++) {

            SkuDetails sku = inventory.getSkuDetails(AppConsts.itemCodeId[i]);

            JSONObject product = new JSONObject();

            if (sku != null) {
                try {
                    product.put("sku", sku.getSku());
                    product.put("price", sku.getPrice());
                    product.put("title", sku.getTitle());
                    product.put("description", sku.getDescription());

                } catch (JSONException e) {
                    // A failed put still adds the partly filled object below, which keeps the list
                    // aligned with itemCodeId.
                    e.printStackTrace();
                }
            }

            itemArray.put(product);
        }

        JSONObject skuJsonToUnity = new JSONObject();
        try {
            skuJsonToUnity.put("ItemList", itemArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage("ShopReceiver", "ReceiveItemPriceData", skuJsonToUnity.toString());
    }

    /**
     * Produces the same JSON as sendInventoryToUnity, but from an asynchronous query whose
     * listener runs when it ends. A failed query returns without messaging Unity, so the shop
     * receives nothing rather than an empty list.
     */
    public static void getSkuDetails() throws IabException {
        List<String> moreSkus = Arrays.asList(AppConsts.itemCodeId);

        mHelper.queryInventoryAsync(true, moreSkus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    return;
                }

                JSONArray itemArray = new JSONArray();
                for (int i = 0; i < AppConsts.itemCodeId.length; i++) {

                    SkuDetails sku = inventory.getSkuDetails(AppConsts.itemCodeId[i]);

                    JSONObject product = new JSONObject();

                    if (sku != null) {
                        try {
                            product.put("sku", sku.getSku());
                            product.put("price", sku.getPrice());
                            product.put("title", sku.getTitle());
                            product.put("description", sku.getDescription());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    itemArray.put(product);
                }

                JSONObject skuJsonToUnity = new JSONObject();
                try {
                    skuJsonToUnity.put("ItemList", itemArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UnityPlayer.UnitySendMessage("ShopReceiver", "ReceiveItemPriceData", skuJsonToUnity.toString());
            }
        });
    }
}
