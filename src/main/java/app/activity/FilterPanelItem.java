/*
 * Edit panel that hosts a FilterPanel for one kind of filter, chosen by the menu key. The key
 * "Filter.Effect2" selects mode 1, "Filter.Frame" selects mode 2, and anything else selects mode
 * 0; the page label is picked with the same tests. The constructor ends by calling addMenuItems,
 * which creates the FilterPanel and registers this panel for nine event types on the photo view.
 * onEvent then hands each of those types to the FilterPanel. Every override except getPageKey,
 * canEdit and getLayoutId dereferences filterPanel, so it relies on construction having completed.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;

import app.editor.ToolEvent;
import app.filter.ImageFilter;
import app.res.LocaleManager;
import com.guru.rummy.R;

public class FilterPanelItem extends BaseEditPanel {
	private String filterType;
	private String label;
	private FilterPanel filterPanel;

	public FilterPanelItem(PhotoEditLayout photoView, String editMenuKey) {
		super(photoView);
		Context context = getContext();
		filterType = editMenuKey;

		// These key tests mirror the filterMode choice in addMenuItems, so a new filter kind needs
		// both places updated.
		if (filterType.equals("Filter.Effect2"))
			label = LocaleManager.getString2(context, 455);
		else if (filterType.equals("Filter.Frame"))
			label = LocaleManager.getString2(context, 456);
		else
			label = LocaleManager.getString2(context, 454);
		addMenuItems(context);
	}

	@Override
	public void onLayoutChanged(boolean vertical) {
		super.onLayoutChanged(vertical);
		filterPanel.setVertical(vertical);
	}

	@Override
	public String getPageKey() {
		return filterType;
	}

	@Override
	public boolean canEdit() {
		// Editing is allowed only while the action is not ready.
		return !isActionReady();
	}

	private void addMenuItems(Context context) {
		setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
			@Override
			public void run() {
				// Applying the result only clears the panel's filter bitmap here.
				filterPanel.clearFilterBitmap();
			}
		});

		int filterMode = 
			filterType.equals("Filter.Effect2") ? 1 :
			filterType.equals("Filter.Frame") ? 2 :
				0;

		// Created before the listeners are registered. Later callbacks such as onLayoutChanged and
		// onShow dereference it without a null check.
		filterPanel = new FilterPanel(this, filterMode);

		// events handled by this panel
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
		// Each registration pairs the page key and layout id 4 with one event type. The switch in
		// onEvent handles exactly these nine types, and any other type only reaches super.onEvent.
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 7, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 9, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 10, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 12, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 22, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 21, this);
	}

	@Override
	public int getLayoutId() {
		return 4;
	}

	@Override
	public void onShow() {
		filterPanel.reloadThumbnails();
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		filterPanel.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onEvent(ToolEvent event) {
		super.onEvent(event);
		switch (event.type) {
			case 1:
				// Type 1 enables the action, sets the titles and loads the current bitmap. The
				// right button stays disabled until a type 7 event reports a non-default filter.
				setActionState(true, true);
				setPageTitles(label, getPhotoView().getImageInfo().getName());
				// load bitmap to the filter panel
				filterPanel.setSourceBitmap(getPhotoView().getBitmap());
				setRightButtonEnabled(false);
				break;
			case 5:
				setZoom(event.value);
				break;
			case 2:
				// Reset comes before the thumbnails are reloaded, so the thumbnails reflect the
				// reset state.
				filterPanel.reset();
				filterPanel.reloadThumbnails();
				break;
			case 7:
				// Type 7 expects an ImageFilter in event.data; any other object fails the cast.
				ImageFilter filter = (ImageFilter) event.data;
				setRightButtonEnabled(!filter.isDefault());
				break;
			case 9:
				filterPanel.pause();
				break;
			case 10:
				filterPanel.resume();
				break;
			case 12:
				filterPanel.refreshOverlay();
				break;
			case 21:
				filterPanel.onPickerEvent(event.value);
				break;
			case 22:
				// Type 22 expects an int array of at least two entries, passed on as width and
				// height of the overlay.
				int[] val = (int[]) event.data;
				filterPanel.setOverlaySize(val[0], val[1]);
				break;
		}
	}
}
