// Stand-in for the OpenVPN engine's VpnProfile: only the members this project calls.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public String mUsername;
    public String mPassword;

    public UUID getUUID() {
        return mUuid;
    }
}
