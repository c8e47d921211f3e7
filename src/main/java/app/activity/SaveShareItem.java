package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.provider.LShareProvider;
import base.settings.SettingsStore;
import app.res.LocaleManager;
import lib.file.Errno;
import lib.file.FileUtils;
import app.log.LogHelper;
import app.storage.StorageUtils;

import com.guru.rummy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import lib.exception.LException;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LAutoFitGridLayoutManager;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

/**
 * Share action for the exported image. The user picks a target app from a reorderable grid, then
 * the image is saved, copied into a share directory and sent through a content URI.
 */
public class SaveShareItem extends ImageExporter {
    private Intent shareIntent;
    private String targetLabel;
    private String fileName;

    /**
     * Constructor for the item
     *
     * @param context Context of the app
     */
    public SaveShareItem(Context context) {
        super(context, 354, R.drawable.save_share);
    }

    @Override
    public void execute() {
        // Gathers ACTION_SEND targets first, then ACTION_ATTACH_DATA targets. One app can appear
        // twice, once per action; toKey keeps the two apart by the action suffix.
        String mime = getMimeType();
        final List<ShareTarget> targets = new ArrayList<>();

        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(mime);
            collectTargets(targets, sendIntent);

            Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            attachIntent.setType(mime);
            collectTargets(targets, attachIntent);
        } catch (Throwable e) {
            e.printStackTrace();
            shareFallback();
            return;
        }

        // Only apps other than this one are counted, so an empty list means nothing else can take
        // this MIME type.
        if (targets.size() <= 0) {
            ErrorDialog.show(getContext(), 19, null, null);
            return;
        }

        Context context = getContext();
        final MessageDialog dialog = new MessageDialog(context);
        int spacing = LocaleManager.dpToPx(context, 8);
        final LinearLayout.LayoutParams wrap
                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout colOuter = new LinearLayout(context);
        colOuter.setOrientation(LinearLayout.VERTICAL);
        colOuter.setGravity(Gravity.CENTER_HORIZONTAL);

        final String callbackName = getCallbackName();
        // Starts from the callback name if there is one, else the source file's name. Only the
        // base part is editable; the extension is shown separately by txtExt and appended when
        // sharing.
        String[] nameParts = StorageUtils.splitExtension(callbackName != null ? callbackName : StorageUtils.getFileName(getDisplayName()));

        final LinearLayout rowName = new LinearLayout(context);
        rowName.setPadding(0, spacing, 0, 0);
        rowName.setOrientation(LinearLayout.HORIZONTAL);

        TextView labelName = ViewUtils.newStartAlignedTextView(context);
        labelName.setText(LocaleManager.getString2(context, 75));
        rowName.addView(labelName);

        final EditText edtName = ViewUtils.newPlainCompatView(context);
        edtName.setText(nameParts[0]);
        edtName.setSingleLine(true);
        edtName.setInputType(InputType.TYPE_CLASS_TEXT);
        edtName.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        LinearLayout.LayoutParams loNamePam
                = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        loNamePam.leftMargin = LocaleManager.dpToPx(context, 4);
        loNamePam.rightMargin = loNamePam.leftMargin;
        rowName.addView(edtName, loNamePam);

        TextView txtExt = ViewUtils.newStartAlignedTextView(context);
        txtExt.setText(getFormatName());
        rowName.addView(txtExt);

        // The adapter sorts and reorders this same list in place, so afterwards targets and the
        // adapter's items are one list.
        final ShareTargetAdapter adapter = new ShareTargetAdapter(targets);
        final int cardWidth = LocaleManager.dpToPx(context, 80);
        final RecyclerView resList = ViewUtils.newVerticalRecyclerView(context);
        // The column count adapts to the width so that each card gets about 80dp.
        resList.setLayoutManager(new LAutoFitGridLayoutManager(context, cardWidth));
        resList.setAdapter(adapter);
        adapter.attachToRecyclerView(resList);

