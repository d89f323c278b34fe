// Stand-in for the OpenVPN engine's App: only the flag this project reads and sets.
package de.blinkt.openvpn.core;

public class App {
    public static boolean isStart = false;
}
