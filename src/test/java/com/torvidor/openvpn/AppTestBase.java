/*
 * Base for the Robolectric tests: each test gets a local HTTP server serving VPN configs, the
 * config.url property pointing at it, and the engine service registered so that bindService
 * returns its binder. Screens are started through start, which keeps their controllers so
 * tearDownApp can destroy them newest first. finishProfileLoad and engine push the background load
 * and the engine's state changes through to the main thread, where the app reacts to them.
 */
package com.torvidor.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Runs the app as Android would here: a local server for the VPN config (config.url), the engine
 * service's binder registered for bindService, and the server's answers given through VpnStatus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected HttpServer server;
    protected OpenVPNService service;
    /**
     * Newest first, since start inserts at index 0.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a test, so they are reset here: the engine's running flag, state
        // listeners left by earlier screens, and the VPN object kept in MainActivity's static
        // field.
        App.isStart = false;
        VpnStatus.clearAllStateListener();
        MainActivity.oboloiVPN = null;
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/client.ovpn", "client\ndev tun\nproto udp\nremote 127.0.0.1 1194\nauth-user-pass\n");
        // Not a config: it has no remote line, so the parser refuses it.
        serve("/empty.ovpn", "<html>no config here</html>\n");
        server.start();
        System.setProperty("config.url", url("/client.ovpn"));
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        service = Robolectric.buildService(OpenVPNService.class, bind).create().get();
        // Binding to OpenVPNService now connects to this service instance, so tests can check
        // whether it stopped itself.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(bind));
    }

    @After
    public void tearDownApp() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("config.url");
        server.stop(0);
    }

    protected void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the client reads the body to its end.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(0, controller);
        // Runs whatever setup posted to the main thread before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Opens the app at its launcher screen and waits for the VPN profile to load. */
    protected LoginActivity openApp() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        finishProfileLoad();
        return login;
    }

    /** Waits until the profile load in the background is done and its result is handed back. */
    protected static void finishProfileLoad() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this empty task
        // finishes only after a profile load queued before it on that executor; the ten-second
        // limit fails the test on a hung load, and idling then delivers onPostExecute.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The VPN server's answer, as the engine hands it on. */
    protected static void engine(String state, String message, ConnectionStatus level) {
        // Idling afterwards lets the screens react to the state before the test checks them.
        VpnStatus.updateStateString(state, message, 0, level);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given screen asked for last. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next one.
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }
}