        adapter.setItemClickListener(new ShareTargetAdapter.OnTargetSelectedListener() {
            @Override
            public void onTargetSelected(ShareTarget target) {
                // Dismissing fires the dismiss callback, which empties the shared list. The
                // selected target stays usable because it is held by this parameter, not read back
                // from the list.
                dialog.dismiss();
                shareIntent = new Intent(target.action);
                shareIntent.setType(mime);
                shareIntent.setClassName(target.packageName, target.className);
                // NEW_DOCUMENT opens the receiving activity as its own recents entry. The
                // read-grant flag lets the receiver open the content URI without a permission of
                // its own.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                targetLabel = target.label;
                // The name is trimmed and sanitized here, at selection time, so later edits to the
                // field have no effect on this share.
                fileName = StorageUtils.sanitizeName(edtName.getText().toString().trim(), getFormatName().length());
                reportError(fileName + getFormatName());
                runShare();
            }
        });

        final int buttonWidth = LocaleManager.dpToPx(context, 80);
        final LinearLayout rowSort = new LinearLayout(context);
        rowSort.setOrientation(LinearLayout.HORIZONTAL);
        rowSort.setGravity(GravityCompat.END);
        colOuter.addView(rowSort, wrap);

        final LinearLayout rowSortCmd = new LinearLayout(context);
        rowSortCmd.setOrientation(LinearLayout.VERTICAL);
        rowSortCmd.setVisibility(View.GONE);
        colOuter.addView(rowSortCmd, wrap);

