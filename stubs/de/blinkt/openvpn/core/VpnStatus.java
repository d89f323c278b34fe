// Stand-in for the OpenVPN engine's VpnStatus: hands each state to the listeners that are set.
// The VPN server's answers (CONNECTED, AUTH_FAILED) are given here by whoever runs the engine.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static void addStateListener(StateListener listener) {
        // Unlike the real VpnStatus, this keeps no last state, so a new listener is not told the
        // current state at once and only hears states reported after it joins.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void clearAllStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void clearAllStateListener() {
        stateListeners.clear();
    }

    public static void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener)) {
            byteCountListeners.add(listener);
        }
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void logException(Exception e) {
        Log.e("VpnStatus", "engine error", e);
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resId, level);
        }
    }
}
