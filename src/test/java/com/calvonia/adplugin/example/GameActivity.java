/*
 * Shows the setup order a game follows. First it picks the call type, with either the Unity
 * callback or the native library. Then come AdPlugIn.init, the public key, IapManager.init, the
 * consumable list and the price query, and onActivityResult passes store answers back to
 * IapManager.
 */
package com.calvonia.adplugin.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvonia.adplugin.AdPlugIn;
import com.calvonia.adplugin.CallType;
import com.calvonia.adplugin.CallbackInterfaceForUnity;
import com.calvonia.adplugin.IapManager;

/**
 * The game's part: a Unity game, or with -Dexample.cocos2dx=true a Cocos2d-x game (its native
 * side is stubs/cocos2dx_game.c), sets the module up and asks for the catalog's prices.
 */
public class GameActivity extends Activity {
    static final String[] IN_APP_SKUS = {"coins_100", "coins_500", "remove_ads", "starter_pack"};
    static final String[] SUBS_SKUS = {"vip_week", "vip_month", "vip_year"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Boolean.getBoolean reads a system property, so without -Dexample.cocos2dx=true the Unity
        // branch runs.
        if (Boolean.getBoolean("example.cocos2dx")) {
            // The library is loaded before the call type is switched, so the native result
            // functions exist by the time results are sent.
            System.loadLibrary("cocos2dxgame");
            AdPlugIn.call_type = CallType.CALLTYPE_CALLBYCOCOS2DX;
        } else {
            AdPlugIn.call_type = CallType.CALLTYPE_CALLBYUNITY;
            AdPlugIn.callbackinterfaceforunity = new CallbackInterfaceForUnity() {
                @Override
                public void onPurchaseResult(String sku, boolean succ, String currency, String receipt, String signature, boolean isRestore) {
                    System.out.println("game: purchase " + sku + " bought=" + succ + " restore=" + isRestore);
                }

                @Override
                public void onProductPrice(String sku, String desc, String price, boolean succ) {
                    System.out.println("game: price " + sku + " " + price + " found=" + succ);
                }
            };
        }
        AdPlugIn.init(this);
        IapManager.getInstance().setPublicKey("BASE64_PUBLIC_KEY_OF_THE_APP");
        IapManager.getInstance().init(this);
        // remove_ads is passed to setConsumableSkus, and the billing tests expect such an item to
        // stay owned and come back as a restore.
        IapManager.getInstance().setConsumableSkus(new String[]{"remove_ads"}, 1);
        // Passes each array together with its length as the count.
        IapManager.getInstance().queryAllSkus(IN_APP_SKUS, IN_APP_SKUS.length, SUBS_SKUS, SUBS_SKUS.length);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IapManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
