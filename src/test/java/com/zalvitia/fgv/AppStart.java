/*
 * Starts the app with a local origin, lets it run for a second, then prints the shown texts of the
 * browser screen's view tree and draws its decor view into a PNG file in the working directory.
 * The origin is closed by try-with-resources only after both outputs are written.
 */
package com.zalvitia.fgv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: the app under Robolectric as its host, with the stand-in proxy and a
 * local origin up. Prints the browser screen's visible texts and writes app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowVpnBuilder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (Origin origin = AppHost.origin()) {
            LaunchPad pad = new AppHost(origin).startUi().pad;
            // Gives the screen time to lay out first; at zero width or height createBitmap would
            // throw instead of producing an image.
            AppHost.idle(1000);
            View root = pad.getWindow().getDecorView();
            System.out.println("Visible texts of " + pad.getClass().getSimpleName() + ":");
            printTexts(root);
            Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bm));
            try (FileOutputStream os = new FileOutputStream("app-start.png")) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screenshot: app-start.png");
        }
    }

    private static void printTexts(View v) {
        // A hidden view prunes its whole subtree, so texts inside a hidden container are never
        // printed.
        if (!v.isShown()) {
            return;
        }
        // Buttons extend TextView, so their labels print too; only non-TextView groups are
        // descended into, in child order.
        if (v instanceof TextView) {
            CharSequence s = ((TextView)v).getText();
            if (s.length() > 0) {
                System.out.println("  " + s);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                printTexts(vg.getChildAt(i));
            }
        }
    }
}
