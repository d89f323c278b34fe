// Stand-in for the OpenVPN engine's connection levels.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    /**
     * Only three levels here; the engine's enum has more, among them LEVEL_START and
     * LEVEL_NONETWORK.
     */
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED
}
