/*
 * Tests the home screen under Robolectric by clicking views found by their visible labels and
 * reading the intents the activity starts through its shadow. findCell searches the view tree for
 * a label and climbs to the nearest clickable ancestor. assertCellStarts clicks that view and
 * checks the class of the next started activity. settle moves the main looper's clock forward
 * while drawing the window, so the drawer finishes sliding open or shut before its state is
 * checked.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.guru.rummy.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.res.LocaleManager;

/** The home screen: its cells start their screens, the drawer is wired, Back leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        // Idling after setup runs what the activity posted while starting.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The clickable view around the text label (a home cell, a drawer entry). */
    private static View findCell(View root, String label) {
        // Matches TextViews by exact text, then climbs parents until one has a click listener. If
        // the climb reaches a parent that is not a View it yields null, and the search goes on
        // with the next sibling.
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
            View view = root;
            while (view != null && !view.hasOnClickListeners()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            return view;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findCell(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void assertCellStarts(MainActivity activity, int labelId, Class<?> target) {
        View cell = findCell(activity.getWindow().getDecorView(), LocaleManager.getString2(activity, labelId));
        assertNotNull("cell " + labelId, cell);
        // performClick returns true only when a click listener ran, so a cell without a handler
        // fails here.
        assertTrue(cell.performClick());
        // Each call takes the next started intent from the shadow's queue, so successive calls
        // check successive starts.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(target.getName(), started.getComponent().getClassName());
    }

    /** Runs the drawer's slide animation: it advances while the window is drawn. */
    private static void settle(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Width and height are at least 1, because a bitmap of zero size cannot be created and the
        // decor view may not be laid out yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Twenty steps of 100 ms give the animation two seconds of clock time, and each step draws
        // so the animation can advance. The final idle runs whatever remains.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(new Canvas(bitmap));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cellsStartTheirScreens() {
        MainActivity activity = launch();
        assertCellStarts(activity, 210, BatchActivity.class);
        assertCellStarts(activity, 209, RecentPhotosActivity.class);
        assertCellStarts(activity, 211, ToolActivity.class);
    }

    @Test
    public void titleBarHasDrawerButton() {
        MainActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        assertNotNull(toolbar.getNavigationIcon());
        DrawerLayout drawer = activity.findViewById(R.id.base_drawer_layout);
        // The drawer toggle's button (described by the app name) opens the navigation drawer.
        View nav = null;
        // The loop keeps the last child whose content description equals the app name, which is
        // how the toggle's button is told apart from the other toolbar children.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            CharSequence description = toolbar.getChildAt(i).getContentDescription();
            if (description != null && description.toString().equals(activity.getString(R.string.app_name))) {
                nav = toolbar.getChildAt(i);
            }
        }
        assertNotNull(nav);
        nav.performClick();
        settle(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // Choosing an entry closes the drawer, then starts the entry's screen.
        String about = null;
        // The About entry's title is taken from the menu model by id 107 instead of a fixed
        // string, so the lookup follows the menu's language.
        for (MenuEntry entry : NavMenu.getNavigationItems(activity)) {
            if (entry.id == 107) {
                about = entry.title;
            }
        }
        View aboutEntry = findCell(drawer, about);
        assertNotNull(aboutEntry);
        aboutEntry.performClick();
        settle(activity);
        // After settling, the drawer must be closed and the entry's screen started.
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void backPassesTheExitAdAndFinishes() {
        MainActivity activity = launch();
        // Back on the home screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
