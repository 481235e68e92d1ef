/*
 * Starts the app the way a launcher would, on a clean storage root with storage permission
 * granted. The launch intent comes from the package manager and must resolve to MainActivity,
 * which is then run through setup. The test waits for the list refresh to end and for exactly one
 * note, the sample of a new install, to show its preview image, and it checks that the FAB is
 * visible. Finally it measures, lays out and draws the whole window at 720 by 1280 into a bitmap
 * and writes it as a PNG under the build directory.
 */
package org.peltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.activity.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The app starts as Android starts it: the launcher from the manifest, storage allowed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a new install: AppDirs keeps the storage root of the first test run in this process
        org.apache.commons.io.FileUtils.deleteQuietly(AppDirs.getAppDir());
        // The application instance has to be the app's own class, so any startup it does has
        // already run before the activity is built.
        assertTrue(app instanceof AnotherWriter);
        // Permission is granted before the launch so the activity finds storage allowed from its
        // first lifecycle call.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("org.peltevia");
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() drives the activity through create, start, resume and becoming visible, as a
        // real launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.note_items);
        assertNotNull(list.getAdapter());
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefresh);
        // Two waits are needed because the end of the refresh does not mean the first row's
        // preview image has been set.
        TestNotes.waitFor(() -> !refresh.isRefreshing());
        // the sample note of a new install, its preview loaded
        TestNotes.waitFor(() -> list.getChildCount() == 1
                && ((ImageView) list.getChildAt(0).findViewById(R.id.img)).getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        View root = activity.getWindow().getDecorView();
        // The test host has no screen, so the decor view is measured and laid out by hand at a
        // fixed phone size; this gives the same image size on every run.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The build.dir system property chooses the output root; without it, a relative "target"
        // directory is used.
        File out = new File(System.getProperty("build.dir", "target"), "screens/main.png");
        out.getParentFile().mkdirs();
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + out);
    }
}
