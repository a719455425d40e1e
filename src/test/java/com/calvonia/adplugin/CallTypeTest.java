package com.calvonia.adplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class CallTypeTest extends IapTestBase {

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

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
