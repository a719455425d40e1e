/*
 * ShadowLog.stream sends Android log output to standard output, so the module's log lines appear
 * alongside the game's printlns. Building GameActivity runs its onCreate, which sets up the
 * module. receiveResult then delivers the cancel through the activity's onActivityResult to
 * IapManager.
 */
package com.calvonia.adplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvonia.adplugin.IapManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The example's start: the game opens, buys coins_100 and the user backs out of the store's purchase screen. */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() {
        ShadowLog.stream = System.out;
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        IapManager.getInstance().purchaseProduct("coins_100", 1);
        Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
        System.out.println("store: purchase screen for " + screen.getStringExtra("ITEM_ID") + "; the user backs out");
        shadowOf(game).receiveResult(screen, Activity.RESULT_CANCELED, null);
    }
}
