/*
 * Starts from the consent activity, accepts, builds the main activity from the intent that
 * acceptance produced, and saves rendered PNGs of the consent dialog, the library and two further
 * pages. Each shot idles the looper, then draws the view into a bitmap. Native graphics mode draws
 * real pixels, and the fixed qualifiers (360x740 dp at xhdpi, so 720x1480 px) keep the image size
 * stable.
 */
package com.tellanex.english;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not part of the test suite): launches the app the way its host
 * does, from the launcher activity, and writes a PNG of each screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {
    @Test public void launch() throws Exception {
        ConsentActivity gate = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1-consent");
        gate.acceptButton.performClick();
        Intent next = shadowOf(gate).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Continues once the library list has loaded, or at once when the home UI or its list does
        // not exist, so a page without that list cannot stall the wait.
        Robo.until(() -> main.homeUi == null || main.homeUi.list == null || main.homeUi.list.loaded);
        shot(main, "2-library");
        String[][] pages = { { "words", "3-words" }, { "settings", "4-settings" } };
        for (String[] page : pages) {
            // Switches page the way the app does: set page, then render, then idle so the new
            // views lay out before the shot.
            main.page = page[0];
            main.render();
            Robo.idle();
            shot(main, page[1]);
        }
    }

    static void shot(Activity activity, String name) throws Exception {
        shot(activity.getWindow().getDecorView(), name);
    }

    static void shot(View view, String name) throws Exception {
        Robo.idle();
        // Width and height are clamped to at least 1 because Bitmap.createBitmap rejects zero
        // sizes, as for a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/screens/" + name + ".png");
    }
}
