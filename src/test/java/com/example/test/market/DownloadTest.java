/*
 * Checks AndroidBuildActivity's download handling through Robolectric's DownloadManager, package
 * manager and broadcast shadows. A click on an APK link, fed straight to the WebView's
 * DownloadListener, must queue only one request while that download runs. The
 * ACTION_DOWNLOAD_COMPLETE broadcast for that request's id then shows a toast and, on success,
 * starts an install intent for the file through a FileProvider URI. A notification click opens the
 * system downloads list, and two activity methods report and open the enabled state of the
 * downloads provider package.
 */
package com.example.test.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String APK = "http://market.example/files/app.apk";
    private static final String DOWNLOADS = "com.android.providers.downloads";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidBuildActivity activity;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AndroidBuildActivity.class).setup().get();
        // Lets the activity's startup whitelist request finish before any test runs.
        assertTrue(Launch.awaitWhitelistReply());
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void clickDownloadLink() {
        WebView webView = activity.findViewById(R.id.note_wrong_subjects);
        // Only the URL is given (empty user agent, disposition and MIME type, length 0), so the
        // file name app.apk used for the title and destination can come only from its last path
        // segment.
        shadowOf(webView).getDownloadListener().onDownloadStart(APK, "", "", "", 0);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric delivers the broadcast on the paused main looper, so idling it runs the
        // receivers before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadLinkQueuesOnce() {
        clickDownloadLink();
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("app.apk", request.getTitle());
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(folder.isDirectory());
        assertEquals(Uri.fromFile(new File(folder, "app.apk")), request.getDestination());
        assertTrue(request.getVisibleInDownloadsUi());

        // While the first request is running, a second click on the same link must not queue
        // another.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        clickDownloadLink();
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void finishedDownloadOffersInstall() {
        clickDownloadLink();
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 0 is the id the shadow gave the first queued request, the one read back by
        // getRequest(0).
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The FileProvider's authority and its external root, followed by the file's path below
        // external storage.
        assertEquals("content://com.example.test.market.fileprovider/external/Android/data/"
                + "com.example.test.market/files/Download/app.apk", install.getData().toString());
        // Without the read grant, the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // An id with no queued request is treated as a failure too.
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationClickOpensDownloadsList() {
        broadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void downloadManagerState() {
        PackageManager packages = app.getPackageManager();
        PackageInfo provider = new PackageInfo();
        provider.packageName = DOWNLOADS;
        // The package must exist in the shadow before its enabled setting can be changed and read
        // back.
        shadowOf(packages).installPackage(provider);
        packages.setApplicationEnabledSetting(DOWNLOADS, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        assertTrue(activity.isPackageManagerDownloadEnabled());
        packages.setApplicationEnabledSetting(DOWNLOADS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertFalse(activity.isPackageManagerDownloadEnabled());

        activity.openPackageManagerDownloadEnabledSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + DOWNLOADS), settings.getData());
    }
}
