/*
 * Launches the app's launcher activity in a Robolectric sandbox, with an in-process WebService
 * running, and reports what a user would first see. The launch intent comes from the package
 * manager and names the activity class, which is loaded by name and driven through setup. The main
 * looper is then idled so that posted work settles. visibleTexts collects the shown texts from the
 * window's view tree, any activity the launcher started is printed, and the window is drawn into a
 * bitmap saved as PNG. The WebService is stopped in the finally block even when a step throws.
 */
package com.melmevo.android;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmevo.peers.WebService;

/**
 * Starts the app the way its host does: the launcher activity from the manifest is created and
 * resumed, its visible texts are printed and a picture of its window is written to
 * target/start-screen.png. Run with: mvn -B -Pstart test
 */
@RunWith(HttpClientTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Depth-first and pre-order: a parent's text comes before its children's, and children are
     * visited in index order. A view that is not VISIBLE returns before its children, so a hidden
     * or gone container hides its whole subtree.
     */
    private static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        WebService web = new WebService();
        // Started before the activity is built, so requests made during launch reach a running
        // server.
        web.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Needs the manifest to declare a launcher activity, because the code reads the
            // component from this intent without a null check.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws ClassCastException if the named class is not an Activity; setup()
            // takes it through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            ShadowLooper.idleMainLooper();

            View window = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<String>();
            visibleTexts(window, texts);
            System.out.println("Started " + activity.getClass().getName());
            for (String text : texts) {
                System.out.println("  " + text);
            }
            // Only explicit intents have a component, so an action-only start, such as a settings
            // screen, is not printed.
            Intent next = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("It opened " + next.getComponent().getClassName());
            }

            // Each side is at least 1 because createBitmap rejects a zero width or height, which
            // an unmeasured window would give.
            Bitmap picture = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File png = new File("target/start-screen.png");
            // The quality argument has no effect for PNG, which is lossless. The target directory
            // must already exist, or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getPath());
        } finally {
            web.stop();
        }
    }
}
