/*
 * Launches the app's launcher activity under Robolectric, waits for its profile load, and prints
 * the app's visible views with their ids and texts, plus either the latest toast or a note that
 * the profile loaded. It is run by hand with config.url set to the config's address.
 */
package com.torvidor.openvpn;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, as a launcher would, and prints its screen:
 * mvn -B test -Dtest=StartApp -Dconfig.url=URL (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the merged manifest, so the screen started is whichever
        // activity is declared as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        AppTestBase.finishProfileLoad();
        System.out.println("Started " + screen.getName() + " (config.url=" + System.getProperty("config.url") + ")");
        print(activity.getWindow().getDecorView());
        String toast = ShadowToast.getTextOfLatestToast();
        // Any toast is printed, since a failed load shows one; no toast means the load went
        // through.
        System.out.println(toast != null ? "Toast: " + toast : "VPN profile loaded");
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.getVisibility() == View.VISIBLE && view.getId() != View.NO_ID && view.getContext().getPackageName().equals(view.getResources().getResourcePackageName(view.getId()))) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + text);
        }
    }
}
