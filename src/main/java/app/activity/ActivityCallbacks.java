package app.activity;

/**
 * What ActivityStack asks of a tracked activity before it finishes it (single-task screens,
 * finishOtherActivities): a last chance to release what it holds.
 */
public interface ActivityCallbacks {
    void prepareDestroy();
}
