/*
 * Fetches an OpenVPN config over HTTP on AsyncTask's background thread, parses it, stores it in
 * ProfileManager under the device model name, and reports success or the failure message to a
 * listener on the main thread. doInBackground records any exception's message in error, and
 * onPostExecute, which AsyncTask runs after it, hands that message on to the listener.
 */
package com.torvidor.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Downloads the OpenVPN config at a URL off the main thread and adds it to the ProfileManager as
 * the profile named after the device model.
 */
public class ProfileAsync extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private OnProfileLoadListener onProfileLoadListener;
    private String url;
    /**
     * Set only in the catch of doInBackground and read in onPostExecute, which runs after
     * doInBackground returns.
     */
    private String error;

    /**
     * The interface On profile load listener.
     */
    public interface OnProfileLoadListener {

        void onProfileLoadSuccess();

        void onProfileLoadFailed(String message);
    }

    public ProfileAsync(Context context, OnProfileLoadListener onProfileLoadListener, String url) {
        this.context = context;
        this.onProfileLoadListener = onProfileLoadListener;
        this.url = url;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200, such as a 404, becomes an IOException whose message
                // starts with "HTTP 404", so it reaches the listener the same way a parse error
                // does.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                VpnProfile profile = ConfigParser.parse(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // Stored under Build.MODEL, the name that later lookups use to find this profile.
                profile.mName = Build.MODEL;
                ProfileManager.getInstance(context).addProfile(profile);
            } finally {
                // Runs on both success and failure, so the connection is closed before the result
                // is returned.
                connection.disconnect();
            }
            return true;
        } catch (Exception e) {
            error = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            onProfileLoadListener.onProfileLoadSuccess();
        } else {
            onProfileLoadListener.onProfileLoadFailed(error);
        }
    }
}
