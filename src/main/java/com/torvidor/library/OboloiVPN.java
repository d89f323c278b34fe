/*
 * Wraps an OpenVPN service so one screen can download a profile, toggle a connection and hear how
 * it went. launchVPN fetches the profile in the background, init starts or stops a connection
 * using the profile named after the device model, and VpnStatus state callbacks become LoginView
 * and OnVPNStatusChangeListener calls. The static App.isStart flag is the shared record of whether
 * a connection is on; launchVPN, init and disconnect read it, and the start, stop and state paths
 * write it. The host must call onResume to register listeners and bind the service (filling the
 * static mService), onPause to unbind, and cleanup to cancel a pending download.
 */
package com.torvidor.library;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * The type Oboloi vpn.
 */
public class OboloiVPN implements VpnStatus.ByteCountListener, VpnStatus.StateListener {


    /**
     * Not final: setTAG replaces it, and every later log line uses the new tag.
     */
    private String TAG = "OboloiVPN";
    /**
     * vpnStatus and profileStatus are only changed through setVPNStatus and setProfileLoadStatus,
     * which also notify the listener.
     */
    private boolean vpnStatus;
    private boolean profileStatus;
    /**
     * Static, so it is shared by every instance; it is set on bind and nulled on disconnect, and
     * stopVPNConnection only reaches the service while it is non-null.
     */
    private static IOpenVPNServiceInternal mService;
    private Activity activity;
    private Context context;
    private LoginView loginView;
    /**
     * When true, stopVPN ends the connection without calling onStopVPN or clearing the state
     * listeners.
     */
    private boolean isRestart = false;

    private OnVPNStatusChangeListener listener;
    private ProfileAsync profileAsync;

    /**
     * Instantiates a new Oboloi vpn.
     *
     * @param activity  the activity
     * @param context   the context
     * @param loginView the login view
     */
    public OboloiVPN(Activity activity, Context context, LoginView loginView) {
        this.activity = activity;
        this.context = context;
        this.loginView = loginView;
    }

