/*
 * Drives the app's update flow against the test server. It covers the check made at launch and the
 * dialog it raises, the storage permission request, the DownloadManager request, and the install
 * intent that follows a completed download. It then covers the About page's own check and the
 * server's answer for each signing key. The helpers work through Robolectric shadows: complete()
 * plays the download manager by writing the file itself and broadcasting completion, dialog()
 * finds the showing dialog by its title text, and open() reaches a page through the 更多 menu.
 */
package com.baidu.movie.moviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.baidu.movie.moviepro.base.activity.LoaderActivity;
import com.baidu.movie.moviepro.common.http.HttpRequester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The update check and the about page, then the update's signature, version and md5 rules. */
public class UpdateTest extends AppTestBase {

    /**
     * Granted together before the app may save the package; the first test hands both back to the
     * activity as one permission result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /** The silent start check finds 2.0; 更新 → permission 120 → download → md5 ok → install. */
    @Test
    public void startCheckDownloadsCheckedPackageAndInstalls() throws Exception {
        LoaderActivity home = launch(null);
        waitFor("update dialog", () -> dialog("最新版本是否更新？") != null);
        // The launch check is the last one recorded; its query parameters are what the app sent.
        Map<String, String> check = server.getUpdateChecks().get(server.getUpdateChecks().size() - 1);
        // The app sends its package's versionCode, which is 1 here and 2 where the third test
        // raises it.
        assertEquals("1", check.get("versionCode"));
        // The launch check is silent: nothing is toasted before its dialog.
        assertNull(ShadowToast.getTextOfLatestToast());

        click(findText(dialog("最新版本是否更新？"), "更新"));
        // Without storage permission the click only asks for it, with request code 120, and
        // enqueues nothing yet.
        assertEquals(120, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(0, downloads().getRequestCount());
        shadowOf(app()).grantPermissions(STORAGE);
        // Hands the grant to the activity's callback (0 for each is PERMISSION_GRANTED); this is
        // what leads to the download being enqueued.
        home.onRequestPermissionsResult(120, STORAGE, new int[] {0, 0});
        idle();

        // Id 0 is the first request the shadow manager recorded; null writes the served bytes, so
        // their md5 matches the one the server announced.
        byte[] apk = complete(0, null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must point at the written file, checked by its size equalling the
        // served package's.
        assertEquals(apk.length, new File(install.getData().getPath()).length());
    }

    /** About shows the version and 可更新V2.0; its check offers 2.0 again; a bad package is dropped. */
    @Test
    public void aboutShowsVersionAndChecksAgain() throws Exception {
        LoaderActivity home = launch(null);
        waitFor("update dialog", () -> dialog("最新版本是否更新？") != null);
        // Cancelling the launch dialog frees the home page so the 更多 menu can be used.
        click(findText(dialog("最新版本是否更新？"), "取消"));
        LoaderActivity about = open(home, "关于我们");
        View root = root(about);
        // The expected version text is built with the same AppUtils call, so it follows whatever
        // version name the test build has.
        assertNotNull(findText(root, "版本 V" + com.baidu.movie.moviepro.util.AppUtils.getVersionName(about)));
        assertNotNull(findText(root, "可更新V2.0"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.update_new_flag).getVisibility());

        // Kept so the wait below can tell the About click's dialog from the launch check's.
        Dialog first = ShadowDialog.getLatestDialog();
        click(root.findViewById(R.id.check_update_layout));
        assertEquals("正在检查更新", ShadowToast.getTextOfLatestToast());
        waitFor("second dialog", () -> ShadowDialog.getLatestDialog() != first && dialog("最新版本是否更新？") != null);
        // With the permissions already granted, 更新 downloads straight away and no request is made.
        shadowOf(app()).grantPermissions(STORAGE);
        click(findText(dialog("最新版本是否更新？"), "更新"));
        assertNull(shadowOf(about).getLastRequestedPermission());

        // Cleared so that a null next activity after completion proves no install was started.
        shadowOf(app()).clearNextStartedActivities();
        // Three bytes whose md5 differs from the served package's, so the app must reject them.
        complete(0, new byte[] {1, 2, 3});
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The rejected file is removed from the download destination.
        assertFalse(new File(shadowOf(downloads().getRequest(0)).getDestination().getPath()).exists());
    }

    /** No update when versionCode is current (toast on About only); the server checks signatures. */
    @Test
    public void currentVersionGetsNoUpdateAndSignatureIsChecked() throws Exception {
        // Sets the installed versionCode to 2 before launch, so both the launch check and the
        // About check report 2.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        LoaderActivity about = open(launch(null), "关于我们");
        // Waits for the launch check carrying the new versionCode, so a check still carrying 1 is
        // not counted.
        waitFor("start check", () -> server.getUpdateChecks().size() > 0
                && "2".equals(server.getUpdateChecks().get(server.getUpdateChecks().size() - 1).get("versionCode")));
        // The About click's check will be recorded at this index.
        int checks = server.getUpdateChecks().size();
        click(root(about).findViewById(R.id.check_update_layout));
        waitFor("toast", () -> "您的客户端已是最新版，无需更新".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(checks + 1, server.getUpdateChecks().size());
        // The launch check toasts nothing, so the two toasts counted are the About click's.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(findText(root(about), "可更新V2.0"));

        // Starts from the About check's own parameters, so cuid, osVersion and t are the values
        // the app sent.
        Map<String, Object> q = new HashMap<String, Object>(server.getUpdateChecks().get(checks));
        for (int i = 0; i < SignKeys.keys.length; i++) {
            q.put("index", i);
            // Signs with versionCode 1 and key i: md5 of the fixed prefix, osVersion, cuid, the
            // version and t, through the app's SignUtil.
            q.put("s", SignUtil.md5Sign("naappbaidumovie" + q.get("osVersion") + q.get("cuid") + 1 + q.get("t"), i));
            q.put("versionCode", 1);
            assertTrue(get(q).contains("\"isUpdate\":1"));
            q.put("versionCode", 2);
            // Same signature but versionCode 2: the signed string still holds 1, so the server
            // answers status 2 (bad signature), showing the version is covered by the signature.
            assertTrue(get(q).contains("\"status\":2"));
        }
    }

    /**
     * Sends the parameters as a GET to the update path using the app's own URL builder and returns
     * the body as UTF-8 text.
     */
    private static String get(Map<String, Object> q) throws Exception {
        return new String(fetch(HttpRequester.buildGetUrl(server.getBaseUrl() + "/api/moviepro/update", q)), "UTF-8");
    }

    /** Checks the enqueued request is the served package, puts bytes (null: the served ones) where the shadow says and reports the download complete. */
    private static byte[] complete(long id, byte[] bytes) throws Exception {
        DownloadManager.Request request = downloads().getRequest(id);
        String url = shadowOf(request).getUri().toString();
        // The request must target the package the update answer named.
        assertEquals(server.getBaseUrl() + "/download/moviepro-2.0.apk", url);
        byte[] served = fetch(url);
        File file = new File(shadowOf(request).getDestination().getPath());
        // The shadow manager downloads nothing, so the destination folder may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes == null ? served : bytes);
        }
        // The app's toast on enqueueing must still be the latest one.
        assertEquals("正在为您下载安装包", ShadowToast.getTextOfLatestToast());
        // Status is set before the broadcast, so the download reads as successful once completion
        // is reported.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        // Always the served bytes, whatever was written, so callers can compare against the real
        // package.
        return served;
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Null unless the latest dialog is showing and contains the title text, so waits can poll it
     * until the wanted dialog is up.
     */
    private static View dialog(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && findText(d.getWindow().getDecorView(), title) != null
                ? d.getWindow().getDecorView() : null;
    }

    /**
     * Opens the 更多 menu, clicks the parent of the row's label and returns the activity that click
     * started.
     */
    static LoaderActivity open(Activity home, String row) {
        click(findText(root(home), "更多"));
        click((View) findText(root(home), row).getParent());
        return launchNext(home);
    }
}
