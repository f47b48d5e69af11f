/*
 * Launches Audio568068 in a fresh Host and checks the first screen. It must list the three shipped
 * tracks, show "No track" as the current title and show "Audio" in the action bar. It then draws
 * the whole window with native graphics into a bitmap and saves it as a PNG under target, relative
 * to the working directory.
 */
package com.fenvirel.noahwanitaku2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start in its host; writes target/screen.png of the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launchListsTheShippedTracksUnderNoTrack() throws Exception {
        Audio568068 activity = new Host().launch();

        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Morning Tone", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("Night Tone", ((TextView) list.getChildAt(2).findViewById(R.id.title_text)).getText().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Audio", activity.getActionBar().getTitle().toString());

        View decor = activity.getWindow().getDecorView();
        // The decor view's size is set by layout during launch. Bitmap.createBitmap throws if
        // either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(screen)) {
            // PNG is lossless, so the quality value of 100 has no effect. compress returns false
            // if encoding fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
