/*
 * Drives the launcher and then every screen in MainActivity.SCREENS through Robolectric, printing
 * each screen's visible texts and saving a rendered image of it. Host.bindServices must run first
 * so the screens' bindService calls connect. Each screen is shown only once its recycler has an
 * adapter.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as Android would: the launcher, then each playlist screen from
 * it. Prints what each shows and writes a screenshot of each to target/screenshots/.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.bindServices();
        Activity launcher = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        show("launcher", launcher);
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            // Tapping row i makes the launcher start an activity, and the recorded intent is
            // replayed to build that screen, so the screen gets the launcher's extras.
            shadowOf(((MainActivity) launcher).getListView()).performItemClick(i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(MainActivity.SCREENS[i].asSubclass(Activity.class), intent).setup().get();
            // The adapter is set asynchronously, so Host.await runs services and the main looper
            // until it appears, failing after ten seconds.
            Host.await(() -> ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null);
            show(screen.getClass().getSimpleName(), screen);
        }
    }

    private static void show(String name, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 720 by 1280 pixels, so the bitmap and the printed texts
        // come from the same layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + " (" + activity.getTitle() + ")" + texts);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // Invisible and gone views are skipped with their whole subtree. The rest is visited
        // depth-first, so texts print in view order, and empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
