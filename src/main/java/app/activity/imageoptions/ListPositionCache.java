/*
 * Remembers the scroll state of an AbsListView for each path, so returning to a parent path
 * restores where the list was. Each path is split into segments and matched against the chain of
 * entries kept from the previous call. saveState stores into the entry of the last segment, and
 * restoreState applies it. Only one chain is kept, so entries under a branch are dropped once a
 * different branch is resolved.
 */
package app.activity.imageoptions;

import android.os.Parcelable;
import android.widget.AbsListView;

import java.util.ArrayList;

import lib.ui.widget.ViewUtils;

public class ListPositionCache {
    private ArrayList<ListEntry> lastEntries = new ArrayList<>();
    /**
     * Scratch copy used only inside resolveEntries; it is cleared again before that method
     * returns.
     */
    private ArrayList<ListEntry> prevEntries = new ArrayList<>();

    public void clear() {
        lastEntries.clear();
        prevEntries.clear();
    }

    public void saveState(AbsListView v, String path) {
        ListEntry e = resolveEntries(path);
        if (e != null) {
            try {
                // A failed save clears the view state, so restore falls back to the scroll
                // position.
                e.viewState = v.onSaveInstanceState();
            } catch (Exception ex) {
                e.viewState = null;
                ex.printStackTrace();
            }
            // Recorded in every case, as the fallback for restoreState.
            e.scrollPosition = v.getFirstVisiblePosition();
        }
    }

    // Keeps the cached entries of the leading path segments that are unchanged,
    // creates new ones from the first differing segment on and returns the entry of the last segment.
    private ListEntry resolveEntries(String path) {
        if (path != null && (!path.isEmpty())) {
            // Repeated slashes collapse first: "/a//b" becomes "/a/b" and splits into "", "a" and
            // "b".
            String[] names = path.replaceAll("/+", "/").split("/");
            // Guarantees at least one segment, so count - 1 below is a valid index.
            if (names.length <= 0) names = new String[]{""};
            int count = names.length;

            prevEntries.clear();
            prevEntries.addAll(lastEntries);
            lastEntries.clear();
            int prevCount = prevEntries.size();
            for (int i = 0; i < count; i++) {
                String name = names[i];
                if (i >= prevCount) {
                    lastEntries.add(new ListEntry(name));
                } else {
                    ListEntry last = prevEntries.get(i);
                    if (!name.equals(last.path)) {
                        lastEntries.add(i, new ListEntry(name));
                        // Setting prevCount to i sends every later segment to the i >= prevCount
                        // branch, so nothing below a changed segment is reused. For example, after
                        // "a/b/c", resolving "a/x" keeps a, creates x and drops b and c.
                        prevCount = i;
                    } else {
                        lastEntries.add(last);
                    }
                }
            }
            prevEntries.clear();
            ListEntry last = lastEntries.get(count - 1);
            return last;
        }
        return null;
    }

    public void restoreState(AbsListView v, String path) {
        ListEntry e = resolveEntries(path);
        if (e != null) {
            boolean isRestoreOk = false;
            if (e.viewState != null) {
                try {
                    v.onRestoreInstanceState(e.viewState);
                    isRestoreOk = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (!isRestoreOk) {
                // Used when there is no saved view state or restoring it threw; a freshly created
                // entry gives position 0.
                ViewUtils.selectPositionPosted(v, e.scrollPosition);
            }
        }
    }

    private static class ListEntry {
        String path;
        Parcelable viewState;
        int scrollPosition;

        public ListEntry(String filePath) {
            path = filePath;
            viewState = null;
            scrollPosition = 0;
        }
    }
}
