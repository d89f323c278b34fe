/*
 * Exercises the login screen end to end: saved credentials and cache cleanup at start, the profile
 * load and its failure toasts, the password eye, the input checks, the launch through LaunchVPN to
 * the engine service, and what the screen does for each state the engine reports. Each test opens
 * the app through openApp, so the profile from /client.ovpn is loaded before any click.
 */
package com.torvidor.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class LoginActivityTest extends AppTestBase {

    /**
     * Fills both fields and clicks Connect; the button is returned so tests can check its text and
     * enabled state.
     */
    private Button connect(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.edtUserName)).setText(user);
        ((EditText) login.findViewById(R.id.edtPass)).setText(password);
        Button button = login.findViewById(R.id.btnConnect);
        button.performClick();
        return button;
    }

    @Test
    public void openingTheAppFillsSavedCredentialsAndLoadsTheProfile() throws Exception {
        ResourceUtils.SaveUserName(app, "alice");
        ResourceUtils.SavePassword(app, "secret");
        File cached = new File(app.getCacheDir(), "old.ovpn");
        // A file in the cache before start; it must be gone afterwards.
        assertTrue(cached.createNewFile());

        LoginActivity login = openApp();

        assertEquals("alice", ((EditText) login.findViewById(R.id.edtUserName)).getText().toString());
        assertEquals("secret", ((EditText) login.findViewById(R.id.edtPass)).getText().toString());
        // The cached file is deleted, so opening the login screen empties the cache but keeps the
        // saved preferences.
        assertFalse(cached.exists());
        VpnProfile profile = ProfileManager.getInstance(app).getProfileByName(Build.MODEL);
        // Taken by the parser from the remote line of /client.ovpn and stored under the name
        // Build.MODEL.
        assertEquals("127.0.0.1", profile.mServerName);
    }

    @Test
    public void aFailedProfileLoadShowsInitFailAndTheError() throws Exception {
        System.setProperty("config.url", url("/empty.ovpn"));
        openApp();
        // /empty.ovpn has no remote line, so the toast is the init_fail text followed directly by
        // the parser's message.
        assertEquals(app.getString(R.string.init_fail) + "no remote server in the config", ShadowToast.getTextOfLatestToast());

        System.setProperty("config.url", url("/missing.ovpn"));
        openApp();
        // An unserved path gives 404; only the start is checked because the status line's reason
        // text follows.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.init_fail) + "HTTP 404"));
    }

    @Test
    public void theEyeButtonShowsThePasswordWhileHeld() throws Exception {
        LoginActivity login = openApp();
        EditText pass = login.findViewById(R.id.edtPass);
        int hidden = pass.getInputType();
        // Touch down shows the password as plain text, and touch up hides it again.
        login.findViewById(R.id.btnEyePassword).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT, pass.getInputType());
        login.findViewById(R.id.btnEyePassword).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(hidden, pass.getInputType());
        // The hidden type is text with the password variation, so touch up restores the masked
        // field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, hidden);
    }

    @Test
    public void connectLaunchesTheVpnWithTheLoadedProfile() throws Exception {
        LoginActivity login = openApp();
        Button button = connect(login, "alice", "secret");

        assertEquals(app.getString(R.string.login_connecting), button.getText().toString());
        Intent launch = shadowOf(login).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        VpnProfile profile = ProfileManager.getInstance(app).getProfileByName(Build.MODEL);
        // LaunchVPN receives the UUID of the profile stored under Build.MODEL, and the typed user
        // name was copied into that profile.
        assertEquals(profile.getUUID().toString(), launch.getStringExtra(LaunchVPN.EXTRA_KEY));
        assertEquals("alice", profile.mUsername);

        LaunchVPN vpnLauncher = start(LaunchVPN.class, launch);
        // Answers the permission request with OK, as if the user accepted the system VPN dialog.
        shadowOf(vpnLauncher).receiveResult(shadowOf(vpnLauncher).getNextStartedActivity(), Activity.RESULT_OK, null);
        List<Intent> services = shadowOf(app).getAllStartedServices();
        // The last service started must be the engine, carrying the same UUID.
        Intent started = services.get(services.size() - 1);
        assertEquals(OpenVPNService.class.getName(), started.getComponent().getClassName());
        assertEquals(profile.getUUID().toString(), started.getStringExtra(LaunchVPN.EXTRA_KEY));
    }

    @Test
    public void connectNeedsAUserNameAndAPasswordAndAProfile() throws Exception {
        LoginActivity login = openApp();
        EditText user = login.findViewById(R.id.edtUserName);
        EditText pass = login.findViewById(R.id.edtPass);

        Button button = connect(login, "", "secret");
        // An empty user name is flagged on its field, and the button stays enabled for another
        // try.
        assertEquals(app.getString(R.string.null_username), user.getError().toString());
        assertTrue(button.isEnabled());

        connect(login, "alice", "");
        assertEquals(app.getString(R.string.null_password), pass.getError().toString());
        assertTrue(button.isEnabled());
        // Neither invalid attempt started LaunchVPN.
        assertNull(shadowOf(login).getNextStartedActivity());

        String model = Build.MODEL;
        // With no profile under the current model, the click starts nothing and the button returns
        // to its idle title.
        ShadowBuild.setModel("a model with no profile");
        connect(login, "alice", "secret");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(button.isEnabled());
        assertEquals(app.getString(R.string.login_title_button), button.getText().toString());

        // Restoring the model lets the last click find the profile again.
        ShadowBuild.setModel(model);
        connect(login, "alice", "secret");
        assertEquals(LaunchVPN.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectedSavesTheCredentialsAndOpensTheConnectedScreen() throws Exception {
        LoginActivity login = openApp();
        connect(login, "alice", "secret");
        // Drops the LaunchVPN intent so the next one read is the screen opened on CONNECTED.
        shadowOf(login).getNextStartedActivity();

        engine("CONNECTED", "SUCCESS,10.8.0.6,127.0.0.1,1194", ConnectionStatus.LEVEL_CONNECTED);

        assertEquals("alice", ResourceUtils.GetUserName(app));
        assertEquals("secret", ResourceUtils.GetPassword(app));
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // That IP is handed to the connected screen as IP_PRIVATE, and the login screen finishes.
        assertEquals("10.8.0.6", main.getStringExtra("IP_PRIVATE"));
        assertTrue(login.isFinishing());
        // Each reported state is logged as state: X, message: Y.
        assertTrue(ResourceUtils.GetLog(app).contains("state: CONNECTED, message: SUCCESS,10.8.0.6"));
    }

    @Test
    public void authFailedShowsTheErrorDialogWhoseOkReenablesConnect() throws Exception {
        LoginActivity login = openApp();
        // The wrong password matters only through the AUTH_FAILED the engine sends next.
        Button button = connect(login, "alice", "wrong");

        engine("AUTH_FAILED", "", ConnectionStatus.LEVEL_AUTH_FAILED);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.error_authen), ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        // OK closes the dialog and puts the button back to its idle title, enabled.
        dialog.findViewById(R.id.txtOk).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(button.isEnabled());
        assertEquals(app.getString(R.string.login_title_button), button.getText().toString());
        assertTrue(ResourceUtils.GetLog(app).contains("state: AUTH_FAILED"));
    }

    @Test
    public void aRefusedVpnPermissionPutsTheButtonBack() throws Exception {
        LoginActivity login = openApp();
        Button button = connect(login, "alice", "secret");

        LaunchVPN launch = follow(login, LaunchVPN.class);
        // Refusing the permission makes LaunchVPN report USER_VPN_PERMISSION_CANCELLED instead of
        // starting the service.
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // No started service carries a profile key, so the VPN was not started.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertFalse(started.hasExtra(LaunchVPN.EXTRA_KEY));
        }
        assertTrue(button.isEnabled());
        assertEquals(app.getString(R.string.login_title_button), button.getText().toString());
        assertTrue(ResourceUtils.GetLog(app).contains("state: USER_VPN_PERMISSION_CANCELLED"));
    }

    @Test
    public void aTapOnTheBackgroundClosesTheKeyboard() throws Exception {
        LoginActivity login = openApp();
        EditText user = login.findViewById(R.id.edtUserName);
        shadowOf(login).setCurrentFocus(user);
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(user, 0);
        // Focus on the user name with the keyboard up is the state that a background tap must
        // undo.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        login.findViewById(R.id.mainLayout).performClick();

        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void theLogIconOpensTheLogOfTheReportedStates() throws Exception {
        LoginActivity login = openApp();
        connect(login, "alice", "secret");
        shadowOf(login).getNextStartedActivity();
        engine("WAIT", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        // Two states before opening the log, so their order can be checked.
        engine("AUTH", "", ConnectionStatus.LEVEL_NOTCONNECTED);

        login.findViewById(R.id.imgLog).performClick();
        LogActivity log = follow(login, LogActivity.class);

        String shown = ((TextView) log.findViewById(R.id.tvLog)).getText().toString();
        // The whole text must be exactly these two lines, WAIT then AUTH, so nothing else was
        // logged and the oldest comes first.
        assertTrue(shown, shown.matches("state: WAIT, .*\nstate: AUTH, .*"));
    }

    @Test
    public void clearingThePreferencesKeepsTheStartTimeAndTheLog() {
        ResourceUtils.SaveUserName(app, "alice");
        ResourceUtils.SavePassword(app, "secret");
        ResourceUtils.SaveDate(app, "2026-12-16 07:00:00");
        ResourceUtils.SaveLog(app, "state: CONNECTED");

        // Clears the user name and password to empty strings, while the start time and the log
        // survive.
        ResourceUtils.ClearPreferences(app);

        assertEquals("", ResourceUtils.GetUserName(app));
        assertEquals("", ResourceUtils.GetPassword(app));
        assertEquals("2026-12-16 07:00:00", ResourceUtils.GetDate(app));
        assertEquals("state: CONNECTED", ResourceUtils.GetLog(app));
    }
}
