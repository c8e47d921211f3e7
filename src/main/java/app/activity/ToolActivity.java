/*
 * Shows a grid of tool icons with an ad banner below it, and tapping an icon starts the matching
 * tool activity. buildToolIcons gives each icon an index, and openTool maps that index to an
 * activity class, so the two lists must stay in step. updateIconSizes reads iconGrid, so it can
 * only run after buildToolIcons. It runs again whenever screen metrics change, to resize the icons
 * and rearrange the grid. The banner is paused, refreshed and destroyed along with the activity
 * lifecycle.
 */
package app.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.List;

import app.activity.imageoptions.CellGrid;
import app.storage.DisplayUtil;
import app.res.LocaleManager;
import app.ads.AdBannerView;

public class ToolActivity extends BaseActivity {
	
	/**
	 * Layout mode seen at the last icon resize; resizing is skipped while getLayoutMode keeps
	 * returning this value. It starts at -1, so the first call resizes unless getLayoutMode itself
	 * returns -1.
	 */
	private int lastLayoutMode = -1;
	private AdBannerView adBanner;
	private CellGrid iconGrid;
	
	@Override
	protected boolean shouldRequestPermissions() {
		return false;
	}
	
	@Override
	public List<MenuEntry> getMenuItems() {
		return NavMenu.getNavigationItems(this);
	}

	@Override
	public boolean onMenuItemSelected(int id) {
		return NavMenu.onNavigationItemClick(this, id);
	}

	private View buildToolIcons() {
		ArrayList<View> views = new ArrayList<>();
		// The third argument is the index openTool switches on; the first two choose the icon
		// drawable and the label passed to getString2.
		views.add(createToolIcon(R.drawable.tool_crop_puzzle, 266, 0));
		views.add(createToolIcon(R.drawable.tool_zip, 268, 1));
		views.add(createToolIcon(R.drawable.tool_pdf, 274, 2));
		views.add(createToolIcon(R.drawable.tool_gif, 287, 3));
		views.add(createToolIcon(R.drawable.tool_web, 286, 4));
		views.add(createToolIcon(R.drawable.tool_video, 291, 5));
		views.add(createToolIcon(R.drawable.tool_pdf_capture, 294, 6));
		views.add(createToolIcon(R.drawable.tool_compare, 295, 7));
		iconGrid = new CellGrid(this, views, 3, 3);
		return iconGrid;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout baseView = createBaseLayout();
		setTitleText(LocaleManager.getString2(this, 211));
		
		View mainView = buildToolIcons();
		baseView.addView(mainView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		adBanner = new AdBannerView(this);
		baseView.addView(adBanner, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Must run after buildToolIcons, because it reads iconGrid.
		updateIconSizes();
	}

	@Override
	protected void onDestroy() {
		// Banner lifecycle: destroyed here, paused in onPause, and its visibility refreshed in
		// onResume.
		adBanner.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		adBanner.pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applyFullScreen(AppSettings.isStatusBarShown());
		adBanner.updateVisibility();
	}

	/**
	 * Wraps the inflated icon_button layout in a centered vertical LinearLayout, and that wrapper
	 * receives the click. Duplicate parent state lets the inner image and text follow the
	 * wrapper's pressed state, so the ColorStateList tint changes while the icon is touched.
	 */
	private View createToolIcon(int iconRes, int iconNameRes, final int toolIndex) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout baseLayout = new LinearLayout(this);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setGravity(Gravity.CENTER);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View innerView = inflater.inflate(R.layout.icon_button, null);
		innerView.setDuplicateParentStateEnabled(true);
		baseLayout.addView(innerView, lp);
		
		ColorStateList csl = LocaleManager.getTintColorFromAttr(this, R.attr.myListActionColor);
		
		ImageView imageView = innerView.findViewById(R.id.image_view);
		imageView.setImageDrawable(LocaleManager.getTintedDrawable(this, iconRes, csl));
		
		TextView textView = innerView.findViewById(R.id.text_view);
		textView.setText(LocaleManager.getString2(this, iconNameRes));
		textView.setTextColor(csl);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openTool(toolIndex);
			}
		};
		baseLayout.setOnClickListener(onClickListener);
		return baseLayout;
	}

	/**
	 * Indices outside 0 to 7 start nothing.
	 */
	private void openTool(int index) {
		if(index == 0) {
			startActivity(new Intent(this, ToolCropPuzzleActivity.class));
		} else if(index == 1) {
			startActivity(new Intent(this, ToolZipActivity.class));
		} else if(index == 2) {
			startActivity(new Intent(this, ToolPdfActivity.class));
		} else if(index == 3) {
			startActivity(new Intent(this, ToolGifActivity.class));
		} else if(index == 4) {
			startActivity(new Intent(this, ToolWebCaptureActivity.class));
		} else if(index == 5) {
			startActivity(new Intent(this, ToolVideoCaptureActivity.class));
		} else if(index == 6) {
			startActivity(new Intent(this, ToolPdfCaptureActivity.class));
		} else if(index == 7) {
			startActivity(new Intent(this, ToolCompareActivity.class));
		}
	}

	/**
	 * Image sizes are reapplied only when the layout mode changes, and each image view's params
	 * are written only if they differ from the target size. The grid is rearranged for the current
	 * orientation on every call, even when no size changed.
	 */
	private void updateIconSizes() {
		int layoutMode = DisplayUtil.getLayoutMode(this);
		if(layoutMode != lastLayoutMode) {
			lastLayoutMode = layoutMode;
			int w = LocaleManager.getDimensionSize(this, R.dimen.icon_button_width);
			int h = LocaleManager.getDimensionSize(this, R.dimen.icon_button_height);
			View[] views = iconGrid.getViews();
			for(View view1 : views) {
				// Cells without an image_view child, or whose image has no layout params, are left
				// as they are.
				View imageView = view1.findViewById(R.id.image_view);
				if(imageView != null) {
					ViewGroup.LayoutParams lp = imageView.getLayoutParams();
					if(lp != null) {
						if(lp.width != w || lp.height != h) {
							lp.width = w;
							lp.height = h;
							imageView.setLayoutParams(lp);
						}
					}
				}
			}
		}
		iconGrid.arrangeCells(isPortrait());
	}

	@Override
	public void onScreenMetricChanged() {
		super.onScreenMetricChanged();
		// Rechecks icon sizes and the grid arrangement whenever screen metrics change.
		updateIconSizes();
	}
}
