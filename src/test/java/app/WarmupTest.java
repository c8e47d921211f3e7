/*
 * Checks under Robolectric that the app's Application subclass is created and that the English
 * string array loads with the expected entry count.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarmupTest {
    @Test
    public void appStarts() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("app.application.LApplication", c.getClass().getName());
        assertEquals(729 - 16, c.getResources().getStringArray(com.guru.rummy.R.array.lang_en).length);
    }
}
