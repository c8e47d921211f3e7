/*
 * Picks a base storage folder and hands it to a SelectionListener. On Android 8 and later, or when
 * no extra external volumes are listed, the common external path is delivered at once with no UI.
 * Otherwise a popup above the anchor lists the common path first and then each volume with its
 * name, and tapping a row dismisses the popup and delivers that row's path.
 */
package app.activity;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import java.util.ArrayList;

import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.storage.StorageUtils;

public class StorageChooser {
    public interface SelectionListener {
        void onSelected(String path);
    }

    public static void showPathPopup(final Context c, final View anchor, final SelectionListener listener) {
        final String common = StorageUtils.getExternalPath(null);

        // check for multiple external storage
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // from Android 8 on, always use the common external path
            listener.onSelected(common);
            return;
        }

        ArrayList<StorageHelper.StorageVolumeInfo> paths = StorageHelper.listExternalVolumes(c);
        if(paths.size() > 0) {
            ArrayList<String> items = new ArrayList<>(), names = new ArrayList<>();

            // The common path comes first with a null name, so its row shows the bare path; items
            // and names stay index-aligned.
            items.add(common);
            names.add(null);

            for(StorageHelper.StorageVolumeInfo sv : paths) {
                items.add(sv.path);
                names.add(sv.name);
            }

            final OverflowPopup popup = new OverflowPopup(c);

            int pad = LocaleManager.dpToPx(c, 16);

            LinearLayout container = new LinearLayout(c);
            container.setOrientation(LinearLayout.VERTICAL);
            // The popup is at least as wide as the anchor it is shown above.
            container.setMinimumWidth(anchor.getWidth());

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismissPopup();
                    Object obj = view.getTag();
                    // The tag holds the raw path, while the visible title may carry the volume
                    // name; the listener receives only the path.
                    if (obj instanceof String) {
                        String path = (String) obj;
                        listener.onSelected(path);
                    }
                }
            };

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.getDimensionSize(c, R.dimen.widget_list_item_height));

            for (int i = 0, size = items.size(); i < size; i++) {
                String path = items.get(i);
                String name = names.get(i);

                String title;
                // A volume at "/storage/X" named "SD card" is titled "/storage/X (SD card)".
                if (name != null)
                    title = path + " (" + name + ")";
                else
                    title = path;

                TextView tv = ViewUtils.newGravityTextView(c, Gravity.CENTER_VERTICAL);
                tv.setTag(path); // save real path to tag
                tv.setSingleLine(true);
                // Long paths are cut in the middle so that both the root and the final folder stay
                // visible on one line.
                tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                tv.setText(title);
                tv.setBackgroundResource(R.drawable.widget_item_bg);
                tv.setPadding(pad, 0, pad, 0);
                tv.setOnClickListener(clickListener);

                container.addView(tv, lp);
            }

            popup.setContentView(container);
            popup.showAbove(anchor);

        } else
            listener.onSelected(common);
    }
}
