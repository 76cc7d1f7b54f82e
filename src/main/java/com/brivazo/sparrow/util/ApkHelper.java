/*
 * Installs, uninstalls, downloads, checks and launches Android packages through system intents and
 * PackageManager. downloadTheApk enqueues a DownloadManager job into the app's external Downloads
 * directory and records the download id with its AppInfo in MGApkDownloadManager. installTheApk
 * later rebuilds the same path through getApkPath, so both sides depend on getApkName producing
 * the same file name. checkApk compares the installed version code with a required one.
 */
package com.brivazo.sparrow.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.brivazo.sparrow.R;
import com.brivazo.sparrow.app.SparrowApp;
import com.brivazo.sparrow.data.InitData.AppInfo;
import com.brivazo.sparrow.manager.MGApkDownloadManager;
import com.brivazo.sparrow.view.PinkToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ApkHelper {

    /**
     * Results of checkApk: INSTALLED when the installed version is at least the requested one,
     * NEED_UPDATE when it is lower, and UNINSTALLED when the package is absent or the name is null
     * or empty.
     */
    public static final int INSTALLED = 0;
    public static final int UNINSTALLED = 1;
    public static final int NEED_UPDATE = 2;

    /**
     * Install The ApK Directly
     */
    public static void installTheApk(AppInfo appInfo, Context ctx) {
        // The path comes from getApkPath, so this only finds a file that downloadTheApk saved for
        // the same package name and version code.
        String mApkPath = getApkPath(appInfo);
        MGDebug.e(mApkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(mApkPath)),
                "application/vnd.android.package-archive");
        ctx.startActivity(intent);
    }

    /**
     * Copies the named APK out of the bundled assets into the app's private files directory, then
     * opens the package installer on that copy. If any step of the copy throws, it prints the
     * stack trace and returns without launching.
     */
    public static void installApkFromAsset(String apkName, Context ctx) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        InputStream mInput = null;
        OutputStream mOutput = null;
        try {
            //这里写入到data/data目录下
            mInput = ctx.getClass().getResourceAsStream("/assets/" + apkName);
            mOutput = ctx.openFileOutput(apkName, Context.MODE_WORLD_READABLE);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = mInput.read(buffer)) != -1) {
                mOutput.write(buffer, 0, length);
            }
            mOutput.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still closes both streams on this early return.
            return;
        } finally {
            try {
                if (mInput != null) mInput.close();
            } catch (IOException e) {}
            try {
                if (mOutput != null) mOutput.close();
            } catch (IOException e) {}
        }
        File files = new File(ctx.getFilesDir().getPath() + "/" + apkName);
        MGDebug.e(ctx.getFilesDir().getPath() + "/" + apkName);
        intent.setDataAndType(Uri.fromFile(files), type);
        ctx.startActivity(intent);
    }

    public static void uninstallTheApk(String pkgName, Context ctx) {
        Uri packageUri = Uri.parse("package:" + pkgName);
        Intent uninstallIntent =
                new Intent(Intent.ACTION_DELETE, packageUri);
        ctx.startActivity(uninstallIntent);
    }

    public static void downloadTheApk(String url, Context ctx, AppInfo appInfo) {
        downloadTheApk(url, ctx, appInfo, false);
    }

    @SuppressLint("NewApi")
    public static void downloadTheApk(String url, Context ctx, AppInfo appInfo,
            boolean showNotification) {
        MGDebug.e(url);
        Uri uri = Uri.parse(url);
        if (Build.VERSION.SDK_INT >= 9) {
            DownloadManager downloadManager = (DownloadManager) ctx
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            Request mRequest = new Request(uri);
            mRequest.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            mRequest.setNotificationVisibility(
                    showNotification ? Request.VISIBILITY_VISIBLE : Request.VISIBILITY_HIDDEN);
            mRequest.setVisibleInDownloadsUi(false);
            // Any exception from naming, enqueueing or recording is caught with no feedback, so
            // nothing is tracked and no toast shows.
            try {
                String apkName = getApkName(appInfo);
                // The file is saved under getApkName, the same place getApkPath reads from. The
                // app name in appInfo is replaced by this file name before the AppInfo is
                // recorded.
                mRequest.setDestinationInExternalFilesDir(
                        ctx, Environment.DIRECTORY_DOWNLOADS, apkName);
                appInfo.setAppName(apkName);
                // The enqueue id, turned into a string, is the key under which
                // MGApkDownloadManager keeps this AppInfo.
                long downloadId = downloadManager.enqueue(mRequest);
                MGApkDownloadManager.instance().addApk(String.valueOf(downloadId), appInfo);
                if (showNotification) {
                    PinkToast.makeText(ctx, R.string.downloading, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }
        } else {           // API 9以下没有Download service，跳转到网页中下载
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ctx.startActivity(intent);
        }
    }

    public static boolean checkApkExist(Context context, String packageName) {
        // Null or empty names return false without a query. Otherwise false comes only from
        // NameNotFoundException.
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    public static String getApkPath(AppInfo appInfo) {
        return SparrowApp.sApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                + "/" + getApkName(appInfo);
    }

    /**
     * 返回apk保存的名称
     */
    public static String getApkName(AppInfo appInfo) {
        // Example: package com.a.b with version code 12 gives com.a.b12.apk. A new version
        // therefore downloads to a new file.
        return (appInfo.getPkgName() + appInfo.getVersionCode()) + ".apk";
    }

    public static int checkApk(Context context, String packageName, int versionCode) {
        if (packageName == null || "".equals(packageName)) {
            return UNINSTALLED;
        }

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            // Example: installed 3 with 5 requested gives NEED_UPDATE, while installed 5 or 7
            // gives INSTALLED.
            return pi.versionCode < versionCode ? NEED_UPDATE : INSTALLED;
        } catch (NameNotFoundException e) {
            return UNINSTALLED;
        }
    }

    /**
     * 本地打开已安装应用
     */
    public static void openApk(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        // Any exception from getting or starting the launch intent is caught, so nothing happens
        // when the package can't be opened.
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            //启动错误
        }
    }

    public static PackageInfo getApkInfo(Context ctx, String apkPath) {
        PackageInfo info = null;
        try {
            info = ctx.getPackageManager().getPackageArchiveInfo(apkPath,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (Exception e) {

        }
        // This is null when the archive can't be parsed or the lookup throws.
        return info;
    }

}
