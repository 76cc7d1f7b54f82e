/*
 * Robolectric tests of ApkHelper and MGApkDownloadManager against a shadow package manager on a
 * bare activity. Install checks compare installed and wanted version codes, opening and
 * uninstalling show up as started intents, an asset APK is copied into the files directory before
 * the install intent, APK files are parsed for package info, and download records match apps by
 * package name and version code.
 */
package com.brivazo.sparrow.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.brivazo.sparrow.act.InitActivity;
import com.brivazo.sparrow.data.InitData.AppInfo;
import com.brivazo.sparrow.manager.MGApkDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApkHelperTest {

    private Activity act;

    @Before
    public void setUp() {
        // A fresh activity per test; its shadow records started activities, read back with
        // getNextStartedActivity.
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Registers a package with that version code in the shadow package manager so ApkHelper sees
     * it installed.
     */
    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(act.getPackageManager()).installPackage(info);
    }

    private static AppInfo app(String pkg, int versionCode) {
        AppInfo info = new AppInfo();
        info.setPkgName(pkg);
        info.setVersionCode(versionCode);
        return info;
    }

    @Test
    public void checksOpensUninstallsInstallsAndReadsApks() throws Exception {
        install("com.example.game", 5);
        assertTrue(ApkHelper.checkApkExist(act, "com.example.game"));
        assertEquals(ApkHelper.INSTALLED, ApkHelper.checkApk(act, "com.example.game", 5));
        // Opening this app's own package launches InitActivity.
        ApkHelper.openApk(act, act.getPackageName());
        assertEquals(InitActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        ApkHelper.uninstallTheApk("com.example.game", act);
        // Uninstalling starts an activity whose data is package: followed by the package name.
        assertEquals("package:com.example.game", shadowOf(act).getNextStartedActivity().getDataString());

        // An APK's assets are on its class path: put one there as the APK would.
        File asset = new File(new File(getClass().getResource("/").toURI()), "assets/game.apk");
        // Writes three bytes as the asset; finally removes it and its folder so other tests do not
        // see them.
        asset.getParentFile().mkdirs();
        Files.write(asset.toPath(), new byte[] {1, 2, 3});
        try {
            ApkHelper.installApkFromAsset("game.apk", act);
        } finally {
            asset.delete();
            asset.getParentFile().delete();
        }
        // The copy lands in the files directory under the asset's name, and the install intent
        // points at it.
        File copy = new File(act.getFilesDir(), "game.apk");
        assertEquals(Uri.fromFile(copy), shadowOf(act).getNextStartedActivity().getData());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));

        // The build's resources APK carries the app's manifest.
        String ap = new File("target/resources.ap_").getAbsolutePath();
        assertEquals("com.brivazo.sparrow", ApkHelper.getApkInfo(act, ap).packageName);
    }

    @Test
    public void olderOrMissingPackagesAreNotInstalledAndCannotOpen() throws Exception {
        install("com.example.news", 3);
        // Installed 3 against wanted 4 gives NEED_UPDATE; an unknown or empty package gives
        // UNINSTALLED.
        assertEquals(ApkHelper.NEED_UPDATE, ApkHelper.checkApk(act, "com.example.news", 4));
        assertEquals(ApkHelper.UNINSTALLED, ApkHelper.checkApk(act, "com.example.none", 1));
        assertEquals(ApkHelper.UNINSTALLED, ApkHelper.checkApk(act, "", 1));
        assertFalse(ApkHelper.checkApkExist(act, "com.example.none"));
        ApkHelper.openApk(act, "com.example.none");
        // A missing package has nothing to launch, so no activity starts.
        assertNull(shadowOf(act).getNextStartedActivity());
        File notApk = new File(act.getFilesDir(), "not.apk");
        Files.write(notApk.toPath(), new byte[] {0});
        // A one-byte file cannot be parsed as an APK, so the info is null.
        assertNull(ApkHelper.getApkInfo(act, notApk.getPath()));
    }

    @Test
    public void downloadIsRecordedAndDownloadingAppsMatchByPackageAndVersion() {
        AppInfo game = app("com.example.game", 7), same = app("com.example.game", 7);
        ApkHelper.downloadTheApk("http://apps.example.com/game.apk", act, game);
        MGApkDownloadManager m = MGApkDownloadManager.instance();
        // The download names the file from package and version: "com.example.game" + 7 + ".apk".
        assertEquals("com.example.game7.apk", game.getAppName());
        String id = null;
        for (Map.Entry<String, AppInfo> e : m.getDownloadedApks().entrySet()) {
            // Picks the id whose record is the very object passed in; id stays null if none is.
            id = e.getValue() == game ? e.getKey() : id;
        }
        assertSame(game, m.getApkName(id));
        m.addDowloadingApp(game);
        // A different object with the same package and version counts as downloading, and removing
        // it also clears game.
        assertTrue(m.isAppDownloading(same));
        m.removeDowloadingApp(same);
        assertFalse(m.isAppDownloading(game));
    }
}
