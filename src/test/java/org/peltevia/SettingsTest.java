/*
 * Robolectric tests drive the settings screen as a user would: opening it from the main activity's
 * button, flipping a switch, opening About from the action menu, and dragging the screen from its
 * left edge. Each test builds its activities with Robolectric and runs the main looper's queued
 * work before checking results. The switch test depends on an order of steps: the click alone
 * leaves the stored feature off, pausing the activity stores it, and a new SettingActivity then
 * reads it back. The helpers clickMenuItem and drag build the input that the screen's views
 * receive.
 */
package org.peltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.activity.MainActivity;
import org.peltevia.activity.SettingActivity;
import org.peltevia.utils.LabelFeatures;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: switches, About, drag-to-close. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application context, shared by the permission grant, the LabelFeatures reads and the
     * package-manager shadow that the five-star test registers a resolver on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks already due on the main looper without moving the clock, so work a click has
     * posted happens before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer's settings button opens the screen; a switch is saved on pause and read back by LabelFeatures. */
    @Test
    public void switchFromDrawerIsSavedAndReadBack() {
        // Granted before MainActivity is built, so it starts with write access to external
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_settings).performClick();
        // Robolectric records started activities instead of launching them; this intent is reused
        // below to build the screen it names.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Waits for the main list's refresh to end so none of MainActivity's loading is still
        // pending when the settings screen is built.
        TestNotes.waitFor(() -> !((SwipeRefreshLayout) main.findViewById(R.id.swipeRefresh)).isRefreshing());

        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.settings);
        // The test expects one row laid out per NoteTag value, all of them present after setup().
        assertEquals(NoteTag.values().length, list.getChildCount());
        SwitchCompat labelSwitch = list.getChildAt(0).findViewById(R.id.settingItem);
        assertEquals("note tag", labelSwitch.getText().toString());
        // The first row's switch is expected off before any value has been stored.
        assertFalse(labelSwitch.isChecked());
        labelSwitch.performClick();
        // The click has changed only the switch; the stored feature is still off at this point.
        assertFalse(LabelFeatures.isEnabled(app, NoteTag.List_Label));
        // Pausing is the step that stores the switch state, so the check must come after pause and
        // not after the click.
        controller.pause();
        assertTrue(LabelFeatures.isEnabled(app, NoteTag.List_Label));

        // A second SettingActivity, built without an intent, reads the stored value back; its
        // first switch must now show checked.
        RecyclerView again = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.settings);
        assertTrue(((SwitchCompat) again.getChildAt(0).findViewById(R.id.settingItem)).isChecked());
    }

    /** About shows the app's name and version; five-star says so when no store app handles it, else opens the store. */
    @Test
    public void aboutAndFiveStar() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // About is an action button in the toolbar's menu view, so it is found by item id among
        // that view's children.
        clickMenuItem(activity.findViewById(R.id.action_menu_view), R.id.action_about);
        // Lets the dialog that the click shows come up before getLatestDialog reads it.
        idle();
        android.app.Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("About AnotherWriter", shadowOf(about).getTitle().toString());
        assertEquals("AnotherWriter, version 1.0", ((TextView) about.findViewById(R.id.p1)).getText().toString());

        about.findViewById(R.id.fiveStar).performClick();
        // No activity resolves the store intent yet, so the button only shows the intent_not_found
        // toast and starts nothing.
        assertEquals(app.getString(R.string.intent_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.peltevia"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "store.app.Details";
        // Registering a resolver for an equal ACTION_VIEW intent gives the second click a handler;
        // the intent then started must carry the same data Uri.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, info);
        about.findViewById(R.id.fiveStar).performClick();
        assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    /**
     * Looks only at direct children that are ActionMenuItemView; if none carries the id, the test
     * fails with an AssertionError naming it.
     */
    private static void clickMenuItem(ViewGroup menuView, int id) {
        for (int i = 0; i < menuView.getChildCount(); i++) {
            View child = menuView.getChildAt(i);
            if (child instanceof ActionMenuItemView && ((ActionMenuItemView) child).getItemData().getItemId() == id) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** A drag from the left edge past a third of the width closes the screen; a shorter one slides back. */
    @Test
    public void dragFromEdgeCloses() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View frame = activity.findViewById(R.id.dragFrameLayout);
        // A fifth of the width is under the one-third limit, so the frame slides back; the idle
        // lets that slide run before the check.
        drag(frame, frame.getWidth() / 5f);
        idle();
        assertFalse(activity.isFinishing());
        // Half the width passes one third, so this drag ends with the activity finishing.
        drag(frame, frame.getWidth() / 2f);
        assertTrue(activity.isFinishing());
    }

    /**
     * One gesture of four events at mid-height, 10 ms apart and sharing one down time: DOWN at x
     * 2, a MOVE a quarter of the way, a MOVE at the target, and UP there. For a width of 400 and
     * to = 200 the x values are 2, 52, 200, 200.
     */
    private static void drag(View frame, float to) {
        long t = SystemClock.uptimeMillis();
        float[] xs = {2, 2 + to / 4, to, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], frame.getHeight() / 2f, 0));
        }
    }
}
