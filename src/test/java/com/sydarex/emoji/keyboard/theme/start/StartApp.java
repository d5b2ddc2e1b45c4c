package com.sydarex.emoji.keyboard.theme.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.sydarex.emoji.keyboard.theme.activity.AnalyticService;
import com.sydarex.emoji.keyboard.theme.activity.MainActivity;
import com.sydarex.emoji.keyboard.theme.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import panelserver.PanelServer;

/**
 * The README's start command: runs the app in its host, Robolectric, playing Android's part only.
 * It starts MainActivity from the launcher intent, runs the splash it asks for to its end, hands
 * the result back, starts the service the app asks for, and writes a PNG of each screen and dialog
 * under target/screens. The library's server stand-in listens on placed.server.url meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PanelServer server = PanelServer.start(System.getProperty("placed.server.url"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            launcher.setClassName(app.getPackageName(), entry.activityInfo.name);
            System.out.println("Launching " + entry.activityInfo.name);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

            IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, request.intent).setup().get();
            screenshot(splash.getWindow().getDecorView(), "splash");
            long end = System.currentTimeMillis() + 15000;
            while (!splash.isFinishing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("Splash finished: " + splash.isFinishing());
            shadowOf(main).receiveResult(request.intent, shadowOf(splash).getResultCode(), null);
            shadowOf(Looper.getMainLooper()).idle();
            screenshot(main.getWindow().getDecorView(), "main");

            Intent service = shadowOf(app).getNextStartedService();
            System.out.println("Starting " + service.getComponent().getClassName());
            Robolectric.buildService(AnalyticService.class, service).create().startCommand(0, 1);
            screenshot(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "consent_dialog");
        } finally {
            server.stop();
        }
    }

    private static void screenshot(View view, String name) throws Exception {
        int width = 480;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        int height = Math.max(view.getMeasuredHeight(), 1);
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
