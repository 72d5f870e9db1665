/*
 * Command-line runner that uses one JUnit test to drive Main inside Robolectric. Every system
 * property starting with "pref." becomes a preference, keyword and url fill the inputs, and Start
 * is pressed. It then polls until the scan re-enables the keyword field, pressing Start once more
 * to stop after the given number of seconds. At the end it prints the button and view texts, the
 * latest toast and every saved file.
 */
package com.galnotor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs Main in Robolectric, the app's host here, and plays its user.
 * mvn -q test -Dtest=MainRun -Dpref.NAME=value … -Dkeyword=… -Durl=… [-Dstop=SECONDS]
 */
@RunWith(RobolectricTestRunner.class)
public class MainRun {

    @Test
    public void run() throws Exception {
        Main main = Robolectric.setupActivity(Main.class);
        for (String name : System.getProperties().stringPropertyNames()) {
            // Cutting off the first five characters drops "pref.". For example,
            // -Dpref.COUNTRY_SCAN=DE stores "DE" under file and key COUNTRY_SCAN.
            if (name.startsWith("pref.")) AppUtils.putString(main, name.substring(5), name.substring(5), System.getProperty(name));
        }
        ((EditText) main.findViewById(R.id.keywordInput)).setText(System.getProperty("keyword", ""));
        ((EditText) main.findViewById(R.id.urlInput)).setText(System.getProperty("url", ""));
        main.findViewById(R.id.startButton).performClick();
        // Without -Dstop the limit is 100000 seconds, so the scan runs until it ends by itself.
        long stopAt = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("stop", "100000"));
        while (!main.findViewById(R.id.keywordInput).isEnabled()) {
            if (System.currentTimeMillis() > stopAt) {
                main.findViewById(R.id.startButton).performClick();
                // Pushing the deadline to Long.MAX_VALUE makes the stop click happen only once.
                // The loop then waits for the task to wind down.
                stopAt = Long.MAX_VALUE;
            }
            Thread.sleep(100);
            // Robolectric runs work posted to the main thread only when the test idles the looper.
            // Without this, the scan's UI updates and its end would never show.
            shadowOf(Looper.getMainLooper()).idle();
        }

        for (int id : new int[]{R.id.startButton, R.id.pauseButton, R.id.countView, R.id.bufferView, R.id.logView}) {
            System.out.println(main.getResources().getResourceEntryName(id) + ": " + ((TextView) main.findViewById(id)).getText());
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (File file : main.getExternalFilesDir(null).listFiles()) {
            System.out.println(file.getName() + ":\n" + new String(Files.readAllBytes(file.toPath())));
        }
    }
}