    /**
     * Sets on vpn status change listener.
     *
     * @param listener the listener
     */
    public void setOnVPNStatusChangeListener(OnVPNStatusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Launch vpn.
     *
     * @param url the url
     */
    public void launchVPN(String url) {
        //Load VPN profile
        if (!App.isStart) {
            //Clear cache
            DataCleanManager.cleanApplicationData(context);
            // Profile status is reset and reported as false before the download, so a listener
            // sees false until the success callback. Nothing is downloaded while App.isStart is
            // true.
            setProfileLoadStatus(false);
            profileAsync = new ProfileAsync(context, new ProfileAsync.OnProfileLoadListener() {
                @Override
                public void onProfileLoadSuccess() {
                    Log.i("JJ", "--> Download ovpn success");
                    setProfileLoadStatus(true);
                }

                @Override
                public void onProfileLoadFailed(String message) {
                    // A failure only shows a toast; profileStatus stays false and the listener
                    // gets no further call.
                    Toast.makeText(context, activity.getString(R.string.init_fail) + message, Toast.LENGTH_SHORT).show();
                }
            }, url);
            // The task is kept in a field so cleanup can cancel it.
            profileAsync.execute();
        }
    }

    /**
     * Init.
     *
     * @param username the username
     * @param password the password
     */
    public void init(final String username, final String password) {
        //Toggle VPN
        new Runnable() {
            // The Runnable is invoked with run() directly, so the toggle executes synchronously on
            // the caller's thread; a second call while App.isStart is true stops the connection
            // instead of starting one.
            @Override
            public void run() {
                //Start vpn if stopped, otherwise stop it
                if (!App.isStart) {
                    Log.e(TAG, "prepare init....");
                    // The flag is raised before startVPN; the catch in startVPN lowers it again if
                    // the launch fails.
                    App.isStart = true;
                    startVPN(username, password);
                } else {
                    Log.e(TAG, "prepare stop....");
                    stopVPN();
                    App.isStart = false;
                }
            }
        }.run();
    }

    /**
     * Disconnect.
     */
    public void disconnect() {
        Log.e(TAG, "disconnecting....");
        // Unlike init, this does nothing when App.isStart is already false.
        new Runnable() {
            @Override
            public void run() {
                //Stop vpn
                if (App.isStart) {
                    Log.e(TAG, "disconnected....");
                    stopVPN();
                    App.isStart = false;
                }
            }
        }.run();
    }

    /**
     * On stop.
     */
    public void onStop() {
        // Also called from stopVPNConnection after a successful stop, so state updates stop
        // arriving once disconnected.
        VpnStatus.clearAllStateListener(this);
        VpnStatus.removeByteCountListener(this);
    }

    /**
     * On resume.
     */
    public void onResume() {
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        // BIND_AUTO_CREATE creates the service if it is not running; mService is filled in
        // asynchronously by mConnection.
        Intent intent = new Intent(activity, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * On pause.
     */
    public void onPause() {
        // Needs a matching bind from onResume using the same mConnection.
        activity.unbindService(mConnection);
    }

    /**
     * Cleanup.
     */
    public void cleanup() {
        // cancel(true) may interrupt a download in progress; a task that was never created or is
        // already cancelled is left alone.
        if (profileAsync != null && !profileAsync.isCancelled()) {
            profileAsync.cancel(true);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Wraps the binder in the AIDL interface so stopVPNConnection can call stopVPN on it.
            mService = IOpenVPNServiceInternal.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    /**
     * Start vpn.
     *
     * @param username the username
     * @param password the password
     */
    private void startVPN(String username, String password) {
        Log.i("JJ", "--> username: " + username);
        // Any exception during lookup or launch lands in the catch; a null profile, for example,
        // makes the field assignment throw.
        try {
            //Get default profile (named after the device model)
            VpnProfile vpnProfile = ProfileManager.getInstance(context).getProfileByName(Build.MODEL);
            //Set username & password
            vpnProfile.mUsername = username;
            vpnProfile.mPassword = password;
            //Start connect VPN
            startVPNConnection(vpnProfile);
        } catch (Exception e) {
            // Reports the stop and lowers the flag that init raised.
            loginView.onStopVPN();
            App.isStart = false;
        }
    }

    /**
     * Stop vpn.
     */
    private void stopVPN() {
        // Order matters: the service is told to stop before the status is reported as false.
        stopVPNConnection();
        setVPNStatus(false);
        // With isRestart true the caller hears nothing, and the state listeners stay registered.
        if (!isRestart) {
            loginView.onStopVPN();
            VpnStatus.clearAllStateListener();
        }
    }

    /**
     * Gets vpn status.
     *
     * @return the vpn status
     */
    public boolean getVPNStatus() {
        return vpnStatus;
    }

    /**
     * Gets profile status.
     *
     * @return the profile status
     */
    public boolean getProfileStatus() {
        return profileStatus;
    }

    /**
     * Notifies on every call even when the value is unchanged, so a listener can receive false
     * twice in a row.
     */
    private void setVPNStatus(boolean value) {
        Log.e(TAG, "setVPNStatus: " + value);
        this.vpnStatus = value;
        if (listener != null) {
            listener.onVPNStatusChanged(value);
        }
    }

    private void setProfileLoadStatus(boolean value) {
        this.profileStatus = value;
        if (listener != null) {
            listener.onProfileLoaded(value);
        }
    }

    /**
     * Launch the VPN connection for the given profile.
     *
     * @param profile the profile to connect with
     */
    private void startVPNConnection(VpnProfile profile) {
        // The connection is started indirectly: LaunchVPN gets the profile UUID as a string under
        // EXTRA_KEY, and the outcome arrives later through updateState.
        Intent intent = new Intent(activity, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        activity.startActivity(intent);
    }

    /**
     * Stop VPN
     */
    private void stopVPNConnection() {
        // The profile is marked disconnected even when the service is not bound.
        ProfileManager.setConnectedVpnProfileDisconnected(context);
        if (mService != null) {
            try {
                mService.stopVPN(false);
                // Listeners are removed only after the remote stop succeeds; a RemoteException
                // leaves them registered and is only logged.
                onStop();
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
    }

    /**
     * Byte counts arrive here but are not used.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {

    }

    @Override
    public void updateState(final String state, final String logmessage, final int localizedResId, ConnectionStatus level) {
        // The work is posted to the UI thread because the LoginView callbacks update views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "updateState: " + state
                        + ", logmessage: " + logmessage
                        + ", localizedResId: " + localizedResId
                        + ", activity: " + activity
                        + ", context: " + context
                        + ", loginView: " + loginView);
                // Every state is forwarded to onLog before any matching, including states not
                // handled below.
                loginView.onLog("state: " + state + ", message: " + logmessage + ", ResID: " + localizedResId + ", Level: " + level);
                if (state.equals("CONNECTED")) {
                    Log.e(TAG, "connected");
                    String[] ipInfo = logmessage.split(",");
                    String ip = ipInfo[1];
                    App.isStart = true;
                    setVPNStatus(true);
                    loginView.onStartVPN(ip);
                }
                // Auth failure and a cancelled permission both stop the connection and lower the
                // flag. They differ only in the final callback; with isRestart false, stopVPN has
                // already called onStopVPN before it.
                if (state.equals("AUTH_FAILED")) {
                    setVPNStatus(false);
                    stopVPN();
                    App.isStart = false;
                    loginView.onErrorCredential();
                }
                if (state.equals("USER_VPN_PERMISSION_CANCELLED")) {
                    setVPNStatus(false);
                    stopVPN();
                    App.isStart = false;
                    loginView.onStopVPN();
                }
            }
        });
    }

    /**
     * The connected-profile UUID is received but ignored.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * Gets tag.
     *
     * @return the tag
     */
    public String getTAG() {
        return TAG;
    }

    /**
     * Sets tag.
     *
     * @param TAG the tag
     */
    public void setTAG(String TAG) {
        this.TAG = TAG;
    }

    /**
     * Gets activity.
     *
     * @return the activity
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * Sets activity.
     *
     * @param activity the activity
     */
    public void setActivity(Activity activity) {
        // bindService, unbindService and runOnUiThread use whichever activity is set at the time
        // of each call.
        this.activity = activity;
    }

    /**
     * Gets login view.
     *
     * @return the login view
     */
    public LoginView getLoginView() {
        return loginView;
    }

    /**
     * Sets login view.
     *
     * @param loginView the login view
     */
    public void setLoginView(LoginView loginView) {
        this.loginView = loginView;
    }

    /**
     * Is restart boolean.
     *
     * @return the boolean
     */
    public boolean isRestart() {
        return isRestart;
    }

    /**
     * Sets restart.
     *
     * @param restart the restart
     */
    public void setRestart(boolean restart) {
        // LoginActivity sets this to false before each init so that a stop is reported to the
        // view.
        isRestart = restart;
    }
}
