/*
 * Covers duplicate detection in shared storage, IMEI validation in two TestIMEI classes from
 * different packages, and the installed-apps report with permission levels. One listener collects
 * each reported result into results. The storage test polls that list because its scans run on
 * worker threads. The segregation test creates directories on a fixed device path and removes
 * those left empty in its finally block.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Environment;
import android.os.Looper;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestAppStorageResolutions;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestIMEI;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestSegregateApps;
import com.norvabex.nativediagnostic.models.onDiag.AppSegregationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class AppsStorageImeiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<TestResultDiag> results = new ArrayList<>();
    private final TestListener listener = new TestListener() {
        @Override
        public void onTestStart() {
        }

        @Override
        public void onTestEnd(TestResultDiag testResultDiag) {
            results.add(testResultDiag);
        }
    };

    @Test
    public void duplicateFilesOfTheSharedStorageReachTheListener() throws Exception {
        // Both files hold the same bytes under names that differ only by a copy suffix.
        for (String name : new String[]{"beach.jpg", "beach (1).jpg"}) {
            Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), "same picture".getBytes());
        }
        // getInstance returns a shared object, so the listener is set on the same instance the
        // scan reports through.
        TestAppStorageResolutions storage = TestAppStorageResolutions.getInstance();
        storage.setTestFinishListener(listener);

        storage.getInstalledAppsAndStorageInfo(false, true);
        // Other results may arrive too; only code 0 with this exact description counts.
        Predicate<TestResultDiag> duplicates = r -> r.getResultCode() == 0
                && "Duplicate files added successfully".equals(r.getResultDescription());
        // Up to 100 polls of 50 ms, about 5 s in all. Idling the main looper delivers results the
        // workers posted there.
        for (int i = 0; i < 100 && results.stream().noneMatch(duplicates); i++) {
            Thread.sleep(50); // the scans run on worker threads
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(results.stream().anyMatch(duplicates));
        // The group under key 1 must hold both files.
        assertEquals(2, storage.getDuplicateFilesMap().get(1).size());
    }

    @Test
    public void macAddressIsNoImeiForEitherCopy() {
        String mac = "00:1A:2b:3C:4d:5E";
        // Both classes must give the same code for a colon-separated hex address.
        assertEquals(6, new TestIMEI().getIMEIStatus(mac).getResultCode());
        assertEquals(6, new com.norvabex.nativediagnostic.libs.imei.TestIMEI().getIMEIStatus(mac).getResultCode());
    }

    @Test
    public void imeiListWithSpacesAfterTheCommasIsValidForEitherCopy() {
        // A space after the comma must not break validation in either class.
        String imeis = "490154203237518, 356938035643809";
        assertEquals(0, new TestIMEI().getIMEIStatus(imeis).getResultCode());
        assertEquals(0, new com.norvabex.nativediagnostic.libs.imei.TestIMEI().getIMEIStatus(imeis).getResultCode());
    }

    @Test
    public void segregationListsTheInstalledApps() throws Exception {
        // the device's report directory, which the tool collecting the report prepares
        File report = new File("/data/local/tmp/pva/installedapps.xml");
        // An existing directory is accepted and a missing one is created; any other outcome fails
        // the test here.
        assertTrue(report.getParentFile().isDirectory() || report.getParentFile().mkdirs());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both permissions are registered with dangerous protection, so the report's level strings
        // can be checked as "dangerous".
        for (String name : new String[]{Manifest.permission.SEND_SMS, Manifest.permission.CAMERA}) {
            PermissionInfo permission = new PermissionInfo();
            permission.name = name;
            permission.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(app.getPackageManager()).addPermissionInfo(permission);
        }
        PackageInfo texter = new PackageInfo();
        texter.packageName = "com.example.texter";
        texter.applicationInfo = new ApplicationInfo();
        texter.applicationInfo.packageName = texter.packageName;
        texter.requestedPermissions = new String[]{Manifest.permission.SEND_SMS, Manifest.permission.CAMERA};
        // The shadow package manager now lists this package with two requested permissions.
        shadowOf(app.getPackageManager()).installPackage(texter);
        try {
            TestSegregateApps segregate = new TestSegregateApps();

            // The method returns the report path and reports its result to the listener before
            // returning.
            assertEquals(report.getPath(), segregate.getInstalledAppsInfo(listener));
            assertEquals(TestResultDiag.RESULT_PASS, results.get(0).getResultCode());
            assertTrue(segregate.getSegregatedAppsList().stream().anyMatch(a -> app.getPackageName().equals(a.packageName)));
            AppSegregationInfo texterInfo = segregate.getSegregatedAppsList().stream()
                    .filter(a -> texter.packageName.equals(a.packageName)).findFirst().get();
            // Permissions must keep the order of requestedPermissions, and levels are listed in
            // the same order.
            assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.CAMERA), texterInfo.permision);
            assertEquals(Arrays.asList("dangerous", "dangerous"), texterInfo.permisionLevel);
        } finally {
            report.delete();
            // File.delete fails on a non-empty directory, so the walk up stops at the first
            // directory that still holds something.
            for (File dir = report.getParentFile(); dir != null && dir.delete(); dir = dir.getParentFile()) {
                // the directories left empty
            }
        }
    }
}
