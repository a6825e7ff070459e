package com.obdaro.android.mln;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;

import timber.log.Timber;

/**
 * The start command of the README, not a test: it asserts nothing. It taps the app's launcher
 * icon with the stub server running (or, with -Dserver=down, with the server address pointing at
 * a closed port), waits until the app rests on a screen and prints which screen and its texts.
 * -Dverbose=true also prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // With -Dverbose=true, Robolectric's log and a Timber debug tree both print to standard
        // output.
        if (Boolean.getBoolean("verbose")) {
            ShadowLog.stream = System.out;
            Timber.plant(new Timber.DebugTree());
        }
        String url;
        if ("down".equals(System.getProperty("server"))) {
            // Port 0 takes a free loopback port; the socket closes when the try block ends, so the
            // URL names a port nothing listens on.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
            }
        } else {
            url = AppDriver.server().url();
        }
        AppDriver driver = AppDriver.pointedAt(url).launchApp();
        Activity top = driver.top();
        System.out.println("== Server: " + url);
        System.out.println("== Screen: " + (top == null ? "none" : top.getClass().getName())
                + (driver.topDialog() != null ? " (with a dialog)" : ""));
        for (String text : driver.visibleTexts()) {
            System.out.println("   " + text.replace("\n", "\n   "));
        }
    }
}
