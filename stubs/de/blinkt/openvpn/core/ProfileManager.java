// Stand-in for the OpenVPN engine's ProfileManager: holds the profiles in memory.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static final ProfileManager instance = new ProfileManager();
    private final Map<String, VpnProfile> profilesByName = new ConcurrentHashMap<>();

    public static ProfileManager getInstance(Context context) {
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        // Keyed by name, so a same-named profile replaces the earlier one; the real manager keys
        // profiles by UUID.
        profilesByName.put(profile.mName, profile);
    }

    public VpnProfile getProfileByName(String name) {
        return profilesByName.get(name);
    }

    public static VpnProfile get(Context context, String uuid) {
        for (VpnProfile profile : instance.profilesByName.values()) {
            if (profile.getUUID().toString().equals(uuid)) {
                return profile;
            }
        }
        return null;
    }

    public static void setConnectedVpnProfileDisconnected(Context context) {
        // The stand-in keeps no record of a connected profile to restore, so there is none to forget.
    }
}
