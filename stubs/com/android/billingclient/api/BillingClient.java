// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library): a plain local billing service,
// not Google Play. Nothing has been bought here: it connects, knows the product podcast_picker_pro with its price, owns no
// purchases, and every purchase flow ends as cancelled by the user. Answers arrive later on the main thread, as from Play.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    // The one product this service sells, and its price in the default locale's currency.
    private static final String PRO_PRODUCT_ID = "podcast_picker_pro";
    private static final double PRO_PRICE = 2.99;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    /** No purchases of any type are owned here. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (PRO_PRODUCT_ID.equals(product.productId) && ProductType.INAPP.equals(product.productType)) {
                details.add(new ProductDetails(product.productId, NumberFormat.getCurrencyInstance().format(PRO_PRICE)));
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /** Starts the flow, which the user cancels: the listener then gets USER_CANCELED and no purchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.productDetailsParamsList.isEmpty() || params.productDetailsParamsList.get(0).productDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = (params.purchaseToken != null && !params.purchaseToken.isEmpty())
                ? BillingResponseCode.OK : BillingResponseCode.DEVELOPER_ERROR;
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(code)));
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /** Pending purchases are always allowed here. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
            }
            return new BillingClient(listener);
        }
    }
}
