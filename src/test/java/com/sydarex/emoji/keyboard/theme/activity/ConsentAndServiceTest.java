package com.sydarex.emoji.keyboard.theme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.almeren.client.android.AgentDataManager;
import com.almeren.client.android.EulaManager;
import com.almeren.client.android.persistent.PlacedAgent;
import com.sydarex.emoji.keyboard.theme.R;
import com.sydarex.emoji.keyboard.theme.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import panelserver.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private PanelServer server;
    private IntentForResult splash;

    @Before
    public void freshLibraryAndServer() throws Exception {
        ReflectionHelpers.setStaticField(AgentDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EulaManager.class, "instance", null);
        server = PanelServer.start(System.getProperty("placed.server.url"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private MainActivity afterSplash() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        splash = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(splash.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void splashResultStartsTheServiceAndTheConsentDialogRegisters() throws Exception {
        MainActivity main = afterSplash();
        assertEquals(AnalyticService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Spanned link = (Spanned) ((TextView) dialog.findViewById(R.id.placed_alert_dialog_message_link2)).getText();
        assertEquals("http://www.app-policy.example/xn/PrivacyPolicy.html",
                link.getSpans(0, link.length(), URLSpan.class)[0].getURL());
        assertEquals("font/Roboto-Light.ttf", shadowOf(((TextView) dialog.findViewById(
                R.id.placed_alert_dialog_message)).getTypeface()).getFontDescription().getFamilyName());

        dialog.findViewById(R.id.placed_alert_dialog_button_negative).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("HAD_PLACED_DIALOG_SHOWN", false));
        assertTrue(prefs.getBoolean("kk_keyboard_placed_ok_to_register", false));
        assertEquals(AppUtils.PERMISSIONS.length, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        awaitRegistration();
        assertTrue(EulaManager.isConfirmed(app));
    }

    @Test
    public void declineRecordsItsTimeAndTheDialogShowsOnce() {
        MainActivity main = afterSplash();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.placed_alert_dialog_button_positive).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getLong("kk_keyboard_placed_cancel_begin", 0) > 0);
        assertFalse(AgentDataManager.getInstance(app).isRegistered());

        shadowOf(main).receiveResult(splash.intent, Activity.RESULT_OK, null);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serviceGoesForegroundRefreshesTheSwitchAndWaits72Hours() throws Exception {
        com.umeng.a.a_2.setConfigParamForTest(app, "data_collection_placed_switch", "2");
        AnalyticService service = Robolectric.buildService(AnalyticService.class).create().startCommand(0, 1).get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        await(() -> "2".equals(prefs.getString("data_collection_placed_switch", null))
                && prefs.getLong("kk_keyboard_placed_cancel_begin", 0) > 0);
        assertFalse(prefs.getBoolean("kk_keyboard_placed_commit_to_register", false));
        assertFalse(AgentDataManager.getInstance(app).isRegistered());
    }

    @Test
    public void serviceRegistersOnceTheWindowHasPassedAndTheSwitchIsOn() throws Exception {
        prefs.edit().putLong("kk_keyboard_placed_cancel_begin", System.currentTimeMillis() - 73 * 3600 * 1000L).commit();
        com.umeng.a.a_2.setConfigParamForTest(app, "data_collection_placed_switch", "2");
        AnalyticService service = Robolectric.buildService(AnalyticService.class).create().startCommand(0, 1).get();
        Looper serviceLooper = ((Handler) ReflectionHelpers.getField(service, "handler")).getLooper();
        aDayPasses(serviceLooper);
        assertTrue(prefs.getBoolean("kk_keyboard_placed_commit_to_register", false));
        awaitRegistration();
        AgentDataManager library = AgentDataManager.getInstance(app);
        long created = library.getLastCreateAppUserTimeMs();

        aDayPasses(serviceLooper);
        // Lets a second registration, had the service started one, finish on the library's executor.
        ((ExecutorService) ReflectionHelpers.getStaticField(PlacedAgent.class, "executor")).submit(() -> null).get();
        assertEquals("no second registration", created, library.getLastCreateAppUserTimeMs());
        assertEquals(0, library.getCreateAppUserFailureCount());
    }

    private static void aDayPasses(Looper serviceLooper) {
        shadowOf(serviceLooper).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
        shadowOf(serviceLooper).idle();
    }

    /** Until the registration's last step, the user id fetch, is done. */
    private void awaitRegistration() throws Exception {
        await(() -> app.getSharedPreferences("AppPrefs", 0).getLong("LAST_CACHED_USER_ID", 0) > 0);
        assertTrue(AgentDataManager.getInstance(app).isRegistered());
    }
}
