package com.torvidor.library;

/**
 * The interface On vpn status change listener.
 */
public interface OnVPNStatusChangeListener {

    /**
     * On vpn status changed.
     *
     * @param status the status
     */
    void onVPNStatusChanged(boolean status);

    /**
     * On profile loaded.
     *
     * @param status the status
     */
    void onProfileLoaded(boolean status);
}
