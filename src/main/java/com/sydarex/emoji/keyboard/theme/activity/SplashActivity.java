package com.sydarex.emoji.keyboard.theme.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydarex.emoji.keyboard.theme.R;
import com.sydarex.emoji.keyboard.theme.utils.AppUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen that cycles five dots for about ten seconds and closes early once the interstitial
 * loads or fails.
 */
public class SplashActivity extends Activity {

    private Timer timer = new Timer();
    private MoPubInterstitial interstitial;
    private SplashHandler handler = new SplashHandler(this);
    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private ImageView dot4;
    private ImageView dot5;
    /**
     * Decremented once per 500 ms tick. The screen finishes when it drops below 0, on the 21st
     * tick, about 10 s after start because the first tick fires at 0 ms.
     */
    private int countdown = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        dot1 = (ImageView) findViewById(R.id.dot_1);
        dot2 = (ImageView) findViewById(R.id.dot_2);
        dot3 = (ImageView) findViewById(R.id.dot_3);
        dot4 = (ImageView) findViewById(R.id.dot_4);
        dot5 = (ImageView) findViewById(R.id.dot_5);

        // onDestroy applies the same AppUtils.isAdFree check before destroying the interstitial.
        if (!AppUtils.isAdFree(this)) {
            loadInterstitialAd();
        }

        // The timer thread only posts messages; tick runs on the handler's thread, where the views
        // may be touched.
        timer.schedule(timerTask, 0, 500);
        handler.sendEmptyMessage(1);

        String termMobile = "<a href=\"http://www.theme-site.example/xn/terms_of_use.html\">" + getString(R.string.text_terms_service) + "</a>";
        Spanned spannedMobile = Html.fromHtml(termMobile);

        String privacyMobile = "<a href=\"http://www.theme-site.example/xn/PrivacyPolicy.html\">" + getString(R.string.text_privacy_policy) + "</a>";
        Spanned privacyMobileSpan = Html.fromHtml(privacyMobile);

        SpannableString mobileContent = new SpannableString(spannedMobile);
        // The underline covers the whole text, on top of the link span that fromHtml produced.
        mobileContent.setSpan(new UnderlineSpan(), 0, mobileContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView mobileText = (TextView) findViewById(R.id.tv_terms_service);
        mobileText.setText(mobileContent);
        mobileText.setLinkTextColor(getResources().getColor(R.color.white));
        mobileText.setMovementMethod(LinkMovementMethod.getInstance());

        mobileContent = new SpannableString(privacyMobileSpan);
        mobileContent.setSpan(new UnderlineSpan(), 0, mobileContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView privacyText = (TextView) findViewById(R.id.tv_privacy_policy);
        privacyText.setText(mobileContent);
        privacyText.setLinkTextColor(getResources().getColor(R.color.white));
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Back is swallowed, so the splash ends only through the countdown or the ad callbacks.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // interstitial stays null when no ad was requested, hence the null check.
        if (!AppUtils.isAdFree(this) && null != interstitial) {
            interstitial.destroy();
            interstitial = null;
        }

        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        // Drops queued tick messages so tick never runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Static with a WeakReference so queued messages do not keep a destroyed activity reachable;
     * messages are ignored once it is gone.
     */
    private static class SplashHandler extends Handler {

        private final WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SplashActivity activity = activityRef.get();
            if (null != activity) {
                switch (msg.what) {
                    case 1:
                        AppUtils.refreshRemoteSwitches(activity);
                        break;
                    // Message 4 is posted by timerTask every 500 ms.
                    case 4:
                        activity.tick();
                        break;
                }
            }
        }
    }

    private void loadInterstitialAd() {

        interstitial = new MoPubInterstitial(this, getString(R.string.mopub_in_interstital_ad_id));
        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // Shows the ad only when it reports ready, then stops the countdown and closes the
                // splash, leaving the ad on screen.
                if (SplashActivity.this.interstitial.isReady()) {
                    SplashActivity.this.interstitial.show();

                    timer.cancel();
                    finish();
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                Log.d("MoPub", "InterstitialADForIN error: " + errorCode.toString());
                // timer is null after onDestroy has run; in that case nothing is done.
                if (null != timer) {
                    timer.cancel();
                    finish();
                }
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            }
        });
        interstitial.load();
    }


    /**
     * Focus moves by countdown % 5: 4 → dot1, 3 → dot2, 2 → dot3, 1 → dot4, 0 → dot5. For example,
     * 19 lights dot1 and 15 lights dot5, one full sweep every 2.5 s.
     */
    private void tick() {
        countdown--;

        if (countdown == 0 || countdown == 5 || countdown == 10 || countdown == 15) {
            dot1.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot2.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot3.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot4.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot5.setImageDrawable(getResources().getDrawable(R.drawable.dot_focus));
        }

        if (countdown == 1 || countdown == 6 || countdown == 11 || countdown == 16) {
            dot1.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot2.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot3.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot4.setImageDrawable(getResources().getDrawable(R.drawable.dot_focus));
            dot5.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
        }

        if (countdown == 2 || countdown == 7 || countdown == 12 || countdown == 17) {
            dot1.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot2.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot3.setImageDrawable(getResources().getDrawable(R.drawable.dot_focus));
            dot4.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot5.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
        }
        if (countdown == 3 || countdown == 8 || countdown == 13 || countdown == 18) {
            dot1.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot2.setImageDrawable(getResources().getDrawable(R.drawable.dot_focus));
            dot3.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot4.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot5.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
        }
        if (countdown == 4 || countdown == 9 || countdown == 14 || countdown == 19) {
            dot1.setImageDrawable(getResources().getDrawable(R.drawable.dot_focus));
            dot2.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot3.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot4.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
            dot5.setImageDrawable(getResources().getDrawable(R.drawable.dot_normal));
        }
        // Reached only on the tick that makes countdown -1; no dot changes on that tick.
        if (countdown < 0) {
            timer.cancel();
            finish();
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts message 4 and leaves view work to the
     * handler.
     */
    TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 4;
            handler.sendMessage(message);
        }
    };
}
