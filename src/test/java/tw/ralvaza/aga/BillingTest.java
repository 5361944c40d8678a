/*
 * Exercises in-app purchase flows from confirmation dialog to Unity message.
 * InAppBillingHelper.requestMarket shows a dialog, and its positive button starts the purchase.
 * The deposit helper then posts the purchase to the game server, and the outcome reaches Unity as
 * an OnCompletePurchase message. IabHelper's static controls decide whether the next purchase is
 * paid and what is owned. GameServer.failPosts makes that many posts fail, which lets the tests
 * cover retries, kept undeposited purchases and restoring them.
 */
package tw.ralvaza.aga;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tw.ralvaza.host.GameServer;
import tw.ralvaza.iab.IabHelper;
import tw.ralvaza.iab.Purchase;
import tw.ralvaza.iab.SkuDetails;

public class BillingTest extends AppTestCase {

	/**
	 * The item most tests buy; its dialogs name it as 10 Jewels.
	 */
	private static final String SKU = "tw.ralvaza.aga.jewel10";

	@Test
	public void unpaidPurchaseEndsWithErrorAndCanRunAgain() throws Exception {
		launch();
		InAppBillingHelper.requestMarket(SKU, "hash");
		assertTrue(dialogMessage().contains("10 Jewels"));
		click(AlertDialog.BUTTON_POSITIVE);
		// The purchase and its server calls run on AsyncTask threads, so settle comes before any
		// dialog is read.
		settle();
		assertEquals(activity.getString(R.string.network_purchase_error), dialogMessage());
		// An empty argument reports a purchase that ended without a server answer.
		// completedPurchase skips these.
		assertTrue(sent("NativeReceiver OnCompletePurchase "));
		// The terms dialog appearing again shows the failed attempt left no purchase marked as
		// running.
		InAppBillingHelper.requestMarket(SKU, "hash");
		assertEquals(activity.getString(R.string.dialog_title_terms_conditions), dialogTitle());
	}

