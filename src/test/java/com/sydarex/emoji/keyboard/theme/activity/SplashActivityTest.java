package com.sydarex.emoji.keyboard.theme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubInterstitial;
import com.sydarex.emoji.keyboard.theme.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final int[] DOTS = {R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4, R.id.dot_5};

    @After
    public void noFill() {
        MoPubInterstitial.setFillForTest(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int focusedDot(SplashActivity splash) {
        int focused = -1;
        for (int i = 0; i < DOTS.length; i++) {
            ImageView dot = splash.findViewById(DOTS[i]);
            if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.dot_focus) {
                assertEquals("one dot is focused", -1, focused);
                focused = i;
            }
        }
        return focused;
    }

    @Test
    @Config(shadows = AdFree.class, instrumentedPackages = "com.sydarex.emoji.keyboard.theme.utils")
    public void dotsCycleUntilTheCountdownEndsAndBackIsSwallowed() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ReflectionHelpers.<Timer>getField(splash, "timer").cancel();
        idle();
        splash.onBackPressed();
        assertFalse("no ad is asked for in an ad-free build, and Back is swallowed", splash.isFinishing());

        int ticks = 0;
        while (!splash.isFinishing()) {
            int countdown = ReflectionHelpers.getField(splash, "countdown");
            if (countdown < 20) {
                assertEquals(4 - countdown % 5, focusedDot(splash));
            }
            splash.timerTask.run();
            idle();
            ticks++;
        }
        assertTrue(ticks <= 21);
        assertEquals(-1, (int) ReflectionHelpers.getField(splash, "countdown"));
    }

    @Test
    public void linksAndRemoteSwitchRefresh() {
        com.umeng.a.a_2.setConfigParamForTest(RuntimeEnvironment.getApplication(), "data_collection_placed_switch", "2");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView terms = splash.findViewById(R.id.tv_terms_service);
        TextView privacy = splash.findViewById(R.id.tv_privacy_policy);
        assertEquals("Terms of Service", terms.getText().toString());
        assertEquals("http://www.theme-site.example/xn/terms_of_use.html", url(terms));
        assertEquals("http://www.theme-site.example/xn/PrivacyPolicy.html", url(privacy));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(splash)
                .getString("data_collection_placed_switch", null));
    }

    private static String url(TextView view) {
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    @Test
    public void closesWhenTheAdFails() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertFalse(splash.isFinishing());
        idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void closesWhenTheAdLoads() {
        MoPubInterstitial.setFillForTest(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        MoPubInterstitial ad = ReflectionHelpers.getField(splash, "interstitial");
        idle();
        assertTrue(ad.isReady());
        assertTrue(splash.isFinishing());
    }
}
