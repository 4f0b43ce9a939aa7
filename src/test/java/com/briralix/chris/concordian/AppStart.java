package com.briralix.chris.concordian;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.server.SchoolServer;

/**
 * The README's start: the app against the server stand-in, a seeded parent logs in and passes the
 * one-time code; what the menu then shows is written under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static SchoolServer server;

    /** The stand-in runs before the app starts, so that the app's settings point at it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new SchoolServer(Paths.get("stubs/seed.json"));
        System.setProperty("concordian.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        {
            Robolectric.buildActivity(MenuActivity.class).setup();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.mobile_edittext)).setText("0810000001");
            login.findViewById(R.id.login_button).performClick();
            StartTest.waitFor(login::isFinishing);
            OTPActivity otp = Robolectric.buildActivity(OTPActivity.class).setup().get();
            StartTest.waitFor(() -> otp.findViewById(R.id.submit_button).isEnabled());
            ((EditText) otp.findViewById(R.id.otp_textview)).setText(server.store().getJSONObject("otp").getString("p100"));
            otp.findViewById(R.id.submit_button).performClick();

            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
            GridView grid = menu.findViewById(R.id.gridView);
            StartTest.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

            File dir = new File("target/start");
            dir.mkdirs();
            View root = menu.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            Files.write(new File(dir, "screen.txt").toPath(), texts.toString().getBytes("UTF-8"));
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            assertTrue(texts.toString().contains("Messages"));
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
