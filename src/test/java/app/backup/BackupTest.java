/*
 * Checks that taking the main activity through pause, stop and destroy raises BackupManager's
 * data-changed count by exactly one. The count is read through Robolectric's shadow of the
 * manager.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Test
    public void closingAScreenAsksForABackupPass() {
        BackupManager manager = new BackupManager(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The count is taken after setup, so only calls made while the screen closes are measured.
        int before = shadowOf(manager).getDataChangedCount();

        controller.pause().stop().destroy();
        assertEquals(before + 1, shadowOf(manager).getDataChangedCount());
    }
}
