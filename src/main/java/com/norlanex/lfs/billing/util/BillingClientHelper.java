/*
 * Wraps the Google Play Billing client for one-time in-app products: connecting, buying,
 * consuming, looking up product details and listing owned purchases. startSetup must run first. It
 * builds the client once and starts the connection. Every other operation then calls checkStatus,
 * which throws IllegalStateException until the client is ready and not flagged as disconnected.
 * Purchase and consume results return through this object's own listener methods, which forward
 * them to the single listener stored for that operation. Purchases reported by the purchase and
 * inventory paths are filtered in the same way: the signature must verify against the key given to
 * the constructor, and the state must be PURCHASED.
 */
package com.norlanex.lfs.billing.util;

import android.app.Activity;
import android.util.Log;

import com.norlanex.lfs.crash_report.CrashReport;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * BillingClientHelper
 */
public class BillingClientHelper implements PurchasesUpdatedListener, ConsumeResponseListener {
    private static final String TAG = "LfsBilling";

    /**
     * Null until startSetup and again after dispose; checkStatus treats null as not ready.
     */
    private BillingClient mBillingClient = null;
    /**
     * Set only by the service-disconnected callback and cleared by startSetup and its
     * setup-finished callback, so once it turns true only a new startSetup call clears it.
     */
    private boolean mDisconnected = false;
    /**
     * Passed to Security.verifyPurchase for each purchase in both onPurchasesUpdated and
     * queryInventoryAsync.
     */
    private String mSignatureBase64 = "";

    /**
     * Only stores the key; nothing connects until startSetup is called.
     */
    public BillingClientHelper(String inBase64PublicKeyText) {
        mSignatureBase64 = inBase64PublicKeyText;
    }

    public interface OnSetupFinishedListener {
        public void onSetupFinished(BillingResult result);
    }

    /**
     * Initialize the helper. It's an asynchronous operation, and the given
     * listener will be called once the initialization is complete, or if the
     * operation fails for any reason. It is very important that you call this
     * method after creating an instance of this class.
     */
    public boolean startSetup(Activity activity, final OnSetupFinishedListener listener) {
        // The client is built only on the first call (or the first after dispose), so repeated
        // setup calls reuse it and this object stays its purchases listener.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }

        // Cleared before connecting so isDisconnected reads false while the connection is still
        // pending.
        mDisconnected = false;

        if (mBillingClient == null) {
            return false;
        }

        // The connection is asynchronous: true means only that the request was issued, and the
        // outcome reaches the caller through OnSetupFinishedListener.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Cleared whatever the result code, so a failed setup is caught by checkStatus
                // through isReady rather than through this flag.
                mDisconnected = false;
                if (listener != null) {
                    listener.onSetupFinished(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; a caller seeing isDisconnected return true has to call
                // startSetup again.
                mDisconnected = true;
            }
        });

