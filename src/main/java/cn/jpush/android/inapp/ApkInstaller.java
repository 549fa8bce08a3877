package cn.jpush.android.inapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.common.AndroidUtils;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.install.InstallManager;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;

import java.io.File;
import java.lang.reflect.Method;

public class ApkInstaller {

    /**
     * Returns 0 below API 24, and also on API 24 and 25 when the runtime check is selected. With
     * the manifest check it returns 1280 or 1281. With the runtime check on API 26 and above it
     * returns 1286 or 1285; a null context or a thrown query leaves isGranted false, so it yields
     * 1285.
     */
    public static int checkInstallPermission(Context context) {
        int permissionValue = 0;
        if (Build.VERSION.SDK_INT >= 24) {
            if (!InstallManager.useRuntimePermissionCheck) {
                if (AndroidUtils.hasPermission(context, "android.permission.REQUEST_INSTALL_PACKAGES")) {
                    permissionValue = 1280;
                } else {
                    permissionValue = 1281;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean isGranted = false;
                if (context != null) {
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        isGranted = packageManager.canRequestPackageInstalls();
                        if (!isGranted) {
                            Logger.w("InAppInstallApkUtils", "user not grant the permission of installing app from unknown source");
                        } else {
                            Logger.d("InAppInstallApkUtils", "user grant the permission of installing app from unknown source");
                        }
                    } catch (Throwable e) {
                        Logger.w("InAppInstallApkUtils", "get can request package install failed, sdk version: " + Build.VERSION.SDK_INT + ", error: " + e.getMessage());
                    }
                }
                permissionValue = isGranted ? 1286 : 1285;
            }
        }
        return permissionValue;
    }

    /**
     * Returns null for a null file or on any failure, and callers treat null as abort. The chmod
     * exit code is never checked, so a failed chmod still produces a URI.
     */
    private static Uri grantFileAndGetUri(File apkFile) {
        Uri apkUri = null;

        try {
            if (apkFile == null) {
                return apkUri;
            }
            //通过chmod命令修改文件权限
            String[] command = new String[]{"chmod", "644", apkFile.toString()};
            Process process = new ProcessBuilder(command).start();
            // Waits for chmod to finish so the permission change is in place before the URI is
            // handed out.
            process.waitFor();
            process.destroy();
            apkUri = Uri.fromFile(apkFile);
        } catch (Throwable e) {
            Logger.w("InAppInstallApkUtils", "get apk uri error: " + e.getMessage());
        }
        return apkUri;
    }

