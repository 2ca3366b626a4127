/*
 * Starts a licence server as a child Java process, launches MainActivity against it and polls the
 * main looper until a dialog appears. It then prints the status text, any dialog's title, message
 * and visible buttons, and the tab and card counts. The child process is destroyed in finally,
 * even if the launch throws.
 */
package com.vxm.sport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (not part of the normal test run): `mvn -B test -Dtest=AppStart`. It runs the
 * licence stand-in `java stubs/LicenseServer.java PORT` on a free loopback port, points vxm.api at
 * it, launches MainActivity under Robolectric and prints what the screen shows once it settles.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port number the OS reported free, which
        // is then passed to the child server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Uses the java binary of the JVM running the test, which can run the single source file
        // directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Output is discarded so the child never blocks writing to a pipe nobody reads.
        Process server = new ProcessBuilder(java, "stubs/LicenseServer.java", String.valueOf(port)).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            waitForPort(port);
            // Set before the activity is built so the property is already in place during its
            // creation.
            System.setProperty("vxm.api", "http://127.0.0.1:" + port);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog dialog = null;
            // Each pass sleeps 50 ms of real time for worker threads, then advances the paused
            // main looper by 100 ms; at most 100 passes, ending once any dialog exists.
            for (int i = 0; i < 100 && dialog == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            }
            System.out.println("== Screen ==");
            System.out.println("Status: " + (activity.statusText.getVisibility() == View.VISIBLE ? activity.statusText.getText() : "(hidden)"));
            // A dialog that was already dismissed is reported as none.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog title: " + shadowOf(dialog).getTitle());
                System.out.println("Dialog message: " + shadowOf(dialog).getMessage());
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = dialog.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        System.out.println("Dialog button: " + button.getText());
                    }
                }
            } else {
                System.out.println("Dialog: (none)");
            }
            System.out.println("Sport tabs: " + activity.sportTabsLayout.getChildCount());
            System.out.println("Match cards: " + activity.matchListContainer.getChildCount());
        } finally {
            server.destroy();
        }
    }

    /**
     * Tries to connect up to 200 times, 100 ms apart (about 20 s); after that it returns without
     * error and the test goes on regardless.
     */
    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }
}
