/*
 * Tracks undo and redo for an image whose snapshots a BitmapHolder stores in numbered slots; only
 * the bookkeeping lives here. Twelve HistoryEntry slots move between a free list, an undo list
 * whose head is the current image, and a redo list. commit takes a free slot, undo and redo shift
 * heads between the lists, and reset returns every slot to free. Slot level 0 holds the first
 * committed image and backs revert-to-first. In persist modes the lists go to a Bundle through
 * saveState and come back through restoreState followed by applyState.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import lib.image.bitmap.BitmapHolder;

public class BitmapHistory {

    //
    // HistoryState
    //
    public static class HistoryState {
        /**
         * Captured lists handed from restoreState to applyState; the fields are package-private,
         * so only code in this package fills them.
         */
        ArrayList<HistoryEntry> undoEntries;
        ArrayList<HistoryEntry> redoEntries;
        ArrayList<HistoryEntry> freeEntries;
        boolean firstOk;
        boolean firstAlpha;
        Bitmap.Config firstConfig;
    }

    //
    // HistoryEntry
    //
    private static class HistoryEntry implements Parcelable {

        /**
         * Slot number passed to BitmapHolder store and restore; it stays fixed except when reset
         * renumbers it or commit turns level 0 into 1.
         */
        int level;
        Bitmap.Config config;
        boolean alpha;

        public HistoryEntry() {
            this.level = 0;
            this.config = Bitmap.Config.ARGB_8888;
            this.alpha = true;
        }

        /**
         * Config is not in the parcel and is rebuilt from alpha, so alpha entries come back as
         * ARGB_8888 and all others as RGB_565.
         */
        protected HistoryEntry(Parcel in) {
            level = in.readInt();
            alpha = in.readByte() != 0;
            config = alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(level);
            dest.writeByte((byte) (alpha ? 1 : 0));
        }

        public static final Creator<HistoryEntry> CREATOR = new Creator<HistoryEntry>() {
            @Override
            public HistoryEntry createFromParcel(Parcel in) {
                return new HistoryEntry(in);
            }

            @Override
            public HistoryEntry[] newArray(int size) {
                return new HistoryEntry[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * The head (index 0) of undoStack is the current image and index 1 is the one undo returns to;
     * the head of redoStack is the next redo. The three lists share the slots, moving entries
     * rather than copying them.
     */
    private final ArrayList<HistoryEntry> undoStack = new ArrayList<>();
    private final ArrayList<HistoryEntry> redoStack = new ArrayList<>();
    private final ArrayList<HistoryEntry> freeStack = new ArrayList<>();
    private int mode = 1;
    /**
     * Pixel count, not bytes, at or below which commit stores with mode 2 instead of the current
     * mode; with the default 0, images of any positive size use the current mode.
     */
    private long memoryLimit = 0;
    private BitmapHolder.StoreListener storeListener;
    /**
     * firstOk means slot level 0 holds a stored image; firstConfig and firstAlpha describe that
     * image for canRevertTo.
     */
    private boolean firstOk;
    private Bitmap.Config firstConfig;
    private boolean firstAlpha;

    //
    // Constructor
    //
    public BitmapHistory() {
        // Levels come out as 0, 2, 3, … 12 (i=1 gives 2, i=11 gives 12), leaving level 1 free for
        // the level-0 slot to be renamed to when commit evicts it.
        for (int i = 0; i < 12; i++) {
            final HistoryEntry entry = new HistoryEntry();
            entry.level = (i == 0 ? 0 : i + 1);
            entry.config = Bitmap.Config.ARGB_8888;
            entry.alpha = true;
            freeStack.add(entry);
        }
        firstOk = false;
        firstConfig = Bitmap.Config.ARGB_8888;
        firstAlpha = true;
    }

    //
    // Get
    //
    public synchronized int getMode() {
        return mode;
    }

    /**
     * Index of the oldest undo entry, clamped to 0 when the list is empty, and 0 outside persist
     * modes.
     */
    public synchronized int getLastUndoIndex() {
        if (BitmapHolder.isPersistMode(mode)) {
            final int index = undoStack.size() - 1;
            return (index < 0 ? 0 : index);
        } else {
            return 0;
        }
    }

    public synchronized int getRedoCount() {
        if (BitmapHolder.isPersistMode(mode)) {
            return redoStack.size();
        } else {
            return 0;
        }
    }

    //
    // Save or restore states
    //
    public synchronized void saveState(Bundle outState) {
        // Writes nothing outside persist modes. h.valid records whether any undo entry exists, so
        // restoreState can skip an empty history; configs are left out and rebuilt from the alpha
        // bytes.
        if (BitmapHolder.isPersistMode(mode)) {
            outState.putParcelableArrayList("h.undo", undoStack);
            outState.putParcelableArrayList("h.redo", redoStack);
            outState.putParcelableArrayList("h.free", freeStack);
            outState.putByte("h.firstOk", (byte) (firstOk ? 1 : 0));
            outState.putByte("h.firstAlpha", (byte) (firstAlpha ? 1 : 0));
            outState.putByte("h.valid", (byte) (undoStack.size() > 0 ? 1 : 0));
        }
    }

    public synchronized HistoryState restoreState(Bundle savedInstanceState) {
        // A missing h.valid counts as valid. The state is accepted only when all three lists come
        // back, hold 12 entries in all, and the undo list is not empty; otherwise null is returned
        // and the current lists are kept.
        if (BitmapHolder.isPersistMode(mode) && savedInstanceState.getByte("h.valid", (byte) 1) == 1) {
            ArrayList<HistoryEntry> undoEntries = savedInstanceState.getParcelableArrayList("h.undo");
            ArrayList<HistoryEntry> redoEntries = savedInstanceState.getParcelableArrayList("h.redo");
            ArrayList<HistoryEntry> freeEntries = savedInstanceState.getParcelableArrayList("h.free");
            if (undoEntries != null && redoEntries != null && freeEntries != null &&
                    undoEntries.size() + redoEntries.size() + freeEntries.size() == 12 &&
                    undoEntries.size() > 0) {
                final HistoryState state = new HistoryState();
                state.undoEntries = undoEntries;
                state.redoEntries = redoEntries;
                state.freeEntries = freeEntries;
                state.firstOk = (savedInstanceState.getByte("h.firstOk", (byte) 0) != 0);
                state.firstAlpha = (savedInstanceState.getByte("h.firstAlpha", (byte) 1) != 0);
                state.firstConfig = (state.firstAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                return state;
            }
        }
        return null;
    }

    /**
     * Replaces all lists and first-slot data with the captured ones; state must not be null, so
     * callers check what restoreState returned first.
     */
    public synchronized void applyState(HistoryState state) {
        undoStack.clear();
        undoStack.addAll(state.undoEntries);

        redoStack.clear();
        redoStack.addAll(state.redoEntries);

        freeStack.clear();
        freeStack.addAll(state.freeEntries);

        firstOk = state.firstOk;
        firstAlpha = state.firstAlpha;
        firstConfig = state.firstConfig;
    }

    //
    // Set mode
    //
    public synchronized int setMode(int value) {
        final int oldMode = mode;
        if (mode != value) {
            mode = value;
            // Lists are cleared only when switching between a persist and a non-persist mode, so
            // stored slots stay usable across modes of the same kind.
            if (BitmapHolder.isPersistMode(oldMode) != BitmapHolder.isPersistMode(mode)) {
                reset();
            }
        }
        return oldMode;
    }

    public synchronized void setMemoryLimit(long value) {
        memoryLimit = value;
    }

    /**
     * Told about every stored or restored slot (the photo view keeps its recent session copy
     * this way).
     */
    public synchronized void setStoreListener(BitmapHolder.StoreListener listener) {
        storeListener = listener;
    }

    //
    // Commit
    //
    public synchronized boolean commit(BitmapHolder holder) {
        if (BitmapHolder.isPersistMode(mode) && holder.hasBitmap()) {
            // Free is not empty here while the lists hold 12 entries in all, because the trim
            // below keeps undo plus redo at 11 or fewer.
            final HistoryEntry entry = freeStack.get(0);
            entry.config = holder.getConfig();
            entry.alpha = (entry.config == Bitmap.Config.ARGB_8888);
            final int storeMode;
            // Pixel count is computed in long to avoid int overflow. With memoryLimit 2,000,000, a
            // 1000 x 1000 image (1,000,000 pixels) uses store mode 2, while a 3000 x 3000 image
            // uses mode.
            if ((long) holder.getWidth() * holder.getHeight() <= memoryLimit) {
                storeMode = 2;
            } else {
                storeMode = mode;
            }
            // Lists change only after the holder reports a successful store, so a failed store
            // leaves the history untouched and returns false.
            if (holder.store(entry.level, entry.alpha, storeMode, storeListener)) {
                freeStack.remove(entry);
                undoStack.add(0, entry);
                if (entry.level == 0) {
                    firstOk = true;
                    firstConfig = entry.config;
                    firstAlpha = entry.alpha;
                }
                // Trims the undo list to 11 entries, moving the oldest to free. An evicted level-0
                // slot is renumbered 1 so later commits don't overwrite its stored first image,
                // and canRevertTo(true) keeps working.
                for (int i = undoStack.size() - 1; i >= 11; i--) {
                    final HistoryEntry remove = undoStack.remove(i);
                    if (remove.level == 0) {
                        remove.level = 1;
                    }
                    freeStack.add(remove);
                }
                // A new commit discards the redo branch by returning its slots to the free list.
                freeStack.addAll(redoStack);
                redoStack.clear();
                return true;
            }
        }
        return false;
    }

    //
    // Undo
    //
    public synchronized boolean canUndoWith(BitmapHolder holder) {
        // Tries restoring the current head with no listener and no mode check; true only if the
        // holder succeeds.
        if (undoStack.size() > 0) {
            final HistoryEntry entry = undoStack.get(0);
            if (holder.restore(entry.level, entry.config, entry.alpha, null)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean undo(BitmapHolder holder) {
        if (BitmapHolder.isPersistMode(mode) && undoStack.size() > 1) {
            // Restores the previous image at index 1; only on success does the current head move
            // to the front of redo.
            final HistoryEntry entry = undoStack.get(1);
            if (holder.restore(entry.level, entry.config, entry.alpha, storeListener)) {
                redoStack.add(0, undoStack.remove(0));
                return true;
            }
        }
        return false;
    }

    //
    // Redo
    //
    public synchronized boolean redo(BitmapHolder holder) {
        if (BitmapHolder.isPersistMode(mode) && redoStack.size() > 0) {
            final HistoryEntry entry = redoStack.get(0);
            // No trim is needed here, unlike commit, because the combined size of undo and redo is
            // unchanged.
            if (holder.restore(entry.level, entry.config, entry.alpha, storeListener)) {
                redoStack.remove(0);
                undoStack.add(0, entry);
                return true;
            }
        }
        return false;
    }

    //
    // Revert
    //
    public synchronized boolean canRevertTo(boolean first, BitmapHolder holder) {
        // With first, restores slot level 0 using the saved first config; otherwise restores the
        // previous undo entry. Both paths pass a null listener.
        if (first) {
            if (BitmapHolder.isPersistMode(mode) && firstOk && holder.restore(0L, firstConfig, firstAlpha, null)) {
                return true;
            }
        } else {
            if (BitmapHolder.isPersistMode(mode) && undoStack.size() > 1) {
                final HistoryEntry entry = undoStack.get(1);
                if (holder.restore(entry.level, entry.config, entry.alpha, null)) {
                    return true;
                }
            }
        }
        return false;
    }

    //
    // can Undo
    //
    public synchronized boolean canStep(boolean back) {
        if (back) {
            // Back needs a first image and a current image that is not that untouched first slot:
            // either more than one undo entry, or a head whose level isn't 0. With back false it
            // only checks that an entry at index 1 exists.
            if (BitmapHolder.isPersistMode(mode) && firstOk && undoStack.size() > 0 && (undoStack.size() > 1 || undoStack.get(0).level != 0)) {
                return true;
            }
        } else {
            if (BitmapHolder.isPersistMode(mode) && undoStack.size() > 1) {
                return true;
            }
        }
        return false;
    }

    //
    // reset
    //
    public synchronized void reset() {
        // Moves every entry to free, then renumbers by position as the constructor does (0, 2, 3,
        // …), which turns a renamed level-1 slot back into a normal one. firstConfig and
        // firstAlpha are left as they are but go unused until firstOk is set again.
        freeStack.addAll(undoStack);
        freeStack.addAll(redoStack);
        undoStack.clear();
        redoStack.clear();
        for (int i = 0, count = freeStack.size(); i < count; i++) {
            freeStack.get(i).level = (i == 0 ? 0 : i + 1);
        }
        firstOk = false;
    }
}
