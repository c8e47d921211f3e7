/*
 * Lays one set of views out as a grid that can switch between two prebuilt arrangements. Group 0
 * is a horizontal row of vertical cells and group 1 a vertical column of horizontal cells. rebuild
 * creates both and pads the last cell with blank TextViews so every cell holds the same count.
 * arrangeCells moves the views into the chosen group, shows it and hides the other. It must run
 * after construction before anything appears, and setViews and setViewList repeat it with the last
 * orientation.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import lib.ui.widget.ViewUtils;

public class CellGrid extends FrameLayout {
    /**
     * Blank padding views for each group, or null when the views divide evenly.
     */
    private View[][] extraCells = new View[2][];
    private LinearLayout[] groupLayouts;
    private LinearLayout[][] cellLayouts;
    /**
     * Views per cell for group 0 and group 1, taken from x and y; a zero would divide by zero in
     * buildGroup.
     */
    private int[] counts = new int[2];
    /**
     * Number of cells in each group, rounded up from the view count.
     */
    private int[] cellCounts = new int[2];
    private View[] views;

    /**
     * Weight 1 makes cells share the group and views share a cell equally; this one instance is
     * reused for every addView.
     */
    private LinearLayout.LayoutParams cellParams =
            new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);

    /**
     * Last orientation passed to arrangeCells, reused when the views are replaced.
     */
    private boolean isLandscape = true;
    private boolean fillCellFirstPortrait = false;
    private boolean fillCellFirstLandscape = true;

    public CellGrid(Context context, View[] items, int x, int y) {
        super(context);
        views = items;

        groupLayouts = new LinearLayout[2];
        cellLayouts = new LinearLayout[2][];
        counts[0] = x;
        counts[1] = y;

        rebuild(context);
    }

    public CellGrid(Context context, List<View> items, int x, int y) {
        super(context);
        views = new View[items.size()];
        items.toArray(views);

        groupLayouts = new LinearLayout[2];
        cellLayouts = new LinearLayout[2][];
        counts[0] = x;
        counts[1] = y;

        rebuild(context);
    }

    public void setViews(View[] items) {
        views = items;
        rebuild(getContext());
        arrangeCells(isLandscape);
    }

    public View[] getViews() {
        return views;
    }

    public void setFillCellFirstLandscape(boolean fillCellFirstLandscape) {
        this.fillCellFirstLandscape = fillCellFirstLandscape;
    }

    public void setFillCellFirstPortrait(boolean fillCellFirstPortrait) {
        this.fillCellFirstPortrait = fillCellFirstPortrait;
    }

    public void setViewList(List<View> items) {
        views = new View[items.size()];
        items.toArray(views);

        rebuild(getContext());
        arrangeCells(isLandscape);
    }

    public void rebuild(Context context) {
        // Both groups and every cell are discarded and built again from the current views and
        // counts.
        removeAllViews();

        buildGroup(context, 0);
        buildGroup(context, 1);
    }

    private void buildGroup(Context context, int index) {
        // Worked case: 7 views with 3 per cell give 7 / 3 = 2 cells. The remainder raises that to
        // 3, and 3 * 3 - 7 = 2 blank views fill the gap.
        cellCounts[index] = views.length / counts[index];
        if (views.length % counts[index] != 0) {
            cellCounts[index]++;
            extraCells[index] = new View[(cellCounts[index] * counts[index]) - views.length];
            for (int i = 0; i < extraCells[index].length; i++) {
                extraCells[index][i] = new TextView(context);
            }
        } else {
            extraCells[index] = null;
        }

        groupLayouts[index] = new LinearLayout(context);
        groupLayouts[index].setOrientation(index == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        groupLayouts[index].setVisibility(View.GONE);
        addView(groupLayouts[index], new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        cellLayouts[index] = new LinearLayout[cellCounts[index]];

        // With one view per cell no inner layouts are made; every cell entry points at the group
        // itself, so views go straight into it.
        if (counts[index] == 1) {
            for (int i = 0; i < cellCounts[index]; i++) {
                cellLayouts[index][i] = groupLayouts[index];
            }
        } else {
            for (int i = 0; i < cellCounts[index]; i++) {
                cellLayouts[index][i] = new LinearLayout(context);
                cellLayouts[index][i].setOrientation(index == 0 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                groupLayouts[index].addView(cellLayouts[index][i], cellParams);
            }
        }
    }

    public void arrangeCells(boolean landscape) {
        isLandscape = landscape;
        int index = landscape ? 0 : 1;

        // Group 0 takes the portrait fill setting, group 1 the landscape one
        if (landscape) {
            if (fillCellFirstPortrait) {
                arrangeForFill(index, 0, views.length);
            } else {
                arrangeForRow(index, 0, views.length);
            }
        } else {
            if (fillCellFirstLandscape) {
                arrangeForFill(index, 0, views.length);
            } else {
                arrangeForRow(index, 0, views.length);
            }
        }

        groupLayouts[0].setVisibility(landscape ? View.VISIBLE : View.GONE);
        groupLayouts[1].setVisibility(landscape ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills one cell before the next, with position / per-cell count picking the cell. With 7
     * views and 3 per cell, views 0-2 go to cell 0, 3-5 to cell 1, and view 6 plus both blanks to
     * cell 2.
     */
    private void arrangeForFill(int index, int offset, int length) {
        int count = offset;
        for (int i = 0; i < length; i++) {
            cellLayouts[index][count / counts[index]].addView(ViewUtils.detachFromParent(views[i + offset]), cellParams);
            count++;
        }

        if (extraCells[index] != null)
            for (int i = 0; i < extraCells[index].length; i++) {
                cellLayouts[index][count / counts[index]].addView(ViewUtils.detachFromParent(extraCells[index][i]), cellParams);
                count++;
            }
    }

    /**
     * Deals views round-robin, with position % cell count picking the cell. With 7 views in 3
     * cells, cell 0 gets 0, 3 and 6; cell 1 gets 1, 4 and a blank; cell 2 gets 2, 5 and a blank.
     */
    private void arrangeForRow(int index, int offset, int length) {
        int groupCount = cellCounts[index];

        int count = offset;
        for (int i = 0; i < length; i++) {
            cellLayouts[index][count % groupCount].addView(ViewUtils.detachFromParent(views[i + offset]), cellParams);
            count++;
        }

        if (extraCells[index] != null) {
            for (int i = 0; i < extraCells[index].length; i++) {
                cellLayouts[index][count % groupCount].addView(ViewUtils.detachFromParent(extraCells[index][i]), cellParams);
                count++;
            }
        }
    }
}
