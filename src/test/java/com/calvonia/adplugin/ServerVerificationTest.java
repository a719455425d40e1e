/*
 * Runs purchases against a local VerificationServer that checks signatures with a given public
 * key. The server's URL reaches the module through the system property iap.verify.url or
 * iap.verify.debug.url. Verification is switched on either by the Remote Config value
 * openServer_google or by AdPlugIn's debug flag. Each test checks the Unity result and the
 * purchase_incomplete preferences, which hold purchases still awaiting an answer. Answers arrive
 * on another thread, so the tests wait for them with waitFor.
 */
package com.calvonia.adplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.util.Collections;
import java.util.Map;

import verifyserver.VerificationServer;

public class ServerVerificationTest extends IapTestBase {
    private HttpServer server;

    @After
    public void stopServer() {
        // Undoes every global change a test can make, because the Remote Config stub, the debug
        // flag and system properties all outlive a single test.
        if (server != null) server.stop(0);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.emptyMap());
        AdPlugIn.setIsDebugPurchaseWithServer(false);
        System.clearProperty("iap.verify.url");
        System.clearProperty("iap.verify.debug.url");
    }

    private void serve(KeyPair appKeys, String urlProperty) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address to build the URL.
        server = VerificationServer.start(0, encoded(appKeys.getPublic()));
        System.setProperty(urlProperty, "http://127.0.0.1:" + server.getAddress().getPort() + "/android/");
    }

    private void startGame(boolean remoteSwitch) throws Exception {
        if (remoteSwitch) {
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("openServer_google", (Object) 1L));
        }
        AdPlugIn.init(activity);
        // Waits for the background fetch started by AdPlugIn.init to store the advertising id
        // before billing starts.
        waitFor(() -> AdPlugIn.getAdvertisInfo() != null);
        startBilling();
    }

    private Map<String, ?> incomplete() {
        return activity.getSharedPreferences("purchase_incomplete", 0).getAll();
    }

    @Test
    public void purchaseIsReportedWhenTheServerAgrees() throws Exception {
        serve(keys, "iap.verify.url");
        startGame(true);
        buy("coins_100", 1);
        waitFor(() -> !results.isEmpty());
        assertResults("purchase coins_100 true");
        assertTrue(incomplete().isEmpty());
    }

    @Test
    public void purchaseRefusedByTheServerIsNotBought() throws Exception {
        // A server holding otherKeys' public key cannot verify purchases signed with keys. The
        // test expects false, with nothing left pending.
        serve(otherKeys, "iap.verify.url");
        startGame(true);
        buy("coins_100", 1);
        waitFor(() -> !results.isEmpty());
        assertResults("purchase coins_100 false");
        assertTrue(incomplete().isEmpty());
    }

    @Test
    public void unansweredPurchaseIsVerifiedAtTheNextStart() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a port with nothing listening, so the
        // verification request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("iap.verify.url", "http://127.0.0.1:" + closedPort + "/android/");
        startGame(true);
        buy("coins_100", 1);
        waitFor(() -> logs("AdPlugInIapLog").stream().anyMatch(msg -> msg.contains("onFailure")));
        assertEquals(1, incomplete().size());
        assertTrue(results.isEmpty());

        // the next start is a new process: what awaits verification is only in the preferences
        Field pending = IapManager.class.getDeclaredField("pendingPurchases");
        // Emptying the static pendingPurchases map by reflection forces the retry to come from the
        // saved preferences alone.
        pending.setAccessible(true);
        ((Map<?, ?>) pending.get(null)).clear();
        serve(keys, "iap.verify.url");
        // A second init with a reachable server is expected to resend the saved purchase, report
        // it and clear the preferences.
        iap.init(activity);
        waitFor(() -> !results.isEmpty());
        assertResults("purchase coins_100 true");
        assertTrue(incomplete().isEmpty());
    }

    @Test
    public void debugFlagTurnsVerificationOnThroughTheDebugServer() throws Exception {
        // Only the debug URL is served and the remote switch stays off. A true result therefore
        // shows that the flag alone turns verification on and that it uses the debug URL.
        serve(keys, "iap.verify.debug.url");
        AdPlugIn.setIsDebugPurchaseWithServer(true);
        startGame(false);
        buy("coins_100", 1);
        waitFor(() -> !results.isEmpty());
        assertResults("purchase coins_100 true");
    }
}
