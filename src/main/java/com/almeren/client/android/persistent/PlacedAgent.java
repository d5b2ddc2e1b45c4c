package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.almeren.client.android.AgentDataManager;
import com.almeren.client.android.Credentials;
import com.almeren.client.android.EulaManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's entry to the library: registers this device's user with the library's server once the
 * user has agreed.
 */
public class PlacedAgent {

    private static final String TAG = "PlacedAgent";

    /** The EULA version the user agrees to. */
    public static final String EULA_VERSION = "1.0";

    /** The manifest meta-data that holds the library's app key. */
    public static final String APP_KEY_META_DATA = "PLACED_APP_KEY";

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Records the consent and registers off the main thread. The future gives whether the app user
     * was created.
     */
    public static Future<Boolean> registerUser(Context context) {
        final Context appContext = context.getApplicationContext();
        return executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register(appContext);
            }
        });
    }

    private static boolean register(Context context) {
        EulaManager eula = EulaManager.getInstance(context);
        eula.accept(System.currentTimeMillis(), EULA_VERSION);
        eula.confirm(EULA_VERSION);

        AgentDataManager data = AgentDataManager.getInstance(context);
        String appKey = readAppKey(context);
        data.setAppKey(appKey);
        Credentials credentials = data.getStoredCredentials();
        String subjectKey = credentials.getPrimaryId();
        data.setLastCachedSubjectKey(subjectKey);

        data.setLastCreateAppUserTime(System.currentTimeMillis());
        boolean created = false;
        try {
            created = appKey != null && data.createAppUser(false, appKey, subjectKey,
                    data.getLastCachedSubjectPassword(), EULA_VERSION);
        } catch (IllegalStateException e) {
            Log.e(TAG, "registration failed", e);
        }
        if (created) {
            data.setRegistered(true);
            data.setCreateAppUserFailureCount(0);
            data.attachDevice();
            data.fetchUserId();
        } else {
            data.setCreateAppUserFailureCount(data.getCreateAppUserFailureCount() + 1);
        }
        return created;
    }

    private static String readAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(APP_KEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
