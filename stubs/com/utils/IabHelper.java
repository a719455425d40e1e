/*
 * Stand-in for the in-app billing helper and the Play Store's billing service behind it; no
 * store is reached. The store's catalog is a JSON array of Play product objects, read from
 * stubs/catalog.json or the file named by the system property "iab.catalog". Owned purchases are
 * kept for the whole process, as the store keeps them for the account. It answers unpaid: an item
 * becomes owned only when a purchase result arrives whose purchase data is signed with the app's
 * key (SHA1withRSA), which only a test's own call delivers.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private final String base64PublicKey;
    private OnIabPurchaseFinishedListener flowListener;
    private int flowRequestCode;
    private String flowItemType;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Setup always succeeds at once here, on the caller's thread. The real helper first binds to
     * the Play billing service and can report that billing is unavailable.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    /**
     * The inventory is delivered synchronously, before this call returns. The real helper queries
     * on a background thread and posts the result to the main thread.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        List<String> skus = new ArrayList<>();
        if (querySkuDetails) {
            if (moreItemSkus != null) skus.addAll(moreItemSkus);
            if (moreSubsSkus != null) skus.addAll(moreSubsSkus);
        }
        queryInventory(skus, listener);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventory(new ArrayList<>(owned.keySet()), listener);
    }

    private void queryInventory(List<String> skus, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotAsync();
        Inventory inv = new Inventory();
        try {
            Map<String, SkuDetails> catalog = catalog();
            for (String sku : skus) {
                if (catalog.containsKey(sku)) inv.addSkuDetails(catalog.get(sku));
            }
        } catch (IOException | JSONException e) {
            listener.onQueryInventoryFinished(new IabResult(6, "Error refreshing inventory: " + e), null);
            return;
        }
        for (Purchase purchase : owned.values()) inv.addPurchase(purchase);
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        launchFlow(act, sku, "inapp", requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchFlow(act, sku, "subs", requestCode, listener, extraData);
    }

    private void launchFlow(Activity act, String sku, String itemType, int requestCode,
                            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkNotAsync();
        try {
            if (!catalog().containsKey(sku)) {
                listener.onIabPurchaseFinished(new IabResult(4, "Item unavailable: " + sku), null);
                return;
            }
        } catch (IOException | JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(6, "Store error: " + e), null);
            return;
        }
        if (owned.containsKey(sku)) {
            // An item that is already owned is reported here together with its purchase. The real
            // helper passes a null purchase with response 7.
            listener.onIabPurchaseFinished(new IabResult(7, "Item already owned: " + sku), owned.get(sku));
            return;
        }
        flowListener = listener;
        flowRequestCode = requestCode;
        flowItemType = itemType;
        // the store's purchase screen; it answers through the activity's onActivityResult
        Intent intent = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("ITEM_ID", sku).putExtra("ITEM_TYPE", itemType).putExtra("DEVELOPER_PAYLOAD", extraData);
        act.startActivityForResult(intent, requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (flowListener == null || requestCode != flowRequestCode) return false;
        OnIabPurchaseFinishedListener listener = flowListener;
        flowListener = null;

        IabResult result;
        Purchase purchase = null;
        // Here a cancel gives -1005 even when data is null. The real helper checks for null data
        // first and reports -1002, so a cancel without data gives -1002 there.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(-1005, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(-1006, "Unknown purchase response.");
        } else if (data.getIntExtra("RESPONSE_CODE", 0) != 0) {
            result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (!verifySignature(base64PublicKey, purchaseData, signature)) {
                result = new IabResult(-1003, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(flowItemType, purchaseData, signature);
                    owned.put(purchase.getSku(), purchase);
                    result = new IabResult(0, "Success");
                } catch (JSONException e) {
                    result = new IabResult(-1002, "Failed to parse purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Any owned purchase is consumed here, subscriptions included. The real helper refuses to
     * consume a subscription and returns -1010.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkNotAsync();
        if (owned.remove(purchase.getSku()) != null) {
            listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned: " + purchase.getSku()));
        }
    }

    /** true when signature is the base64 SHA1withRSA signature of data by the base64 X.509 public key */
    public static boolean verifySignature(String base64PublicKey, String data, String signature) {
        if (base64PublicKey == null || data == null || signature == null) return false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey))));
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private void checkNotAsync() throws IabAsyncInProgressException {
        if (flowListener != null) {
            throw new IabAsyncInProgressException("Can't start async operation because a purchase flow is in progress.");
        }
    }

    private static Map<String, SkuDetails> catalog() throws IOException, JSONException {
        String file = System.getProperty("iab.catalog", "stubs/catalog.json");
        JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        Map<String, SkuDetails> catalog = new HashMap<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            catalog.put(product.getString("productId"), new SkuDetails(product));
        }
        return catalog;
    }
}
