/*
 * Launches the main activity under Robolectric with native graphics rendering. It then runs the
 * main looper by hand until the first tab's track grid has items, walks the visible view tree
 * collecting its texts, and draws the decor view into a PNG. Tasks that background loading posts
 * to the main thread only run on this thread when idle() is called, which is why the loop both
 * sleeps and idles.
 */
package com.galrotia.qori;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotia.qori.stubs.SoundCloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test (the default test run leaves it out): runs NavigationDrawerMain under
 * Robolectric with the SoundCloud stand-in serving, waits for the first tab to load, prints the
 * texts on screen and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SoundCloudStandIn.start();
        NavigationDrawerMain activity = Robolectric.buildActivity(NavigationDrawerMain.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Polls at most 100 times, 50 ms apart, so it gives up after about five seconds. It then
        // goes on with whatever is on screen; nothing fails if the grid stays empty.
        for (int i = 0; i < 100 && countCards(root) == 0; i++) {
            Thread.sleep(50);
            // Runs the tasks posted to the main looper, such as the one that sets the grid's
            // adapter.
            shadowOf(activity.getMainLooper()).idle();
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen texts:\n" + texts);
        // The size comes from the laid-out decor view; createBitmap throws if the width or height
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolved against the working directory; the target folder must already
        // exist, or the stream throws.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static int countCards(View view) {
        RecyclerView grid = view.findViewById(R.id.tracks_recycler_view);
        // Counts the adapter's items rather than the laid-out children, so data counts even before
        // rows are drawn. A missing view or adapter counts as zero.
        return grid == null || grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Stops at hidden views and at views with no on-screen area, skipping their whole subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty labels are dropped; each remaining text goes on its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
