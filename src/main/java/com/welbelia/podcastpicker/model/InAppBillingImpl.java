/*
 * Sells and restores one one-time in-app product that unlocks the pro version, using Google Play
 * Billing. Call init first: it builds the client and connects, and once setup succeeds
 * queryPurchases runs. Its listener verifies owned purchases and, if pro is still not unlocked,
 * loads the product details that startPurchase needs to launch the purchase UI. Results of a
 * purchase arrive in onPurchasesUpdated, which verifies again, saves the pro flag to global
 * settings, acknowledges the purchase, notifies the listener and shows a toast. The shared state
 * is isSetup, proDetails and isProVersion, all written from asynchronous billing callbacks.
 */
package com.welbelia.podcastpicker.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.R;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingImpl implements PurchasesUpdatedListener {

	private static final String TAG = "InAppBillingImpl";

	/**
	 * Compared case-insensitively against product ids returned by Play, both when reading details
	 * and when verifying purchases.
	 */
	private static final String proId = "podcast_picker_pro";

	/**
	 * Starts from the constructor value and is only ever set to true, in verifyPurchases; nothing
	 * here clears it.
	 */
	private boolean isProVersion;

	/**
	 * True only between a successful setup callback and a disconnect; queryPurchases does nothing
	 * while it is false.
	 */
	private boolean isSetup = false;

	/**
	 * Set by startPurchase and called only when a purchase update ends with isProVersion true.
	 */
	private InAppBillingListener iabListener;

	private BillingClient billingClient;
	/**
	 * Kept from init so onPurchasesUpdated can show its toast.
	 */
	private Context context;

	// sku details as retrieved from Google Play
	private ProductDetails proDetails;

	/**
	 * Both are read from string resources on the first startPurchase call and reused after that.
	 */
	private String msgSuccess;
	private String msgCancelled;

	// Listener to handle the response from query purchases
	private final PurchasesResponseListener purch_listener = (result, purchases) -> {
		// On a non-OK result nothing changes. Product details are only fetched when no owned pro
		// purchase was found, because they are needed only to sell the upgrade.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			verifyPurchases(purchases);

			if (!isProVersion) {
				readUpgradePrice();
			}
		}
	};

	// Listener to handle the response from query sku details
	private final ProductDetailsResponseListener details_listener = (result, productDetailsList) -> {
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			for (ProductDetails pDetails : productDetailsList) {

				// Other product ids in the list are ignored; if several entries match, the last
				// one is kept.
				if (pDetails.getProductId().equalsIgnoreCase(proId)) {
					proDetails = pDetails;
				}
			}
		}
	};

	/**
	 * The flag given here counts as pro without any billing query. The billing client exists only
	 * after init.
	 */
	public InAppBillingImpl(boolean isProVersion) {
		this.isProVersion = isProVersion;
	}

	/**
	 * Fetch upgrade Price
	 */
	private void readUpgradePrice() {
		// Asks for exactly one INAPP product. The answer reaches details_listener asynchronously,
		// so proDetails stays null until then.
		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
		productList.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductType(BillingClient.ProductType.INAPP)
				.setProductId(proId)
				.build());

		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(productList)
						.build();

		billingClient.queryProductDetailsAsync(
				queryProductDetailsParams,
				details_listener);
	}

	/**
	 * Verify validity of purchase
	 * @param purchases List of purchases
	 */
	private void verifyPurchases(List<Purchase> purchases) {
		// A purchase counts only if its first product id matches and its state is PURCHASED. For
		// example, ["podcast_picker_pro"] in PENDING state leaves isProVersion unchanged until a
		// later update reports PURCHASED.
		for (Purchase purchase : purchases) {

			List<String> purchasedSkus = purchase.getProducts();

			if ( (purchasedSkus.size() > 0) &&
					(purchasedSkus.get(0).equalsIgnoreCase(proId)) &&
					(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) ) {

				// The flag is saved whatever the acknowledgement below returns; a failed
				// acknowledgement is only logged.
				PodcastPickerApp.globalSettings.setIsProVersion(true);
				PodcastPickerApp.globalSettings.save();

				isProVersion = true;

				// Acknowledge purchase
				if (!purchase.isAcknowledged()) {
					AcknowledgePurchaseParams acknowledgePurchaseParams =
							AcknowledgePurchaseParams.newBuilder()
									.setPurchaseToken(purchase.getPurchaseToken())
									.build();
					billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
						int responseCode = billingResult.getResponseCode();
						if (responseCode != BillingClient.BillingResponseCode.OK) {
							Log.e(TAG, "Failed to acknowledge purchase with response code: "
								+ responseCode);
						}
					});
				}
			}
		}
	}

	public String getUpgradePrice() {
		// Returns the localized formatted price of the one-time offer, or an empty string when the
		// product has no such offer.
		ProductDetails.OneTimePurchaseOfferDetails offerDetails = proDetails.getOneTimePurchaseOfferDetails();
		return (offerDetails != null) ? offerDetails.getFormattedPrice() : "";
	}

	public void init(Context context) {
		this.context = context;

        // enablePendingPurchases lets pending purchases be delivered; verifyPurchases ignores them
        // until they reach PURCHASED.
        billingClient = BillingClient
				.newBuilder(context)
				.enablePendingPurchases()
				.setListener(this)
				.build();

		// The connection completes asynchronously, so setup state and the first purchase query
		// happen only inside this callback.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					isSetup = true;
					queryPurchases();
				} else {
					Log.e(TAG, "Billing setup finished with error: " + billingResult.getResponseCode());
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Dropping the details makes startPurchase log and return until readUpgradePrice
				// loads them again.
				isSetup = false;
				proDetails = null;
			}
		});
	}

	public boolean isBillingSetup() {
		return isSetup;
	}

	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
		// Purchase was cancelled or failed to be verified
		String msg = msgCancelled;

		int responseCode = billingResult.getResponseCode();

		if (responseCode == BillingClient.BillingResponseCode.OK) {
			// An OK result with a null list keeps the cancelled message.
			if (purchases != null) {
				// verify purchase
				verifyPurchases(purchases);
				if (isProVersion) {
					msg = msgSuccess;

					if (iabListener != null) {
						iabListener.onPurchaseSucceeded();
					}
				}
			}
		} else {
			Log.e(TAG, "Purchase failed with response code: " + responseCode);
		}

		// A toast is shown for every update, including user cancellation and errors.
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public void queryPurchases() {
		// Before setup succeeds the client cannot be queried, so the call is silently skipped.
		if (!isSetup) {
			return;
		}

		QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.ProductType.INAPP)
				.build();

		billingClient.queryPurchasesAsync(
			queryPurchasesParams, purch_listener);
	}

	/**
	 * The returned flag reflects purchases verified so far; the query started here updates it only
	 * when its listener runs later.
	 */
	public boolean restorePurchase() {
		queryPurchases();

		return isProVersion;
	}

	public void startPurchase(final Activity activity, InAppBillingListener iabListener) {
		this.iabListener = iabListener;

		// Both messages are loaded together, so checking one of them is enough.
		if (msgSuccess == null) {
			msgSuccess = activity.getString(R.string.upgradeThankYou);
			msgCancelled = activity.getString(R.string.upgradeFailedMsg);
		}

		// proDetails is present only after readUpgradePrice has answered and no disconnect has
		// happened since.
		if (proDetails != null) {
			List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
			productDetailsParamsList.add(
					BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(proDetails)
							.build());

			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productDetailsParamsList)
					.build();

			// This result only says whether the purchase UI could start; the outcome of the
			// purchase arrives later in onPurchasesUpdated.
			BillingResult billingResult =
					billingClient.launchBillingFlow(activity, billingFlowParams);

			int responseCode = billingResult.getResponseCode();
			if (responseCode != BillingClient.BillingResponseCode.OK) {
				Log.e(TAG, "Could not start purchase - response code: " + responseCode);
			}
		} else {
			Log.e(TAG, "Could not start purchase - no sku details available");
		}
	}
}
