/*
 * Tests the connected screen: the user, the IP and a running timer resumed from the saved start
 * time, plus its disconnect, restart and log buttons. Most tests reach the screen the real way
 * through connected, which logs in and follows CONNECTED, so the engine service and the saved date
 * are set as they are in the app.
 */
package com.torvidor.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;

public class MainActivityTest extends AppTestBase {

    /** Logs in as alice from the app's start and follows the engine's CONNECTED to the connected screen. */
    private MainActivity connected() throws Exception {
        LoginActivity login = openApp();
        ((EditText) login.findViewById(R.id.edtUserName)).setText("alice");
        ((EditText) login.findViewById(R.id.edtPass)).setText("secret");
        login.findViewById(R.id.btnConnect).performClick();
        // Discards the LaunchVPN intent so follow sees MainActivity next.
        shadowOf(login).getNextStartedActivity();
        engine("CONNECTED", "SUCCESS,10.8.0.6,127.0.0.1,1194", ConnectionStatus.LEVEL_CONNECTED);
        return follow(login, MainActivity.class);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theConnectedScreenShowsUserIpAndTimeResumedFromTheSavedStart() {
        ResourceUtils.SaveUserName(app, "alice");
        // 3725 seconds ago is 1 hour, 2 minutes and 5 seconds, so the shown time begins with 1
        // hour 2 min whatever the seconds read.
        Date start = new Date(System.currentTimeMillis() - 3725 * 1000L);
        // Saved in the same yyyy-MM-dd HH:mm:ss form that the other tests store.
        ResourceUtils.SaveDate(app, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start));

        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("IP_PRIVATE", "10.8.0.6"));

        assertEquals("alice", text(main, R.id.tvUserName));
        assertEquals("10.8.0.6", text(main, R.id.tvIP));
        String time = text(main, R.id.tvTime);
        assertTrue(time, time.startsWith("1 hour 2 min "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second on the main looper's clock changes the text, so the timer ticks.
        assertNotEquals(time, text(main, R.id.tvTime));

        main.findViewById(R.id.btnDisconnect).performClick();
        // Disconnect leads back to login even when the screen was opened directly.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disconnectStopsTheVpnThroughTheServiceAndGoesBackToLogin() throws Exception {
        MainActivity main = connected();
        // Reaching CONNECTED saved a start time.
        assertFalse(ResourceUtils.GetDate(app).isEmpty());

        main.findViewById(R.id.btnDisconnect).performClick();

        // Disconnect stops the engine service itself, clears the saved start and finishes the
        // screen on the way to login.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", ResourceUtils.GetDate(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void restartReconnectsWithTheSavedCredentialsAndShowsTheNewIp() throws Exception {
        MainActivity main = connected();

        // Restart stops the service, blanks the IP and the time, and relaunches LaunchVPN with a
        // profile carrying the saved user name.
        main.findViewById(R.id.btnRestart).performClick();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", text(main, R.id.tvIP));
        assertEquals("", text(main, R.id.tvTime));
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        assertEquals("alice", ProfileManager.get(app, launch.getStringExtra(LaunchVPN.EXTRA_KEY)).mUsername);

        engine("CONNECTED", "SUCCESS,10.8.0.9,127.0.0.1,1194", ConnectionStatus.LEVEL_CONNECTED);

        assertEquals("10.8.0.9", text(main, R.id.tvIP));
        // The new CONNECTED brings the new IP and restarts the timer at 0 secs, and the screen
        // stays open.
        assertEquals("0 secs", text(main, R.id.tvTime));
        assertTrue(main.findViewById(R.id.btnDisconnect).isEnabled());
        assertFalse(main.isFinishing());
    }

    @Test
    public void authFailedOnRestartShowsTheErrorDialogWhoseOkReenablesRestart() throws Exception {
        MainActivity main = connected();
        Button restart = main.findViewById(R.id.btnRestart);
        restart.performClick();

        // An AUTH_FAILED during restart shows the error dialog on this screen instead of finishing
        // it.
        engine("AUTH_FAILED", "", ConnectionStatus.LEVEL_AUTH_FAILED);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.title_error_authen), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertFalse(main.isFinishing());
        dialog.findViewById(R.id.txtOk).performClick();
        assertFalse(dialog.isShowing());
        // After OK, restart is enabled again while disconnect stays disabled.
        assertTrue(restart.isEnabled());
        assertFalse(main.findViewById(R.id.btnDisconnect).isEnabled());
    }

    @Test
    public void theLogIconOpensTheLog() throws Exception {
        MainActivity main = connected();
        main.findViewById(R.id.imgLog).performClick();
        LogActivity log = follow(main, LogActivity.class);
        // The CONNECTED line is the first entry, as the log is kept oldest first.
        assertTrue(((TextView) log.findViewById(R.id.tvLog)).getText().toString().startsWith("state: CONNECTED"));
    }
}
