/*
 * Tests ApkInstaller's three entry points under Robolectric. startInstall builds an ACTION_VIEW
 * install intent whose URI form depends on SDK_INT, and installByWeb hands a URL to a browser and
 * logs a report code per content id. checkInstallPermission returns a code per API band. SDK_INT
 * is rewritten through reflection for each case; it is restored after each test, together with
 * InstallManager's static flag and the FileProvider cache, so later tests start from defaults.
 */
package cn.jpush.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import cn.jpush.android.install.InstallManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the level, so restore can
     * put back the runner's own SDK_INT.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restore() throws Exception {
        // SDK_INT is a static field shared by every test in the JVM, so a level left by setSdk
        // would leak into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Reset because checkInstallPermissionOnEachApiBand turns it on and the other tests expect
        // it off.
        InstallManager.useRuntimePermissionCheck = false;
        // androidx's FileProvider keeps each authority's roots in a static cache; each test has its own files folder
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(Class.forName("androidx.core.content.FileProvider"), "sCache")).clear();
    }

    private static void setSdk(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    @Test
    public void startInstallUsesAFileUriBelow24AndTheFileProviderFrom24() throws Exception {
        File apk = new File(app.getFilesDir(), "app.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // Install permission is left denied, yet startInstall still returns true and fires the
        // intent at every level tried, including 26.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        for (int level : new int[]{23, 24, 26}) {
            setSdk(level);
            assertTrue(ApkInstaller.startInstall(app, apk.getPath()));
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent its own startInstall fired.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            if (level == 23) {
                assertEquals("file://" + apk.getPath(), intent.getData().toString());
                // the installer may read the file, but no other app may replace it
                assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(apk.toPath())));
            } else {
                // From 24 on, the file is exposed through the FileProvider authority, with the
                // files directory under the root name files, so app.apk maps to this content URI.
                assertEquals("content://by.pellevan.med.fileprovider/files/app.apk", intent.getData().toString());
                assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            }
        }
    }

    @Test
    public void installByWebOpensTheStockOrAnyBrowserAndReports() {
        String url = "http://127.0.0.1/app.apk";
        ApkInstaller.installByWeb(app, url, "c1", "x");
        Intent any = shadowOf(app).getNextStartedActivity();
        // No browser package is installed yet, so the intent names no component and any BROWSABLE
        // handler may take it.
        assertNull(any.getComponent());
        assertTrue(any.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(url, any.getDataString());

        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.android.browser";
        // Once a package named com.android.browser exists, installByWeb targets its
        // BrowserActivity explicitly and adds the infoProvider extra.
        shadowOf(app.getPackageManager()).installPackage(browser);
        ApkInstaller.installByWeb(app, url, "c2", "y");
        Intent stock = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.browser.BrowserActivity", stock.getComponent().getClassName());
        assertEquals("JPush", stock.getStringExtra("infoProvider"));

        // An empty URL starts nothing, but it is still reported, with a different code from the
        // two real URLs.
        ApkInstaller.installByWeb(app, "", "c3", "z");
        assertNull(shadowOf(app).getNextStartedActivity());

        String reports = ShadowLog.getLogsForTag("ReportHelper").toString();
        assertTrue(reports, reports.contains("contentId: c1, code: 1275") && reports.contains("contentId: c2, code: 1275"));
        assertTrue(reports, reports.contains("contentId: c3, code: 1274"));
        // The saved record for c2 has the form id, a number, then the last argument; the empty-URL
        // call leaves no entry.
        String record = app.getSharedPreferences("cn.jpush.android.install", 0).getString("c2", "");
        assertTrue(record, record.matches("c2,\\d+,y"));
        assertFalse(app.getSharedPreferences("cn.jpush.android.install", 0).contains("c3"));
    }

    @Test
    public void checkInstallPermissionOnEachApiBand() throws Exception {
        // Each call reads the current SDK_INT. The requestedPermissions edit and the runtime flag
        // set below stay in force for the later levels, so the order of these steps matters.
        setSdk(23);
        assertEquals(0, ApkInstaller.checkInstallPermission(app));
        setSdk(24);
        assertEquals(1280, ApkInstaller.checkInstallPermission(app));
        // Emptying the app's requested permissions changes the answer at 24 from 1280 to 1281.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        assertEquals(1281, ApkInstaller.checkInstallPermission(app));
        // With the runtime check flag on, level 24 returns 0 again even though no permission is
        // requested.
        InstallManager.useRuntimePermissionCheck = true;
        assertEquals(0, ApkInstaller.checkInstallPermission(app));
        setSdk(26);
        // At 26 the result follows canRequestPackageInstalls: 1286 when allowed, 1285 when not.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(1286, ApkInstaller.checkInstallPermission(app));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(1285, ApkInstaller.checkInstallPermission(app));
    }
}
