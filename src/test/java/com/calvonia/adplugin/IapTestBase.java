/*
 * Base class for the Robolectric tests. Before each test it resets the IapManager singleton by
 * reflection, builds a fresh GameActivity, and installs a Unity callback that turns each result
 * into a string in results. The helpers drive billing as the game and the store would.
 * startBilling gives IapManager the public half of keys and initialises it. openPurchaseScreen
 * catches the intent the stub starts, paid builds and signs the store's answer, and answer
 * delivers it to the activity, which forwards it to IapManager. assertResults compares results
 * while ignoring order, and waitFor polls for results made on other threads.
 */
package com.calvonia.adplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** A game as it calls the module: an activity that forwards its results, and a Unity callback that collects. */
@RunWith(RobolectricTestRunner.class)
public abstract class IapTestBase {
    /**
     * keys stands for the app's key pair, and otherKeys signs purchases that verification must
     * reject. Both are generated only on the first test, while keys is null, and later tests reuse
     * them.
     */
    protected static KeyPair keys;
    protected static KeyPair otherKeys;
    /**
     * Numbers orderId and purchaseToken so that each paid answer differs. It is static, so the
     * numbers keep rising across tests.
     */
    private static int orderCount = 0;

    /**
     * A copy-on-write list, because waitFor reads it on the test thread while results may be added
     * from another thread.
     */
    protected final List<String> results = new CopyOnWriteArrayList<>();
    protected IapManager iap;
    protected GameActivity activity;

    public static class GameActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Does what a game's activity does, so that store answers reach IapManager's
            // onActivityResult.
            IapManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Before
    public void startGame() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        // a new start of the game: a new IapManager
        Field instance = IapManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the private static field named instance makes getInstance build a new manager,
        // so no manager state carries over from an earlier test.
        instance.set(null, null);
        iap = IapManager.getInstance();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Every test starts as a Unity game; tests that need another call type overwrite this
        // afterwards.
        AdPlugIn.call_type = CallType.CALLTYPE_CALLBYUNITY;
        AdPlugIn.callbackinterfaceforunity = new CallbackInterfaceForUnity() {
            @Override
            public void onPurchaseResult(String sku, boolean succ, String currency, String receipt, String signature, boolean isRestore) {
                // For example, a failed restore of vip_year is recorded as "purchase vip_year
                // false restore".
                results.add("purchase " + sku + " " + succ + (isRestore ? " restore" : ""));
            }

            @Override
            public void onProductPrice(String sku, String desc, String price, boolean succ) {
                results.add("price " + sku + " " + price + " " + succ);
            }
        };
    }

    protected static String encoded(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    protected void startBilling() {
        // The key is set before init, the same order that GameActivity uses.
        iap.setPublicKey(encoded(keys.getPublic()));
        iap.init(activity);
    }

    /** purchaseProduct, then the store's purchase screen that it opened */
    protected Intent openPurchaseScreen(String sku, int type) {
        iap.purchaseProduct(sku, type);
        // Robolectric records the started intent instead of showing a screen; this takes the next
        // recorded one.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** the store's answer to its purchase screen: the item paid, its purchase data signed by key */
    protected Intent paid(Intent screen, String payload, PrivateKey key) throws Exception {
        // Builds the purchase JSON that the stub parses: productId from the screen's ITEM_ID, the
        // given payload, and a unique order and token. For example, the third paid answer in a run
        // carries orderId GPA.0000-3 and purchaseToken token-3.
        orderCount++;
        String json = new JSONObject().put("orderId", "GPA.0000-" + orderCount).put("productId", screen.getStringExtra("ITEM_ID"))
                .put("purchaseTime", System.currentTimeMillis()).put("developerPayload", payload)
                .put("purchaseToken", "token-" + orderCount).toString();
        // Signs the JSON's UTF-8 bytes with SHA1withRSA, so the stub accepts the purchase only
        // when key is the private half of keys.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        // RESPONSE_CODE 0 takes the stub past its response-code check to signature verification.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signature.sign()));
    }

    protected void answer(Intent screen, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(screen, resultCode, data);
    }

    /** buys sku: the user pays in the store's purchase screen */
    protected void buy(String sku, int type) throws Exception {
        Intent screen = openPurchaseScreen(sku, type);
        // Returns the screen's own DEVELOPER_PAYLOAD, as a genuine store answer would.
        answer(screen, Activity.RESULT_OK, paid(screen, screen.getStringExtra("DEVELOPER_PAYLOAD"), keys.getPrivate()));
    }

    protected void assertResults(String... expected) {
        // Compares sorted copies of both lists, so the order of callbacks does not matter but
        // duplicates do.
        List<String> want = new ArrayList<>(Arrays.asList(expected));
        List<String> got = new ArrayList<>(results);
        Collections.sort(want);
        Collections.sort(got);
        assertEquals(want, got);
    }

    /** the messages logged under tag */
    protected static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Polls every 20 ms and fails once 10 seconds have passed.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