	@Test
	public void paidPurchaseIsDepositedConsumedAndReported() throws Exception {
		launch();
		// Without this the purchase ends unpaid, as in the test above.
		IabHelper.payNextPurchase();
		InAppBillingHelper.requestMarket(SKU, "hash");
		click(AlertDialog.BUTTON_POSITIVE);
		settle();
		JSONObject grant = new JSONObject(completedPurchase());
		// The tests treat status 0 in the server's JSON as a granted deposit.
		assertEquals(0, grant.getInt("status"));
		assertEquals(SKU, grant.getString("item_id"));
		assertEquals(activity.getString(R.string.launcher_name), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.notification_purchase_title), dialogMessage());
		// An empty undeposited list shows nothing is held back for restore.
		assertTrue(new ColoplDepositHelper(activity).getUndepositedPurchase().isEmpty());
	}

	@Test
	public void depositRetriedTwiceStillSucceeds() throws Exception {
		launch();
		// Two failed posts still end in a granted deposit.
		GameServer.failPosts(2);
		IabHelper.payNextPurchase();
		InAppBillingHelper.requestMarket(SKU, "hash");
		click(AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals(0, new JSONObject(completedPurchase()).getInt("status"));
	}

	@Test
	public void failedDepositIsKeptAndRestored() throws Exception {
		launch();
		// With three failed posts the purchase gives up. Together with the test above, this pins
		// the tolerance at two failures but not three.
		GameServer.failPosts(3);
		IabHelper.payNextPurchase();
		InAppBillingHelper.requestMarket(SKU, "hash");
		click(AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals(activity.getString(R.string.network_error_occurred), dialogMessage());
		// The paid purchase is kept as undeposited so a later restore can post it.
		assertEquals(1, new ColoplDepositHelper(activity).getUndepositedPurchase().size());

		// Restore offers the kept purchase in a dialog naming the item. Confirming posts it again,
		// and the server now accepts posts.
		InAppBillingHelper.restorePurchasedItem(true);
		idle();
		assertTrue(dialogMessage().contains("10 Jewels"));
		click(AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals(0, new JSONObject(completedPurchase()).getInt("status"));
		assertTrue(new ColoplDepositHelper(activity).getUndepositedPurchase().isEmpty());
	}

	@Test
	public void restoreWithNothingOwnedSaysSo() {
		launch();
		// With an empty payload the owned purchase counts as nothing to restore. Unity is still
		// told the purchase finished, with an empty argument.
		IabHelper.addOwnedPurchase(SKU, "");
		InAppBillingHelper.restorePurchasedItem(true);
		idle();
		assertEquals(activity.getString(R.string.payment_no_purchased_item_message), dialogMessage());
		assertTrue(sent("NativeReceiver OnCompletePurchase "));
	}

	@Test
	public void promotionPurchaseIsSkippedWhenBuyingButOfferedOnRestore() {
		launch();
		String promo = "tw.ralvaza.aga.promo_jewel";
		// An owned purchase with a payload under another SKU does not block a new purchase; the
		// terms dialog still appears.
		IabHelper.addOwnedPurchase(promo, "payload");
		IabHelper.addSkuDetails(new SkuDetails(promo, "NT$0", "Promo jewels", ""));
		InAppBillingHelper.requestMarket(SKU, "hash");
		assertEquals(activity.getString(R.string.dialog_title_terms_conditions), dialogTitle());
		click(AlertDialog.BUTTON_NEGATIVE);
		InAppBillingHelper.restorePurchasedItem(false);
		idle();
		// Restore offers that purchase under the recovery title, with the title from its
		// SkuDetails.
		assertEquals(activity.getString(R.string.dialog_title_terms_recovery), dialogTitle());
		assertTrue(dialogMessage().contains("Promo jewels"));
	}

	@Test
	public void alreadyDepositedPurchaseNoLongerOwnedShowsDelay() throws Exception {
		launch();
		ColoplDepositHelper deposit = new ColoplDepositHelper(activity);
		final ColoplDepositHelper.PrepareResult[] prepared = new ColoplDepositHelper.PrepareResult[1];
		// The payload from prepare is the one the server accepts. The owned purchase is built with
		// it so the first post is valid.
		deposit.prepareDepositAsync(SKU, result -> prepared[0] = result);
		settle();
		Purchase purchase = IabHelper.addOwnedPurchase(SKU, prepared[0].getPayload());
		// Slot 0 holds the first post's answer, slot 1 the answer after consuming.
		final ColoplDepositHelper.PostDepositResult[] posted = new ColoplDepositHelper.PostDepositResult[2];
		deposit.postDepositAsync(purchase, result -> posted[0] = result);
		settle();
		assertTrue(posted[0].isValidStatusCode());
		// Consuming removes the purchase from what is owned, so posting the same purchase again is
		// answered as already cancelled.
		new IabHelper(activity, "").consumeAsync(purchase, (p, r) -> { });
		deposit.postDepositAsync(purchase, result -> posted[1] = result);
		settle();
		assertTrue(posted[1].isAlreadyCancelled());

		// Putting the purchase back as undeposited makes restore post it once more. The cancelled
		// answer ends in the delay message and removes it from the list.
		deposit.addUndepositedPurchase(purchase);
		InAppBillingHelper.restorePurchasedItem(false);
		idle();
		click(AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals(activity.getString(R.string.network_purchase_delay), dialogMessage());
		assertTrue(deposit.getUndepositedPurchase().isEmpty());
	}

	@Test
	public void depositWithUnknownPayloadIsRefused() throws Exception {
		launch();
		// A payload no prepare call produced.
		Purchase purchase = IabHelper.addOwnedPurchase(SKU, "made-up");
		final ColoplDepositHelper.PostDepositResult[] posted = new ColoplDepositHelper.PostDepositResult[1];
		new ColoplDepositHelper(activity).postDepositAsync(purchase, result -> posted[0] = result);
		settle();
		// getSuccess only says the server answered. The answer itself is neither valid nor already
		// cancelled.
		assertTrue(posted[0].getSuccess());
		assertFalse(posted[0].isValidStatusCode());
		assertFalse(posted[0].isAlreadyCancelled());
	}

	@Test
	public void priceListHasOneEntryPerItem() throws Exception {
		launch();
		IabHelper.addSkuDetails(new SkuDetails("tw.ralvaza.aga.jewel50", "NT$150", "50 Jewels", "A pile of jewels"));
		InAppBillingHelper.getSkuDetails();
		// The price list is the last recorded message, read with no idle or settle, so
		// getSkuDetails sends it before returning.
		String message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		assertTrue(message.startsWith("ShopReceiver ReceiveItemPriceData "));
		JSONArray items = new JSONObject(message.substring("ShopReceiver ReceiveItemPriceData ".length())).getJSONArray("ItemList");
		// One entry for each AppConsts.itemCodeId code. Index 0 has no details here and comes out
		// as an empty object, while index 1 carries jewel50's price.
		assertEquals(AppConsts.itemCodeId.length, items.length());
		assertEquals(0, items.getJSONObject(0).length());
		assertEquals("NT$150", items.getJSONObject(1).getString("price"));
	}

	/** The first OnCompletePurchase that carries the server's answer. */
	private static String completedPurchase() {
		// Only messages whose argument starts with { carry the server's JSON. If there are none,
		// the test fails and prints every message.
		for (String message : UnityPlayer.messages) {
			if (message.startsWith("NativeReceiver OnCompletePurchase {")) {
				return message.substring("NativeReceiver OnCompletePurchase ".length());
			}
		}
		fail("no purchase completed: " + UnityPlayer.messages);
		return null;
	}
}