        ImageButton btnSort = ViewUtils.newPlainCompatViewH(context);
        btnSort.setMinimumWidth(buttonWidth);
        btnSort.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_sort));
        rowSort.addView(btnSort);

        // Entering sort mode snapshots the current order so that Close can restore it. The name
        // row is hidden while sorting.
        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rowSort.setVisibility(View.GONE);
                rowSortCmd.setVisibility(View.VISIBLE);
                rowName.setVisibility(View.GONE);
                adapter.setDragEnabled(true);
                adapter.backupItems();
            }
        });

        final LinearLayout rowBtns = new LinearLayout(context);
        rowBtns.setOrientation(LinearLayout.HORIZONTAL);
        rowBtns.setGravity(GravityCompat.END);
        rowSortCmd.addView(rowBtns, wrap);

        ImageButton btnClose = ViewUtils.newPlainCompatViewH(context);
        btnClose.setMinimumWidth(buttonWidth);
        btnClose.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_close));
        androidx.appcompat.widget.TooltipCompat.setTooltipText(btnClose, LocaleManager.getString2(context, 47));
        // Close leaves sort mode and discards the moves by restoring the snapshot. Nothing is
        // persisted.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rowSort.setVisibility(View.VISIBLE);
                rowSortCmd.setVisibility(View.GONE);
                rowName.setVisibility(View.VISIBLE);
                adapter.setDragEnabled(false);
                adapter.restoreBackup();
            }
        });
        rowBtns.addView(btnClose);

        ImageButton btnReset = ViewUtils.newPlainCompatViewH(context);
        btnReset.setMinimumWidth(buttonWidth);
        btnReset.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_reset));
        androidx.appcompat.widget.TooltipCompat.setTooltipText(btnReset, LocaleManager.getString2(context, 53));
        btnReset.setOnClickListener(new ShareOrderResetClickListener(this, context, rowSort, rowSortCmd, rowName, adapter));
        rowBtns.addView(btnReset);

        ImageButton btnApply = ViewUtils.newPlainCompatViewH(context);
        btnApply.setMinimumWidth(buttonWidth);
        btnApply.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_apply));
        androidx.appcompat.widget.TooltipCompat.setTooltipText(btnApply, LocaleManager.getString2(context, 49));
        // Apply keeps the on-screen order and saves it as the preferred order.
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rowSort.setVisibility(View.VISIBLE);
                rowSortCmd.setVisibility(View.GONE);
                rowName.setVisibility(View.VISIBLE);
                adapter.setDragEnabled(false);
                adapter.persistOrder();
            }
        });
        rowBtns.addView(btnApply);

        TextView txtMoveTip = ViewUtils.newStartAlignedTextView(context);
        txtMoveTip.setText(LocaleManager.getString2(context, 174));
        txtMoveTip.setPadding(0, spacing, 0, 0);
        rowSortCmd.addView(txtMoveTip);

        ImageView imgSepH = ViewUtils.newPlainCompatViewI(context);
        imgSepH.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.common_mask_medium));
        LinearLayout.LayoutParams loHSepPam
                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LocaleManager.dpToPx(context, 1));
        loHSepPam.topMargin = spacing;
        loHSepPam.bottomMargin = spacing;
        colOuter.addView(imgSepH, loHSepPam);

        // The list is the only child with weight, so it takes the space left between the separator
        // and the name row.
        colOuter.addView(resList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        colOuter.addView(rowName, wrap);

        String cmdCancel = LocaleManager.getString2(context, 47);
        dialog.setButtonLabel(1, cmdCancel);
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog dialog) {
                // Runs on every dismissal, including after a target is chosen, so the adapter
                // holds no targets once the dialog closes.
                adapter.clearItems();
            }
        });

        dialog.setCustomView(colOuter);
        dialog.setLandscapeSize(90, 0);
        dialog.show();
    }

    /**
     * Queries the PackageManager for apps that can handle the given
     * {@code actionIntent} and adds them to the provided {@code targets} list,
     * excluding the app's own package.
     *
     * @param targets     The list to populate with discovered {@link ShareTarget} instances.
     * @param actionIntent    The intent to query (e.g. {@link Intent#ACTION_SEND}).
     */
    private void collectTargets(List<ShareTarget> targets, Intent actionIntent) {
        String ownPackage = getContext().getPackageName();
        PackageManager pm = getContext().getPackageManager();

        List<ResolveInfo> resolved = pm.queryIntentActivities(actionIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved.isEmpty())
            return;
        for (ResolveInfo resInfo : resolved) {
            String pkg = resInfo.activityInfo.packageName;
            if (pkg != null && !pkg.equals(ownPackage)) {
                String className = resInfo.activityInfo.name;
                CharSequence labelSeq = resInfo.loadLabel(pm);
                // A missing label becomes "", so LabelComparator never sees a null label.
                String label = labelSeq != null ? labelSeq.toString() : "";
                Drawable icon = resInfo.loadIcon(pm);
                ShareTarget target = new ShareTarget(label, icon, pkg, className, actionIntent.getAction());
                targets.add(target);
            }
        }

    }

    /**
     * Immutable data class representing a share target app. Encapsulates the
     * display label, icon, and the component information needed to launch the
     * target.
     */
    private static class ShareTarget {
        public final String action;
        public final String className;
        public final Drawable icon;
        public final String label;
        public final String packageName;

        /**
         * Constructs a new share target with all the information needed both for
         * display and for later launching via an explicit component intent.
         *
         * @param label       Human-readable app label (e.g. "Gmail").
         * @param icon        The app's icon {@link Drawable}.
         * @param packageName The target app's package name.
         * @param className   The activity class name of the target.
         * @param action      The intent action (e.g. {@link Intent#ACTION_SEND}).
         */
        public ShareTarget(String label, Drawable icon, String packageName, String className, String action) {
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.className = className;
            this.action = action;
        }

        /**
         * Generate a unique string identifying this target, used as the key
         * in the stored share target order.
         *
         * @return Key string in the format {@code "packageName:className:shortAction"}.
         */
        public String toKey() {
            String sa = action.equals(Intent.ACTION_SEND) ? "S"
                    : (action.equals(Intent.ACTION_ATTACH_DATA) ? "A" : action);
            return packageName + ":" + className + ":" + sa;
        }

        /** @return The target app's label, used as the list item's text. */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Comparator that sorts {@link ShareTarget} instances alphabetically by
     * their {@link ShareTarget#label}.
     */
    private static class LabelComparator implements Comparator<ShareTarget> {
        /**
         * String.compareTo is case-sensitive and compares by UTF-16 code unit, so "Zeta" sorts
         * before "alpha".
         */
        @Override
        public int compare(ShareTarget left, ShareTarget right) {
            return left.label.compareTo(right.label);
        }
    }

    /**
     * RecyclerView adapter that displays a grid of share target apps and
     * supports drag-and-drop reordering. The ordering is persisted in
     * {@link SettingsStore} so that the user's preferred arrangement is
     * remembered between sessions.
     */

    static class ShareTargetAdapter extends TouchAwareAdapter<ShareTargetAdapter.TargetViewHolder> {
        private OnTargetSelectedListener itemClickListener;
        private List<ShareTarget> items;
        private List<ShareTarget> backupItems;

        /**
         * Constructs the adapter, sorts targets alphabetically, and then
         * applies any previously stored ordering from preferences. Targets
         * that are not in the stored order are appended at the end.
         *
         * @param list The mutable list of discovered {@link ShareTarget}s.
         */
        public ShareTargetAdapter(List<ShareTarget> list) {
            // Keys in the stored order go first, in stored order; the remaining targets follow
            // alphabetically. Example: sorted [Alpha, Beta, Gamma] with stored
            // "keyGamma,keyAlpha," gives [Gamma, Alpha, Beta]. A stored key with no matching app
            // is skipped.
            items = list;

            Collections.sort(items, new LabelComparator());

            String sortedList = SettingsStore.getInstance().getString("Home.Save.Share.Order", "");
            String[] sortedCsv = sortedList.split(",");
            if (sortedCsv.length <= 0)
                return;

            // If two targets share a key, the map keeps only the later index. The earlier target
            // is then placed among the remaining targets.
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            int i, l = items.size();
            for (i = 0; i < l; i++)
                map.put(items.get(i).toKey(), i);
            LinkedList<ShareTarget> mylist = new LinkedList<ShareTarget>();
            Integer pos;
            ShareTarget actionItem;
            for (String key : sortedCsv) {
                pos = map.get(key);
                // A slot is nulled once taken, so a key repeated in the stored string adds its
                // target only once.
                if (pos != null && (actionItem = items.get(pos)) != null) {
                    mylist.add(actionItem);
                    items.set(pos, null);
                }
            }
            for (ShareTarget remainItem : items) {
                if (remainItem != null) {
                    mylist.add(remainItem);
                }
            }

            items.clear();
            items.addAll(mylist);
            mylist.clear();
        }

        /**
         * Copies the current order so restoreBackup can undo drag moves. The backup list is
         * created on first use and reused afterwards.
         */
        public void backupItems() {
            if (backupItems == null) {
                backupItems = new LinkedList<ShareTarget>();
            }
            backupItems.clear();
            backupItems.addAll(items);
        }

        /**
         * Writes one key per target, each followed by a comma, e.g. "a:b:S,c:d:A,". String.split
         * drops the trailing empty piece when the order is read back.
         */
        public void persistOrder() {
            backupItems.clear();
            StringBuilder sb = new StringBuilder();
            for (ShareTarget item : items) {
                sb.append(item.toKey());
                sb.append(",");
            }
            SettingsStore.getInstance().putString("Home.Save.Share.Order", sb.toString());
        }

        public void clearItems() {
            items.clear();
            if (backupItems != null)
                backupItems.clear();
        }

        /**
         * An empty stored order matches no key, so the next dialog shows the alphabetical order.
         */
        public void resetOrder() {
            backupItems.clear();
            Collections.sort(items, new LabelComparator());
            notifyDataSetChanged();

            SettingsStore.getInstance().putString("Home.Save.Share.Order", "");
        }

        /**
         * Puts back the order saved by backupItems and clears the snapshot.
         */
        public void restoreBackup() {
            items.clear();
            items.addAll(backupItems);
            backupItems.clear();
            notifyDataSetChanged();
        }

        /** Sets the listener to be notified when the user taps a target app. */
        public void setItemClickListener(OnTargetSelectedListener listener) {
            this.itemClickListener = listener;
        }

        /**
         * Creates a vertical item view: the label with the icon as a top
         * compound drawable, followed by a drag handle.
         */
        @Override
        public TargetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            LinearLayout v = new LinearLayout(context);
            v.setOrientation(LinearLayout.VERTICAL);
            v.setBackgroundResource(R.drawable.widget_item_bg);
            int spacing = LocaleManager.dpToPx(context, 2);
            RecyclerView.LayoutParams iLp
                    = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            iLp.leftMargin = spacing;
            iLp.rightMargin = spacing;
            iLp.bottomMargin = LocaleManager.dpToPx(context, 8);
            v.setLayoutParams(iLp);
            final TextView label = ViewUtils.newGravityTextView(context, Gravity.CENTER_HORIZONTAL);
            label.setMaxLines(2);
            label.setLines(2);
            ViewUtils.setTextSizeRes(label, R.dimen.base_text_small_size);
            spacing = LocaleManager.dpToPx(context, 4);
            label.setPadding(spacing, spacing, spacing, spacing);
            label.setCompoundDrawablePadding(LocaleManager.dpToPx(context, 4));
            v.addView(label);
            final androidx.appcompat.widget.AppCompatImageView iconView = ViewUtils.newPlainCompatViewI(context);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            iconView.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.common_dnd_handle_bg));
            iconView.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_move_handle));
            int minButtonHeight = ViewUtils.getMinimumButtonHeight(context);
            v.addView(iconView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minButtonHeight));
            TargetViewHolder vh = new TargetViewHolder(v, label, iconView);
            // The icon view passed here is the drag handle that starts a drag.
            bindListeners(vh, true, false, iconView);
            return vh;
        }

        /** Binds the target's label and icon (scaled to 48dp) to the card's views. */
        @Override
        public void onBindViewHolder(TargetViewHolder holder, int position) {
            ShareTarget target = items.get(position);

            Context context = holder.label.getContext();
            holder.label.setText(target.label);
            // Force resize to 48dp
            int iH = LocaleManager.dpToPx(context, 48);
            target.icon.setBounds(0, 0, iH, iH);
            holder.label.setCompoundDrawables(null, target.icon, null, null);
            // The handle shows only in sort mode, so that setDragEnabled's full refresh can switch
            // every card.
            holder.handle.setVisibility(isDragEnabled() ? View.VISIBLE : View.GONE);
        }

        /** @return The total number of share targets in the adapter. */
        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * ViewHolder that caches references to the share target card's sub-views:
         * the label TextView (with icon as compound drawable) and the drag
         * handle ImageView.
         */
        public static class TargetViewHolder extends ItemViewHolder {
            public final TextView label;
            public final ImageView handle;

            public TargetViewHolder(View v, TextView label, ImageView handle) {
                super(v);
                this.label = label;
                this.handle = handle;
            }

            /**
             * Called when the item is not being dragged; clears any highlight.
             */
            @Override
            public void onItemClear() {
                itemView.setBackgroundResource(R.drawable.widget_item_bg);
            }

            /** Called when this item is the one being dragged; applies highlight. */
            @Override
            public void onItemSelected() {
                itemView.setBackgroundColor(LocaleManager.getColorCompat(this.itemView.getContext(), R.color.common_dnd_bg));
            }
        }

        /**
         * Callback interface fired when the user taps a share target card.
         * Implemented by the share dialog.
         */
        public interface OnTargetSelectedListener {
            void onTargetSelected(ShareTarget target);
        }

        /**
         * Fired when the user taps on a share target card. Skips navigation when
         * drag-mode is active (the user is reordering, not selecting).
         *
         * @param position The absolute adapter position.
         * @param h        The ViewHolder for the tapped card.
         */
        @Override
        public void onItemClick(int position, TargetViewHolder h){
            // In sort mode a tap must not start a share.
            if (isDragEnabled())
                return;

            if (itemClickListener != null) {
                // Exceptions thrown while starting the share are printed and go no further than
                // this tap.
                try {
                    itemClickListener.onTargetSelected(items.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Toggles drag-mode and refreshes all cards so the drag handles
         * are shown or hidden.
         */
        @Override
        public void setDragEnabled(boolean enabled) {
            // Every bound card must be refreshed to show or hide its handle.
            super.setDragEnabled(enabled);
            notifyDataSetChanged();
        }

        /**
         * Moves an item within the list and notifies the adapter of the
         * position change.
         *
         * @param fromPosition Source index.
         * @param toPosition   Destination index.
         * @return {@code true} (the swap is always valid).
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Successive swaps shift the items in between by one place, as notifyItemMoved
            // expects. Example: moving 0 to 3 in [A, B, C, D] gives [B, C, D, A], not the plain
            // swap [D, B, C, A].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++)
                    Collections.swap(items, i, i + 1);
            } else {
                for (int i = fromPosition; i > toPosition; i--)
                    Collections.swap(items, i, i - 1);
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
    }

    /**
     * Saves the image, copies it to a share directory and starts the share
     * intent with the resulting content URI.
     */
    private void saveAndShare() {
        // Runs inside the LoadingDialog after a target has been chosen, so shareIntent,
        // targetLabel and fileName are already set.
        LogHelper.info(this, "Save.Share");
        String tmpFile;
        try {
            tmpFile = saveBitmap();
        } catch (LException e) {
            e.printStackTrace();
            ErrorDialog.show(getContext(),
                    372, e.describe(getContext()), e);
            return;
        }

        Uri uri;
        try {
            String dir;
            // Tries the external files "share" directory first. An unwritable directory, or a
            // failed copy, falls through to the internal files directory under the "i-share"
            // prefix.
            dir = StorageUtils.getExternalFilesDirPath(getContext(), "share", null, true);
            if (!(new File(dir).canWrite()))
                throw new LException("canWrite", dir, Errno.EPERM);
            uri = createShareUri("e-share", tmpFile, dir);
        } catch (LException ee) {
            try {
                uri = createShareUri("i-share", tmpFile,
                        StorageUtils.getFilesDirPath(getContext(), "share", null, true));
            } catch (LException e) {
                e.printStackTrace();
                ErrorDialog.show(getContext(),
                        372, e.describe(getContext()), e);
                return;
            }
        }

        if (uri == null) {
            ErrorDialog.show(getContext(), 372, null, null);
            return;
        }
        LogHelper.info(this, "Save.Share: uri=" + uri);

        // ATTACH_DATA takes the image as the intent data with a "mimeType" extra. SEND takes it as
        // EXTRA_STREAM.
        if (Intent.ACTION_ATTACH_DATA.equals(shareIntent.getAction())) {
            shareIntent.setData(uri);
            shareIntent.putExtra("mimeType", getMimeType());
        } else
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivityFor(shareIntent, targetLabel);
    }

    /**
     * Used when target lookup fails. The intent has no component, so the platform chooses the
     * handler, and no label is passed. The file name comes from the default name with no user
     * edit.
     */
    private void shareFallback() {
        String savFileName = getCallbackName();
        String[] fileParts = StorageUtils.splitExtension(savFileName != null ? savFileName : StorageUtils.getFileName(getDisplayName()));

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getMimeType());
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        targetLabel = null;
        fileName = StorageUtils.sanitizeName(fileParts[0], getFormatName().length());
        reportError(fileName + getFormatName());
        runShare();
    }

    /**
     * Signals that the save-and-share operation has begun, then runs the
     * actual share inside a {@link LoadingDialog}.
     */
    private void runShare() {
        // notifyFinished is called before the loading dialog starts the save and share.
        notifyFinished();
        new LoadingDialog(getContext()).runWithDelay(new Runnable() {
            @Override
            public void run() {
                saveAndShare();
                // Runs after saveAndShare, which has already copied the temp file into the share
                // directory (or returned early on failure), so the shared URI never points at the
                // temp file.
                deleteTempFile();
            }
        });
    }

    /**
     * Creates a content:// share URI from a temporary file by first copying
     * it to a cleared share directory, then generating a LShareProvider
     * content URI.
     *
     * @param prefix        Tag prefix for the content URI (e.g. "e-share").
     * @param tempFilePath  Path to the temporary bitmap file.
     * @param shareFilesDir Directory to use for share files.
     * @return The content URI for the share file.
     * @throws LException if the file copy fails.
     */
    private Uri createShareUri(String prefix, String tempFilePath, String shareFilesDir) throws LException {
        // The directory is emptied first, so it holds only the latest share file.
        StorageUtils.clearDirectory(shareFilesDir);
        String fileid = StorageUtils.getFileName(fileName).trim();
        // A blank name still needs a usable file name, so "noname" is used, giving e.g. "noname"
        // plus the format extension.
        if (fileid.length() <= 0)
            fileid = "noname";
        String shareName = fileid + getFormatName();
        FileUtils.copyFile(tempFilePath, shareFilesDir + "/" + shareName);
        // The current time goes into the URI, so each share produces a different URI even when the
        // file name repeats.
        return LShareProvider.buildUri(prefix, System.currentTimeMillis(), shareName);
    }
}
