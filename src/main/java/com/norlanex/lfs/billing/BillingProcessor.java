/*
 * Connects in-app billing to the native game layer through one shared BillingProcessor, which owns
 * a BillingClientHelper and an Inventory cache. Results go back to the game through
 * nativeOnDispatchEvent as an event name plus either a JSON string or a product id. initialize
 * starts setup, resume retries setup after a failure, and terminate disposes the helper and nulls
 * both fields. Most public calls first check isSetupFailed, then ask the helper for inventory or
 * product details asynchronously and act in the callback, refreshing the cache there. Developer
 * payloads are kept in Keychain and in the cache, keyed by product id, and convertFinishedJson
 * merges them into the JSON it produces.
 */
package com.norlanex.lfs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.norlanex.lfs.LFSActivity;
import com.norlanex.lfs.billing.util.BillingClientHelper;
import com.norlanex.lfs.billing.util.BillingClientHelper.OnConsumeFinishedListener;
import com.norlanex.lfs.billing.util.BillingClientHelper.OnGetProductDetailsFinishedListener;
import com.norlanex.lfs.billing.util.BillingClientHelper.OnPurchaseFinishedListener;
import com.norlanex.lfs.billing.util.BillingClientHelper.OnQueryInventoryFinishedListener;
import com.norlanex.lfs.billing.util.BillingClientHelper.OnSetupFinishedListener;
import com.norlanex.lfs.billing.util.Inventory;
import com.norlanex.lfs.crash_report.CrashReport;
import com.norlanex.lfs.keychain.Keychain;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.DrateVex.logres.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class BillingProcessor {
    private static final String TAG = "LfsBilling";
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static BillingProcessor instance = new BillingProcessor();

    /**
     * Built with the public key at construction; tearDownBilling nulls it and setupBilling builds
     * a new one when it is missing.
     */
    private BillingClientHelper billingHelper = new BillingClientHelper(BillingCommon.PUBLIC_KEY);
    /**
     * Cache of purchases, product details and developer payloads keyed by product id; it is nulled
     * and recreated together with billingHelper.
     */
    private Inventory inventoryCache = new Inventory();
    private Activity activity = null;
    /**
     * Never reset, so the add-account dialog appears at most once for the life of this instance,
     * even across repeated setup failures.
     */
    private boolean googlePlayAlertCalled = false;
    /**
     * Set by every failing setup path and cleared only in resume, just before setup is retried.
     */
    private boolean setupFailed = false;

    private BillingProcessor() {
    }


    public static BillingProcessor getInstance() {
        return instance;
    }

    /**
     * The stored activity is what startSetup receives, so it must be set before setupBilling runs.
     */
    public void initialize(final Activity context) {
        Log.d(TAG, "BillingProcessor.initialize calling.");
        this.activity = context;
        setupBilling();
        Log.d(TAG, "BillingProcessor.initialize called.");
    }

    public void terminate() {
        Log.d(TAG, "BillingProcessor.terminate calling.");
        tearDownBilling();
        this.activity = null;
        Log.d(TAG, "BillingProcessor.terminate called.");
    }

    /**
     * Retries setup only when isSetupFailed reports a problem. For example, after terminate has
     * nulled billingHelper, isSetupFailed returns true, so resume rebuilds the helper and cache
     * and starts setup again.
     */
    public void resume() {
        Log.d(TAG, "BillingProcessor.resume calling.");
        if (this.isSetupFailed() == true) {
            this.setupFailed = false;
            this.setupBilling();
        }
        Log.d(TAG, "BillingProcessor.resume called.");
    }

    /**
     * Returns false only when the flag is clear, both billingHelper and inventoryCache are
     * non-null, and the helper is still connected. Any other case counts as failed, so code that
     * passes this check can use both fields.
     */
    private boolean isSetupFailed() {
        if (this.setupFailed == false && this.billingHelper != null && this.inventoryCache != null) {
            if (this.billingHelper.isDisconnected()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Setup finishes asynchronously: the outcome arrives in onSetupFinished, and only that
     * callback or an immediate failure sets setupFailed.
     */
    private void setupBilling() {
        try {
            if (this.billingHelper == null) {
                this.billingHelper = new BillingClientHelper(BillingCommon.PUBLIC_KEY);
            }

            if (inventoryCache == null) {
                inventoryCache = new Inventory();
            }

            if (this.billingHelper == null || inventoryCache == null) {
                return;
            }

            // A false return means setup could not even start, so it is flagged as failed at once
            // and no callback is expected.
            if (!this.billingHelper.startSetup(activity, new OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    try {
                        Log.d(TAG, "Setup finished.");

                        // For a non-OK setup result, the method marks setup as failed and offers,
                        // on the UI thread, to open the system settings for adding a Google
                        // account.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Setup failed." + result.getResponseCode());

                            // Android dialogs must be created on the UI thread, so the dialog is
                            // posted there instead of being built inside the billing callback.
                            LFSActivity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (googlePlayAlertCalled == false) {
                                        Log.d(TAG, "calling google play alert. add account");

                                        AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getContext());
                                        builder.setMessage(Cocos2dxActivity.getContext().getString(R.string.billing_init_failed_message));
                                        builder.setPositiveButton(Cocos2dxActivity.getContext().getString(R.string.billing_init_failed_message_yes),
                                                new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            Intent intent = new Intent();
                                                            // Opens the system add-account screen, limited by
                                                            // the account_types extra to Google accounts.
                                                            intent.setAction("android.settings.ADD_ACCOUNT_SETTINGS");
                                                            String[] array = {"com.google"};
                                                            intent.putExtra("account_types", array);
                                                            Cocos2dxActivity.getContext().startActivity(intent);
                                                        } catch (ActivityNotFoundException anfe) {
                                                            Log.e(TAG, "start activity failed. add account");
                                                            // If no activity can handle the settings intent, the
                                                            // error is logged and reported and no retry is
                                                            // attempted.
                                                            CrashReport.Report(anfe);
                                                        }
                                                    }
                                                }
                                        );

                                        builder.setNegativeButton(Cocos2dxActivity.getContext().getString(R.string.billing_init_failed_message_no),
                                                new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }
                                        );
                                        builder.show();
                                        // The flag is set only after the dialog is shown, inside
                                        // the UI-thread runnable.
                                        googlePlayAlertCalled = true;
                                    }
                                }
                            });

                            // The flag is set right away, before the posted dialog runs, so calls
                            // made in the meantime already see the failure.
                            setupFailed = true;
                            return;
                        }

                        Log.d(TAG, "Setup successful. Querying inventory.");
                        // After a successful setup, the cache is filled with current purchases.
                        updateInventory();
                    } catch (Exception ex) {
                        Log.d(TAG, "Setup failed.", ex);
                        CrashReport.Report(ex);
                        setupFailed = true;
                        return;
                    }
                }
            })) {
                Log.d(TAG, "Setup failed.");
                setupFailed = true;
                return;
            }
        } catch (Exception ex) {
            Log.d(TAG, "Setup failed.", ex);
            CrashReport.Report(ex);
            setupFailed = true;
            return;
        }
    }

    /**
     * Errors from dispose are only logged. Both fields are nulled afterwards, so isSetupFailed
     * reports failure until setupBilling rebuilds them.
     */
    private void tearDownBilling() {
        if (this.billingHelper != null) {
            try {
                this.billingHelper.dispose();
            } catch (Exception e) {
                Log.e(TAG, "tearDownBilling failed.");
            }

            this.billingHelper = null;
            this.inventoryCache = null;
        }
    }

    /**
     * When setup has failed, this returns silently and the listener is never called.
     */
    private void queryInventory(OnQueryInventoryFinishedListener listener) {
        try {
            if (this.isSetupFailed()) {
                return;
            }

            this.billingHelper.queryInventoryAsync(listener);
        } catch (Exception ex) {
            Log.d(TAG, "Query inventory async failure.", ex);
            CrashReport.Report(ex);
        }
    }

    /**
     * Replaces the cached purchases with the fresh set and reloads each one's developer payload
     * from Keychain, using the productId read from the purchase JSON. Cached product details are
     * not touched. An exception stops the loop, leaving only the purchases added before it in the
     * cache.
     */
    private void updateInventory() {
        queryInventory(new OnQueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(Inventory inventory) {
                if (inventory != null) {
                    try {
                        inventoryCache.clearPurchases();
                        for (Purchase p : inventory.getAllPurchases()) {
                            inventoryCache.addPurchase(p);
                            final String productId = new JSONObject(p.getOriginalJson()).getString("productId");
                            String developerPayload = Keychain.read(productId, "");
                            inventoryCache.addDeveloperPayload(productId, developerPayload);
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "inventory instance is " + (inventory == null ? "null" : "not null"));
                        CrashReport.Report(ex);
                    }
                }
            }


        });
    }

    /**
     * productIds is a comma-separated list, so "a,b" becomes ["a","b"]. The event carries
     * {"products":[...]} with one object per requested id that has cached details, in request
     * order. Ids without details are left out, except the android.test ids handled below.
     */
    public void getAvailableProducts(final String productIds) {
        try {
            if (this.isSetupFailed()) {
                return;
            }

            final String[] products = productIds.split("[,]");
            final ArrayList<String> productsArray = new ArrayList<String>(Arrays.asList(products));

            final OnGetProductDetailsFinishedListener listener
                    = new OnGetProductDetailsFinishedListener() {
                @Override
                public void onGetProductDetailsFinished(BillingResult result, Map<String, ProductDetails> productDetails) {
                    try {
                        Log.d(TAG, "Query inventory finished.");

                        // A non-OK result is only logged; the event is still dispatched from
                        // whatever the cache holds.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "Query inventory failed." + result.getResponseCode());
                        }

                        // Cached details for requested ids that are missing from the response are
                        // dropped, then every returned detail is added. A null map leaves the
                        // cache as it was, so earlier details are still reported.
                        if (productDetails != null) {
                            for (String productId : products) {
                                if (inventoryCache.hasDetails(productId)) {
                                    if (productDetails.containsKey(productId) == false) {
                                        inventoryCache.eraseProductDetails(productId);
                                    }
                                }
                            }
                            for (ProductDetails detail : productDetails.values()) {
                                inventoryCache.addProductDetails(detail);
                            }
                        }

                        String result_products = "";
                        // Builds the comma-separated object list. A separator is added before
                        // every object except the first.
                        for (String productId : products) {
                            ProductDetails detail = inventoryCache.getProductDetails(productId);
                            if (detail != null) {
                                if (result_products != "") {
                                    result_products += ",";
                                }
                                result_products += "{\"ProductId\": \"" + detail.getProductId() + "\",";
                                result_products += "\"Title\": \"" + detail.getTitle() + "\",";
                                result_products += "\"Description\": \"" + detail.getDescription() + "\",";
                                // PriceValue uses integer division of micros, which truncates:
                                // 1,990,000 micros becomes 1, while Price keeps the store's
                                // formatted text.
                                result_products += "\"PriceValue\": " + detail.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000L + ",";
                                result_products += "\"Price\": \"" + detail.getOneTimePurchaseOfferDetails().getFormattedPrice() + "\"}";
                            } else {
                                int price_value = 0;
                                String price_text = "";
                                String product_id = "";

                                // Reserved android.test ids that have no cached details get
                                // synthetic entries with fixed prices 1 to 4 and a fixed title and
                                // description.
                                if (productId.equalsIgnoreCase("android.test.purchased")) {
                                    price_value = 1;
                                    price_text = "$1.00";
                                    product_id = productId;
                                } else if (productId.equalsIgnoreCase("android.test.canceled")) {
                                    price_value = 2;
                                    price_text = "$2.00";
                                    product_id = productId;
                                } else if (productId.equalsIgnoreCase("android.test.refunded")) {
                                    price_value = 3;
                                    price_text = "$3.00";
                                    product_id = productId;
                                } else if (productId.equalsIgnoreCase("android.test.item_unavailable")) {
                                    price_value = 4;
                                    price_text = "$4.00";
                                    product_id = productId;
                                }

                                if (product_id != "") {
                                    if (result_products != "") {
                                        result_products += ",";
                                    }
                                    result_products += "{\"ProductId\": \"" + product_id + "\",";
                                    result_products += "\"Title\": \"Test\",";
                                    result_products += "\"Description\": \"Desc\",";
                                    result_products += "\"PriceValue\": " + price_value + ",";
                                    result_products += "\"Price\": \"" + price_text + "\"}";
                                }
                            }
                        }
                        // Dispatched even after a failed query, so the game always receives an
                        // OnAvailableProducts event unless an exception occurs first.
                        nativeOnDispatchEvent("OnAvailableProducts", "{\"products\": [" + result_products + "]}");
                    } catch (Exception ex) {
                        Log.d(TAG, "onGetProductDetailsFinished failed.", ex);
                        CrashReport.Report(ex);
                    }
                }
            };

            billingHelper.getProductDetails(productsArray, listener);

        } catch (Exception ex) {
            Log.d(TAG, "getAvailableProducts failed.", ex);
            CrashReport.Report(ex);
        }
    }

    /**
     * Reads only the cache and never queries the store. It returns null when the cache is missing
     * or holds no purchase for this id.
     */
    public String getPurchaseSignature(final String productId) {
        Purchase p = (inventoryCache != null ? inventoryCache.getPurchase(productId) : null);
        if (p == null) {
            Log.d(TAG, "Purchase not found in cache!");
            return null;
        }
        return p.getSignature();
    }

    /**
     * Returns {"INAPP_PURCHASE_DATA_LIST":[...]}, with each element produced by
     * convertFinishedJson. When the cache is null or holds no purchases, it returns an empty
     * string instead of an empty list.
     */
    public String getPurchases() {
        if (inventoryCache != null) {
            List<Purchase> all_purchases = inventoryCache.getAllPurchases();

            if (all_purchases.size() > 0) {
                String result = "";
                for (Purchase purchase : all_purchases) {
                    // The first purchase opens the wrapper and later ones add a comma, so two
                    // purchases A and B give {"INAPP_PURCHASE_DATA_LIST":[A,B]}.
                    if (result == "") {
                        result = "{\"INAPP_PURCHASE_DATA_LIST\":[";
                    } else {
                        result += ",";
                    }
                    result += convertFinishedJson(purchase.getOriginalJson());
                }

                result += "]}";
                return result;
            }
        }

        return "";
    }

    /**
     * Holds the same elements as getPurchases, but as an array. A null cache gives an empty array
     * rather than null.
     */
    public String[] getPurchasesInArray() {
        String[] result = null;

        if (inventoryCache != null) {
            List<Purchase> all_purchases = inventoryCache.getAllPurchases();
            result = new String[all_purchases.size()];
            for (int i = 0; i < all_purchases.size(); ++i) {
                result[i] = convertFinishedJson(all_purchases.get(i).getOriginalJson());
            }
        } else {
            result = new String[]{};
        }
        return result;
    }

    /**
     * Wraps the raw purchase JSON as the string field original_json and adds developerPayload when
     * the cache has one for the purchase's productId, for example
     * {"original_json":"{...}","developerPayload":"p1"}. If parsing fails, it falls back to a
     * hand-built object holding only the raw text.
     */
    private String convertFinishedJson(final String json) {
        try {
            final String productId = new JSONObject(json).getString("productId");
            JSONObject j = new JSONObject();
            j.put("original_json", json);
            if (inventoryCache.hasDeveloperPayload(productId)) {
                j.put("developerPayload", inventoryCache.getDeveloperPayload(productId));
            }
            return j.toString();
        } catch (Exception e) {
            Log.d(TAG, "convertFinishedJson failure.", e);
            CrashReport.Report(e);
            return "{\"original_json\":\"" + json + "\"}";
        }
    }

    /**
     * Writes the payload to Keychain, where updateInventory reloads it later, and to the cache,
     * where convertFinishedJson reads it.
     */
    private void saveDeveloperPayload(final String productId, final String developerPayload) {
        Keychain.write(productId, developerPayload);
        inventoryCache.addDeveloperPayload(productId, developerPayload);
    }

    /**
     * Clears the payload from both Keychain and the cache, so neither updateInventory nor
     * convertFinishedJson can return it again.
     */
    private void clearDeveloperPayload(final String productId) {
        Keychain.remove(productId);
        inventoryCache.eraseDeveloperPayload(productId);
    }

    /**
     * Queries inventory first. If the product is already owned, it reports OnPurchaseFinished with
     * the existing purchase and does not launch a purchase flow. Otherwise it stores the payload
     * and starts the flow. The helper is called directly here, so errors from the query land in
     * the catch below.
     */
    public void requestBilling(final String productId, final int requestCode, final String developerPayload, final String optional) {
        try {
            if (this.isSetupFailed()) {
                return;
            }

            final OnQueryInventoryFinishedListener listener = new OnQueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(Inventory inventory) {
                    try {
                        final OnPurchaseFinishedListener purchaseListener = new OnPurchaseFinishedListener() {
                            @Override
                            public void onPurchaseFinished(BillingResult result, List<Purchase> purchases) {
                                try {
                                    // USER_CANCELED dispatches OnPurchaseCancelled and any other
                                    // non-OK code dispatches OnPurchaseError; both carry the
                                    // requested product id.
                                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                            nativeOnDispatchEvent("OnPurchaseCancelled", productId);
                                        } else {
                                            nativeOnDispatchEvent("OnPurchaseError", productId);
                                        }
                                        return;
                                    }

                                    // Refresh the cache with every purchase returned
                                    if(purchases != null)
                                    {
                                        for(Purchase purchase : purchases)
                                        {
                                            // Each purchase is erased and re-added under the first
                                            // of its product ids.
                                            inventoryCache.erasePurchase(purchase.getProducts().get(0));
                                            inventoryCache.addPurchase(purchase);
                                        }
                                    }

                                    // An OK result that carries no purchases is still reported to
                                    // the game as an error.
                                    if (purchases == null || purchases.isEmpty()) {
                                        nativeOnDispatchEvent("OnPurchaseError", productId);
                                        return;
                                    }

                                    Log.d(TAG, "Purchase successful.");

                                    // Default to the first purchase, prefer the one for the requested product
                                    Purchase nativePurchase = purchases.get(0);

                                    for (Purchase p : purchases) {
                                        if(p.getProducts().contains(productId)) {
                                            nativePurchase = p;
                                            break;
                                        }
                                    }
                                    nativeOnDispatchEvent("OnPurchaseFinished", convertFinishedJson(nativePurchase.getOriginalJson()));
                                } catch (Exception ex) {
                                    Log.d(TAG, "onPurchaseFinished failed.", ex);
                                    CrashReport.Report(ex);
                                }
                            }
                        };

                        Log.d(TAG, "Query inventory was successful.");

                        // A null inventory skips the ownership check and goes straight to
                        // launching the purchase.
                        if (inventory != null) {
                            final Purchase purchase = inventory.getPurchase(productId);
                            if (purchase != null) {
                                // No need to purchase, already got it
                                Log.d(TAG, "Found purchase: " + productId);
                                inventoryCache.addPurchase(purchase);
                                nativeOnDispatchEvent("OnPurchaseFinished", convertFinishedJson(purchase.getOriginalJson()));
                                return;
                            }
                        }

                        // Stored before the flow launches, so the payload is already in place when
                        // the result arrives. Only a successful consume clears it, so it stays
                        // stored after a cancelled or failed purchase.
                        saveDeveloperPayload(productId, developerPayload);

                        // Passes whatever product details getAvailableProducts last cached for
                        // this id, which is null if that id was never loaded. The activity comes
                        // from the Cocos2dx context, not from the stored activity field.
                        billingHelper.launchPurchaseFlow((Activity) Cocos2dxActivity.getContext(), inventoryCache.getProductDetails(productId), purchaseListener);
                    } catch (Exception ex) {
                        Log.d(TAG, "Launch purchase flow failed.", ex);
                        CrashReport.Report(ex);
                    }
                }
            };

            billingHelper.queryInventoryAsync(listener);
        } catch (Exception ex) {
            Log.d(TAG, "Query inventory async failure.", ex);
            CrashReport.Report(ex);
        }
    }

    /**
     * Every failure path dispatches OnConsumeError with the product id, including a failed setup,
     * a missing purchase, a non-OK consume result and any exception.
     */
    public void consumePurchase(final String productId) {
        try {
            if (this.isSetupFailed()) {
                nativeOnDispatchEvent("OnConsumeError", productId);
                return;
            }

            OnQueryInventoryFinishedListener listener = new OnQueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(Inventory inventory) {
                    try {
                        Log.d(TAG, "Query inventory was successful.");
                        // A null inventory throws here, and the catch below reports
                        // OnConsumeError.
                        if (inventory.hasPurchase(productId)) {
                            Log.d(TAG, "inventory.hasPurchase.");
                            final Purchase purchase = inventory.getPurchase(productId);
                            OnConsumeFinishedListener consumeFinishedListener = new OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(BillingResult result) {
                                    Log.d(TAG, "onConsumeFinished.");
                                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        nativeOnDispatchEvent("OnConsumeError", productId);
                                    } else {
                                        inventoryCache.erasePurchase(productId);
                                        // The JSON is built before clearDeveloperPayload runs, so
                                        // the OnConsumeFinished event still includes the developer
                                        // payload.
                                        nativeOnDispatchEvent("OnConsumeFinished", convertFinishedJson(purchase.getOriginalJson()));
                                        clearDeveloperPayload(productId);
                                    }
                                }
                            };

                            billingHelper.consumeAsync(purchase, consumeFinishedListener); // async with callback
                        } else {
                            Log.d(TAG, "!inventory.hasPurchase.");
                            nativeOnDispatchEvent("OnConsumeError", productId);
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "billingHelper.consumeAsync failure.", ex);
                        CrashReport.Report(ex);
                        nativeOnDispatchEvent("OnConsumeError", productId);
                    }
                }
            };

            billingHelper.queryInventoryAsync(listener);
        } catch (Exception ex) {
            Log.d(TAG, "Query inventory async failure.", ex);
            CrashReport.Report(ex);
            nativeOnDispatchEvent("OnConsumeError", productId);
        }
    }

    /**
     * Native hook that receives the event name and its JSON or product-id parameter; its return
     * value is ignored by every caller here.
     */
    private static native int nativeOnDispatchEvent(String event, String param);

    /**
     * Ignores its arguments and always returns true.
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        return true;
    }
}
