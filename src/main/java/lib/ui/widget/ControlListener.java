/*
 * Callbacks for a touch action code and for start, reset and stop.
 */
package lib.ui.widget;

public interface ControlListener
{
    boolean onTouchAction(int actionCode);
    void onStart();
    void onReset();
    void onStop();
}
