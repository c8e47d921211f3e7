/*
 * Tests that ErrorDialog.show, given a context wrapped twice, reaches the ResultListener of the
 * innermost context. The int-id form is called on the test thread and the string-key form on a
 * worker thread. Host records each onError call as text, in the order the calls arrive.
 */
package lib.ui.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import lib.exception.LException;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {

	/** Stands for the activity: records what reaches its ResultListener. */
	private static class Host extends ContextWrapper implements ResultListener {
		/**
		 * Entries take the form "#id:fromType" for int ids and "key:fromType" for string keys.
		 */
		final List<String> errors = new ArrayList<>();

		Host(Context base) {
			super(base);
		}

		@Override
		public void onResult(int id, boolean isCanceled) {
		}

		@Override
		public void onResult(String requestKey, boolean isCanceled) {
		}

		@Override
		public void onError(int id, String fromType, LException errorException) {
			errors.add("#" + id + ":" + fromType);
		}

		@Override
		public void onError(String requestKey, String fromType, LException errorException) {
			errors.add(requestKey + ":" + fromType);
		}
	}

	/** The helper walks down wrapped contexts (themed views, dialogs) to the host's listener, from any thread. */
	@Test
	public void errorsReachTheResultListenerUpTheWrapperChain() throws Exception {
		final Host host = new Host(RuntimeEnvironment.getApplication());
		// Two layers, a plain ContextWrapper inside a ContextThemeWrapper, sit between the call
		// and the Host.
		final Context wrapped = new ContextThemeWrapper(new ContextWrapper(host), 0);

		ErrorDialog.show(wrapped, 39, "details", null);
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				ErrorDialog.show(wrapped, "text", null, null);
			}
		});
		worker.start();
		// join makes sure the worker's call has finished before the list is read.
		worker.join();

		assertEquals(2, host.errors.size());
		assertEquals("#39:details", host.errors.get(0));
		// fromType was passed as null and shows up as "null".
		assertEquals("text:null", host.errors.get(1));
	}
}
