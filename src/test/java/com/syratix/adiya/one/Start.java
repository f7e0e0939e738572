/*
 * Launches the app's launcher activity under Robolectric and prints every visible text on its
 * screen. It also saves the drawn window as a PNG under target. The activity class comes from the
 * package's launch intent, so the same run works whichever activity the manifest marks as
 * launcher. Host stays open for the whole run, and its work happens after setup and before the
 * main looper is drained, so the screen is read only once queued work has run.
 */
package com.syratix.adiya.one;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (not a test): launches the launcher activity under Robolectric as the host
 * would, does the host's part (Host), prints the texts on screen and writes a PNG of it.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        try (Host host = new Host()) {
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            // The launch intent's component holds only a class name, so it is loaded by reflection
            // and cast unchecked. setup() takes the activity through its start-up lifecycle, which
            // is what gives the decor view a size.
            Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
            host.run();
            // Runs everything still queued on the main looper, so texts and layout changes posted
            // during setup or by host.run() show up.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen " + activity.getTitle() + ":");
            printTexts(screen);
            // The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width
            // or height.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/audio_271761.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + png.getAbsolutePath());
        }
    }

    /**
     * Walks the view tree depth-first in child order. A visible TextView is printed and not
     * descended into, a hidden one is skipped, and only ViewGroups are recursed.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
