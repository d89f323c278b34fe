/*
 * Drives OboloiVPN directly, with a LogActivity as host and recording listeners, to check that the
 * profile load, the service binding and the engine's states reach its listeners and status
 * getters, and that the listeners go quiet after onStop or cleanup. Every callback appends a word
 * to heard, so each test ends by comparing the full sequence.
 */
package com.torvidor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torvidor.openvpn.AppTestBase;
import com.torvidor.openvpn.LogActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import de.blinkt.openvpn.core.ConnectionStatus;

public class OboloiVPNTest extends AppTestBase {
    private final List<String> heard = new ArrayList<>();

    private OboloiVPN vpn() {
        OboloiVPN vpn = new OboloiVPN(start(LogActivity.class, null), app, new LoginView() {
            public void onErrorCredential() { heard.add("error"); }
            public void onStopVPN() { heard.add("stop"); }
            public void onStartVPN(String privateIP) { heard.add("start " + privateIP); }
            public void onLog(String log) { }
        });
        vpn.setOnVPNStatusChangeListener(new OnVPNStatusChangeListener() {
            public void onVPNStatusChanged(boolean status) { heard.add("vpn " + status); }
            public void onProfileLoaded(boolean status) { heard.add("profile " + status); }
        });
        return vpn;
    }

    @Test
    public void theListenerAndTheStatusFollowTheProfileAndTheVpn() throws Exception {
        OboloiVPN vpn = vpn();
        vpn.launchVPN(url("/client.ovpn"));
        // The load runs in the background, so the status stays false until finishProfileLoad lets
        // the result through.
        assertFalse(vpn.getProfileStatus());
        finishProfileLoad();
        assertTrue(vpn.getProfileStatus());

        vpn.onResume();
        // onResume binds the engine service and onPause unbinds it, each exactly once.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        engine("CONNECTED", "SUCCESS,10.8.0.6,127.0.0.1,1194", ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(vpn.getVPNStatus());
        vpn.onPause();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        vpn.onStop();
        // After onStop this AUTH_FAILED neither clears the VPN status nor reaches the view as an
        // error, so onStop detached the state listener.
        engine("AUTH_FAILED", "", ConnectionStatus.LEVEL_AUTH_FAILED);

        assertTrue(vpn.getVPNStatus());
        assertEquals(List.of("profile false", "profile true", "vpn true", "start 10.8.0.6"), heard);
    }

    @Test
    public void cleanupCancelsAProfileLoadStillRunning() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Holds the request until release, so the load is still running when cleanup is called.
        server.createContext("/slow.ovpn", exchange -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        OboloiVPN vpn = vpn();
        vpn.launchVPN(url("/slow.ovpn"));
        vpn.cleanup();
        release.countDown();
        finishProfileLoad();

        // Only the false heard at launch remains: the 500 answer sent after cleanup never reaches
        // the listener.
        assertEquals(List.of("profile false"), heard);
    }
}
