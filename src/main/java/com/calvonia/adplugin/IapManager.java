/*
 * Manages Google Play in-app billing through IabHelper. It sets up billing, queries product prices
 * and owned items, runs purchase flows, and consumes items that are not tagged to be kept,
 * reporting each outcome to the game engine through AdPlugIn callbacks. A single shared instance
 * holds per-SKU product info under productLock, plus a busy flag that lets a query or purchase
 * start only while no other is marked running; the billing listeners clear that flag and carry out
 * the follow-up work. When server verification is on, a purchase is not reported at once: it is
 * stored as a JSON record in SharedPreferences, posted over OkHttp, and tracked by bit flags in
 * purchasestate under persistLock. A background thread started by init re-sends pending
 * verifications and sends callbacks only after the records are persisted; setPublicKey must come
 * before init, and init before any query or purchase.
 */
package com.calvonia.adplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tenjin.android.TenjinSDK;
import com.utils.IabBroadcastReceiver;
import com.utils.IabHelper;
import com.utils.IabResult;
import com.utils.Inventory;
import com.utils.Purchase;
import com.utils.SkuDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the broadcast listener so that the receiver registered after setup can trigger a
 * fresh inventory query. Most state is per instance and is reached through getInstance, while the
 * pending-purchase map and both locks are static and shared.
 */
