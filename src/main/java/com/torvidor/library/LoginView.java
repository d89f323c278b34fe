package com.torvidor.library;

/**
 * The interface Login view.
 */
public interface LoginView {

    /**
     * On error credential.
     */
    void onErrorCredential();

    /**
     * On stop vpn.
     */
    void onStopVPN();

    /**
     * On start vpn.
     *
     * @param privateIP the private ip
     */
    void onStartVPN(String privateIP);

    /**
     * On log.
     *
     * @param log the log
     */
    void onLog(String log);
}