        return true;
    }

    /**
     * Dropping both pending listeners means a callback that arrives after dispose forwards
     * nothing; the next startSetup builds a fresh client.
     */
    public void dispose() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        mDisconnected = false;
        mOnPurchaseFinishedListener = null;
        mOnConsumeFinishedListener = null;
    }

    /**
     * 切断されているかどうか
     * @return true:切断している
     */
    public boolean isDisconnected() {
        return mDisconnected;
    }

    /**
     * Checks whether the connection is established with GoogleBillingServer.
     *
     * @throws IllegalStateException If there is no connection established.
     */
    public void checkStatus() {
        // Each operation fails fast here when the client is missing, marked disconnected, or not
        // yet ready.
        if (mBillingClient == null || mDisconnected || !mBillingClient.isReady()) {
            throw new IllegalStateException("BillingClient not ready.");
        }
    }

    public interface OnPurchaseFinishedListener {
        public void onPurchaseFinished(BillingResult result, List<Purchase> purchases);
    }

    /**
     * Buys exactly one product per flow. A second call made before the result arrives replaces the
     * first listener, so only the later caller is notified.
     */
    public void launchPurchaseFlow(Activity activity, ProductDetails inProductDetails, final OnPurchaseFinishedListener listener) {
        checkStatus();
        Objects.requireNonNull(inProductDetails, "productDetails");

        List<BillingFlowParams.ProductDetailsParams> productDetailParamsList = new ArrayList<>();
        productDetailParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(inProductDetails)
                .build());

        final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailParamsList)
                .build();

        // Stored before launching so onPurchasesUpdated finds it when the result comes back.
        mOnPurchaseFinishedListener = listener;

        // The outcome reaches the listener only through onPurchasesUpdated.
        mBillingClient.launchBillingFlow(activity, billingFlowParams);

        // 後の処理は onPurchasesUpdated()で行う
    }

    /**
     * One-shot: cleared right after its first delivery.
     */
    private OnPurchaseFinishedListener mOnPurchaseFinishedListener = null;

    /**
     * Callback that is invoked when purchases are updated.
     *
     * @param billingResult GoogleBillingServer結果
     * @param purchases 購入結果
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Purchase updates that arrive while no launch is pending are dropped without being
        // reported.
        if (mOnPurchaseFinishedListener != null){
            List<Purchase> validPurchases = new ArrayList<>();
            if (purchases != null) {
                // A purchase is kept only if its signature verifies and its state is PURCHASED;
                // e.g. of three purchases, one pending and one with a bad signature, only one is
                // passed on.
                for (Purchase purchase : purchases) {
                    // Security.java で正規の購入済み商品か判別する
                    if (Security.verifyPurchase(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature()) &&
                        purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        validPurchases.add(purchase);
                    }
                }
            }
            // The listener gets the unfiltered BillingResult with the filtered list, so an OK
            // result can come with an empty list; a null purchases list becomes an empty list,
            // never null.
            mOnPurchaseFinishedListener.onPurchaseFinished(billingResult, validPurchases);
            // Clearing it means one launch triggers at most one onPurchaseFinished call.
            mOnPurchaseFinishedListener = null;
        }
    }

    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(BillingResult result);
    }

    /**
     * The listener sits in one shared field, so overlapping consume calls all report to the
     * listener set most recently.
     */
    public void consumeAsync(final Purchase inPurchase, final OnConsumeFinishedListener listener) {
        checkStatus();
        Objects.requireNonNull(inPurchase, "purchase");

        mOnConsumeFinishedListener = listener;

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(inPurchase.getPurchaseToken())
                .build();
        // This object is the response listener; the result arrives in onConsumeResponse.
        mBillingClient.consumeAsync(consumeParams, this);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // The field is not cleared here, so it stays set until the next consumeAsync or dispose.
        if (mOnConsumeFinishedListener != null) {
            mOnConsumeFinishedListener.onConsumeFinished(billingResult);
        }
    }

    /**
     * Shared by all consume calls; see consumeAsync.
     */
    private OnConsumeFinishedListener mOnConsumeFinishedListener = null;

    public interface OnGetProductDetailsFinishedListener {
        public void onGetProductDetailsFinished(BillingResult result, Map<String, ProductDetails> productDetailsMap);
    }

    /**
     * Retrieves the details of a list of products from Google Play.
     *
     * @param productIDs List of product IDs
     * @param listener OnGetProductDetailsFinishedListener
     *
     * @throws IllegalStateException If there is no connection established.
     */
    public void getProductDetails(ArrayList<String> productIDs, final OnGetProductDetailsFinishedListener listener) {
        checkStatus();
        Objects.requireNonNull(productIDs, "productIDs");

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String id : productIDs) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
        paramsBuilder.setProductList(productList);

        ProductDetailsResponseListener responseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<ProductDetails> productDetailsList) {
                // A null details list yields an empty map, so the listener always gets a non-null
                // map.
                Map<String, ProductDetails> productDetailsMap = new HashMap<>();
                if (productDetailsList != null) {
                    for (ProductDetails details : productDetailsList) {
                        productDetailsMap.put(details.getProductId(), details);
                    }
                }

                if (listener != null){
                    listener.onGetProductDetailsFinished(billingResult, productDetailsMap);
                }
            }
        };

        // The query is asynchronous; the listener runs from responseListener.
        mBillingClient.queryProductDetailsAsync(paramsBuilder.build(), responseListener);
    }

    public interface OnQueryInventoryFinishedListener {
        public void onQueryInventoryFinished(Inventory inventory);
    }

    /**
     * This method requests the purchased SKU list asynchronously. When the purchase data loading
     * is completed, then the listener is called.
     *
     * @throws IllegalStateException If there is no connection established.
     */
    public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener) {
        // The filter here matches onPurchasesUpdated. An exception during filtering or inside the
        // listener is logged and reported, and the listener is not called again.
        checkStatus();

        // Specify the kind of sku that you want to use.
        PurchasesResponseListener responseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult,
                                                 List<Purchase> purchases) {
                try{
                    Inventory inventory = new Inventory();
                    // A null result or purchase list still produces an empty Inventory that is
                    // passed to the listener.
                    if (billingResult != null && purchases != null) {
                        for (Purchase purchase : purchases) {
                            // Security.java で正規の購入済み商品か判別する
                            if (Security.verifyPurchase(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature()) &&
                                purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            {
                                inventory.addPurchase(purchase);
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onQueryInventoryFinished(inventory);
                    }
                }catch(Exception e){
                    // TAG is used only for this debug log.
                    Log.d(TAG, "onQueryPurchasesResponse failed.", e);
                    CrashReport.Report(e);
                }
            }
        };

        // Only in-app purchases are listed; subscriptions are not queried.
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                responseListener
        );
    }
}
