/*
 * Builds the edit popup for the selected drawing item and routes each choice. showEditMenu reads
 * the item from the EditTarget and fills an OverflowPopup with a rotate/align entry and six
 * entries whose enabled and checked states come from the item. Picking id 1000 opens
 * showRotateDialog, ids 5, 20 and 21 toggle the item directly and report through onItemAction, and
 * any other id opens showToolPopup. The dialog reads and writes comma-separated flag strings
 * through the target, and the tool popup hands row building to ElementEditor while forwarding
 * edits to the same target.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.drawing.PhotoItem;
import app.drawing.ShapeLayer;
import app.res.LocaleManager;
import lib.ui.widget.ColorPicker2;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.OverflowPopup.ItemClickListener;
import lib.ui.widget.OverflowPopup.MenuItem2;
import lib.ui.widget.ViewUtils;

import java.util.ArrayList;

/**
 * Holds no state: each call builds fresh popups and dialogs, and every change goes through the
 * item or the EditTarget passed in.
 */
public class HandleMenu {

    public interface EditTarget {
        PhotoItem getSelectedItem();
        void      onItemAction(PhotoItem item, int type);
        View      getAnchorView();

        /**
         * Must not return null, since showRotateDialog splits it unchecked; entries name rotate
         * options that are turned off, e.g. "rotate90,".
         */
        String getRotateFlags();

        void   setRotateFlags(String flags);

        /**
         * 1/zoom is passed to LocaleManager.toPixels in showToolPopup, so a zoom of 2 passes 0.5.
         */
        float  getZoom();

        /**
         * Unlike rotate flags, entries here name align options that are turned on, e.g.
         * "edge,center,"; it must not return null either.
         */
        String getAlignFlags();

        void   setAlignFlags(String flags);

    }

    /**
     * Returns without showing anything when no item is selected, so every handler below can use
     * item without a null check.
     */
    public static void showEditMenu(Context context, View anchor, EditTarget editTarget) {

        PhotoItem item = editTarget.getSelectedItem();
        if (item == null) {
            return;
        }

        OverflowPopup overflowPopup = new OverflowPopup(context);
        ArrayList<MenuItem2> menuItems = new ArrayList<>();

        // The rotate/align entry comes first, followed by a MenuItem2 built with no arguments.
        menuItems.add(new MenuItem2(1000, LocaleManager.getString2(context, 64)));
        menuItems.add(new MenuItem2());

        // nbMenuIds, nbMenuTitles, nbMenuEnabled and nbMenuSelected are parallel by index; adding
        // an entry means extending all four in the same order.
        int[] nbMenuIds = new int[]{4, 6, 5, 13, 20, 21};
        String[] nbMenuTitles = new String[6];
        String rotate = LocaleManager.getString2(context, 119)+" / "+LocaleManager.getString2(context, 146);
        nbMenuTitles[0] = rotate;
        nbMenuTitles[1] = LocaleManager.getString2(context, 129);
        // Non-short-circuit & evaluates both calls; string 167 is chosen only when the item is
        // editable and its ratio is locked, otherwise 166.
        nbMenuTitles[2] = LocaleManager.getString2(context, item.isEditable()&item.hasLockedRatio()?167:166);
        nbMenuTitles[3] = LocaleManager.getString2(context, 583);
        nbMenuTitles[4] = LocaleManager.getString2(context, 120)+" (" + LocaleManager.getString2(context, 121) + ")";
        nbMenuTitles[5] = LocaleManager.getString2(context, 120)+" (" + LocaleManager.getString2(context, 122) + ")";
        // Id 4 is always enabled; id 6 follows isRotatable, id 5 follows isEditable, and both flip
        // entries follow canEdit.
        boolean[] nbMenuEnabled = new boolean[]{true, item.isRotatable(), item.isEditable(), false, item.canEdit(), item.canEdit()};
        // Entry 3 (id 13) stays disabled unless the item is a ShapeLayer whose canEditPoints() returns
        // true.
        if (item instanceof ShapeLayer) {
            nbMenuEnabled[3] = ((ShapeLayer) item).canEditPoints();
        }
        // Checked states mirror the item's current ratio lock and flip values, so the toggles
        // below show as on or off.
        boolean[] nbMenuSelected = new boolean[]{false, false, item.hasLockedRatio(), false, item.isFlipX(), item.isFlipY()};
        for (int i = 0; i < nbMenuIds.length; i++) {
            int id = nbMenuIds[i];
            MenuItem2 menuItem = new MenuItem2(id, nbMenuTitles[i]);
            menuItem.setEnabled(nbMenuEnabled[i]);
            menuItem.setSelected(nbMenuSelected[i]);
            menuItems.add(menuItem);
        }

        overflowPopup.showList(
                menuItems.toArray(new MenuItem2[0]),
                new ItemClickListener() {
                    @Override
                    public void onItemClick(OverflowPopup overflowPopup, int type) {
                        // The guards repeat the enabled checks, so a disabled entry that still
                        // fires leaves the item unchanged and sends no action.
                        switch (type){
                            case 1000:
                                showRotateDialog(context, editTarget);
                                break;
                            case 5:
                                if(item.isEditable()==false) return;
                                // Passing the negated lock state toggles it: a locked item is
                                // unlocked and vice versa.
                                item.fitLockRatio(!item.hasLockedRatio());
                                editTarget.onItemAction(item, type);
                                break;
                            case 20:
                                if(item.canEdit()==false) return;
                                item.setFlipX(!item.isFlipX());
                                editTarget.onItemAction(item, type);
                                break;
                            case 21:
                                if(item.canEdit()==false) return;
                                item.setFlipY(!item.isFlipY());
                                editTarget.onItemAction(item, type);
                                break;
                            // Ids 4, 6 and 13 and any other id land here, and the id becomes the
                            // type that selects which property rows are built.
                            default:
                                showToolPopup(context, item, type, editTarget);
                                break;
                        }
                    }
                });
        overflowPopup.showBelow(anchor);
    }

