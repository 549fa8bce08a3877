/*
 * Static PackageManager checks on this app's manifest, or on whether another package is installed.
 * Lookups on this app catch any Throwable, log it as a warning and return false or null. The
 * installed check catches only NameNotFoundException.
 */
package cn.jpush.android.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import cn.jpush.android.helper.Logger;

import java.io.File;

public class AndroidUtils {

    /**
     * Whether this app's manifest asks for the permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in; the match below
            // is exact string equality.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests nothing, which gives false.
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    if (requested.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w("AndroidUtils", "check permission " + permission + " failed: " + e.getMessage());
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // For a package that is not installed, getPackageInfo throws NameNotFoundException
            // instead of returning null, so the catch is the usual false path.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The provider in this app's manifest whose class offers a static
     * getUriForFile(Context, String, File), i.e. a FileProvider or a subclass; null when there is none.
     */
    public static ProviderInfo getFileProviderInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            // providers is null when the manifest declares none.
            if (info.providers == null) {
                return null;
            }
            for (ProviderInfo provider : info.providers) {
                try {
                    // Each provider class is loaded by name and probed by reflection. A class that
                    // fails to load, or has no such method, is skipped, and the first match in
                    // manifest order is returned.
                    Class.forName(provider.name).getMethod("getUriForFile", Context.class, String.class, File.class);
                    return provider;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            Logger.w("AndroidUtils", "get file provider failed: " + e.getMessage());
        }
        return null;
    }
}
