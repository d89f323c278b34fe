/*
 * Static helpers over one private SharedPreferences file that store the user name, password,
 * session start date and VPN log as strings. Each value has its own key and its own save, get and
 * clear methods. Getters return an empty string when a key is absent. Writes use commit, which
 * writes synchronously before returning.
 */
package com.torvidor.openvpn;

import android.content.Context;
import android.content.SharedPreferences;

public class ResourceUtils {
    /**
     * All methods open the preferences file by this name, so changing it makes earlier stored
     * values unreachable.
     */
    public static String SHARED_REFERENCE_NAME = "ANDROID_OPENVPN";
    /**
     * Used as the CountDownTimer length, so the timer never finishes in practice and counts up as
     * MAX_TIMER minus the remaining time.
     */
    public static long MAX_TIMER = Long.MAX_VALUE;

    public static void SaveUserName(Context context, String userName){
        SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("USER_NAME", userName);
        editor.commit();
    }

    public static String GetUserName (Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns an empty string when no user name has been saved.
        return sharedpreferences.getString("USER_NAME", "");
    }

    public static void SavePassword(Context context, String password){
        SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("PASSWORD", password);
        editor.commit();
    }

    public static String GetPassword (Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getString("PASSWORD", "");
    }

    /**
     * Removes only the credentials; the session date and the log stay stored.
     */
    public static void ClearPreferences(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove("USER_NAME");
        editor.remove("PASSWORD");
        editor.commit();
    }

    /**
     * Stores the string unchanged; MainActivity writes it in its yyyy-MM-dd HH:mm:ss format and
     * parses it back.
     */
    public static void SaveDate(Context context, String date){
        SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("DATE", date);
        editor.commit();
    }

    public static String GetDate (Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
        // An empty result is treated by MainActivity as no running session.
        return sharedpreferences.getString("DATE", "");
    }

    public static void ClearDate(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove("DATE");
        editor.commit();
    }

    /**
     * Replaces the whole stored log; callers pass the full accumulated text, not a single line.
     */
    public static void SaveLog(Context context, String log){
        SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("LOG_VPN", log);
        editor.commit();
    }

    public static String GetLog (Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getString("LOG_VPN", "");
    }

    public static void ClearLog(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove("LOG_VPN");
        editor.commit();
    }
}