public class IapManager implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Created lazily by getInstance; the setup callback in init also goes through it to hand the
     * receiver this same manager.
     */
    private static IapManager instance = null;
    /**
     * Copies of purchases that were kept instead of consumed, or whose consume succeeded, keyed by
     * SKU; a later purchase of the same SKU replaces the entry.
     */
    public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
    /**
     * Price data per SKU, rebuilt with empty entries by each query call and filled by
     * inventoryListener. It is read from billing listeners, the retry thread and OkHttp callbacks,
     * so every access goes through productLock.
     */
    public Map<String, ProductInfo> productMap = new HashMap<String, ProductInfo>();
    /**
     * Holds the last inventory from a successful query; a failed query leaves it unchanged.
     */
    protected Inventory inventory;
    /**
     * Guards pendingPurchases; it is a ReentrantLock so the JSON catch in the HTTP callback can
     * ask whether this thread still holds it.
     */
    private static Lock persistLock = new ReentrantLock();
    private static Lock productLock = new ReentrantLock();
    /**
     * Verification records keyed by order id, or by purchase time when the order id is empty. Each
     * value holds purchasestate, purchaseinfo, signature, isrestore and purchasetype, and the
     * whole map is mirrored into the purchase_incomplete preferences.
     */
    private static Map<String, JSONObject> pendingPurchases = new HashMap<String, JSONObject>();

    private String publicKey;
    /**
     * SKUs listed here are kept and reported without being consumed; any other SKU that is bought
     * or found owned is passed to consumeAsync. Only the keys are ever read.
     */
    private Map<String, String> consumableSkus = new HashMap<String, String>();
    /**
     * Set only by a successful setup; until then queries do nothing and purchases fail at once.
     */
    private boolean billingReady = false;
    private Activity activity = null;
    private IabHelper billingHelper = null;
    /**
     * Set when a query or purchase flow starts and cleared by the listener that ends it; while
     * set, query calls return silently and purchaseProduct reports failure.
     */
    private boolean busy = false;
    /**
     * Passed to both purchase flows so the helper can recognise the result that onActivityResult
     * forwards.
     */
    private int requestCode = 10001;
    /**
     * Sent as developer payload with every purchase flow and compared in isPayloadValid; a
     * returned purchase carrying any other payload is reported as failed.
     */
    private String payload = "DEVELOPER_PAYLOAD_PLACEHOLDER";
    /**
     * SKU of the flow last started, used in callbacks when a listener receives no Purchase to read
     * the SKU from.
     */
    private String pendingSku = "";


    /**
     * Registered in the setup callback for the purchases-updated action; it reports back through
     * onBroadcastReceived.
     */
    private IabBroadcastReceiver broadcastReceiver = null;

    /**
     * Returns true only when the purchase carries exactly the payload string that purchaseProduct
     * sent; a null payload counts as invalid. The local variable shadows the field, so the
     * comparison is against this.payload.
     */
    private boolean isPayloadValid(Purchase purchase)
    {
        String payload = purchase.getDeveloperPayload();
        if((payload == null) || payload.equals(this.payload) == false) {
            return false;
        }
        return true;
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards, so
     * the receiver built in setup reaches the manager that holds the billing state.
     */
    public static IapManager getInstance(){
        if(instance == null){
            instance = new IapManager();
        }
        return instance;
    }

    /**
     * auth to use the billing service
     */
    public void setPublicKey(String key){
        // Must be set before init, because init passes this key to the IabHelper constructor;
        // changing it later does not reach an existing helper.
        this.publicKey = key;
    }

    /**
     * initial the billing service
     */
    public void init(Activity act){
        // The activity is kept for preferences, receiver registration and UI-thread tasks, so init
        // has to run before any other call that uses it.
        this.activity = act;
        billingHelper = new IabHelper(this.activity, this.publicKey);
        // Setup finishes asynchronously, and billingReady stays false until this listener runs, so
        // a query issued right after init is dropped without a callback.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failed setup nothing is registered and billingReady stays false, which
                // disables every later query and purchase.
                if (!result.isSuccess())
                    return;

                // Covers the helper being cleared before the asynchronous setup answered.
                if (billingHelper == null)
                    return;

                billingReady = true;

                // Listen for broadcasts about updated purchases
                broadcastReceiver = new IabBroadcastReceiver(IapManager.getInstance());
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                activity.registerReceiver(broadcastReceiver, broadcastFilter);
                System.out.println("-------------------------" + result.getMessage());
            }
        });

        // Runs as soon as startSetup returns, without waiting for setup, so stored records load
        // and the retry thread starts even if billing setup later fails; each init call starts one
        // more retry thread over the same static map.
        loadPendingPurchases();
    }

    @Override
    public void onBroadcastReceived()
    {
        // Received a broadcast notification that the inventory of items has changed
        try {
            // Ignores busy; if another asynchronous helper call is running, the exception is
            // swallowed and this update is skipped. The result goes to inventoryListener, which
            // also clears busy.
            billingHelper.queryInventoryAsync(this.inventoryListener);
        }catch (IabHelper.IabAsyncInProgressException e) {
        }
    }

    /**
     * Tag the inapp purchase that is consumable
     */
    public void setConsumableSkus(String[] skuArray, int size){
        // Replaces the whole tag set; size must not exceed skuArray.length. purchaseProduct with
        // type 0 or 2 adds to this set later.
        consumableSkus.clear();
        for(int i=0;i<size;i++){
            consumableSkus.put(skuArray[i], skuArray[i]);
        }
    }

    /**
     * query the inapp products info
     */
    public void queryInAppSkus(String[] skuArray, int size){
        // When billing is not ready or another operation is marked busy, this returns without any
        // callback, so the caller gets no price result at all.
        if(billingHelper != null && billingReady && !busy){
            busy = true;

            // productMap is reset to one empty ProductInfo per requested SKU before the query;
            // inventoryListener later fills and reports only these keys, so a SKU not listed here
            // gets no price.
            productLock.lock();
            productMap.clear();
            for(int i=0; i<size; i++){
                ProductInfo pi = new ProductInfo();
                pi.sku = skuArray[i];
                productMap.put(pi.sku, pi);
            }
            productLock.unlock();

            // The query itself is posted to the UI thread, and busy stays set until
            // inventoryListener runs.
            this.activity.runOnUiThread(new QueryInAppSkusTask(skuArray, size));
        }

    }

    /**
     * query all inapp products info, both inapp and subscriptions
     */
    public void queryAllSkus(String[] skuArray, int size, String[] subsSkuArray, int subsSize){
        // Same gating as queryInAppSkus; in-app and subscription SKUs share productMap, so a SKU
        // that appears in both arrays ends up with a single entry.
        if(billingHelper != null && billingReady && !busy){
            busy = true;

            productLock.lock();
            productMap.clear();
            for(int i=0; i<size; i++){
                ProductInfo pi = new ProductInfo();
                pi.sku = skuArray[i];
                productMap.put(pi.sku, pi);
            }

            for(int i=0; i<subsSize; i++){
                ProductInfo pi = new ProductInfo();
                pi.sku = subsSkuArray[i];
                productMap.put(pi.sku, pi);
            }
            productLock.unlock();

            // Both lists go to the helper in one request, and its result lands in
            // inventoryListener.
            this.activity.runOnUiThread(new QueryAllSkusTask(skuArray, size, subsSkuArray, subsSize));
        }
    }

    /**
     * Receives the end of every flow started by purchaseProduct. Depending on
     * useServerVerification, a purchase is either queued with savePendingPurchase, which holds
     * back the success callback until the server answers, or reported to the game at once.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Cleared first so that every return path below leaves a new purchase or query free to
            // start.
            busy = false;
            if (billingHelper == null)
            {
                sendPurchaseCallback(pendingSku, false, "INVALID", "INVALID", "INVALID", false);
                return;
            }

            if (result.isFailure()) {
                Log.e("iapclass", "purchase failed:" + result.getResponse() + "msg:"+result.getMessage());
                // 7: item already owned
                if(result.getResponse() == 7){
                    // An owned item is handled as a restore: with server verification it is queued
                    // with isRestore 1, otherwise it is reported as success with the restore flag
                    // set. A subscription gets purchaseType 2 and anything else gets 1.
                    if(null!= purchase){
                        boolean isSubs = false;
                        productLock.lock();
                        ProductInfo pi = productMap.get(purchase.getSku());
                        productLock.unlock();

                        if(purchase.getItemType().equalsIgnoreCase("subs")){
                            isSubs = true;
                        }

                        // The two branches differ only in the currency sent: the product's
                        // currency when prices were queried, otherwise INVALID.
                        if(null!=pi){

                            if(useServerVerification()){
                                int purchaseType = 1;
                                if(isSubs){
                                    purchaseType = 2;
                                }
                                savePendingPurchase(purchase, purchaseType, 1);
                            }else {
                                sendPurchaseCallback(purchase.getSku(), true, pi.currency, purchase.getOriginalJson(), purchase.getSignature(),true);
                            }

                        }else{
                            if(useServerVerification()){
                                int purchaseType = 1;
                                if(isSubs){
                                    purchaseType = 2;
                                }
                                savePendingPurchase(purchase, purchaseType, 1);
                            }else {
                                sendPurchaseCallback(purchase.getSku(), true, "INVALID", purchase.getOriginalJson(), purchase.getSignature(), true);
                            }
                        }

                    }else{
                        // Without a Purchase object the owned SKU is known only from pendingSku,
                        // and success is reported with INVALID currency and receipt fields.
                        sendPurchaseCallback(pendingSku, true, "INVALID", "INVALID", "INVALID",true);
                    }
                }else{
                    // Any other failure reports success false, passing the receipt fields when the
                    // helper returned a Purchase.
                    if(null!= purchase){
                        productLock.lock();
                        ProductInfo pi = productMap.get(purchase.getSku());
                        productLock.unlock();
                        if(null!= pi){
                            sendPurchaseCallback(purchase.getSku(), false, pi.currency, purchase.getOriginalJson(), purchase.getSignature(),false);
                        }else{
                            sendPurchaseCallback(purchase.getSku(), false, "INVALID", purchase.getOriginalJson(), purchase.getSignature(),false);
                        }
                    }else{
                        sendPurchaseCallback(pendingSku, false, "INVALID", "INVALID", "INVALID", false);
                    }
                }
            } else if(null!= purchase){
                // A payload mismatch ends the flow with a failure callback; the purchase is not
                // cached, consumed or queued for verification.
                if(!isPayloadValid(purchase)){
                    productLock.lock();
                    ProductInfo pi = productMap.get(purchase.getSku());
                    productLock.unlock();
                    if(null!= pi){
                        sendPurchaseCallback(purchase.getSku(), false, pi.currency, purchase.getOriginalJson(), purchase.getSignature(),false);
                    }else{
                        sendPurchaseCallback(purchase.getSku(), false, "INVALID", purchase.getOriginalJson(), purchase.getSignature(),false);
                    }

                    return;
                }
                // Tagged SKUs, which include every purchase started with type 0 or 2, are kept and
                // reported here; untagged ones go to consumeAsync below and are reported by
                // consumeListener.
                boolean consumable = consumableSkus.containsKey(purchase.getSku());
                if(consumable){
                    // Cached before reporting, whether or not verification is on.
                    cachePurchase(purchase);

                    productLock.lock();
                    ProductInfo pi = productMap.get(purchase.getSku());
                    productLock.unlock();
                    if(null!=pi){
                        if(useServerVerification()){
                            int purchaseType = 1;
                            if(purchase.getItemType().equalsIgnoreCase("subs")){
                                purchaseType = 2;
                            }
                            // Queued as a new purchase with isRestore 0; the game hears about it
                            // only once the server answers the verification request.
                            savePendingPurchase(purchase, purchaseType, 0);
                        }else {
                            sendPurchaseCallback(purchase.getSku(), true, pi.currency, purchase.getOriginalJson(), purchase.getSignature(), false);
                            // Analytics events are sent only on this immediate-callback path;
                            // purchases queued for verification are not reported to either
                            // analytics SDK here.
                            if((AdPlugIn.getIsUseTenjin() || AdPlugIn.getIsUseGameAnalytics()))
                            {
                                if(purchase.getItemType().equalsIgnoreCase("subs")){
                                    // This preference file records subscription order ids already
                                    // handled, keyed by order id with value 1; inventoryListener
                                    // reads and writes the same file.
                                    SharedPreferences sharedPref= activity.getSharedPreferences ("GOOGLE_IAP_SUBSCRIPTIONS_ORDERID", Context.MODE_PRIVATE);
                                    // SKUs ending in week are reported only when some order id is
                                    // already recorded, while other subscriptions are always
                                    // reported. Either way the order id is recorded below, so on a
                                    // fresh install a first weekly purchase records its id without
                                    // an event, and a later one is reported.
                                    if(purchase.getSku().endsWith("week")){ //周订阅
                                        // the first weekly purchase (no recorded order yet) is not reported
                                        if(!sharedPref.getAll().isEmpty()){
                                            if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                                            {
                                                // Revenue goes to Tenjin as priceMicros / 1000.0, so
                                                // a priceMicros of 990000 is sent as 990.0;
                                                // GameAnalytics receives the raw priceMicros value.
                                                TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), pi.currency, 1, pi.priceMicros/1000.0, purchase.getOriginalJson(), purchase.getSignature());
                                            }
                                            if(AdPlugIn.getIsUseGameAnalytics()){
                                                // google iap
                                                GameAnalytics.addBusinessEventWithCurrency(pi.currency, pi.priceMicros, "",
                                                    purchase.getSku(), "", purchase.getOriginalJson(), "google_play", purchase.getSignature());
                                            }
                                        }
                                    }else{
                                        if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                                        {
                                            TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), pi.currency, 1, pi.priceMicros/1000.0, purchase.getOriginalJson(), purchase.getSignature());
                                        }
                                        if(AdPlugIn.getIsUseGameAnalytics()){
                                            // google iap
                                            GameAnalytics.addBusinessEventWithCurrency(pi.currency, pi.priceMicros, "",
                                                    purchase.getSku(), "", purchase.getOriginalJson(), "google_play", purchase.getSignature());
                                        }
                                    }
                                    // Written with apply, which saves asynchronously while making
                                    // the entry visible to the next read in this process.
                                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                    sharedPrefEditor.putInt(purchase.getOrderId(), 1);
                                    sharedPrefEditor.apply();
                                }else{
                                    if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                                    {
                                        TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), pi.currency, 1, pi.priceMicros/1000.0, purchase.getOriginalJson(), purchase.getSignature());
                                    }
                                    if(AdPlugIn.getIsUseGameAnalytics()){
                                        // google iap
                                        GameAnalytics.addBusinessEventWithCurrency(pi.currency, pi.priceMicros, "",
                                                purchase.getSku(), "", purchase.getOriginalJson(), "google_play", purchase.getSignature());
                                    }
                                }
                            }
                        }
                    }else{
                        // With no queried product info the purchase is still queued or reported,
                        // only with currency INVALID.
                        if(useServerVerification()){
                            int purchaseType = 1;
                            if(purchase.getItemType().equalsIgnoreCase("subs")){
                                purchaseType = 2;
                            }
                            savePendingPurchase(purchase, purchaseType, 0);
                        }else {
                            sendPurchaseCallback(purchase.getSku(), true, "INVALID", purchase.getOriginalJson(), purchase.getSignature(), false);

                            if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                            {
                                // Without price data the transaction goes to Tenjin as USD with
                                // 0.0 revenue, and nothing goes to GameAnalytics.
                                TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), "USD", 1, 0.0, purchase.getOriginalJson(), purchase.getSignature());
                            }
                        }
                    }

                }else{
                    try {
                        // Untagged SKUs are consumed first; consumeListener then sends the success
                        // or failure callback.
                        billingHelper.consumeAsync(purchase, consumeListener);
                    }catch (IabHelper.IabAsyncInProgressException e){
                        // If the helper is already running another asynchronous call, the consume
                        // is not attempted and failure is reported, although the purchase flow
                        // itself succeeded.
                        productLock.lock();
                        ProductInfo pi = productMap.get(purchase.getSku());
                        productLock.unlock();
                        if(null!= pi){
                            sendPurchaseCallback(purchase.getSku(), false, pi.currency, purchase.getOriginalJson(), purchase.getSignature(),false);
                        }else{
                            sendPurchaseCallback(purchase.getSku(), false, "INVALID", purchase.getOriginalJson(), purchase.getSignature(),false);
                        }
                    }

                }
            }else{
                // A success result that carries no Purchase is reported as failure for pendingSku.
                sendPurchaseCallback(pendingSku, false, "INVALID", "INVALID", "INVALID", false);
            }
        }
    };

    /**
     * Handles the end of consumeAsync calls from both purchaseListener and inventoryListener, so
     * it reports fresh purchases and owned items found by a query alike; in both cases the restore
     * flag is false and isRestore is stored as 0 when queued.
     */
    private IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            busy = false;
            if(null == purchase){
                sendPurchaseCallback(pendingSku, false, "INVALID", "INVALID", "INVALID", false);
            }
            if (billingHelper == null)
            {
                sendPurchaseCallback(purchase.getSku(), false, "INVALID", "INVALID", "INVALID", false);
                return;
            }

            if (result.isSuccess()) {
                // A consumed purchase is still cached in purchaseMap as the latest record for its
                // SKU.
                cachePurchase(purchase);

                productLock.lock();
                ProductInfo pi = productMap.get(purchase.getSku());
                productLock.unlock();

                if(null!=pi){
                    if(useServerVerification()){
                        // Consumed items are always queued with purchaseType 1, which selects the
                        // in-app verification path.
                        savePendingPurchase(purchase, 1, 0);
                    }else {
                        sendPurchaseCallback(purchase.getSku(), true, pi.currency, purchase.getOriginalJson(), purchase.getSignature(), false);

                        if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                        {
                            TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), pi.currency, 1, pi.priceMicros/1000.0, purchase.getOriginalJson(), purchase.getSignature());
                        }
                        if(AdPlugIn.getIsUseGameAnalytics()){
                            // google iap
                            GameAnalytics.addBusinessEventWithCurrency(pi.currency, pi.priceMicros, "",
                                    purchase.getSku(), "", purchase.getOriginalJson(), "google_play", purchase.getSignature());
                        }
                    }

                }else{
                    if(useServerVerification()){
                        savePendingPurchase(purchase, 1, 0);
                    }else {
                        sendPurchaseCallback(purchase.getSku(), true, "INVALID", purchase.getOriginalJson(), purchase.getSignature(), false);

                        if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                        {
                            TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), "USD", 1, 0.0, purchase.getOriginalJson(), purchase.getSignature());
                        }
                    }

                }

            } else {
                // A failed consume reports failure with the receipt but currency INVALID, even
                // when price data exists.
                sendPurchaseCallback(purchase.getSku(), false, "INVALID", purchase.getOriginalJson(), purchase.getSignature(), false);
            }
        }
    };

    /**
     * Answers both SKU queries and broadcast-triggered refreshes. It fills prices, sends one price
     * callback per requested SKU, then reconciles owned items: owned subscriptions and owned
     * tagged SKUs are reported or queued as restores, and owned untagged SKUs are consumed.
     */
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            busy = false;

            if (billingHelper == null)
                return;

            if(result.isFailure()){
                System.out.println("----- onQueryInventoryFinished::" + result.getMessage());

                // A failed query produces a single INVALID price callback, not one per SKU.
                sendProductPrice("INVALID", "INVALID","INVALID",false);
            }else if(result.isSuccess()){
                // productLock is held across both loops, including the callbacks and the
                // savePendingPurchase calls; because the lock is reentrant,
                // verifyPurchaseWithServer can lock it again on this same thread.
                productLock.lock();
                // The first pass only copies price, currency code and micros into the existing
                // entries, so every entry holds its data before any callback below reads it.
                for(Map.Entry<String, ProductInfo> entry: productMap.entrySet()){
                    String sku = entry.getKey();
                    if(null!=inv.getSkuDetails(sku)){
                        SkuDetails sd = inv.getSkuDetails(sku);
                        String price = sd.getPrice();
                        ProductInfo pi = entry.getValue();
                        pi.price = price;
                        pi.currency = sd.getPriceCurrencyCode();
                        pi.priceMicros = sd.getPriceAmountMicros();
                    }
                }

                for(Map.Entry<String, ProductInfo> entry: productMap.entrySet()){
                    String sku = entry.getKey();
                    // Each SKU without details gets its own INVALID price callback and skips
                    // purchase handling, so an owned purchase of that SKU is neither restored nor
                    // consumed in this pass.
                    if(null==inv.getSkuDetails(sku)){
                        System.out.println("<=======> Can't get SkuDetails products");
                        sendProductPrice("INVALID", "INVALID","INVALID",false);
                        continue;
                    }

                    SkuDetails sd = inv.getSkuDetails(sku);
                    String price = sd.getPrice();
                    ProductInfo pi = entry.getValue();
                    System.out.println("<=======> getProductPriceCallback::::" + sku + "::::" + price + "::::" + pi.priceMicros + "::::" + (pi.priceMicros/1000.0));
                    // The price callback passes an empty description and the store's formatted
                    // price string.
                    sendProductPrice(sku, "",price,true);

                    // Subscriptions are handled entirely here and never reach the consume step.
                    if(sd.getType().equalsIgnoreCase("subs")){
                        Purchase purchase = inv.getPurchase(sku);
                        if(null!= purchase){
                            if(useServerVerification()){
                                // Owned subscriptions are queued as restores with purchaseType 2
                                // and isRestore 1; savePendingPurchase ignores an order id already
                                // queued, so repeated queries do not stack records.
                                savePendingPurchase(purchase, 2, 1);
                            }else{
                                // report each subscription order only once
                                if((AdPlugIn.getIsUseTenjin() || AdPlugIn.getIsUseGameAnalytics()))
                                {
                                    SharedPreferences sharedPref= activity.getSharedPreferences ("GOOGLE_IAP_SUBSCRIPTIONS_ORDERID", Context.MODE_PRIVATE);
                                    // With nothing recorded yet, the current order is recorded
                                    // without any analytics event, so the first subscription seen
                                    // on a fresh install is not reported by this listener; later
                                    // unseen order ids are reported once and then recorded.
                                    if(sharedPref.getAll().isEmpty()){
                                        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                        sharedPrefEditor.putInt(purchase.getOrderId(), 1);
                                        sharedPrefEditor.apply();
                                    }else {
                                        int purchaseResult = sharedPref.getInt(purchase.getOrderId(), 0);
                                        if(purchaseResult==0){
                                            if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                                            {
                                                TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), pi.currency, 1, pi.priceMicros/1000.0, purchase.getOriginalJson(), purchase.getSignature());
                                            }
                                            if(AdPlugIn.getIsUseGameAnalytics()){
                                                // google iap
                                                GameAnalytics.addBusinessEventWithCurrency(pi.currency, pi.priceMicros, "",
                                                        purchase.getSku(), "", purchase.getOriginalJson(), "google_play", purchase.getSignature());
                                            }
                                            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                            sharedPrefEditor.putInt(purchase.getOrderId(), 1);
                                            sharedPrefEditor.apply();
                                        }
                                    }
                                }
                                // The success callback with the restore flag set is sent for every
                                // owned subscription on each query, whether or not analytics
                                // already saw that order.
                                sendPurchaseCallback(sku, true, pi.currency, purchase.getOriginalJson(), purchase.getSignature(), true);
                            }
                        }else{
                            // A subscription with no owned purchase still produces a callback:
                            // success false, restore flag set, INVALID receipt fields.
                            sendPurchaseCallback(sku, false, pi.currency, "INVALID", "INVALID", true);
                        }
                        continue;
                    }

                    boolean consumable = consumableSkus.containsKey(sku);
                    // Untagged owned items are consumed and then reported by consumeListener; if
                    // the helper is busy with another asynchronous call, the exception is
                    // swallowed and the item stays owned until a later query.
                    if(!consumable){
                        Purchase purchase = inv.getPurchase(sku);
                        if(null!= purchase){
                            try {
                                billingHelper.consumeAsync(purchase, consumeListener);
                            }catch (IabHelper.IabAsyncInProgressException e){

                            }
                        }
                    }else{
                        Purchase purchase = inv.getPurchase(sku);
                        if(null!= purchase){
                            // Owned tagged SKUs are not consumed; they are queued with type 1 and
                            // isRestore 1, or reported directly as restores.
                            if(useServerVerification()){
                                savePendingPurchase(purchase, 1, 1);
                            }else{
                                sendPurchaseCallback(sku, true, pi.currency, purchase.getOriginalJson(), purchase.getSignature(), true);
                            }

                        }
                    }
                }
                productLock.unlock();

                // Stored only after a successful query.
                inventory = inv;
            }
        }
    };

    /**
     * buy one specific product
     */
    public void purchaseProduct(String sku, int type){
        // Fails at once with an INVALID callback when setup has not finished or another operation
        // is marked busy.
        if(null==billingHelper || !billingReady || busy){
            sendPurchaseCallback(sku, false, "INVALID", "INVALID", "INVALID", false);
            return;
        }

        // Type 0 and type 2 tag the SKU so it is kept rather than consumed, and type 2 also
        // selects the subscription flow. Any other type leaves the tags as they are, so type 1 on
        // an untagged SKU leads to consumeAsync after purchase, while a SKU tagged earlier stays
        // kept.
        if(0 == type || 2 == type){
            consumableSkus.put(sku, sku);
        }

        // Recorded before launching so purchaseListener can name the SKU when the flow returns no
        // Purchase.
        pendingSku = sku;
        this.busy = true;

        try {
            if(2 == type){
                billingHelper.launchSubscriptionPurchaseFlow(this.activity, sku, requestCode, purchaseListener, payload);
            }else{
                billingHelper.launchPurchaseFlow(this.activity, sku, requestCode, purchaseListener, payload);
            }

        }catch (IabHelper.IabAsyncInProgressException e){
            sendPurchaseCallback(sku, false, "INVALID", "INVALID", "INVALID", false);
        }
    }

    /**
     * Forwards the host activity's result to the helper; does nothing before init has created it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(billingHelper != null){
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a new Purchase from the item type, JSON and signature instead of storing the given
     * object; if the JSON cannot be parsed, the stack trace is printed and nothing is cached.
     */
    private void cachePurchase(Purchase purchase){
        try {
            Purchase p = new Purchase(purchase.getItemType(), purchase.getOriginalJson(), purchase.getSignature());
            purchaseMap.put(purchase.getSku(), p);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Routes a purchase result by AdPlugIn.call_type: the CALLTYPE_CALLBYCOCOS2DX native call
     * receives only the SKU, the success flag and the restore flag, while the Unity interface also
     * gets currency, receipt JSON and signature. With no call type, or no Unity interface set, the
     * result is only logged. Callers include the billing listeners, the retry thread and OkHttp
     * callbacks.
     */
    private void sendPurchaseCallback(String pSkuID, Boolean pSucc, String pCurrency, String pReceiptData, String pSignature, Boolean pIsRestorePurchaseFlag){

        Log.d("AdPlugInIapLog","purchasecallback:"+pSkuID+ "," +pSucc+ "," +pCurrency+ "," +pIsRestorePurchaseFlag);

        if(AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX){
            AdPlugIn.nativePurchaseID(pSkuID, pSucc, pIsRestorePurchaseFlag);
        }else if(AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY){
            if(AdPlugIn.callbackinterfaceforunity!=null){
                AdPlugIn.callbackinterfaceforunity.onPurchaseResult(pSkuID, pSucc, pCurrency, pReceiptData, pSignature, pIsRestorePurchaseFlag);
            }else{
                Log.e("IAPCLASS unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        }else{
            Log.e("IAPCLASS", "NO CALL TYPE");
        }
    }

    /**
     * Same routing as sendPurchaseCallback, for price results; INVALID in every text field marks a
     * failed lookup.
     */
    private void sendProductPrice(String pSkuID, String pDesc, String pPrice, boolean pSucc){

        if(AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX){
            AdPlugIn.nativeGetProductPrice(pSkuID, pDesc, pPrice, pSucc);
        }else if(AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY){
            if(AdPlugIn.callbackinterfaceforunity!=null){
                AdPlugIn.callbackinterfaceforunity.onProductPrice(pSkuID, pDesc, pPrice, pSucc);
            }else{
                Log.e("IAPCLASS unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        }else{
            Log.e("IAPCLASS", "NO CALL TYPE");
        }
    }

    /**
     * Copies the first skuCount entries into a list and starts an in-app inventory query with
     * details requested; the null subscription list means no subscription SKUs are asked for, and
     * the result goes to inventoryListener.
     */
    public class QueryInAppSkusTask implements Runnable{
        private String[] skus;
        private int skuCount;

        public QueryInAppSkusTask(String[] sks, int count){
            this.skus = sks;
            this.skuCount = count;
        }

        @Override
        public void run() {
            List<String> skuList = new ArrayList<String>();
            for(int i=0; i<skuCount; i++){
                skuList.add(skus[i]);
            }

            if(null != billingHelper){
                try {
                    billingHelper.queryInventoryAsync(true, skuList, null, inventoryListener);
                }catch (IabHelper.IabAsyncInProgressException e){

                }
            }
        }
    }

    /**
     * Builds separate in-app and subscription SKU lists and queries both in one inventory call
     * with details requested; the result goes to inventoryListener.
     */
    public class QueryAllSkusTask implements Runnable{
        private String[] skus;
        private int skuCount;
        private String[] subsSkus;
        private int subsSkuCount;

        public QueryAllSkusTask(String[] sks, int count, String[] subSks, int subCount){
            this.skus = sks;
            this.skuCount = count;
            this.subsSkus = subSks;
            this.subsSkuCount = subCount;
        }

        @Override
        public void run() {
            List<String> skuList = new ArrayList<String>();
            for(int i=0; i<skuCount; i++){
                skuList.add(skus[i]);
            }

            List<String> subsSkuList = new ArrayList<String>();
            for(int i=0; i<subsSkuCount; i++){
                subsSkuList.add(subsSkus[i]);
            }

            if(null != billingHelper){
                try {
                    billingHelper.queryInventoryAsync(true, skuList, subsSkuList, inventoryListener);
                }catch (IabHelper.IabAsyncInProgressException e){

                }
            }
        }
    }

    /**
     * Loads stored verification records into the static map, then starts the retry thread. Each
     * stored value is parsed as a JSON string, and the try surrounds the whole loop, so one
     * unparsable entry stops loading and later entries in iteration order are skipped.
     */
    private void loadPendingPurchases()
    {
        SharedPreferences sharedPref = this.activity.getSharedPreferences ("purchase_incomplete", Context.MODE_PRIVATE);
        Map<String, ?> purchaseDic = sharedPref.getAll();

        persistLock.lock();
        try {
            for (Map.Entry<String, ?> entry : purchaseDic.entrySet()) {
                pendingPurchases.put(entry.getKey(), new JSONObject((String) entry.getValue()));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        persistLock.unlock();

        // Retry thread: each pass re-sends verification for records with bit 1 of purchasestate,
        // drops records with bit 2, and notifies the game once for records lacking bit 16,
        // persisting the changes before any callback. It loops with no stop condition.
        new Thread(){
            public void run(){
                super.run();

                while(true){
                    List<String> keysToRemove = new ArrayList<String>();
                    List<JSONObject> purchasesToNotify = new ArrayList<JSONObject>();
                    // modify marks an in-memory state change that must be written out even when
                    // nothing is removed.
                    boolean modify = false;
                    persistLock.lock();

                    for (Map.Entry<String, JSONObject> entry : pendingPurchases.entrySet()) {
                        JSONObject purchase = entry.getValue();
                        try {
                            // Bits are tested in the order 1, 2, 16, so a record with bit 1 is
                            // only re-sent, never notified, until the HTTP callback clears that
                            // bit.
                            int purchaseState = purchase.getInt("purchasestate");
                            if(1 == (purchaseState & 1))
                            {
                                //软性期望服务端应答成功，但不一定成功，重入发起请求
                                verifyPurchaseWithServer(purchase.getString("purchaseinfo"), purchase.getString("signature"), purchase.getInt("purchasetype"));
                            }else if(2 == (purchaseState & 2))
                            {
                                //硬性期望服务端应答成功，成功后列表删除
                                keysToRemove.add(entry.getKey());
                            }else if((purchaseState & 16) == 0)
                            {
                                // Reached for a state with none of bits 1, 2 and 16: the record is
                                // marked with bit 16 and queued for a success callback. For
                                // example state 0 becomes 16, matches the check below and is
                                // removed in the same pass.
                                int purchaseType = purchase.getInt("purchasetype");
                                Boolean isRestore = (purchase.getInt("isrestore")!=0);
                                String strPurchaseInfo = purchase.getString("purchaseinfo");
                                JSONObject purchaseInfoObj = new JSONObject(strPurchaseInfo);
                                String productId = purchaseInfoObj.getString("productId");
                                JSONObject needNotify = new JSONObject();
                                needNotify.put("productId", productId);
                                needNotify.put("isrestore", isRestore);
                                needNotify.put("purchaseinfo", purchase.getString("purchaseinfo"));
                                needNotify.put("signature", purchase.getString("signature"));
                                purchasesToNotify.add(needNotify);
                                purchaseState |= 16;
                                purchase.put("purchasestate", purchaseState);
                                pendingPurchases.put(entry.getKey(), purchase);
                                modify = true;
                            }
                            // Only a state of exactly 16 is dropped; for example 17 keeps being
                            // re-sent until the HTTP callback clears bit 1.
                            if(16 == purchaseState)
                            {
                                keysToRemove.add(entry.getKey());
                            }
                        }catch (JSONException e){
                            // A record with bad JSON or a missing field stays in the map unchanged
                            // and is tried again on each pass.
                            e.printStackTrace();
                        }
                    }

                    // 发现持久化列表有待删的，即需要应用层回调，需要持久化列表删除记录
                    if(!keysToRemove.isEmpty()){
                        int len = keysToRemove.size();
                        for(int i=0; i<len; i++)
                        {
                            pendingPurchases.remove(keysToRemove.get(i));
                        }
                    }

                    // Released before persisting and calling back; persistPendingPurchases takes
                    // the lock itself, and the callbacks run without holding the record lock.
                    persistLock.unlock();

                    // Callbacks for newly notified records are sent only if the commit succeeds;
                    // bit 16 is already set in memory by then.
                    if(!keysToRemove.isEmpty() || modify){
                        boolean persistSuc = persistPendingPurchases();
                        if(persistSuc){
                            int len = purchasesToNotify.size();
                            for(int i=0; i<len; i++){
                                try {
                                    JSONObject purchase = purchasesToNotify.get(i);
                                    String productId = purchase.getString("productId");

                                    productLock.lock();
                                    // Currency comes from the current productMap, so if prices
                                    // were never queried in this session the callback carries
                                    // INVALID.
                                    ProductInfo pi = productMap.get(productId);
                                    productLock.unlock();

                                    String currency = "INVALID";
                                    if(null != pi){
                                        currency = pi.currency;
                                    }

                                    sendPurchaseCallback(productId, true, currency, purchase.getString("purchaseinfo"), purchase.getString("signature"),purchase.getBoolean("isrestore"));
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    try {
                        // The first pass runs as soon as the thread starts; the first wait is
                        // initialDelayMs (10 s) and later waits are retryIntervalMs (120 s).
                        if(firstRun)
                        {
                            firstRun = false;
                            Thread.sleep(initialDelayMs);
                        }else
                        {
                            Thread.sleep(retryIntervalMs);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the current wait short, and the loop goes on.
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    /**
     * Read and written only by the retry thread.
     */
    private boolean firstRun = true;
    /**
     * 120 * 1000 = 120000 ms, two minutes between retry passes.
     */
    private final long retryIntervalMs = 120*1000;
    private final long initialDelayMs = 10*1000;

    /**
     * Posts one purchase to the verification endpoint asynchronously and returns before any
     * answer. The form carries a userinfo JSON (advertising id, package, tracking limit, OS and
     * app versions, country, locale, model, every known product with its price, and the signature)
     * plus the raw purchase JSON. The response updates pendingPurchases by the order id the server
     * returns.
     */
    private void verifyPurchaseWithServer(String pInfo, String pSignature, int purchaseType)
    {
        JSONObject userinfo = new JSONObject();
        AdvertisingIdClient.Info idInfo = AdPlugIn.getAdvertisInfo();

        // Without advertising id info or an activity no request is sent; the record keeps bit 1,
        // so the retry thread tries again on its next pass.
        if(null== idInfo || this.activity == null){
            Log.d("AdPlugInIapLog", "no adinfo");
            return;
        }
        try{
            userinfo.put("advertiseid", idInfo.getId());
            userinfo.put("bundleid", this.activity.getApplicationContext().getPackageName());
            if(idInfo.isLimitAdTrackingEnabled()){
                userinfo.put("limitadtrack", "1");
            }else{
                userinfo.put("limitadtrack", "0");
            }
            userinfo.put("osversion", String.valueOf(Build.VERSION.SDK_INT));
            // Built as versionName, a dot, then versionCode; for example name 1.4 and code 27 give
            // 1.4.27.
            userinfo.put("appversion", this.activity.getApplicationContext().getPackageManager().getPackageInfo(this.activity.getApplicationContext().getPackageName(), 0).versionName + "." +  this.activity.getApplicationContext().getPackageManager().getPackageInfo(this.activity.getApplicationContext().getPackageName(), 0).versionCode);
            userinfo.put("country", this.activity.getResources().getConfiguration().locale.getCountry());
            userinfo.put("osversionrelease", String.valueOf(Build.VERSION.RELEASE));
            userinfo.put("buildid", String.valueOf(Build.ID));
            userinfo.put("locale", Locale.getDefault().toString());
            userinfo.put("devicemodel", Build.MODEL);

            JSONArray skuarr = new JSONArray();

            productLock.lock();
            for(Map.Entry<String, ProductInfo> entry: productMap.entrySet()){
                String sku = entry.getKey();
                ProductInfo pi = entry.getValue();
                JSONObject skuobj = new JSONObject();
                skuobj.put("name", sku);
                // Each price is sent as the string form of priceMicros / 1000.0; for example
                // 2990000 gives 2990.0.
                double price = pi.priceMicros/1000.0;
                skuobj.put("price", String.valueOf(price));
                skuobj.put("currency", pi.currency);
                skuarr.put(skuobj);
            }
            productLock.unlock();

            userinfo.put("products", skuarr);
            userinfo.put("signature", pSignature);

            // The base URL comes from a system property with a built-in default, and the debug
            // flag switches to a separate property and default.
            String verifyUrl=System.getProperty("iap.verify.url", "https://www.iap-verify.example/android/");
            if(AdPlugIn.getIsDebugPurchaseWithServer())
            {
                verifyUrl = System.getProperty("iap.verify.debug.url", "https://www.iap-verify-debug.example/android/");
            }

            // purchaseType 1 selects the in-app path; 2, or any other value, selects the
            // subscription path.
            if(purchaseType==1)
            {
                verifyUrl+="inapppurchase";
            }else
            {
                verifyUrl+="subscription";
            }

            // A new OkHttpClient is created for every call.
            OkHttpClient httpclient = new OkHttpClient();

            FormBody formbody = new FormBody.Builder()
                    .add("userinfo", userinfo.toString())
                    .add("purchaseinfo", pInfo)
                    .build();

            Request req = new Request.Builder()
                    .post(formbody)
                    .url(verifyUrl)
                    .build();

            // enqueue runs the request on OkHttp's own threads, so the callback below touches
            // pendingPurchases and productMap away from the calling thread, which is why it takes
            // both locks.
            httpclient.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure only logs; the record keeps bit 1 and the retry thread
                    // sends it again.
                    Log.e("AdPlugInIapLog", "Okhttp onFailure" + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any status other than 200 is handled like a network failure: nothing changes
                    // and the retry thread resends.
                    if(200 != response.code()){
                        Log.w("AdPlugInIapLog", "okhttp success, status code:" + response.code());
                        return;
                    }

                    String result = response.body().string();
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        // Both result and orderid must be present; otherwise the answer is ignored
                        // and the record stays pending.
                        if(null== persistLock || !resultObj.has("result") || !resultObj.has("orderid"))
                        {
                            Log.e("AdPlugInIapLog", "result data error!");
                            return;
                        }

                        int resultFlag = resultObj.optInt("result");
                        // orderid must equal the key chosen by savePendingPurchase, which is the
                        // order id, or the purchase time as a string when that is empty; an
                        // unknown id is only logged.
                        String orderId = resultObj.optString("orderid");

                        // Result values 0 and 2 count as accepted; any other value is a rejection
                        // that deletes the record and sends a failure callback.
                        if(0 != resultFlag && 2 != resultFlag)
                        {
                            persistLock.lock();
                            boolean find = pendingPurchases.containsKey(orderId);
                            if(!find)
                            {
                                Log.d("AdPlugInIapLog", "result no pruchase info!");
                                persistLock.unlock();
                            }else
                            {
                                JSONObject purchase = pendingPurchases.get(orderId);
                                int purchaseType = purchase.getInt("purchasetype");
                                Boolean isRestore = (purchase.getInt("isrestore")!=0);
                                String strPurchaseInfo = purchase.getString("purchaseinfo");
                                JSONObject purchaseInfo = new JSONObject(strPurchaseInfo);
                                String productId = purchaseInfo.getString("productId");
                                // A rejected record leaves the map before persisting, so it is
                                // never retried.
                                pendingPurchases.remove(orderId);
                                persistLock.unlock();

                                boolean persistSuc = persistPendingPurchases();
                                if(persistSuc)
                                {
                                    if(null != productId && !productId.isEmpty()){
                                        productLock.lock();
                                        ProductInfo pi = productMap.get(productId);
                                        productLock.unlock();

                                        String currency = "INVALID";
                                        if(null != pi){
                                            currency = pi.currency;
                                        }
                                        // The rejection callback carries the stored receipt, the
                                        // stored signature and the record's restore flag.
                                        sendPurchaseCallback(productId, false, currency, purchase.getString("purchaseinfo"), purchase.getString("signature"),isRestore);
                                    }

                                }else
                                {
                                    Log.d("AdPlugInIapLog","save purchase info to file failed!");
                                    return;
                                }
                            }
                        }else {
                            persistLock.lock();
                            boolean find = pendingPurchases.containsKey(orderId);
                            if(!find)
                            {
                                Log.d("AdPlugInIapLog", "result no pruchase info!");
                                persistLock.unlock();
                            }else
                            {
                                JSONObject purchase = pendingPurchases.get(orderId);
                                if(!purchase.has("purchasestate"))
                                {
                                    Log.d("AdPlugInIapLog", "unexpect error! no purchasestate!");
                                    persistLock.unlock();
                                    return;
                                }
                                int purchaseState = purchase.getInt("purchasestate");
                                // Clearing bit 1 stops the retry thread from re-sending. A fresh
                                // record at 1 becomes 0, gets bit 16 below, equals 16 and is
                                // removed after one success callback; a record already at 17
                                // becomes 16, skips the callback and is removed.
                                purchaseState = (purchaseState & (~1));
                                purchase.put("purchasestate", purchaseState);
                                pendingPurchases.put(orderId, purchase);
                                int purchaseType = purchase.getInt("purchasetype");
                                Boolean isRestore = (purchase.getInt("isrestore")!=0);
                                String productId = "";
                                String strPurchaseInfo = "";
                                // Bit 16 marks that the game was already told; productId then
                                // stays empty and the callback below is skipped.
                                if((purchaseState & 16)==0)
                                {
                                    strPurchaseInfo = purchase.getString("purchaseinfo");
                                    JSONObject purchaseInfo = new JSONObject(strPurchaseInfo);
                                    productId = purchaseInfo.getString("productId");
                                    purchaseState |= 16;
                                    purchase.put("purchasestate", purchaseState);
                                    pendingPurchases.put(orderId, purchase);
                                }else
                                {
                                    Log.d("AdPlugInIapLog", "already received prize! not repeat give prize");
                                }

                                // A record holding other bits besides 16 stays in the map.
                                if(16 == purchaseState)
                                {
                                    pendingPurchases.remove(orderId);
                                }

                                persistLock.unlock();
                                boolean persistSuc = persistPendingPurchases();

                                if(persistSuc)
                                {
                                    if(null != productId && !productId.isEmpty()){
                                        productLock.lock();
                                        ProductInfo pi = productMap.get(productId);
                                        productLock.unlock();

                                        String currency = "INVALID";
                                        if(null != pi){
                                            currency = pi.currency;
                                        }
                                        sendPurchaseCallback(productId, true, currency, purchase.getString("purchaseinfo"), purchase.getString("signature"),isRestore);
                                    }
                                }else
                                {
                                    Log.d("AdPlugInIapLog","save purchase to file failed");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Reached for an unparsable body or a stored record missing a field,
                        // either before or after persistLock was taken.
                        e.printStackTrace();
                        // the lock is only held if parsing failed while it was taken
                        if (((ReentrantLock) persistLock).isHeldByCurrentThread()) {
                            persistLock.unlock();
                        }
                        return;
                    }
                }
            });

            }catch (JSONException e){
                // A JSON error while building userinfo, or a failed package lookup, means no
                // request is sent; the record stays pending for the retry thread.
                e.printStackTrace();
            }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

    /**
     * Adds a verification record in state 1, writes the map to preferences, then sends the first
     * verification request. purchaseType selects the endpoint (1 in-app, 2 subscription), and
     * isRestore is stored as 0 or 1 and handed back as the restore flag in the eventual callback.
     */
    private void savePendingPurchase(Purchase purchase, int purchaseType, int isRestore)
    {
        if(purchase == null || persistLock == null){
            Log.e("AdPlugInIapLog", "helper or purchase is null");
            return;
        }
        JSONObject purchaseObj = new JSONObject();
        try {
            purchaseObj.put("purchasestate", 1); //1：用户购买成功;2：发货成功，给服务端回复校验请求;0:暂定为最初值
            purchaseObj.put("purchaseinfo", purchase.getOriginalJson());
            purchaseObj.put("signature", purchase.getSignature());
            purchaseObj.put("isrestore", isRestore);
            purchaseObj.put("purchasetype", purchaseType);

            persistLock.lock();
            // The order id is the key; when it is empty, the purchase time written as a decimal
            // string is used instead.
            String key = purchase.getOrderId();
            if(key.isEmpty())
            {
                key = String.valueOf(purchase.getPurchaseTime());
            }

            // A key already present means the purchase is already queued; returning here leaves
            // its state untouched and sends no new request, leaving it to the retry thread.
            if(pendingPurchases.containsKey(key))
            {
                persistLock.unlock();
                return;
            }else
            {
                pendingPurchases.put(key, purchaseObj);
                persistLock.unlock();

                // The commit result is not checked here; the record is in memory either way.
                persistPendingPurchases();
            }

            // Sent immediately; the retry thread may send the same record again after its first
            // wait, for as long as bit 1 stays set.
            verifyPurchaseWithServer(purchase.getOriginalJson(), purchase.getSignature(), purchaseType);

        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Rewrites the whole purchase_incomplete file from the map and returns the commit result;
     * callers send callbacks only when it is true.
     */
    private boolean persistPendingPurchases()
    {
        boolean ret = false;
        if(persistLock != null)
        {
            SharedPreferences sharedPref = this.activity.getSharedPreferences ("purchase_incomplete", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

            // Within one editor, clear is applied before the puts whatever the call order, so the
            // file ends up holding exactly the current map, and records removed from the map
            // disappear from the file.
            sharedPrefEditor.clear();
            persistLock.lock();

            for (Map.Entry<String, JSONObject> entry : pendingPurchases.entrySet())
            {
                JSONObject purchase = entry.getValue();
                sharedPrefEditor.putString(entry.getKey(), purchase.toString());
            }

            persistLock.unlock();

            // commit writes synchronously and reports whether the write succeeded, which apply
            // would not.
            ret = sharedPrefEditor.commit();
        }

        return ret;
    }

    /**
     * True when the config value for openServer_google is positive or debug verification is on; it
     * is read fresh at each decision, so a config change applies to the next purchase.
     */
    private boolean useServerVerification()
    {
        return AdPlugIn.getFirebaseCfgLong("openServer_google") > 0 || AdPlugIn.getIsDebugPurchaseWithServer();
    }
}
