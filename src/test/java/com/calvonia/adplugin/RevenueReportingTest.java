/*
 * Checks what Tenjin and GameAnalytics receive for purchases while both are enabled. The stubs'
 * log lines stand in for the events those SDKs would send.
 */
package com.calvonia.adplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class RevenueReportingTest extends IapTestBase {

    @Before
    public void startAnalytics() {
        // init runs first, so both SDKs receive the activity.
        AdPlugIn.init(activity);
        AdPlugIn.initTenjin("tenjin-api-key");
        AdPlugIn.initGameAnalytics("game-key", "secret-key");
        startBilling();
    }

    private static List<String> events(String tag, String kind) {
        return logs(tag).stream().filter(msg -> msg.startsWith(kind)).collect(Collectors.toList());
    }

    @Test
    public void paidPurchaseIsReported() throws Exception {
        iap.queryInAppSkus(new String[]{"coins_500"}, 1);
        buy("coins_500", 1);
        assertResults("price coins_500 $3.99 true", "purchase coins_500 true");
        List<String> tenjin = events("TenjinSDK", "transaction");
        List<String> gameAnalytics = events("GameAnalytics", "business event");
        assertEquals(1, tenjin.size());
        // Expects the coins_500 purchase to reach Tenjin as quantity 1 with unitPrice 3990.0, and
        // GameAnalytics as amount 3990000, both in USD.
        assertTrue(tenjin.get(0), tenjin.get(0).contains("product=coins_500 currency=USD quantity=1 unitPrice=3990.0"));
        assertEquals(1, gameAnalytics.size());
        assertTrue(gameAnalytics.get(0), gameAnalytics.get(0).contains("currency=USD amount=3990000 itemType= itemId=coins_500"));
    }

    @Test
    public void firstWeeklyOrderIsNotReportedAndEachOrderOnce() throws Exception {
        String[] subs = {"vip_week", "vip_month"};
        // Buys both subscriptions and then queries again while both are owned. Exactly one
        // transaction, for vip_month, is expected, so the weekly order is left out and the second
        // query reports nothing again.
        iap.queryAllSkus(new String[0], 0, subs, 2);
        buy("vip_week", 2);
        buy("vip_month", 2);
        iap.queryAllSkus(new String[0], 0, subs, 2);
        List<String> tenjin = events("TenjinSDK", "transaction");
        assertEquals(tenjin.toString(), 1, tenjin.size());
        assertTrue(tenjin.get(0).contains("product=vip_month"));
        assertEquals(1, events("GameAnalytics", "business event").size());
    }
}
