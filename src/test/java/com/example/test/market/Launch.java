/*
 * Starts the app the way a launcher would: it resolves the launcher activity from the manifest,
 * builds it through Robolectric and prints the URL its WebView loaded. The other tests reuse
 * awaitWhitelistReply to wait for the activity's asynchronous whitelist request.
 */
package com.example.test.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's start under Robolectric: `mvn test -Dtest=Launch` (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Idles the main looper until the activity has logged the whitelist reply; false after 10 s. */
    static boolean awaitWhitelistReply() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The whitelist reply arrives on an OkHttp thread and is posted to the main looper, which
        // Robolectric runs only when idled. So the loop sleeps briefly and idles until a
        // whiteUrlList log appears.
        while (ShadowLog.getLogsForTag("whiteUrlList").isEmpty()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    @Test
    public void start() throws Exception {
        // Sends the activity's log lines to the console, next to the printed URL.
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // A timeout is only reported; the test still goes on to print the WebView's URL.
        if (!awaitWhitelistReply()) {
            System.out.println("No whitelist reply within 10 s");
        }
        WebView webView = activity.findViewById(R.id.note_wrong_subjects);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