    /**
     * Reports 1275 and saves a web install record when a launch is attempted without error. An
     * empty URL, a null context or a failed fallback reports 1274 instead.
     */
    public static void installByWeb(Context context, String url, String contentId, String extra) {
        boolean startResult = true;
        if (context != null) {
            try {
                if (!TextUtils.isEmpty(url)) {
                    // When the stock browser package is present, an explicit intent targets its
                    // activity. Otherwise the thrown Throwable deliberately jumps to the generic
                    // fallback in the catch block.
                    if (AndroidUtils.isPackageInstalled(context, "com.android.browser")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        intent.putExtra("infoProvider", "JPush");
                        safeStartActivity(context,intent);
                    } else {
                        Logger.dd("InAppInstallApkUtils", "install apk not found com.android.browser,user will choose other browser");
                        throw new Throwable("not found com.android.browser,user will choose other browser");
                    }
                } else {
                    startResult = false;
                }
            } catch (Throwable e) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector and adding BROWSABLE limits the parsed
                    // intent to the system chooser or browser resolution, whatever the URI string
                    // names.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("infoProvider", "JPush");
                    safeStartActivity(context,intent);
                } catch (Throwable throwable) {
                    Logger.w("InAppInstallApkUtils", "[installByWeb] start install apk fail by web error:" + throwable.getMessage());
                    startResult = false;
                }
            }
        } else {
            startResult = false;
        }
        if (startResult) {
            cn.jpush.android.helper.ReportHelper.reportStatus(contentId, 1275, context);
            InstallManager.saveWebInstallRecord(context,contentId,extra);
        } else {
            cn.jpush.android.helper.ReportHelper.reportStatus(contentId, 1274, context);
        }
    }


    /**
     * Returns whether an installer activity was started, not whether installation succeeded. For
     * example, SDK 25 takes the provider path and SDK 23 the legacy path.
     */
    public static boolean startInstall(Context context, String path) {
        boolean isOpening = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0
            isOpening = checkAndStartInstall(context,path);
        } else if (Build.VERSION.SDK_INT >= 24) {//7.0
            isOpening = startInstallWithProvider(context,path);
        } else {
            isOpening= startInstallLegacy(context,path);
        }
        return isOpening;
    }

    /**
     * 7.0以下采用旧版安装逻辑
     */
    private static boolean startInstallLegacy(Context context, String path) {
        boolean isOpening = false;
        try {

            File apkFile = new File(path);
            Uri apkUri = grantFileAndGetUri(apkFile);

            if (apkUri == null) {
                return false;
            }
            if (context != null) {
                //调用系统的安装方法
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                safeStartActivity(context,intent);
                isOpening = true;
            }
        } catch (Throwable e) {
            Logger.w("InAppInstallApkUtils", "[startInstall] error, " + e.getMessage());
            return false;
        }
        return isOpening;
    }

    /**
     * Android7.0之后获取uri要用contentProvider
     * 需要授予读取uri的权限
     */
    private static boolean startInstallWithProvider(Context context, String path) {
        boolean isOpening = false;
        try {
            if (context == null || TextUtils.isEmpty(path)) {
                return false;
            }
            // Without a declared file provider there is no way to build a shareable URI on API 24
            // and above, so the method gives up with false.
            ProviderInfo providerInfo = AndroidUtils.getFileProviderInfo(context);
            if (providerInfo == null) {
                return false;
            }
            Class clazz = Class.forName(providerInfo.name);
            // Looks up getUriForFile reflectively on the declared provider class. The invoke with
            // a null receiver requires the method to be static.
            Method method = clazz.getMethod("getUriForFile", Context.class, String.class, File.class);
            String authority = providerInfo.authority;
            Uri uri = (Uri) method.invoke(null, context, authority, new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The installer runs in another process and can read the content URI only through this
            // temporary read grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            safeStartActivity(context,intent);
            isOpening = true;
            Logger.d("InAppInstallApkUtils", "[startInstallN] method: " + method.getName() + ", authority: " + authority + ", className: " + providerInfo.name);
        } catch (Throwable e) {
            Logger.w("InAppInstallApkUtils", "[startInstallN] FileProvider start install failed, error: " + e.getMessage());
        }
        return isOpening;
    }

    /**
     * 8.0及以上安装步骤
     * 检查未知来源安装权限后通过FileProvider安装
     */
    private static boolean checkAndStartInstall(Context context, String path) {
        boolean isInstalling = false;
        if (context != null) {
            boolean needGrantInstallAppPermission = true;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PackageManager packageManager = context.getPackageManager();
                    needGrantInstallAppPermission = !packageManager.canRequestPackageInstalls();
                }


                if (needGrantInstallAppPermission) {
                    Logger.w("InAppInstallApkUtils", "need grand permission");
                }

                // The result here fully decides the return value. Exceptions from the permission
                // query leave isInstalling false.
                isInstalling = startInstallWithProvider(context,path);

            } catch (Throwable e) {
            }
        }
        return isInstalling;
    }

    /**
     * A null intent is silently ignored. Every other intent first passes through the brand-safety
     * click detector, which is tagged with this SDK's package prefix, before it is started.
     */
    public static void safeStartActivity(Context context,Intent intent) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent==null){
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "cn.jpush");
        context.startActivity(intent);
    }
}
