/*
 * Stand-in for the GameAnalytics SDK: sends nothing; each event it would send is logged with its
 * values (android.util.Log, tag "GameAnalytics").
 */
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

public class GameAnalytics {
    private static final String TAG = "GameAnalytics";

    public static void initializeWithGameKey(Activity activity, String gameKey, String secretKey) {
        Log.i(TAG, "initialize gameKey=" + gameKey);
    }

    public static void addBusinessEventWithCurrency(String currency, long amount, String itemType, String itemId,
                                                    String cartType, String receipt, String store, String signature) {
        Log.i(TAG, "business event currency=" + currency + " amount=" + amount + " itemType=" + itemType
                + " itemId=" + itemId + " cartType=" + cartType + " store=" + store + " receipt=" + receipt);
    }
}
