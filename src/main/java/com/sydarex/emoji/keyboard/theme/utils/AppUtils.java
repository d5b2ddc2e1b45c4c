package com.sydarex.emoji.keyboard.theme.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sydarex.emoji.keyboard.theme.R;

public class AppUtils {

    /** The storage permissions that the consent dialog asks for. */
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** The remote switch that allows the delayed registration. */
    private static final String PLACED_SWITCH = "data_collection_placed_switch";

    public static boolean isAdFree(Context context) {
        return context.getResources().getBoolean(R.bool.ad_free);
    }

    public static boolean shouldPromptOnExit(Context context) {
        return context.getResources().getBoolean(R.bool.prompt_on_exit);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The id of the drawable with that name, 0 when there is none.
     */
    public static int getResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Refreshes the remote switches: copies the analytics console's value of the placed switch into
     * the default preferences. Without a value from the console the stored one stays.
     */
    public static void refreshRemoteSwitches(Context context) {
        String value = com.umeng.a.a_2.a().getConfigParam(context, PLACED_SWITCH);
        if (!TextUtils.isEmpty(value)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(PLACED_SWITCH, value).apply();
        }
    }
}
