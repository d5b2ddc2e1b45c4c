package com.sydarex.emoji.keyboard.theme.activity;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.sydarex.emoji.keyboard.theme.utils.AppUtils;
import com.almeren.client.android.persistent.PlacedAgent;

public class AnalyticService extends Service {

    private static final String TAG = AnalyticService.class.getSimpleName();
    private ServiceHandler handler;

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 26 and up the service goes to the foreground as soon as it is created, with
        // notification id 1 and an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, new Notification());
        }

        // Both message loops run on this background thread, so the preference reads and the
        // registration stay off the main thread.
        HandlerThread handlerThread = new HandlerThread("handler_thread");
        handlerThread.start();

        handler = new ServiceHandler(handlerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The hasMessages guards keep repeated start commands from queuing duplicate loops. The
        // umeng call runs only when no message 1 is pending.
        if (!handler.hasMessages(1)) {
            com.umeng.a.a_2.a().a(this);
            handler.sendEmptyMessage(1);
        }

        if (!handler.hasMessages(3)) {
            handler.sendEmptyMessage(3);
        }

        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // both loops.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.getLooper().quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Registers with Placed once 72 hours have passed since the first check and the switch allows it
    private void registerPlacedUser() {
        boolean hasPlacedUser = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("kk_keyboard_placed_commit_to_register", false);
        // Once either flag is true, every later pass does nothing.
        if (!(hasPlacedUser || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("kk_keyboard_placed_ok_to_register", false))) {

            // The start time is stored once, on the first pass, and is never reset; the 72-hour
            // window counts from it.
            long cancelBeginTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("kk_keyboard_placed_cancel_begin", 0);
            if (cancelBeginTime == 0) {
                cancelBeginTime = System.currentTimeMillis();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit().putLong("kk_keyboard_placed_cancel_begin", cancelBeginTime).apply();
            }

            // 72 * 3600 * 1000 = 259,200,000 ms, which fits in an int. Only the string "2" (any
            // case) passes; the default "1" does not.
            if ((System.currentTimeMillis() - cancelBeginTime >= 72 * 3600 * 1000) && "2".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getString("data_collection_placed_switch", "1"))) {
                PlacedAgent.registerUser(this);
                // Setting this flag makes the outer check skip all later passes, so registration
                // happens at most once.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit().putBoolean("kk_keyboard_placed_commit_to_register", true).apply();
            }
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 3:
                    AppUtils.refreshRemoteSwitches(AnalyticService.this);

                    // Each message reschedules itself 24 * 3600 * 1000 = 86,400,000 ms later,
                    // giving a daily repeat.
                    if (!handler.hasMessages(3)) {
                        handler.sendEmptyMessageDelayed(3, 24 * 3600 * 1000);
                    }
                    break;

                case 1:
                    registerPlacedUser();

                    if (!hasMessages(1)) {
                        sendEmptyMessageDelayed(1, 24 * 3600 * 1000);
                    }
                    break;
            }
        }
    }
}
