/*
 * Logs in as a seeded parent, opens the main menu and waits until its first grid cell shows a
 * badge. It then lays the screen out at 480 by 800 pixels, writes its visible texts to screen.txt
 * and a drawing of it to screen.png under target/start, and checks that the texts include the
 * Messages item.
 */
package com.briralix.chris.concordian;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The README's start: the app against the server stand-in, a seeded parent logs in and passes the
 * one-time code; what the menu then shows is written under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends Launcher {

    @Test
    public void start() throws Exception {
        {
            logIn("0810000001");
            MenuActivity menu = openMenu(null);
            // Waiting for the badge, not just the grid, means the menu's later answers are in
            // place before the screen is captured.
            waitFor(() -> firstBadge(menu).length() > 0);

            File dir = new File("target/start");
            dir.mkdirs();
            View root = menu.getWindow().getDecorView();
            // Measured and laid out by hand at the bitmap's own 480 by 800 size, so every view has
            // a size and position when it is drawn into it.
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

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE, along with all its
     * children. Each non-empty TextView text goes on its own line, and buttons count too, because
     * they extend TextView.
     */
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
