/*
 * Drives IapManager's in-app billing against the IabHelper stub and its catalog, and checks the
 * strings that the Unity callback in IapTestBase collects. Each test starts billing and then
 * queries prices or buys through the stubbed purchase screen. It may also answer that screen with
 * a cancel, a foreign signature or a foreign payload. It then checks which items end up reported,
 * consumed, or kept owned and reported as restores.
 */
package com.calvonia.adplugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

public class BillingJobsTest extends IapTestBase {

    @Test
    public void initThenPricesOfInAppProducts() {
        startBilling();
        // no_such_sku is not in the catalog, and the test expects it to come back as an INVALID
        // price with false. The count 3 is the array's length.
        iap.queryInAppSkus(new String[]{"coins_100", "coins_500", "no_such_sku"}, 3);
        assertResults("price coins_100 $0.99 true", "price coins_500 $3.99 true", "price INVALID INVALID false");
    }

    @Test
    public void subscriptionNotOwnedIsReportedNotRestored() {
        startBilling();
        iap.queryAllSkus(new String[]{"coins_100"}, 1, new String[]{"vip_year"}, 1);
        // The test expects the unbought subscription to come back as a failed restore, while the
        // unbought in-app coins_100 gets only its price line.
        assertResults("price coins_100 $0.99 true", "price vip_year $39.99 true", "purchase vip_year false restore");
    }

    @Test
    public void boughtUntaggedItemIsConsumedAndReported() throws Exception {
        startBilling();
        buy("coins_100", 1);
        assertResults("purchase coins_100 true");
        // The purchase is expected to stay recorded in purchaseMap even though the store consumed
        // it.
        assertTrue(iap.purchaseMap.containsKey("coins_100"));
        // consumed: the store sells it again
        assertNotNull(openPurchaseScreen("coins_100", 1));
    }

    @Test
    public void failedPurchasesEndInFalse() throws Exception {
        // This first call comes before startBilling and is expected to fail. The next three
        // attempts fail on a cancel, on a signature made with otherKeys that the stub rejects, and
        // on a payload that differs from the screen's own.
        iap.purchaseProduct("coins_100", 1);
        startBilling();
        answer(openPurchaseScreen("coins_100", 1), Activity.RESULT_CANCELED, null);
        Intent screen = openPurchaseScreen("coins_100", 1);
        answer(screen, Activity.RESULT_OK, paid(screen, screen.getStringExtra("DEVELOPER_PAYLOAD"), otherKeys.getPrivate()));
        screen = openPurchaseScreen("coins_100", 1);
        // The stub checks only the signature, so it records this item as owned even though the
        // payload differs.
        answer(screen, Activity.RESULT_OK, paid(screen, "another payload", keys.getPrivate()));
        assertResults("purchase coins_100 false", "purchase coins_100 false", "purchase coins_100 false", "purchase coins_100 false");

        // the store did take the last payment: the next query consumes the untagged item and reports it
        results.clear();
        iap.queryInAppSkus(new String[]{"coins_100"}, 1);
        assertResults("price coins_100 $0.99 true", "purchase coins_100 true");
    }

    @Test
    public void taggedItemStaysOwnedAndIsRestored() throws Exception {
        startBilling();
        // An item passed to setConsumableSkus is expected to stay owned. The buy reports true, and
        // both the later query and the repeated purchaseProduct report it as a restore.
        iap.setConsumableSkus(new String[]{"remove_ads"}, 1);
        buy("remove_ads", 1);
        iap.queryInAppSkus(new String[]{"remove_ads"}, 1);
        iap.purchaseProduct("remove_ads", 1);
        assertResults("purchase remove_ads true", "price remove_ads $2.99 true",
                "purchase remove_ads true restore", "purchase remove_ads true restore");
    }

    @Test
    public void storeSideChangeQueriesAgain() throws Exception {
        startBilling();
        iap.queryInAppSkus(new String[]{"starter_pack"}, 1);
        // This buy uses type 0. The expected restore line after the broadcast shows that
        // starter_pack is kept owned rather than consumed.
        buy("starter_pack", 0);
        results.clear();
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // Runs the queued broadcast delivery on the main looper, so the receiver fires before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertResults("price starter_pack $4.99 true", "purchase starter_pack true restore");
    }
}
