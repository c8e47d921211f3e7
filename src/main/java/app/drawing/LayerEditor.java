/*
 * Keeps an ordered list of drawable layers for an Android editing view, draws them bottom to top,
 * and routes touch gestures either to one layer or to a box around several selected layers. Edits
 * such as adding, deleting, grouping or resizing end in pushHistory. That call asks each layer to
 * cache its state in a numbered slot and records the layer list. Undo and redo run in two steps:
 * restoreHistoryState picks the target entry, and applyPendingState later swaps it into the list.
 * Layers are saved as INI-like text named layers.ini, optionally inside an archive. Loading parses
 * that text into pendingLayers, which commitPendingLayers adds as one undo entry; touch down, move
 * and up share state and must be called in that order.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.AppContext;
import app.archive.ArchiveWriter;
import lib.file.FileUtils;
import app.log.LogHelper;
import lib.exception.LException;
import lib.exception.LOutOfMemoryException;

public class LayerEditor extends BaseLayerView {
    /**
     * Layer order is drawing order: index 0 is drawn first (bottom), and hit tests walk from the
     * end, so the last element is the topmost. The SelectionBox is handed this same list object,
     * not a copy.
     */
    private ArrayList<PhotoItem> layers = new ArrayList<>();
    private IntStore shapeProvider;
    private BitmapEffect assetSource;
    private PhotoItem.ItemListener callback;
    private EditListener listener;
    private DatePlaceholders metadata;
    private String title = "";
    private String description = "";
    private boolean allowSimultaneousSelect = true;
    private SelectionBox selection;
    private CardListAdapter adapter;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * 0 when idle, 1 while a single layer (touchedLayer) is being dragged, 2 while the
     * multi-selection box is being moved or resized. It is set in handleTouchDown and read by the
     * move and release handlers.
     */
    private int touchState = 0;
    private PhotoItem touchedLayer = null;
    /**
     * History slot number handed to PhotoItem.cacheState and restoreState. It cycles 0 to 10,
     * matching the at most 11 entries the undo stack can hold, so consecutive entries on that
     * stack use distinct slots.
     */
    private int historyIndex = 0;
    /**
     * Set by restoreHistoryState once restoreLayers and the pending size are filled;
     * applyPendingState does nothing until it is true.
     */
    private boolean restorePending = false;
    //stacks for undo & redo operations
    private final ArrayList<HistoryState> undoStack = new ArrayList<>(11);
    private final ArrayList<HistoryState> redoStack = new ArrayList<>(11);
    //temporary values used to restore history
    private final ArrayList<PhotoItem> restoreLayers = new ArrayList<>();
    private final ArrayList<PhotoItem> removedLayers = new ArrayList<>();
    //loaded layers temporary values
    private boolean pendingLoad = false;
    /**
     * Layers parsed by a load wait here until commitPendingLayers adds them. pendingLoad is set
     * only by loadFromFile, and it makes that commit report onLoadFinished.
     */
    private ArrayList<PhotoItem> pendingLayers = new ArrayList<>();
    //uri cache
    private UriCache storage;
    /**
     * Next objectId to write during a save. writeLayers resets it to 1 for each save, keeping
     * every written id above 0, the value that writeLayer and parseLayers treat as having no
     * group.
     */
    private int objectCounter = 0;
    /**
     * Scratch rectangles reused on each scaleLayers and scaleLayersAt call; canvasBounds is
     * overwritten for each other layer in turn.
     */
    private RectF layerBounds = new RectF();
    private RectF canvasBounds = new RectF();
    /**
     * Canvas size taken from the history entry being restored; applyPendingState compares it with
     * the current size.
     */
    private int pendingWidth;
    private int pendingHeight;

    /**
     * The selection box is built over the live layers list, and storage is the shared instance
     * returned by UriCache.getInstance.
     */
    public LayerEditor(Context context) {
        super(context);

        adapter = new CardListAdapter(this);

        selection = new SelectionBox(context, layers);

        storage = UriCache.getInstance();
    }

    public void setListener(EditListener listener) {
        this.listener = listener;
    }

    public void refreshView() {
        adapter.notifyDataSetChanged();
    }

    public void setCallback(PhotoItem.ItemListener callback) {
        this.callback = callback;
    }

    public void setShapeProvider(IntStore shapeProvider) {
        this.shapeProvider = shapeProvider;
    }

    public void setAssetSource(BitmapEffect assetSource) {
        this.assetSource = assetSource;
    }

    public void setMetadata(DatePlaceholders metadata) {
        this.metadata = metadata;
    }

    /**
     * Only stores the size: layers already present keep the anchor they were given. resizeCanvas,
     * by contrast, re-anchors the layers, offsets them and records history.
     */
    public void setCanvasSize(int width, int height) {
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    public int getCanvasWidth() {
        return this.canvasWidth;
    }

    public int getCanvasHeight() {
        return this.canvasHeight;
    }

    /**
     * A null title is stored as empty and pushed to every current layer; layers added later
     * receive it through initLayer.
     */
    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        for (PhotoItem item : layers) {
            item.setHandles(this.title);
        }
    }

    /**
     * Unlike setTitle, a null description is stored as null, and getDescription maps it to empty.
     * The flag resets to true on each call and turns off only when a comma-separated token equals
     * NoSimultaneousSelectMove exactly. Tokens are not trimmed, so "a,NoSimultaneousSelectMove"
     * turns it off while "a, NoSimultaneousSelectMove" does not.
     */
    public void setDescription(String description) {
        this.description = description;
        for(PhotoItem item : layers) {
            item.setTags(this.description);
        }
        this.allowSimultaneousSelect = true;

        if(description==null) {
            return;
        }
        //parse description
        String[] tmp = description.split(",");
        for(int i=0; i<tmp.length; i++) {
            if(tmp[i].equals("NoSimultaneousSelectMove")) {
                this.allowSimultaneousSelect = false;
            }
        }
    }

    /**
     * Wires a layer to this editor: event listener, host, change callback, title, description and
     * the current canvas size as anchor. addLayerAt, replaceLayer and createLayer all call it
     * before the layer is used.
     */
    public void initLayer(PhotoItem item) {
        item.setEventListener(this.callback);
        item.setHost(this);
        item.setChangeCallback(this.assetSource);
        item.setHandles(this.title);
        item.setTags(this.description);
        item.setAnchor(canvasWidth, canvasHeight);
    }

    public void initStorage(Context context) {
        storage.createEmbedDir(context);
    }

    public void flushStorage() {
        storage.deleteCacheFiles();
    }

    /**
     * Returns the live list, not a copy; changing it directly bypasses history, selection bounds
     * and the adapter refresh.
     */
    public CardListAdapter getAdapter() {
        return adapter;
    }

    public ArrayList<PhotoItem> getLayers() {
        return layers;
    }

    public String getDescription() {
        return description==null ? "" : description;
    }

    public String getTitle() {
        return title;
    }

    public int getLayerCount() {
        return layers.size();
    }

    /**
     * Returns the selected layer only when exactly one is selected; with none or several selected
     * it returns null.
     */
    public PhotoItem getSingleSelected() {
        int count = 0;
        PhotoItem found = null;
        for(PhotoItem item: layers) {
            if (item.isSelected()) {
                count++;
                found = item;
            }
        }
        return (count > 1) ? null : found;
    }

    public int getSelectedCount() {
        int total = 0;
        for(PhotoItem item: layers) {
            if (item.isSelected()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Scans from the top, so it gives the highest index among the selected layers, or -1 when none
     * is selected.
     */
    public int getLastSelectedIndex() {
        for (int i = layers.size() - 1; i >=0; i--) {
            PhotoItem item = layers.get(i);
            if (item.isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns false only when the bottom layer is a visible, non-blank BitmapCard and is also the
     * only layer. An empty list, any other bottom type, a hidden or blank card, or any layer above
     * it allows deletion.
     */
    public boolean canDeleteFirst() {
        int count = layers.size();
        if (count <= 0) {
            return true;
        }
        PhotoItem item = layers.get(0);
        if (!(item instanceof BitmapCard)) {
            return true;
        }
        BitmapCard card = (BitmapCard) item;
        if (!card.isVisible()) {
            return true;
        }
        if (card.isBlank()) {
            return true;
        }
        return count > 1;
    }

    /**
     * True only when the selected layers form one contiguous run of at least two and none of them
     * is a BitmapCard. For example, selections at 2, 3 and 4 pass, while 2 and 4 fail because
     * index 3 breaks the run.
     */
    public boolean canGroupSelection() {
        int count = layers.size();
        int first = 0;
        while (first < count && !layers.get(first).isSelected()) {
            first++;
        }
        if (first >= count) {
            return false;
        }
        int last = count - 1;
        while (last > first && !layers.get(last).isSelected()) {
            last--;
        }
        if (first == last) {
            return false;
        }
        for (int i = first + 1; i < last; i++) {
            if (!layers.get(i).isSelected()) {
                return false;
            }
        }
        for (int i = first; i <= last; i++) {
            PhotoItem item = layers.get(i);
            if (item instanceof BitmapCard) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSelectedGroup() {
        int total = 0;
        for(PhotoItem item: layers) {
            if (item.isSelected()) {
                if (item instanceof GroupLayer) {
                    total++;
                }
            }
        }
        return total >= 1;
    }

    /**
     * Undo inspects the entry below the top, since the top is the current state; redo inspects the
     * front of the redo stack. In both cases a step is possible only if some layer of that entry
     * reports an active cached state for the entry's slot.
     */
    public boolean canStepHistory(boolean undo) {
        if (undo) {
            if (this.undoStack.size() <= 1) {
                return false;
            }
            HistoryState state = this.undoStack.get(this.undoStack.size() - 2);
            for (PhotoItem item : state.layers) {
                if (item.isStateActive(state.index)) {
                    return true;
                }
            }
            return false;
        }
        if (this.redoStack.size() <= 0) {
            return false;
        }
        HistoryState state = this.redoStack.get(0);
        for (PhotoItem item : state.layers) {
            if (item.isStateActive(state.index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each of these notify methods does nothing when no listener is set.
     */
    public void notifyStateChanged() {
        if(this.listener != null) {
            this.listener.onStateChanged();
        }
    }

    public void notifyEditBegin() {
        if(this.listener != null) {
            this.listener.onEditBegin();
        }
    }

    public void notifyEditEnd() {
        if(this.listener != null) {
            this.listener.onEditEnd();
        }
    }

    /**
     * Ends the drag of the layer touched last, if there is one; touchState is left unchanged.
     */
    public void commitTouch() {
        if (this.touchedLayer != null) {
            this.touchedLayer.endDrag();
        }
    }

    /**
     * handleTouchAction calls this after a single-layer drag. An entry is added only when the item
     * reports an active handle for the slot of the current top entry; with an empty undo stack
     * nothing is recorded.
     */
    public void recordLayerChange(PhotoItem item) {
        if (item == null) {
            return;
        }
        if (this.undoStack.size() < 1) {
            return;
        }
        HistoryState state = this.undoStack.get(this.undoStack.size() - 1);
        if (item.isHandleActive(state.index)) {
            pushHistory();
        }
    }

    /**
     * Caches the item's state under the current slot without recording an entry. Callers use it on
     * layers that are leaving the list, because pushHistory only reaches layers still in the list.
     */
    public void stampLayer(PhotoItem item) {
        if (item == null) {
            return;
        }
        item.cacheState(this.historyIndex);
    }

    /**
     * Trims the oldest undo entries so that at most 10 remain, then takes a snapshot. Each layer
     * caches its state in the current slot, and the entry keeps the list of layer objects plus the
     * canvas size. Any new entry drops the redo stack. Example from a fresh editor: three pushes
     * leave entries with slots 0, 1 and 2, historyIndex 3, and getHistoryCount(true) equal to 2.
     */
    public void pushHistory() {
        while (this.undoStack.size() > 10) {
            this.undoStack.remove(0);
        }
        HistoryState state = new HistoryState();
        state.index = this.historyIndex;
        state.canvasWidth = this.canvasWidth;
        state.canvasHeight = this.canvasHeight;
        state.layers = new ArrayList<>(layers.size());
        for (PhotoItem item : layers) {
            item.cacheState(this.historyIndex);
            state.layers.add(item);
        }
        this.undoStack.add(state);
        this.redoStack.clear();
        // The slot advances modulo 11. Once the stack is full, the trim at the start of the next
        // push removes the oldest entry, whose slot equals historyIndex, before that slot is
        // cached again.
        this.historyIndex = (this.historyIndex + 1) % 11;

        if(this.listener != null) {
            this.listener.onSizeChange(getHistoryCount(true), getHistoryCount(false));
        }
    }

    /**
     * The undo count leaves out the top entry because it is the current state: one entry gives 0,
     * three entries give 2.
     */
    public int getHistoryCount(boolean undo) {
        if (undo) {
            return Math.max(this.undoStack.size() - 1, 0);
        }
        return this.redoStack.size();
    }

    /**
     * First half of an undo or redo. It moves one entry between the stacks, asks each layer of the
     * target entry to restore its cached state for that entry's slot, and collects those layers in
     * restoreLayers; applyPendingState swaps the list later. With nothing to step, it returns with
     * restorePending false. Undo example: with slots 0, 1 and 2 stacked and redo empty, entry 2
     * moves to the redo front, slot 1 is restored and historyIndex becomes 2.
     */
    public synchronized void restoreHistoryState(boolean undo) {
        this.restorePending = false;
        // These defaults keep the current size, so a step that returns early leaves no size change
        // pending.
        this.pendingWidth = this.canvasWidth;
        this.pendingHeight = this.canvasHeight;
        this.restoreLayers.clear();
        if (undo) {
            if (this.undoStack.size() <= 1) {
                return;
            }
            int last = this.undoStack.size() - 1;
            HistoryState current = this.undoStack.remove(last);
            this.redoStack.add(0, current);
            HistoryState target = this.undoStack.get(last - 1);
            this.pendingWidth = target.canvasWidth;
            this.pendingHeight = target.canvasHeight;
            for (PhotoItem item : target.layers) {
                item.restoreState(target.index);
                this.restoreLayers.add(item);
            }
            // The next push continues right after the restored slot, reusing the slot of the entry
            // now at the redo front; that push also clears redo.
            this.historyIndex = (target.index + 1) % 11;
        } else {
            if (this.redoStack.size() <= 0) {
                return;
            }
            HistoryState current = this.redoStack.remove(0);
            this.pendingWidth = current.canvasWidth;
            this.pendingHeight = current.canvasHeight;
            for (PhotoItem item : current.layers) {
                item.restoreState(current.index);
                this.restoreLayers.add(item);
            }
            // A redone entry becomes the top of the undo stack again, the current state.
            this.undoStack.add(current);
            this.historyIndex = (current.index + 1) % 11;
        }
        this.restorePending = true;
    }

    /**
     * Second half of an undo or redo, which acts only after restoreHistoryState has set
     * restorePending. It replaces the list with the restored layers and calls clearProperties on
     * layers that dropped out. Two kinds are spared: layers held as members by a group in the new
     * list, and groups whose first member is back in the list.
     */
    public synchronized void applyPendingState() {
        if(!this.restorePending) {
            return;
        }
        // removedLayers ends up holding the old layers that are not part of the restored list.
        this.removedLayers.addAll(this.layers);
        this.layers.clear();
        for(PhotoItem item : this.restoreLayers) {
            this.layers.add(item);
            this.removedLayers.remove(item);
        }
        this.restoreLayers.clear();
        ArrayList<PhotoItem> grouped = new ArrayList<>();
        for(PhotoItem item : this.layers) {
            if(item instanceof GroupLayer) {
                ArrayList<PhotoItem> members = ((GroupLayer)item).getMembers(false);
                grouped.addAll(members);
            }
        }
        // A dropped group whose first member is a live layer again keeps its members intact; every
        // other dropped layer that no remaining group holds is cleared.
        for(PhotoItem item : this.removedLayers) {
            if(!grouped.contains(item)) {
                if(item instanceof GroupLayer) {
                    ArrayList<PhotoItem> members = ((GroupLayer) item).getMembers(false);
                    if(members.size() > 0 && this.layers.contains(members.get(0))) {
                        continue;
                    }
                    item.clearProperties();
                }else {
                    item.clearProperties();
                }
            }
        }
        this.removedLayers.clear();
        this.selection.markBoundsDirty();
        this.refreshView();
        this.notifyStateChanged();

        if(this.listener != null) {
            this.listener.onSizeChange(getHistoryCount(true), getHistoryCount(false));
            // The size recorded in the restored entry is applied, and the layers re-anchored, only
            // inside this listener check.
            if(this.pendingWidth != this.canvasWidth || this.pendingHeight != this.canvasHeight) {
                this.canvasWidth = this.pendingWidth;
                this.canvasHeight = this.pendingHeight;

                for (PhotoItem _item : layers) {
                    _item.setAnchor(this.canvasWidth, this.canvasHeight);
                }

                this.listener.onSizePreview(this.canvasWidth, this.canvasHeight);

                this.notifyStateChanged();
            }
        }
    }

    /**
     * Merges every visible layer into one bitmap the size of the canvas and replaces the layers
     * with a single locked BitmapCard holding it (one undo entry). Nothing happens without
     * layers or a canvas size.
     */
    public void applyAll(Context context) {
        if (this.layers.isEmpty() || this.canvasWidth <= 0 || this.canvasHeight <= 0) {
            return;
        }
        Bitmap merged;
        try {
            merged = Bitmap.createBitmap(this.canvasWidth, this.canvasHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            LogHelper.info(this, "applyAll: out of memory");
            return;
        }
        // Flat drawing with no layer skipped paints every visible layer in list order, so the top
        // layer ends up on top in the merged bitmap.
        drawOtherLayers(new Canvas(merged), null, true);
        for (PhotoItem item : this.layers) {
            // Each old layer caches its state in the current slot before the list is emptied,
            // because the pushHistory inside addBitmapLayer only reaches the new card.
            stampLayer(item);
        }
        this.layers.clear();
        addBitmapLayer(context, merged);
        notifyStateChanged();
    }

    /**
     * Creates a locked card that covers the whole canvas from 0,0, appends it on top and records
     * one history entry. It sets host, callback, title, description and anchor itself instead of
     * calling initLayer, so no event listener is attached.
     */
    public void addBitmapLayer(Context context, Bitmap bitmap) {
        BitmapCard card = new BitmapCard(context);
        card.setBitmap(bitmap);
        card.setLocked(true);
        card.setHost(this);
        card.setChangeCallback(this.assetSource);
        card.setHandles(this.title);
        card.setTags(this.description);
        card.setAnchor(this.canvasWidth, this.canvasHeight);
        card.setBoundsRounded(0.0F, 0.0F, this.canvasWidth, this.canvasHeight);
        this.layers.add(card);
        pushHistory();
        selection.markBoundsDirty();
        refreshView();
    }

    /**
     * Grows or shrinks the canvas around its centre: every layer shifts by half the size change,
     * using integer division. Going from 1000x800 to 1200x801 shifts the layers by 100 and 0.
     */
    public void resizeCanvas(int width, int height) {
        int dx = (width - this.canvasWidth) / 2;
        int dy = (height - this.canvasHeight) / 2;
        this.canvasWidth = width;
        this.canvasHeight = height;
        for (PhotoItem item : layers) {
            item.setAnchor(this.canvasWidth, this.canvasHeight);
            item.offsetBounds(dx, dy);
        }
        pushHistory();
        selection.markBoundsDirty();
        notifyStateChanged();
    }

    /**
     * Walks from the top down so that removing index i never shifts the indices still to visit.
     * Removed layers are cleared and stamped, and one entry then records the deletion, even when
     * nothing was selected.
     */
    public void deleteSelected() {
        for (int i = layers.size() - 1; i >= 0; i--) {
            PhotoItem item = layers.get(i);
            if (item.isSelected()) {
                this.layers.remove(i);
                item.clearProperties();
                stampLayer(item);
            }
        }
        this.pushHistory();
        this.selection.markBoundsDirty();
        this.refreshView();
    }

    /**
     * Resets the editor to empty. History slots restart at 0, both stacks and the restore list are
     * dropped, every layer is cleared, and the URI cache plus the shared bitmap and text caches
     * are released. No history entry is recorded.
     */
    public void clearAll() {
        this.historyIndex = 0;
        this.undoStack.clear();
        this.redoStack.clear();
        this.restoreLayers.clear();
        for (PhotoItem item : layers) {
            item.clearProperties();
        }
        this.layers.clear();
        this.selection.markBoundsDirty();
        this.refreshView();
        this.storage.reset();

        BitmapCache.getInstance().releaseAll();
        TextRenderer.getInstance().release();
    }

    /**
     * Selects every layer, hidden and locked ones included; refresh controls whether the adapter
     * is notified.
     */
    public void selectAll(boolean refresh) {
        for (PhotoItem item : layers) {
            item.setSelected(true);
        }
        selection.markBoundsDirty();
        if (refresh) {
            refreshView();
        }
    }

    /**
     * Flips one layer's selection without touching the others, so it adds to or removes from a
     * multi-selection; the boolean only controls the adapter refresh.
     */
    public void toggleLayer(PhotoItem item, boolean clearBounds) {
        if (item == null) {
            return;
        }
        item.setSelected(!item.isSelected());
        selection.markBoundsDirty();
        if (clearBounds) {
            refreshView();
        }
    }

    /**
     * Makes item the only selected layer, and passing null deselects all. Item does not have to be
     * in the list; the boolean only controls the adapter refresh.
     */
    public void selectLayer(PhotoItem item, boolean clearBounds) {
        for (PhotoItem current : layers) {
            if (current != item && current.isSelected()) {
                current.setSelected(false);
            }
        }
        if (item != null) {
            item.setSelected(true);
        }
        selection.markBoundsDirty();
        if (clearBounds) {
            refreshView();
        }
    }

    /**
     * Pulls the selected layers out from the top down, so insertIndex ends as the lowest selected
     * index, and the collected list is reversed back to bottom-to-top order. With selections at 1
     * and 3, the list becomes [1, 3] and the group takes index 1. With zero or one selected layer,
     * that single layer is simply put back at its index and selected. Contiguity is tested by
     * canGroupSelection, not here.
     */
    public void groupSelected(Context context, Rect bounds) {
        ArrayList<PhotoItem> selected = new ArrayList<>();
        int insertIndex = 0;
        for (int i = layers.size() - 1; i >= 0; i--) {
            PhotoItem item = layers.get(i);
            if (item.isSelected()) {
                this.layers.remove(i);
                item.setSelected(false);
                insertIndex = i;
                selected.add(item);
            }
        }
        Collections.reverse(selected);
        if (selected.size() <= 1) {
            if (selected.size() == 1) {
                this.layers.add(insertIndex, selected.get(0));
                selected.get(0).setSelected(true);
            }
            return;
        }
        GroupLayer group = new GroupLayer(context);
        group.setMembers(selected, true);
        addLayerAt(insertIndex, group, false, bounds);
        selectLayer(group, true);
        pushHistory();
        selection.markBoundsDirty();
        refreshView();
    }

    /**
     * Replaces each selected group, from the top down, with its members at the group's index;
     * inserting members from last to first at one index keeps their order. Members come back
     * selected, and the group is stamped as it leaves. One entry is recorded whether or not a
     * group was found.
     */
    public void ungroupSelected() {
        for (int i = layers.size() - 1; i >= 0; i--) {
            PhotoItem item = layers.get(i);
            if (item.isSelected()) {
                if (item instanceof GroupLayer) {
                    ArrayList<PhotoItem> members = ((GroupLayer) item).getMembers(true);
                    this.layers.remove(i);
                    stampLayer(item);
                    for (int j = members.size() - 1; j >= 0; j--) {
                        PhotoItem child = members.get(j);
                        child.setSelected(true);
                        this.layers.add(i, child);
                    }
                }
            }
        }
        pushHistory();
        selection.markBoundsDirty();
        refreshView();
    }

    /**
     * Appends item on top with the given rect as bounds, lays it out, makes it the only selection
     * and records an entry; the adapter refresh comes from selectLayer.
     */
    public void addLayerFitted(PhotoItem item, Rect bounds) {
        addLayerAt(-1, item, false, bounds);
        // The item places and sizes itself in bounds before the undo entry records it.
        item.onLayout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        selectLayer(item, true);
        pushHistory();
        selection.markBoundsDirty();
    }

    /**
     * Empty input returns before anything changes. Otherwise the current selection is cleared,
     * each item is appended on top with the same bounds and selected, and the whole batch becomes
     * one entry.
     */
    public void addLayers(ArrayList<PhotoItem> items, Rect bounds) {
        if (items.size() <= 0) {
            return;
        }
        selectLayer(null, true);
        for (PhotoItem item : items) {
            addLayerAt(-1, item, false, bounds);
            item.setSelected(true);
        }
        pushHistory();
        selection.markBoundsDirty();
        refreshView();
    }

    /**
     * A null copy, such as one from a failed mask creation in cloneLayer, is reported as
     * LOutOfMemoryException. The copy is appended on top and offset through addLayerAt by 5% of
     * the bounds (at least 10 px), then selected alone and recorded.
     */
    public PhotoItem duplicateLayer(Context context, PhotoItem item, Rect bounds) throws LOutOfMemoryException {
        PhotoItem copy = cloneLayer(context, item);
        if (copy == null) {
            throw new LOutOfMemoryException();
        }
        addLayerAt(-1, copy,true, bounds);
        selectLayer(copy, true);
        pushHistory();
        selection.markBoundsDirty();
        return copy;
    }

    /**
     * Clones every selected layer first, so a failure throws before the list changes, after
     * clearing the clones made so far. Only then are the originals deselected and the clones
     * appended on top in list order as one entry; with nothing selected, nothing happens.
     */
    public void duplicateSelected(Context context, Rect bounds) throws LOutOfMemoryException {
        ArrayList<PhotoItem> clones = new ArrayList<>();
        for (PhotoItem item : layers) {
            if (item.isSelected()) {
                PhotoItem copy = cloneLayer(context, item);
                if (copy == null) {
                    for (PhotoItem temp : clones) {
                        temp.clearProperties();
                    }
                    clones.clear();
                    throw new LOutOfMemoryException();
                }
                clones.add(copy);
            }
        }
        if (clones.size() > 0) {
            for (PhotoItem item : layers) {
                if (item.isSelected()) {
                    item.setSelected(false);
                }
            }
            for (PhotoItem copy : clones) {
                addLayerAt(-1, copy, true, bounds);
            }
            clones.clear();
            pushHistory();
            selection.markBoundsDirty();
            refreshView();
        }
    }

    /**
     * Swaps target for replacement at the same index, carrying over target's selection and
     * clearing target. Returns false and changes nothing when target is not in the list. With
     * notify set, the old layer is stamped and one entry is recorded; otherwise history is
     * untouched.
     */
    public boolean replaceLayer(PhotoItem target, PhotoItem replacement, boolean notify) {
        int index = layers.indexOf(target);
        if (index < 0) {
            return false;
        }
        initLayer(replacement);
        layers.set(index, replacement);
        if (target != null && target.isSelected()) {
            replacement.setSelected(true);
        }else {
            replacement.setSelected(false);
        }
        if (target != null) {
            target.clearProperties();
        }
        if (notify) {
            stampLayer(target);
            pushHistory();
        }
        selection.markBoundsDirty();
        refreshView();
        return true;
    }

    /**
     * Only shrinks: when the item is larger than target in either direction, it scales by the
     * smaller ratio, and then it is centred on target. A 400x200 item in a 200x200 rect scales by
     * min(0.5, 1.0) = 0.5 to 200x100 and is centred; a 100x50 item is only centred.
     */
    public void fitLayerToRect(PhotoItem item, Rect target) {
        float width = item.getWidth();
        float height = item.getHeight();
        float availWidth = target.width();
        float availHeight = target.height();
        if (width > availWidth || height > availHeight) {
            float ratio = Math.min(availWidth / width, availHeight / height);
            item.scaleBounds(ratio);
        }
        float dx = target.centerX() - item.getCenterX();
        float dy = target.centerY() - item.getCenterY();
        item.offsetBounds(dx, dy);
    }

    /**
     * Appends the layers parsed by a load on top as one history entry and returns whether any were
     * added. A load begun by loadFromFile also reports onLoadFinished here, once, even when
     * nothing was parsed.
     */
    public synchronized boolean commitPendingLayers() {
        boolean changed = false;
        if (this.pendingLayers.size() > 0) {
            this.layers.addAll(this.pendingLayers);
            this.pendingLayers.clear();
            this.pushHistory();
            this.selection.markBoundsDirty();
            this.refreshView();
            changed = true;
        }
        if (this.pendingLoad) {
            if(this.listener != null) {
                this.listener.onLoadFinished();
            }
            this.pendingLoad = false;
        }
        return changed;
    }

    /**
     * Paints every visible layer except skip, each inside save and restore so that one layer's
     * canvas changes do not carry into the next. In flat mode each layer is stopped around its
     * draw, and the finally block restarts it even if drawing throws.
     */
    public void drawOtherLayers(Canvas canvas, PhotoItem skip, boolean flat) {
        for (PhotoItem item : layers) {
            if (item != skip && item.isVisible()) {
                canvas.save();
                if (flat) {
                    item.onStop();
                    try {
                        item.drawContent(canvas, true, false);
                    } finally {
                        item.onStart();
                    }
                } else {
                    item.drawContent(canvas, true, false);
                }
                canvas.restore();
            }
        }
    }

    //usage: draw layer
    public void drawLayers(Canvas canvas, boolean showHandles, boolean skipSelected, PhotoItem skip, float scale, RectF area) {
        // Each visible layer is drawn scaled from the origin, clipped to area and translated to
        // its corner. The selection overlay and the frame come after all layers, so they sit on
        // top, and they are drawn in screen units, so area's corner is multiplied by scale there.
        // Several selected layers share the box; a single one draws its own handles, passing true
        // when it is locked or hidden.
        PhotoItem activeItem = null;
        int selectedCount = 0;
        for (PhotoItem cur : layers) {
            if (cur.isSelected()) {
                selectedCount++;
                activeItem = cur;
            }
            if (cur.isVisible()) {
                canvas.save();
                canvas.scale(scale, scale, 0, 0);
                canvas.clipRect(area);
                canvas.translate(area.left, area.top);
                cur.drawContent(canvas, showHandles, (cur != skip && skipSelected));
                canvas.restore();
            }
        }
        if (selectedCount > 1) {
            selection.drawSelection(canvas, scale, area.left * scale, area.top * scale);
        } else if (selectedCount == 1) {
            activeItem.drawItem(canvas, scale, area.left * scale, area.top * scale, activeItem.isLocked() || !activeItem.isVisible());
        }
        drawCanvasFrame(canvas, scale, area.left, area.top);
    }

    //usage: canvas touch event

    //1) press finger
    public boolean handleTouchDown(float scale, float x, float y, float offsetX, float offsetY) {
        // Decides what a press starts. With several layers selected, a press on the selection box
        // starts a box gesture (state 2, returns false), and any other press clears the selection.
        // Otherwise the press may start dragging one layer (state 1) or change which layer is
        // selected; true means a drag started or the selection changed.
        this.touchState = 0;
        this.touchedLayer = null;
        PhotoItem previous = null;
        int selectedCount = 0;
        for (PhotoItem item : layers) {
            if (item.isSelected()) {
                selectedCount++;
                previous = item;
            }
        }

        if (selectedCount > 1) {
            if (this.selection.hitTestHandle(scale, x, y, offsetX, offsetY)) {
                this.touchState = 2;
                return false;
            }
            selectLayer(null, true);
            return true;
        }

        // Default mode: the selected layer is offered the press first with flag 1. Failing that,
        // the topmost visible unlocked layer that accepts flag 2 is both selected and dragged by
        // the same press.
        if(this.allowSimultaneousSelect) {
           //Move/select simultaneously
            PhotoItem hit = null;
            if (previous != null && !previous.isLocked() && previous.handleDownFlags(scale, x, y, offsetX, offsetY, 1)) {
                this.touchState = 1;
                this.touchedLayer = previous;
                return true;
            }
            for (int i = layers.size() - 1; i >= 0; i--) {
                PhotoItem item = layers.get(i);
                if (!item.isVisible() || item.isLocked()) {
                    continue;
                }
                if (item.handleDownFlags(scale, x, y, offsetX, offsetY, 2)) {
                    this.touchState = 1;
                    this.touchedLayer = item;
                    hit = item;
                    break;
                }
            }
            // Also reached when nothing was hit, which drops the old selection. When the hit is
            // the layer already selected, the drag state stays set but false is returned.
            if (hit != previous) {
                if (previous != null) {
                    previous.setSelected(false);
                }
                if (hit != null) {
                    hit.setSelected(true);
                }
                this.selection.markBoundsDirty();
                this.refreshView();
                return true;
            }
        }else {
            //Select first & Move after
            PhotoItem hit = null;
            // Select-first mode looks for the topmost visible unlocked layer, other than the
            // selected one, that contains the point. found turns false when the loop reaches the
            // selected layer before any such hit, meaning the selected layer lies above it or
            // nothing else was hit.
            boolean found = true;
            for (int i = layers.size() - 1; i >= 0; i--) {
                PhotoItem item = layers.get(i);
                if (!item.isVisible() || item.isLocked()) {
                    continue;
                }
                if (item != previous) {
                    if(item.containsPoint(scale, x, y)) {
                        hit = item;
                        break;
                    }
                }else {
                    found = false;
                }
            }

            // The selected layer still gets the press first, with flags 3 when it was reached
            // above any other hit and 1 otherwise. A different layer under the point is only
            // selected, not dragged, by this press.
            if (previous != null && !previous.isLocked() && previous.handleDownFlags(scale, x, y, offsetX, offsetY, (found ? 0 : 2)|1)) {
                this.touchState = 1;
                this.touchedLayer = previous;
                return true;
            }
            if (hit != previous) {
                if (previous != null) {
                    previous.setSelected(false);
                }
                if (hit != null) {
                    hit.setSelected(true);
                }
                this.selection.markBoundsDirty();
                this.refreshView();
                return true;
            }
        }
        return false;
    }

    //2) Move finger
    public boolean handleTouchMove(float scale, float x, float y) {
        // Routes the move to whatever handleTouchDown started: the dragged layer in state 1, the
        // selection box in state 2; in the idle state it returns false.
        if (this.touchState == 1) {
            PhotoItem item = this.touchedLayer;
            return item != null && item.handleTouch(scale, x, y);
        } else if (this.touchState == 2) {
            return this.selection.dragSelection(scale, x, y, this);
        }
        return false;
    }

    //3) release finger
    public boolean handleTouchAction(float scale, float x, float y) {
        clearTouchState();
        // A single-layer drag ends in handleUp, and recordLayerChange then decides whether it
        // becomes an entry. A box gesture records an entry only when updateActiveHandles reports
        // that the box moved or was resized.
        if (this.touchState == 1) {
            this.touchState = 0;
            if (this.touchedLayer != null) {
                //touch handler
                boolean changed = this.touchedLayer.handleUp(scale, x, y);

                this.recordLayerChange(this.touchedLayer);
                return changed;
            }
        } else if (this.touchState == 2) {
            this.touchState = 0;
            //multiple selection handler
            if (this.selection.updateActiveHandles()) {
                this.pushHistory();
            }
            return true;
        }
        return false;
    }
    
    /**
     * The mode is passed on to SelectionBox.alignLayers; an entry is recorded only when some layer
     * actually moved.
     */
    public void alignSelection(int mode) {
        if (this.selection.alignLayers(mode)) {
            this.pushHistory();
            this.refreshView();
        }
    }

    /**
     * Counts layers of the six types that writeLayer can save; members inside a group are not
     * counted separately, only the group itself.
     */
    public int getExportableCount(boolean selectedOnly) {
        int count = 0;
        for (PhotoItem item : layers) {
            if (selectedOnly && !item.isSelected()) {
                continue;
            }
            if (item instanceof TextElement || item instanceof ImageElement || item instanceof ShapeLayer
                    || item instanceof EmojiLayer || item instanceof BasicItem || item instanceof GroupLayer) {
                count++;
            }
        }
        return count;
    }

    //writes one layer section, followed by the members of a group
    private boolean writeLayer(Context context, PhotoItem item, int groupId, StringBuilder builder, long limit) {
        // A layer of none of these six types writes nothing and returns false.
        String section;
        if (item instanceof TextElement) {
            section = "text";
        } else if (item instanceof ImageElement) {
            section = "bitmap";
        } else if (item instanceof ShapeLayer) {
            section = "shape";
        } else if (item instanceof EmojiLayer) {
            section = "emoji";
        } else if (item instanceof BasicItem) {
            section = "mask";
        } else if (item instanceof GroupLayer) {
            section = "group";
        } else {
            return false;
        }
        // The id is taken before the children are written, so a group's id is smaller than its
        // members' ids and their sections follow the group's. A group written with id 1 and two
        // plain members gives members with objectId 2 and 3, both with groupId=1.
        int objectId = this.objectCounter;
        this.objectCounter = objectId + 1;
        builder.append('\n');
        builder.append('[');
        builder.append(section);
        builder.append(']');
        builder.append('\n');
        builder.append("objectId=");
        builder.append(objectId);
        builder.append('\n');
        // Top-level layers pass 0 and get no groupId line; parseLayers reads a missing groupId as
        // 0.
        if (groupId > 0) {
            builder.append("groupId=");
            builder.append(groupId);
            builder.append('\n');
        }
        PrefStore values = item.saveState();
        this.storage.applyFontRefs(item, values, limit);
        values.appendTo(builder);
        builder.append('\n');
        if (item instanceof GroupLayer) {
            for (PhotoItem child : ((GroupLayer) item).getMembers(false)) {
                writeLayer(context, child, objectId, builder, limit);
            }
        }
        return true;
    }

    /**
     * Writes the header keys version, width and height, then one section per top-level layer
     * (optionally only the selected ones). Returns how many top-level sections were written; group
     * members are not counted.
     */
    private int writeLayers(Context context, boolean selectedOnly, StringBuilder builder, long limit) {
        builder.append("version=").append(1).append("\n");
        builder.append("width=").append(this.canvasWidth).append("\n");
        builder.append("height=").append(this.canvasHeight).append("\n");

        this.objectCounter = 1;

        int count = 0;
        for (PhotoItem item : layers) {
            if (selectedOnly && !item.isSelected()) {
                continue;
            }
            if (writeLayer(context, item, 0, builder, limit)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds the same text as a save, for all layers, and returns it as UTF-8 bytes, or null when
     * no layer was written. The URI cache's pending list is cleared before and after. Any
     * exception becomes LException, and an OutOfMemoryError becomes LOutOfMemoryException.
     */
    public byte[] exportLayers(Context context) throws LException {
        try {
            this.storage.clearPendingUris();
            StringBuilder sb = new StringBuilder();
            byte[] data = writeLayers(context, false, sb, 4L) > 0 ? sb.toString().getBytes(StandardCharsets.UTF_8) : null;
            this.storage.clearPendingUris();
            return data;
        } catch (Exception e) {
            throw new LException(e);
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException(e);
        }
    }

    /**
     * Writes an archive whose layers.ini entry holds the layer text, followed by whatever the URI
     * cache exports, and returns the number of top-level layers saved. The writer is closed inside
     * the try so that close errors surface as LException; the finally closes it only when
     * something failed earlier.
     */
    public int saveToStream(Context context, boolean selectedOnly, OutputStream out, long limit, ArrayList<String> usedNames) throws LException {
        int count = 0;
        long start = System.currentTimeMillis();

        ArchiveWriter writer = null;
        try {
            Date ts = new Date();
            writer = new ArchiveWriter(out);
            writer.begin(AppContext.getAppName()+" - Project File(Layers) version 1", "UTF-8");
            this.storage.clearPendingUris();

            //layers.ini
            StringBuilder sb = new StringBuilder();
            count = writeLayers(context, selectedOnly, sb, limit);
            byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            writer.addStream(bis, "layers.ini", ts, -1);
            this.storage.exportUris(context, ts, writer, usedNames);

            writer.close();
            writer = null;
        } catch (Exception e) {
            throw new LException(e);
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        long now = System.currentTimeMillis();

        LogHelper.info(this, "elapsed time="+(now-start)+"ms");
        return count;
    }

    /**
     * Unknown section names return null. For text layers, metadata must already be set. Font
     * references are resolved before initLayer and applyState so the applied values can use them.
     */
    private PhotoItem createLayer(Context context, String section, PrefStore values, String baseUri) throws LException {
        PhotoItem item = null;
        boolean hasText = false;
        if ("text".equals(section)) {
            item = new TextElement(context);
            TextElement.saveTextMap(values, this.metadata.getValues());
            hasText = true;
        } else if ("bitmap".equals(section)) {
            item = new ImageElement(context);
        } else if ("shape".equals(section)) {
            item = ShapeFactory.getInstance(context).createShape(context, values.getString("shapeType", ""), this.shapeProvider, true);
        } else if ("emoji".equals(section)) {
            item = new EmojiLayer(context);
        } else if ("mask".equals(section)) {
            item = new BasicItem(context);
        } else if ("group".equals(section)) {
            item = new GroupLayer(context);
        }
        if (item != null) {
            this.storage.resolveFontRefs(context, item, values, baseUri);
            initLayer(item);
            item.applyState(values);
            if (hasText) {
                item.onAttach();
            }
        }
        return item;
    }

    /**
     * Clears every layer created so far in a failed parse and empties the list.
     */
    private void disposeLayers(ArrayList<PhotoItem> created) {
        for (PhotoItem item : created) {
            item.clearProperties();
        }
        created.clear();
    }

    /**
     * Reads the text line by line. Key=value lines before the first [section] are header keys, and
     * each later section's keys become one layer once the next header or the end is reached.
     * Groups then claim the members that name them, and only top-level layers land in
     * pendingLayers, selected; the return value is their count. On a version above 1 or a failing
     * layer, every layer made so far is cleared and the error is thrown.
     */
    private int parseLayers(Context context, String content, String baseUri) throws LException {
        this.pendingLayers.clear();

        String[] lines = content.split("\n");
        int lineCount = lines.length;
        if (lineCount <= 0) {
            throw new LException("Invalid file");
        }
        // Existing layers are deselected, so after the load only the parsed top-level layers are
        // selected.
        selectLayer(null, false);

        ArrayList<PhotoItem> created = new ArrayList<>();
        ArrayList<PhotoItem> roots = new ArrayList<>();
        ArrayList<Integer> objectIds = new ArrayList<>();
        ArrayList<Integer> groupIds = new ArrayList<>();

        PrefStore values = new PrefStore();
        String section = null;
        int lineIndex = 0;
        for (int i = 0; i < lineCount; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            // A new header closes the previous block. The first header closes the header block and
            // checks the version; later headers build the pending section's layer, but only if at
            // least one key line was parsed.
            if (line.startsWith("[")) {
                if (section == null) {
                    int version = values.getInt("version", 0);
                    LogHelper.info(this, "version: " + version);
                    if (version > 1) {
                        disposeLayers(created);
                        LogHelper.error(this, "non-supported version");
                        throw new LException("Non-supported version");
                    }
                    values.clear();
                    lineIndex = 0;
                } else if (lineIndex > 0) {
                    int objectId = values.getInt("objectId", 0);
                    int groupId = values.getInt("groupId", 0);
                    values.remove("objectId");
                    values.remove("groupId");
                    PhotoItem item;
                    try {
                        item = createLayer(context, section, values, baseUri);
                    } catch (LException e) {
                        disposeLayers(created);
                        throw e;
                    }
                    if (item != null) {
                        created.add(item);
                        roots.add(item);
                        objectIds.add(objectId);
                        groupIds.add(groupId);
                    }
                    values.clear();
                    lineIndex = 0;
                }
                // The name runs from after '[' up to ']': "[text]" gives text, while a header
                // without ']' keeps the rest of the line.
                section = line.substring(1);
                int end = section.indexOf(']');
                if (end > 0) {
                    section = section.substring(0, end);
                }
            } else if (values.parseLine(line)) {
                lineIndex++;
            }
        }
        // The last block has no following header, so it is closed here the same way; a file with
        // no section at all only has its version checked.
        if (section == null) {
            int version = values.getInt("version", 0);
            LogHelper.info(this, "version: " + version);
            if (version > 1) {
                disposeLayers(created);
                LogHelper.error(this, "non-supported version");
                throw new LException("Non-supported version");
            }
        } else if (lineIndex > 0) {
            int objectId = values.getInt("objectId", 0);
            int groupId = values.getInt("groupId", 0);
            values.remove("objectId");
            values.remove("groupId");
            PhotoItem item;
            try {
                item = createLayer(context, section, values, baseUri);
            } catch (LException e) {
                disposeLayers(created);
                throw e;
            }
            if (item != null) {
                created.add(item);
                roots.add(item);
                objectIds.add(objectId);
                groupIds.add(groupId);
            }
            values.clear();
        }

        // Members are searched only after their group, matching the order writeLayer produces.
        // With a group of id 1 and members 2 and 3 carrying groupId 1, the group gets both, and
        // their roots entries become null.
        int count = created.size();
        for (int i = 0; i < count; i++) {
            PhotoItem item = created.get(i);
            if (item instanceof GroupLayer) {
                int objectId = objectIds.get(i);
                if (objectId > 0) {
                    ArrayList<PhotoItem> members = new ArrayList<>();
                    for (int j = i + 1; j < count; j++) {
                        int groupId = groupIds.get(j);
                        if (groupId == objectId) {
                            members.add(created.get(j));
                            roots.set(j, null);
                        }
                    }
                    ((GroupLayer) item).setMembers(members, false);
                }
            }
        }

        // Layers that still name a group but were not claimed, for example because they came
        // before their group's section, are cleared rather than added.
        for (int i = 0; i < count; i++) {
            PhotoItem item = roots.get(i);
            if (item == null) {
                continue;
            }
            if (groupIds.get(i) > 0) {
                item.clearProperties();
            } else {
                this.pendingLayers.add(item);
                item.setSelected(true);
            }
        }

        created.clear();
        roots.clear();
        objectIds.clear();
        groupIds.clear();

        return this.pendingLayers.size();
    }

    /**
     * First tries the URI as a zip archive containing layers.ini; any error while reading it is
     * printed and ignored, which falls through to the plain format. For an archive, the cache
     * extracts the other entries and the layers are parsed with the URI as base. Otherwise the
     * file must start with the fixed identifier bytes plus one version character. pendingLoad is
     * cleared, so the later commit reports no onLoadFinished.
     */
    public synchronized int loadFromUri(Context context, Uri uri) throws LException {
        this.pendingLoad = false;
        String content = null;
        //load zip
        ZipInputStream zis = null;
        InputStream fis = null;
        try {
            fis = context.getContentResolver().openInputStream(uri);
            zis = new ZipInputStream(fis);
            while(true) {
                ZipEntry entry = zis.getNextEntry();
                if(entry == null) {
                    break;
                }
                if("layers.ini".equals(entry.getName())) {
                    content = FileUtils.readString(zis);
                    break;
                }
                zis.closeEntry();
            }
        } catch(Throwable e) {
            e.printStackTrace();
        } finally {
            if(zis != null) {
                try {
                    zis.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            if(fis != null) {
                try {
                    fis.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (content != null) {
            //zip project file
            this.storage.extractZipEntries(context, uri, null, "layers.ini");
            return parseLayers(context, content, uri.toString());
        }
        //older plain file starting with an identifier and a version digit
        byte[] ident = { 80, 104, 111, 116, 111, 69, 100, 105, 116, 111, 114, 58,76, 97, 121, 101, 114, 58 };

        InputStream is = null;
        int version = 0;
        try {
            is = context.getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[ident.length+1];
            // A single read must fill the identifier plus the version byte; a shorter read is
            // treated as an invalid file.
            if (is.read(buffer) != buffer.length) {
                throw new LException("Invalid file");
            }
            for(int i=0; i<ident.length; i++) {
                if(buffer[i] != ident[i]) {
                    throw new LException("Invalid file");
                }
            }
            // The version character becomes a number by subtracting '0', so '1' gives 1; it is
            // only logged.
            version = ((int)buffer[ident.length])-'0';
            LogHelper.info(this, "Old layers file: version: "+version);

            content = FileUtils.readString(is);
        } catch (LException e) {
            throw e;
        } catch (Exception e) {
            throw new LException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(content!=null) {
            return parseLayers(context, content, null);
        }
        return 0;
    }

    /**
     * Reads the whole file as plain layer text, with no identifier check, and parses it.
     * pendingLoad is set first, so commitPendingLayers later reports onLoadFinished. Read errors
     * become LException.
     */
    public synchronized int loadFromFile(Context context, String filePath) throws LException {
        this.pendingLoad = true;
        String content = null;
        InputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            content = FileUtils.readString(fis);
        } catch(LException e) {
            throw e;
        } catch(Exception e) {
            throw new LException(e);
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(content!=null) {
            return parseLayers(context, content, null);
        }

        return 0;
    }

    /**
     * Initializes item and inserts it at index, or on top when index is negative. With the flag
     * set, the item keeps its bounds and shifts by 5% of the anchor's size, at least 10 px each
     * way: a 1080x1920 anchor gives 54 and 96, a 100x100 anchor gives 10 and 10. Otherwise the
     * item takes the anchor rect as its bounds.
     */
    private void addLayerAt(int index, PhotoItem item, boolean scale, Rect anchor) {
        initLayer(item);
        if (index < 0) {
            this.layers.add(item);
        } else {
            this.layers.add(index, item);
        }
        if (scale) {
            item.offsetBounds(Math.max(anchor.width() * 5 / 100, 10), Math.max(anchor.height() * 5 / 100, 10));
        }else {
            item.setBounds(anchor.left, anchor.top, anchor.right, anchor.bottom);
        }
    }

    /**
     * Returns null when createCopy fails or, for a BasicItem, when building the copy's mask
     * throws; callers turn null into LOutOfMemoryException.
     */
    private PhotoItem cloneLayer(Context context, PhotoItem item) {
        PhotoItem clone = item.createCopy(context);
        if(clone == null) {
            return null;
        }
        if(item instanceof BasicItem) {
            try {
                ((BasicItem) clone).createMask();
            } catch (LException e) {
                e.printStackTrace();
                return null;
            }
        }

        return clone;
    }

    @Override
    protected void scaleLayers(PhotoItem item, float scale) {
        // Gives scaleInBounds the moving shape's rotated bounds with the canvas rect first, then
        // each other visible layer's rotated bounds, reusing canvasBounds as scratch. For the
        // selection box the selected layers are left out, since they move with it; for a single
        // layer only that layer is left out.
        if (item instanceof SelectionBox) {
            item.getRotatedBounds(this.layerBounds);
            this.canvasBounds.set(0, 0, this.canvasWidth, this.canvasHeight);
            scaleInBounds(this.layerBounds, this.canvasBounds, scale);
            for (PhotoItem _e : this.layers) {
                if (_e.isVisible() && !_e.isSelected()) {
                    _e.getRotatedBounds(this.canvasBounds);
                    scaleInBounds(this.layerBounds, this.canvasBounds, scale);
                }
            }
        } else {
            item.getRotatedBounds(this.layerBounds);
            this.canvasBounds.set(0, 0, this.canvasWidth, this.canvasHeight);
            scaleInBounds(this.layerBounds, this.canvasBounds, scale);
            for (PhotoItem _e : this.layers) {
                if (_e.isVisible() && _e != item) {
                    _e.getRotatedBounds(this.canvasBounds);
                    scaleInBounds(this.layerBounds, this.canvasBounds, scale);
                }
            }
        }
    }

    @Override
    protected void scaleLayersAt(PhotoItem item, PointF anchor, float factor) {
        // Same pass as scaleLayers but around a fixed anchor point: the canvas rect first, then
        // each other visible layer.
        this.canvasBounds.set(0, 0, this.canvasWidth, this.canvasHeight);
        scaleInBoundsAt(anchor.x, anchor.y, this.canvasBounds, factor);
        for (PhotoItem _e : this.layers) {
            if (_e.isVisible() && _e != item) {
                _e.getRotatedBounds(this.canvasBounds);
                scaleInBoundsAt(anchor.x, anchor.y, this.canvasBounds, factor);
            }
        }
    }

    /**
     * One undo or redo entry: the layer objects themselves in order, not copies, plus the slot
     * where each cached its state and the canvas size at that time.
     */
    private static class HistoryState {
        public int index;
        public int canvasWidth;
        public int canvasHeight;
        public ArrayList<PhotoItem> layers;
    }

    /**
     * onSizeChange carries the undo and redo counts from getHistoryCount, and onSizePreview
     * carries a canvas size applied by an undo or redo.
     */
    public interface EditListener {
        void onLoadFinished();
        void onStateChanged();
        void onEditEnd();
        void onEditBegin();
        void onSizeChange(int undo, int redo);
        void onSizePreview(int width, int height);
    }

    /**
     * Box around the selected layers when more than one is selected. It caches their union in
     * boundsRect, recomputed lazily after markBoundsDirty, and handles a press (hitTestHandle),
     * drags (dragSelection) and the release (updateActiveHandles). Moves are applied to the layers
     * live, while a corner resize only reshapes the box until release, when the layers are scaled.
     */
    private static class SelectionBox extends PhotoItem {
        private ArrayList<PhotoItem> layers;
        private RectF layerRect = new RectF();
        private RectF tmpRect = new RectF();
        private RectF boundsRect = new RectF();
        private Path boundsPath = new Path();
        private boolean hasBounds;
        private boolean boundsDirty;
        /**
         * -1 when idle; 0 to 3 for the corner being dragged (left-top, right-top, right-bottom,
         * left-bottom); 4 for a press inside the box.
         */
        private int handle = -1;
        /**
         * Press point and, for corners, the gap between the press and the grabbed corner, so the
         * corner keeps that gap while following the finger.
         */
        private float touchDownX;
        private float touchDownY;
        private float handleOffsetX = 0;
        private float handleOffsetY = 0;
        /**
         * dragDx/dragDy hold the total move since the press, and lastDx/lastDy the part already
         * applied to the layers, so moveLayers applies only the difference.
         */
        private float dragDx;
        private float dragDy;
        private float lastDx;
        private float lastDy;
        /**
         * The box as it was at the press; a resize keeps its aspect ratio, and the release
         * compares against it.
         */
        private final RectF startBounds2 = new RectF();

        public SelectionBox(Context context, ArrayList<PhotoItem> layers) {
            super(context);

            this.layers = layers;
        }

        /**
         * The copy shares the same layers list.
         */
        @Override
        public PhotoItem createCopy(Context context) {
            return new SelectionBox(context, this.layers);
        }

        /**
         * Resets the drag state and takes the current union as the start box, then tests the
         * corners within the knob radius before the interior. The bottom-right corner is checked
         * first, so it wins when a small box puts several corners under the finger. A press
         * outside returns false with handle -1.
         */
        public boolean hitTestHandle(float scale, float x, float y, float ox, float oy) {
            this.touchDownX = x;
            this.touchDownY = y;
            this.dragDx = 0;
            this.dragDy = 0;
            this.lastDx = 0;
            this.lastDy = 0;
            this.handle = -1;
            updateBounds();
            this.startBounds2.set(this.boundsRect);

            float size = scaleKnobRadius(scale);

            if (Math.abs(this.boundsRect.right - x) < size && Math.abs(this.boundsRect.bottom - y) < size) {
                this.handle = 2;
                this.handleOffsetX = this.boundsRect.right - x;
                this.handleOffsetY = this.boundsRect.bottom - y;

                return true;
            }
            if (Math.abs(this.boundsRect.left - x) < size && Math.abs(this.boundsRect.bottom - y) < size) {
                this.handle = 3;
                this.handleOffsetX = this.boundsRect.left - x;
                this.handleOffsetY = this.boundsRect.bottom - y;

                return true;
            }
            if (Math.abs(this.boundsRect.right - x) < size && Math.abs(this.boundsRect.top - y) < size) {
                this.handle = 1;
                this.handleOffsetX = this.boundsRect.right - x;
                this.handleOffsetY = this.boundsRect.top - y;

                return true;
            }
            if (Math.abs(this.boundsRect.left - x) < size && Math.abs(this.boundsRect.top - y) < size) {
                this.handle = 0;
                this.handleOffsetX = this.boundsRect.left - x;
                this.handleOffsetY = this.boundsRect.top - y;

                return true;
            }
            if (this.boundsRect.contains(x, y)) {
                this.handle = 4;
                return true;
            }
            return false;
        }

        /**
         * On release after a corner drag, an unchanged box returns false; otherwise each selected
         * layer is scaled by the ratio along the start box's longer side. A 200x100 box resized to
         * 240x120 gives 1.2, and a layer whose rotated left was 50 from the box's left ends 60
         * from the new left. After a move (handle 4) it only reports whether the box moved, since
         * the layers moved during the drag.
         */
        public boolean updateActiveHandles() {
            if (this.handle >= 0 && this.handle <= 3) {
                this.handle = -1;
                if (this.startBounds2.left == this.boundsRect.left && this.startBounds2.top == this.boundsRect.top && this.startBounds2.right == this.boundsRect.right && this.startBounds2.bottom == this.boundsRect.bottom) {
                    return false;
                }

                float s1, s2;
                if (this.startBounds2.width() > this.startBounds2.height()) {
                    s1 = this.boundsRect.width();
                    s2 = this.startBounds2.width();
                }else {
                    s1 = this.boundsRect.height();
                    s2 = this.startBounds2.height();
                }
                float scale = s1 / s2;

                for (PhotoItem e : this.layers) {
                    if (!e.isSelected()) {
                        continue;
                    }
                    e.getRotatedBounds(this.layerRect);
                    e.scaleBounds(scale);
                    e.getRotatedBounds(this.tmpRect);
                    // The layer's distance from the box's top-left scales with the box, and
                    // offsetting by the difference from its post-scale rotated corner puts it
                    // there.
                    float nx = this.boundsRect.left + ((this.layerRect.left - this.startBounds2.left) * scale);
                    float ny = this.boundsRect.top + ((this.layerRect.top - this.startBounds2.top) * scale);
                    e.offsetBounds(nx - this.tmpRect.left, ny - this.tmpRect.top);
                }

                return true;
            } else if (this.handle == 4) {
                this.handle = -1;
                return !(this.startBounds2.left == this.boundsRect.left && this.startBounds2.top == this.boundsRect.top && this.startBounds2.right == this.boundsRect.right && this.startBounds2.bottom == this.boundsRect.bottom);
            }
            return false;
        }

        public void markBoundsDirty() {
            this.boundsDirty = true;
        }

        /**
         * Returns false without a current multi-selection union. Six mode values each align the
         * selected layers' rotated bounds to one edge or centre line of the box, moving them on a
         * single axis; any other value leaves dx and dy at 0 and moves nothing. After a move, the
         * box is marked dirty so its union is recomputed.
         */
        public boolean alignLayers(int mask) {
            if (!this.hasBounds) {
                return false;
            }
            boolean changed = false;
            float dx = 0;
            float dy = 0;
            RectF rect = new RectF();
            for (PhotoItem e : this.layers) {
                if (e.isSelected()) {
                    e.getRotatedBounds(rect);
                    if (mask == 76) {
                        dx = this.boundsRect.left - rect.left;
                        dy = 0;
                    } else if (mask == 67) {
                        dx = this.boundsRect.centerX() - rect.centerX();
                        dy = 0;
                    } else if (mask == 82) {
                        dx = this.boundsRect.right - rect.right;
                        dy = 0;
                    } else if (mask == 84) {
                        dx = 0;
                        dy = this.boundsRect.top - rect.top;
                    } else if (mask == 77) {
                        dx = 0;
                        dy = this.boundsRect.centerY() - rect.centerY();
                    } else if (mask == 66) {
                        dx = 0;
                        dy = this.boundsRect.bottom - rect.bottom;
                    }
                    if (dx != 0 || dy != 0) {
                        e.offsetBounds(dx, dy);
                        changed = true;
                    }
                }
            }
            if (changed) {
                this.boundsDirty = true;
            }
            return changed;
        }

        /**
         * Draws the box outline and four corner knobs in screen coordinates (box times zoom plus
         * offset), and draws nothing without a multi-selection. The selected layers' own outlines
         * are drawn only while handle is -1, before a press or after the release.
         */
        public void drawSelection(Canvas canvas, float zoom, float offsetX, float offsetY) {
            updateBounds();
            if (!this.hasBounds) {
                return;
            }
            float left = offsetX + (this.boundsRect.left * zoom);
            float top = offsetY + (this.boundsRect.top * zoom);
            float right = offsetX + (this.boundsRect.right * zoom);
            float bottom = offsetY + (this.boundsRect.bottom * zoom);

            this.boundsPath.reset();
            this.boundsPath.addRect(left, top, right, bottom, Path.Direction.CW);
            drawBoundPath(canvas, this.boundsPath);

            drawKnob(canvas, left, top);
            drawKnob(canvas, right, top);
            drawKnob(canvas, right, bottom);
            drawKnob(canvas, left, bottom);

            if (this.handle == -1) {
                for (PhotoItem _e : this.layers) {
                    if (!_e.isSelected()) {
                        continue;
                    }
                    _e.drawItem(canvas, zoom, offsetX, offsetY, true);
                }
            }
        }

        /**
         * A corner drag only reshapes the box; the layers change on release. A body drag moves the
         * layers by the offset since the press, skipping repeats of the same offset, and passes
         * this box to the view's notifyScaled when the view is attached.
         */
        public boolean dragSelection(float scale, float x, float y, BaseLayerView view) {
            if (handle >= 0 && handle <= 3) {
                resizeSelection(x, y);
                return true;
            }
            if (handle == 4) {
                float dx = x - touchDownX;
                float dy = y - touchDownY;
                if (dx != dragDx || dy != dragDy) {
                    dragDx = dx;
                    dragDy = dy;
                    moveLayers();
                    if (view.isAttached()) {
                        view.notifyScaled(this, scale, null);
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Reports the union as last computed or reshaped, so scaleLayers can treat the box like a
         * layer.
         */
        @Override
        public void getRotatedBounds(RectF rect) {
            rect.set(this.boundsRect);
        }

        /**
         * Offsets are added to the drag total and applied to every selected layer like finger
         * movement; a zero offset is ignored.
         */
        @Override
        public void offsetBounds(float dx, float dy) {
            if (dx == 0 && dy == 0) {
                return;
            }
            this.dragDx += dx;
            this.dragDy += dy;
            moveLayers();
        }

        /**
         * Recomputes the union of the selected layers' rotated bounds only when dirty. hasBounds
         * is true only with two or more selected layers, so with one or none the box stays
         * inactive even though boundsRect may hold one layer's bounds.
         */
        private void updateBounds() {
            if (!this.boundsDirty) {
                return;
            }
            this.boundsDirty = false;
            this.boundsRect.set(0, 0, 0, 0);
            int count = 0;
            for (PhotoItem e : this.layers) {
                if (!e.isSelected()) {
                    continue;
                }
                e.getRotatedBounds(this.layerRect);
                if (count == 0) {
                    this.boundsRect.set(this.layerRect);
                } else {
                    if (this.layerRect.left < this.boundsRect.left) {
                        this.boundsRect.left = this.layerRect.left;
                    }
                    if (this.layerRect.top < this.boundsRect.top) {
                        this.boundsRect.top = this.layerRect.top;
                    }
                    if (this.layerRect.right > this.boundsRect.right) {
                        this.boundsRect.right = this.layerRect.right;
                    }
                    if (this.layerRect.bottom > this.boundsRect.bottom) {
                        this.boundsRect.bottom = this.layerRect.bottom;
                    }
                }
                count++;
            }
            this.hasBounds = count > 1;
        }

        /**
         * Moves the grabbed corner to the finger plus its offset, never past the opposite edge,
         * then shrinks one side so the box keeps the start aspect ratio, anchored at the opposite
         * corner. From a 200x100 start, a bottom-right drag to 300x120 gives t1=30000 and
         * t2=24000, so the width becomes 24000/100 = 240 and the box is 240x120.
         */
        private void resizeSelection(float x, float y) {
            if (this.handle == 0) {
                this.boundsRect.left = Math.min(x + this.handleOffsetX, this.boundsRect.right);
                this.boundsRect.top = Math.min(y + this.handleOffsetY, boundsRect.bottom);
            } else if (this.handle == 1) {
                this.boundsRect.right = Math.max(x + this.handleOffsetX, this.boundsRect.left);
                this.boundsRect.top = Math.min(y + this.handleOffsetY, this.boundsRect.bottom);
            } else if (this.handle == 2) {
                this.boundsRect.right = Math.max(x + this.handleOffsetX, this.boundsRect.left);
                this.boundsRect.bottom = Math.max(y + this.handleOffsetY, this.boundsRect.top);
            } else if (this.handle == 3) {
                this.boundsRect.left = Math.min(x + this.handleOffsetX, this.boundsRect.right);
                this.boundsRect.bottom = Math.max(y + this.handleOffsetY, this.boundsRect.top);
            }
            float oldWidth = this.startBounds2.width();
            float oldHeight = this.startBounds2.height();
            float newWidth = this.boundsRect.width();
            float newHeight = this.boundsRect.height();
            float t1 = newWidth * oldHeight;
            float t2 = newHeight * oldWidth;
            if (t1 > t2) {
                newWidth = t2 / oldHeight;
            } else {
                newHeight = t1 / oldWidth;
            }
            if (this.handle == 0) {
                this.boundsRect.left = this.boundsRect.right - newWidth;
                this.boundsRect.top = this.boundsRect.bottom - newHeight;
            } else if (this.handle == 1) {
                this.boundsRect.right = this.boundsRect.left + newWidth;
                this.boundsRect.top = this.boundsRect.bottom - newHeight;
            } else if (this.handle == 2) {
                this.boundsRect.right = this.boundsRect.left + newWidth;
                this.boundsRect.bottom = this.boundsRect.top + newHeight;
            } else if (this.handle == 3) {
                this.boundsRect.left = this.boundsRect.right - newWidth;
                this.boundsRect.bottom = this.boundsRect.top + newHeight;
            }
        }

        /**
         * Applies only the part of the drag not yet applied, so repeated calls with the same total
         * move nothing; the box is then placed at the start box plus the total drag.
         */
        private void moveLayers() {
            if (this.layers != null) {
                float dx = this.dragDx - this.lastDx;
                float dy = this.dragDy - this.lastDy;
                this.lastDx = this.dragDx;
                this.lastDy = this.dragDy;

                for (PhotoItem e : this.layers) {
                    if (!e.isSelected()) {
                        continue;
                    }
                    e.offsetBounds(dx, dy);
                }

                this.boundsRect.set(this.startBounds2.left + this.dragDx, this.startBounds2.top + this.dragDy, this.startBounds2.right + this.dragDx, this.startBounds2.bottom + this.dragDy);
            }
        }
    }
}
