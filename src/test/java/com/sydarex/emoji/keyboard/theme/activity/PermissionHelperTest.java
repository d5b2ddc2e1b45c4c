package com.sydarex.emoji.keyboard.theme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Process;

import com.sydarex.emoji.keyboard.theme.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void resultsAreSplitToTheListeners() {
        final List<String> granted = new ArrayList<>();
        final List<String> denied = new ArrayList<>();
        PermissionHelper.PermissionListener listener = new PermissionHelper.PermissionListener() {
            @Override
            public void onPermissionsGranted(int requestCode, List<String> perms) {
                granted.addAll(perms);
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {
                denied.addAll(perms);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            }
        };
        PermissionHelper.dispatchPermissionResult(101, new String[]{"a", "b", "c"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED},
                "not a listener", listener);
        assertEquals(Arrays.asList("a", "c"), granted);
        assertEquals(Arrays.asList("b"), denied);
    }

    @Test
    public void theCheckHonoursGrantsAndAppOps() {
        assertFalse(PermissionHelper.hasPermissions(app, AppUtils.PERMISSIONS));
        shadowOf(app).grantPermissions(AppUtils.PERMISSIONS);
        assertTrue(PermissionHelper.hasPermissions(app, AppUtils.PERMISSIONS));

        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.permissionToOp(AppUtils.PERMISSIONS[0]), Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertFalse(PermissionHelper.hasPermissions(app, AppUtils.PERMISSIONS));
    }
}
