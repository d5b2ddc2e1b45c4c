package com.sydarex.emoji.keyboard.theme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mopub.mobileads.MoPubView;
import com.sydarex.emoji.keyboard.theme.R;
import com.sydarex.emoji.keyboard.theme.views.CirclePageIndicator;
import com.sydarex.emoji.keyboard.theme.views.ConfirmDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String KEYBOARD = "emoji.keyboard.emoticonkeyboard";
    static final String MESSAGE = "com.link.messages.sms";
    static final String CALLER_ID = "caller.id.phone.number.block";
    static final String APP_PACKAGE = "com.sydarex.emoji.keyboard.theme.PinkJelly";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noFill() {
        MoPubView.setFillForTest(false);
    }

    static void install(String... packages) {
        for (String name : packages) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    private static ConfirmDialog confirmDialog() {
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertThemeManager(Intent intent, String pkg, String className, String extraKey) {
        assertEquals(pkg, intent.getComponent().getPackageName());
        assertEquals(className, intent.getComponent().getClassName());
        assertEquals(APP_PACKAGE, intent.getStringExtra(extraKey));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private static void assertKeyboardManager(Intent intent) {
        assertThemeManager(intent, KEYBOARD, "emoji.keyboard.emoticonkeyboard.kbd.ThemeManagerNew",
                "emoji.keyboard.emoticonkeyboard.ApplyTheme");
    }

    private static int pixel(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainScreenPagerIndicatorAndTouches() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), splash.intent.getComponent().getClassName());
        assertEquals(0, splash.requestCode);

        ViewPager pager = main.findViewById(R.id.preview_pager);
        assertEquals(5, pager.getAdapter().getCount());
        ImageView third = (ImageView) pager.getAdapter().instantiateItem(pager, 2);
        assertEquals(Color.rgb(255, 205, 210), pixel(((BitmapDrawable) third.getDrawable()).getBitmap()));

        CirclePageIndicator indicator = main.findViewById(R.id.circle_page_indicator);
        final List<Integer> selected = new ArrayList<>();
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        pager.setCurrentItem(3, false);
        assertEquals("the indicator passes the pager's events on", 3, (int) selected.get(0));
        Bitmap drawn = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(drawn));
        float spacing = 12 * main.getResources().getDisplayMetrics().density;
        float left = (indicator.getWidth() - spacing * 4) / 2;
        int cy = indicator.getHeight() / 2;
        assertEquals(Color.rgb(236, 64, 122), drawn.getPixel((int) (left + 3 * spacing), cy));
        assertEquals(0, Color.alpha(drawn.getPixel((int) left, cy)));

        View container = main.findViewById(R.id.preview_pager_container);
        long t = SystemClock.uptimeMillis();
        float y = container.getHeight() / 2f;
        float x = pager.getLeft() / 2f; // beside the pager: only the container's listener hands it on
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            container.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * 30, y, 0));
        }
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 300, y, 0));
        assertTrue("a swipe beside the pager turns it back", pager.getCurrentItem() < 3);

        assertEquals("the banner is hidden when it fails", View.GONE, main.findViewById(R.id.mopub_banner_view).getVisibility());
    }

    @Test
    public void bannerShownWhenItLoads() {
        MoPubView.setFillForTest(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        FrameLayout banner = main.findViewById(R.id.mopub_banner_view);
        banner.setVisibility(View.INVISIBLE);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void activateOffersEachMissingAppThenLaunchesTheThemeManager() {
        MainActivity main = launch();
        main.findViewById(R.id.active).performClick();
        ConfirmDialog dialog = confirmDialog();
        assertTrue(dialog.isShowing());
        assertEquals(KEYBOARD, dialog.getTargetPackage());
        assertEquals(0, dialog.getDialogType());

        install(KEYBOARD);
        dialog.dismiss();
        main.findViewById(R.id.active).performClick();
        assertSame("the dialog is reused", dialog, confirmDialog());
        assertEquals(MESSAGE, dialog.getTargetPackage());
        assertEquals(1, dialog.getDialogType());
        assertEquals(main.getString(R.string.message_confirm_dialog_title),
                ((android.widget.TextView) dialog.findViewById(R.id.confirm_dialog_title)).getText().toString());

        install(MESSAGE);
        dialog.dismiss();
        main.findViewById(R.id.active).performClick();
        assertFalse(dialog.isShowing());
        assertKeyboardManager(nextStarted(main));
    }

    @Test
    public void otherCombosFromThePreference() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_theme_type", "MC").commit();
        install(MESSAGE);
        MainActivity main = launch();
        main.findViewById(R.id.active).performClick();
        assertEquals(CALLER_ID, confirmDialog().getTargetPackage());
        assertEquals(1, confirmDialog().getDialogType());

        install(CALLER_ID);
        confirmDialog().dismiss();
        main.findViewById(R.id.active).performClick();
        assertThemeManager(nextStarted(main), MESSAGE, "com.link.messages.sms.ui.settings.theme.ThemeManagerNew",
                "com.link.messages.sms.ApplyTheme");
    }

    @Test
    public void installOpensTheStorePage() {
        MainActivity main = launch();
        main.findViewById(R.id.active).performClick();
        confirmDialog().findViewById(R.id.confirm_dialog_install).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + KEYBOARD), store.getData());
        assertFalse(confirmDialog().isShowing());
    }

    @Test
    public void cancelPathsGoThroughHandleDialogAction() {
        MainActivity main = launch();
        main.findViewById(R.id.active).performClick();
        confirmDialog().findViewById(R.id.confirm_dialog_cancel).performClick();
        assertFalse(confirmDialog().isShowing());
        assertNull("no keyboard to open after cancelling the first offer", nextStarted(main));

        install(KEYBOARD);
        main.findViewById(R.id.active).performClick();
        confirmDialog().findViewById(R.id.confirm_dialog_cancel).performClick();
        assertKeyboardManager(nextStarted(main));

        main.findViewById(R.id.active).performClick();
        confirmDialog().cancel();
        idle();
        assertFalse(confirmDialog().isShowing());
        assertKeyboardManager(nextStarted(main));
    }

    @Test
    public void promotionOpensTheStoreSearchOrDoesNothing() {
        MainActivity main = launch();
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.promotion).performClick();
        assertNull(nextStarted(main));

        Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample Studio"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Search";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(search, store);
        main.findViewById(R.id.promotion).performClick();
        assertEquals(search.getData(), nextStarted(main).getData());
    }

    @Test
    public void backPromptsForTheFirstMissingAppAndItsCancelExits() {
        install(KEYBOARD);
        MainActivity main = launch();
        main.onBackPressed();
        ConfirmDialog dialog = confirmDialog();
        assertFalse(main.isFinishing());
        assertEquals(MESSAGE, dialog.getTargetPackage());
        assertEquals(2, dialog.getDialogType());
        assertEquals(main.getString(R.string.message_confirm_dialog_back_description),
                ((android.widget.TextView) dialog.findViewById(R.id.confirm_dialog_description)).getText().toString());

        dialog.findViewById(R.id.confirm_dialog_cancel).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backExitsWhenEveryAppIsInstalled() {
        install(KEYBOARD, MESSAGE);
        MainActivity main = launch();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void launchFromTheMessageNotification() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("from_message_notification", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertNull("no splash", shadowOf(main).getNextStartedActivityForResult());
        assertTrue(confirmDialog().isShowing());
        assertEquals(MESSAGE, confirmDialog().getTargetPackage());
        assertEquals(0, confirmDialog().getDialogType());

        intent = new Intent(app, MainActivity.class).putExtra("intent_extras_boot_completed", true);
        assertFalse("no dialog prepared", Robolectric.buildActivity(MainActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    @Config(shadows = AdFree.class, instrumentedPackages = "com.sydarex.emoji.keyboard.theme.utils")
    public void adFreeBuildAsksForNoAdsAndForcesTheKeyboardTheme() {
        install(KEYBOARD);
        MainActivity main = launch();
        assertEquals("no banner was asked for, so none failed", View.VISIBLE,
                main.findViewById(R.id.mopub_banner_view).getVisibility());
        main.findViewById(R.id.active).performClick();
        assertKeyboardManager(nextStarted(main));
    }
}
