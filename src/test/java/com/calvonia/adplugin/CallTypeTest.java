/*
 * Checks where billing results go when no Unity callback is called. With the Cocos2d-x call type,
 * they reach the native functions of the cocos2dxgame library, which log under Cocos2dxGame. With
 * no call type, each result is only logged under IAPCLASS. In both cases the Unity callback that
 * IapTestBase installs must stay unused.
 */
package com.calvonia.adplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class CallTypeTest extends IapTestBase {

    @Test
    public void cocos2dxGameIsCalledThroughItsNatives() {
        System.loadLibrary("cocos2dxgame");
        AdPlugIn.call_type = CallType.CALLTYPE_CALLBYCOCOS2DX;
        iap.purchaseProduct("coins_100", 1);
        startBilling();
        iap.queryInAppSkus(new String[]{"coins_100"}, 1);
        assertEquals(Arrays.asList("purchase sku=coins_100 succ=0 restore=0", "price sku=coins_100 desc= price=$0.99 succ=1"),
                logs("Cocos2dxGame"));
        assertTrue(results.isEmpty());
    }

    @Test
    public void noCallTypeIsLogged() {
        AdPlugIn.call_type = null;
        iap.purchaseProduct("coins_100", 1);
        startBilling();
        iap.queryInAppSkus(new String[]{"coins_100"}, 1);
        assertEquals(Arrays.asList("NO CALL TYPE", "NO CALL TYPE"), logs("IAPCLASS"));
        assertTrue(results.isEmpty());
    }
}
