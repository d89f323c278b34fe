// Stand-in for the OpenVPN engine's config parser: reads the remote server of an OpenVPN config.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /**
     * Turns an OpenVPN config into a profile; a config with no remote line is refused.
     */
    public static VpnProfile parse(Reader reader) throws IOException, ConfigParseError {
        // Reads only the first remote host and port; the engine's ConfigParser reads every option,
        // through parseConfig then convertProfile.
        BufferedReader in = new BufferedReader(reader);
        VpnProfile profile = new VpnProfile();
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length > 1 && profile.mServerName == null) {
                profile.mServerName = words[1];
                if (words.length > 2) {
                    profile.mServerPort = words[2];
                }
            }
        }
        if (profile.mServerName == null) {
            throw new ConfigParseError("no remote server in the config");
        }
        return profile;
    }
}
