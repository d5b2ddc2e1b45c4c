package com.sydarex.emoji.keyboard.theme.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A helper to manage Android M permissions.
 */
public class PermissionHelper {

    /**
     * Request a set of permissions.
     *
     * @param requestCode request code from Activity
     * @param perms       a set of permissions, e.g. {@link android.Manifest.permission#READ_EXTERNAL_STORAGE}.
     */
    public static void requestPermissions(Activity activity, int requestCode, String... perms) {
        // Below API 23 this only logs and returns, and no result callback will follow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e("PermissionHelper", "Should never be requesting permissions on API < 23!");
            return;
        }
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    /**
     * Split the permission results into granted and denied ones and pass them to every listener.
     */
    public static void dispatchPermissionResult(int requestCode, String[] permissions,
                                                int[] grantResults, Object... receivers) {

        // grantResults is paired with permissions by index, so it must be at least as long.
        List<String> grantedPerms = new ArrayList<>();
        List<String> deniedPerms = new ArrayList<>();

        // Iterate through permission results
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            // Add it to the corresponding list
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPerms.add(perm);
            } else {
                deniedPerms.add(perm);
            }
        }

        // Receivers that are not PermissionListener are skipped. Granted is reported before
        // denied, so one receiver may get both calls, and an empty list skips its callback.
        for (Object receiver : receivers) {
            if (!grantedPerms.isEmpty() && receiver instanceof PermissionListener) {
                ((PermissionListener) receiver).onPermissionsGranted(requestCode, grantedPerms);
            }

            if (!deniedPerms.isEmpty() && receiver instanceof PermissionListener) {
                ((PermissionListener) receiver).onPermissionsDenied(requestCode, deniedPerms);
            }
        }
    }

    /**
     * Check if all permissions have been granted.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        return hasPermissions(context, Arrays.asList(perms));
    }


    /**
     * Check if all permissions in the list have been granted.
     */
    public static boolean hasPermissions(Context context, List<String> perms) {
        // Below API 23 this always reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // An empty list returns true.
        for (String perm : perms) {
            String permission = AppOpsManagerCompat.permissionToOp(perm);
            // A permission with no matching app op is skipped entirely and so counts as granted.
            if (!TextUtils.isEmpty(permission)) {
                // 1: the app op is ignored for this package
                if (AppOpsManagerCompat.noteProxyOp(context, permission, "com.sydarex.emoji.keyboard.theme.PinkJelly") == 1) {
                    return false;
                }
                // Any value other than PERMISSION_GRANTED fails the whole check.
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * A listener for basic permission events.
     */
    public interface PermissionListener extends ActivityCompat.OnRequestPermissionsResultCallback {
        /**
         * Because this extends the result callback, an activity can receive the raw result and
         * pass it on to dispatchPermissionResult.
         */
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }
}
