/*
 * Forwards messages from a Handler on the creating thread's looper to a callback that it holds
 * only weakly. Pending messages therefore do not keep the callback reachable, and they are
 * silently ignored once the callback is collected or clearTarget is called.
 */
package app.filesaver;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
	private WeakReference<MessageCallback> target;


	public WeakHandler(MessageCallback t) {
		super();
		target = new WeakReference<MessageCallback>(t);
	}

	/**
	 * Replaces the weak reference, so later messages go to the new callback.
	 */
	public void setTarget(MessageCallback t) {
		target = new WeakReference<WeakHandler.MessageCallback>(t);
	}

	public MessageCallback getTarget() {
		return target.get();
	}

	@Override
	public final void handleMessage(Message msg) {
		MessageCallback t = target.get();
		if (t != null) {
			t.handleMessage(WeakHandler.this, msg);
		}
	}

	public final void clearTarget() {
		target.clear();
	}

	public interface MessageCallback {
		public void handleMessage(WeakHandler t, Message m);
	}
}
