/*
 * Lists the other apps whose activities can handle a gallery intent, as a RecyclerView adapter.
 * queryApps asks PackageManager for matches, skips this app's own package, and sets aside the last
 * used app (read from a settings string) as mSelectedApp instead of listing it; the remaining apps
 * are sorted by label. A click on a row notifies the listener and saves that app as last used, and
 * createSelectedView builds a separate row for the remembered app.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import base.settings.SettingsStore;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class GalleryAppsAdapter extends TouchAwareAdapter<GalleryAppsAdapter.AppViewHolder> {

	/**
	 * The label view shows both the app name and its icon, as a left compound drawable.
	 */
	public static class AppViewHolder extends TouchAwareAdapter.ItemViewHolder {
		public final TextView label;

		public AppViewHolder(View iv, TextView label) {
			super(iv);
			this.label = label;
		}
	}

	public interface OnAppSelectedListener {
		public void onAppSelected(String packageName, String activityName);
	}

	private static class AppInfo {
		public final String label;
		public final Drawable icon;
		public final String packageName;
		public final String activityName;

		public AppInfo(String label, Drawable icon, String packageName, String activityName) {
			this.label = label;
			this.icon = icon;
			this.packageName = packageName;
			this.activityName = activityName;
		}

		/**
		 * The "package:activity" key is the form compared against the first field of the saved
		 * setting.
		 */
		public String getKey() {
			return packageName + ":" + activityName;
		}
	}

	/**
	 * Plain String order, so case-sensitive; labels are never null because queryApps substitutes
	 * "".
	 */
	private static class LabelComparator implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			return lhs.label.compareTo(rhs.label);
		}
	}

	private ArrayList<AppInfo> mApps = new ArrayList<AppInfo>();
	private OnAppSelectedListener mListener;
	private AppInfo mSelectedApp = null;

	/**
	 * Only empties the list; it does not notify observers or change the remembered app.
	 */
	public void clear() {
		mApps.clear();
	}

	public int queryApps(Context context, Intent galleryIntent) {
		// get last used app from settings

		String lastInfoStr = SettingsStore.getInstance().getString("ImagePicker.GalleryApps.LastUsedApp", "");
		// Splits on a literal '|'. A value is accepted only with at least three fields:
		// "pkg:act|0|Photos" gives key "pkg:act", while the empty default splits to one field and
		// yields null.
		String[] lastInfo = lastInfoStr.split("\\|");

		String lastUsedApp = lastInfo.length >= 3 ? lastInfo[0] : null;

		// query apps

		ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
		AppInfo lastUsedAppInfo = null;

		try {
			String selfPackageName = context.getPackageName();

			PackageManager pm = context.getPackageManager();

			List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(galleryIntent, PackageManager.MATCH_DEFAULT_ONLY);

			if (!resolveInfoList.isEmpty()) {
				// Bounds are set here because setCompoundDrawables draws with the drawable's own
				// bounds, making every icon 36dp square.
				int iconSize = LocaleManager.dpToPx(context, 36);

				for (ResolveInfo info : resolveInfoList) {
					String packageName = info.activityInfo.packageName;

					if (packageName != null && !packageName.equals(selfPackageName)) {
						String activityName = info.activityInfo.name;
						CharSequence label = info.loadLabel(pm);
						Drawable icon = info.loadIcon(pm);
						if (icon != null) {
							icon.setBounds(0, 0, iconSize, iconSize);
						}

						AppInfo appInfo = new AppInfo(label != null ? label.toString() : "",
								icon, packageName, activityName);

						// Only the first entry matching the saved key is held out of the list; any
						// later entry with the same key is listed normally.
						if (lastUsedAppInfo == null && lastUsedApp != null && lastUsedApp.equals(appInfo.getKey())) {
							lastUsedAppInfo = appInfo;
						} else {
							appInfos.add(appInfo);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure while querying is printed, and the apps collected before it are still
			// used.
			e.printStackTrace();
		}

		Collections.sort(appInfos, new LabelComparator());

		// Replaced even when no match was found, so a stale remembered app is dropped.
		mSelectedApp = lastUsedAppInfo;
		mApps.clear();
		mApps.addAll(appInfos);
		notifyDataSetChanged();

		// The count excludes the remembered app, which is not part of mApps.
		return mApps.size();
	}

	private AppViewHolder createItemView(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		int padding = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal_small);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundResource(R.drawable.widget_item_bg);

		RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lp);

		TextView label = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
		label.setSingleLine(true);
		// Middle ellipsis keeps both the start and the end of long app names visible.
		label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		label.setCompoundDrawablePadding(LocaleManager.dpToPx(context, 8));
		layout.addView(label);

		return new AppViewHolder(layout, label);
	}

	@Override
	public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		AppViewHolder viewHolder = createItemView(context);
		bindListeners(viewHolder, true, false, null);
		return viewHolder;
	}

	public void setListener(OnAppSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public void onBindViewHolder(AppViewHolder holder, int position) {
		AppInfo appInfo = mApps.get(position);
		holder.label.setText(appInfo.label);
		holder.label.setCompoundDrawables(appInfo.icon, null, null, null);
	}

	@Override
	public int getItemCount() {
		return mApps.size();
	}

	@Override
	public void onItemClick(int position, AppViewHolder holder) {
		// With no listener set, a click neither notifies anyone nor saves the app.
		if (mListener != null) {
			AppInfo appInfo = null;
			// appInfo is assigned before the listener call, so an app is still saved even if the
			// listener throws; it stays null only when the position lookup fails.
			try {
				appInfo = mApps.get(position);
				mListener.onAppSelected(appInfo.packageName, appInfo.activityName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// save new app

			if ((appInfo != null) && (appInfo != mSelectedApp)) {
				mSelectedApp = appInfo;

				String label = appInfo.label.trim();
				if (label.isEmpty()) {
					label = "?";
				}
				label = label.replace('|', ' ');
				String info = appInfo.getKey() + "|0|" + label;
				SettingsStore.getInstance().putString("ImagePicker.GalleryApps.LastUsedApp", info);
			}
		}
	}

	/**
	 * Returns null when no app is remembered. Clicking the returned row notifies the listener but
	 * does not update the saved setting.
	 */
	public View createSelectedView(Context context) {
		if (mSelectedApp == null) {
			return null;
		}

		AppViewHolder viewHolder = createItemView(context);
		viewHolder.label.setText(mSelectedApp.label);
		viewHolder.label.setCompoundDrawables(mSelectedApp.icon, null, null, null);
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mListener.onAppSelected(mSelectedApp.packageName, mSelectedApp.activityName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		return viewHolder.itemView;
	}
}
