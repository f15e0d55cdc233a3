/*
 * Keeps three separate tables keyed by product id: purchases, product details and developer
 * payloads. Each table has its own add, get, has and erase methods, and nothing links one table to
 * another. All three are LinkedHashMaps, so iteration follows first insertion order. Only the
 * purchase table can be cleared at once or read out as a list.
 */
package com.norlanex.lfs.billing.util;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchases, product details and developer payloads, each kept by product id. A purchase is kept
 * under its first product id.
 */
public class Inventory {
    /**
     * Putting a new purchase under an id that is already present keeps that id's original place in
     * the iteration order.
     */
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();
    private final Map<String, ProductDetails> mProductDetailsMap = new LinkedHashMap<String, ProductDetails>();
    private final Map<String, String> mDeveloperPayloadMap = new LinkedHashMap<String, String>();

    public void clearPurchases() {
        mPurchaseMap.clear();
    }

    public void addPurchase(Purchase purchase) {
        // Only the first product id becomes the key. A multi-product purchase is therefore found
        // only under that id, and a later purchase with the same first id replaces the earlier
        // one.
        mPurchaseMap.put(purchase.getProducts().get(0), purchase);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public Purchase getPurchase(String productId) {
        return mPurchaseMap.get(productId);
    }

    public boolean hasPurchase(String productId) {
        return mPurchaseMap.containsKey(productId);
    }

    public void erasePurchase(String productId) {
        mPurchaseMap.remove(productId);
    }

    public void addProductDetails(ProductDetails details) {
        mProductDetailsMap.put(details.getProductId(), details);
    }

    public ProductDetails getProductDetails(String productId) {
        return mProductDetailsMap.get(productId);
    }

    public boolean hasDetails(String productId) {
        return mProductDetailsMap.containsKey(productId);
    }

    public void eraseProductDetails(String productId) {
        mProductDetailsMap.remove(productId);
    }

    public void addDeveloperPayload(String productId, String developerPayload) {
        mDeveloperPayloadMap.put(productId, developerPayload);
    }

    public String getDeveloperPayload(String productId) {
        return mDeveloperPayloadMap.get(productId);
    }

    public boolean hasDeveloperPayload(String productId) {
        return mDeveloperPayloadMap.containsKey(productId);
    }

    public void eraseDeveloperPayload(String productId) {
        mDeveloperPayloadMap.remove(productId);
    }
}
