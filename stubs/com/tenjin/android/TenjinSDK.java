/*
 * Stand-in for the Tenjin attribution SDK: sends nothing; each event it would send is logged with
 * its values (android.util.Log, tag "TenjinSDK").
 */
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TenjinSDK {
    private static final String TAG = "TenjinSDK";
    private static final Map<String, TenjinSDK> instances = new HashMap<>();

    private final String apiKey;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * The context argument is ignored in this stub, unlike the Tenjin SDK, which uses it to reach
     * the app and device.
     */
    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        return instances.computeIfAbsent(apiKey, TenjinSDK::new);
    }

    public void connect() {
        Log.i(TAG, "connect apiKey=" + apiKey);
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice,
                            String purchaseData, String dataSignature) {
        Log.i(TAG, "transaction apiKey=" + apiKey + " product=" + productName + " currency=" + currencyCode
                + " quantity=" + quantity + " unitPrice=" + unitPrice + " purchaseData=" + purchaseData);
    }
}