    /**
     * Rotate options start checked and align options start unchecked, then the stored flags
     * override those defaults.
     */
    private static void showRotateDialog(Context context, EditTarget editTarget){
        final MessageDialog  dialog = new MessageDialog(context);
        final LinearLayout   layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final CheckBox rotate = ViewUtils.newStartCenteredView(context);
        rotate.setText(LocaleManager.getString2(context, 572));
        rotate.setChecked(true);
        layout.addView(rotate);
        final CheckBox rotate90 = ViewUtils.newStartCenteredView(context);
        rotate90.setText(LocaleManager.getString2(context, 573));
        rotate90.setChecked(true);
        layout.addView(rotate90);
        final CheckBox snapAngle = ViewUtils.newStartCenteredView(context);
        snapAngle.setText(LocaleManager.getString2(context, 575));
        snapAngle.setChecked(true);
        layout.addView(snapAngle);

        final CheckBox edge = ViewUtils.newStartCenteredView(context);
        edge.setText(LocaleManager.getString2(context, 577));
        edge.setChecked(false);
        layout.addView(edge);
        final CheckBox center = ViewUtils.newStartCenteredView(context);
        center.setText(LocaleManager.getString2(context, 578));
        center.setChecked(false);
        layout.addView(center);

        // listed rotate flags are the disabled options
        String rotateFlags = editTarget.getRotateFlags();
        // String.split drops trailing empty strings, so "rotate," yields just "rotate"; an empty
        // string yields one empty entry that matches nothing, leaving all defaults.
        String[] flagsArray = rotateFlags.split(",");
        for (int i = 0; i < flagsArray.length; i++) {
            String flag = flagsArray[i];
            if("rotate".equals(flag)){
                rotate.setChecked(false);
            }else if("rotate90".equals(flag)){
                rotate90.setChecked(false);
            }else if("snapAngle".equals(flag)){
                snapAngle.setChecked(false);
            }
        }
        // listed align flags are the enabled options
        String alignFlags = editTarget.getAlignFlags();
        flagsArray = alignFlags.split(",");
        for (int i = 0; i < flagsArray.length; i++) {
            String flag = flagsArray[i];
            if("edge".equals(flag)){
                edge.setChecked(true);
            }else if("center".equals(flag)){
                center.setChecked(true);
            }
        }

        // Only button 0 applies the checkboxes; any other button type just dismisses.
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int type) {
                if (type==0) {
                    // Flags are rebuilt in a fixed order with a trailing comma, e.g. unchecked
                    // rotate and snapAngle give "rotate,snapAngle,".
                    String flags = "";
                    if(rotate.isChecked()==false){
                        flags += "rotate,";
                    }
                    if(rotate90.isChecked()==false){
                        flags += "rotate90,";
                    }
                    if(snapAngle.isChecked()==false){
                        flags += "snapAngle,";
                    }
                    // The setter runs only when the rebuilt string differs from the one read; a
                    // stored value in another order or without the trailing comma counts as
                    // different and is rewritten.
                    if(flags.equals(rotateFlags)==false){
                        editTarget.setRotateFlags(flags);
                    }
                    // align flags
                    flags = "";
                    if(edge.isChecked()){
                        flags += "edge,";
                    }
                    if(center.isChecked()){
                        flags += "center,";
                    }
                    if(flags.equals(alignFlags)==false){
                        editTarget.setAlignFlags(flags);
                    }
                }
                // Runs for both buttons, so the dialog closes whether or not changes were applied.
                dialog.dismiss3();
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }

    /**
     * Shows ElementEditor's property rows for one menu type in a drop-down anchored to the
     * target's anchor view.
     */
    private static void showToolPopup(Context context, PhotoItem item, int type, EditTarget editTarget){
        // The unit is one pixel length scaled by the inverse zoom, so values stay the same size on
        // screen at any zoom.
        float unit = LocaleManager.toPixels(context, 1/editTarget.getZoom());
        View valueRoot = editTarget.getAnchorView();
        OverflowPopup overflowPopup = new OverflowPopup(context);
        // Wrapping the popup lets ElementEditor put its rows into this popup rather than opening
        // its own dialog.
        ElementEditor.DialogHolder dialogs = new ElementEditor.DialogHolder(overflowPopup);
        // Only onElementEditedAt reaches the target, passing the command along; the other
        // callbacks do nothing here.
        ElementEditor.FilterCallback dlgCallback = new ElementEditor.FilterCallback() {
            @Override
            public void onElementEdited(PhotoItem layer) {
            }

            @Override
            public void onElementEditedAt(PhotoItem layer, int command) {
                editTarget.onItemAction(layer, command);
            }

            @Override
            public void onPickerOpened(ColorPicker2 picker) {
            }

            @Override
            public void onPickerClosed() {
            }
        };
        // The rows are sized to the anchor view's width and built for the chosen type.
        ElementEditor.buildPropertyRows(context, dialogs, valueRoot.getWidth(), true, item, unit, type, dlgCallback, false);
        overflowPopup.setDismissListener(new OverflowPopup.DismissListener() {
            @Override
            public void onDismiss(OverflowPopup overflowPopup) {
                // Shape layers are refreshed once when the popup closes, after any edits made
                // through its rows.
                if(item instanceof ShapeLayer) {
                    ((ShapeLayer)item).onUpdate();
                }
            }
        });
        overflowPopup.showDropDown(valueRoot, 2, 33, 0, 0, false);
    }

}
