/*
 * Builds and drives a filter picker for a photo editing page: a toolbar and an effect tab bar
 * above the photo, and a set of thumbnails below it, one per filter from FilterCatalog.
 * setSourceBitmap renders every filter onto a scaled copy of the photo inside a progress task and
 * stores the results in PreviewHolder slots. It then makes the first slot current and posts
 * message 0, so handleMessage rebinds labels, thumbnails and selection on the handler's thread.
 * Clicking a thumbnail runs selectFilter, which restores saved color and hue values, installs the
 * filter's overlay and applies it through applyFilter. filterRowsLayout has no parent until
 * setVertical attaches it, and only setVertical gives thumbnails and labels their sizes.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.guru.rummy.R;

import java.util.List;

import app.storage.DisplayUtil;
import app.filter.ColorParam;
import app.filter.FilterCatalog;
import app.filter.FilterParameter;
import app.filter.HueParam;
import app.filter.ImageFilter;
import app.filesaver.WeakHandler;
import base.settings.SettingsStore;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

//##################################################################
//#                                                                #
//#    Class FilterPanel                                           #
//#                                                                #
//##################################################################

public class FilterPanel implements WeakHandler.MessageCallback {

//	## private ##

	private final static Bitmap.Config THUMB_CONFIG = Bitmap.Config.RGB_565;

	private final Context context;
	private final BaseEditPanel host;

	/**
	 * The handler carries messages back to handleMessage: what 0 redraws every slot from its
	 * holder, and any other value blanks thumbnails and selection.
	 */
	private WeakHandler handler = new WeakHandler(this);

	private LinearLayout topContainer;
	private FilterToolbar filterOrderView;
	private EffectTabBar sourcePicker;

	private LinearLayout bottomPanel;
	private FrameLayout sortBar;
	private HorizontalScrollView horizontalScroll;
	private ImageButton sortButton;
	private ImageButton expandButton;
	private FrameLayout verticalPanel;
	private ScrollView verticalScroll;
	private ImageButton verticalSortButton;

	private LinearLayout filterRowsLayout;

	/**
	 * Pixel size that setSourceBitmap scales the source photo to before rendering previews;
	 * computeThumbSize fixes it at construction.
	 */
	private int thumbWidth, thumbHeight;
	/**
	 * Size bucket last applied by setVertical. It starts at -1, which no bucket matches, so the
	 * first setVertical call always applies sizes.
	 */
	private int currentLayoutMode = -1;

	/**
	 * filterItems holds one PreviewHolder per filter and is handed to FilterOrderUtil together
	 * with filters for saved and user reordering; the code here reaches a filter only through its
	 * slot.
	 */
	private ImageFilter[] filters;
	private PreviewHolder[] filterItems;

	/**
	 * Filter being edited; null until the render task or a click selects one, and cleared again by
	 * releaseThumbnails. refreshOverlay expects it to be set.
	 */
	private ImageFilter currentFilter;

	/**
	 * Every thumbnail and label shares these two objects, so setVertical resizes all slots by
	 * editing them and reassigning them.
	 */
	private LinearLayout.LayoutParams thumbLayoutParams;
	private LinearLayout.LayoutParams labelLayoutParams;

// #########################################
// #  Constructor
// #########################################

	public FilterPanel(BaseEditPanel host, int filterType) {
		this.context = host.getContext();
		this.host = host;

		LinearLayout.LayoutParams paramsLI = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		ColorStateList tint = LocaleManager.getIconTintColor(context);

	// Adds all views

		topContainer = new LinearLayout(context);
		topContainer.setOrientation(LinearLayout.VERTICAL);
		// The toolbar and tab bar go into the host's layout above the bottom area, while
		// bottomPanel goes into the host's bottom layout.
		host.getPhotoBottomLayout().addView(topContainer, paramsLI);

		filterOrderView = new FilterToolbar(context, host);
		topContainer.addView(filterOrderView, paramsLI);

		sourcePicker = new EffectTabBar(context, new EffectTabBar.ActionListener() {

			@Override
			public void onParametersChanged() {
				// Tab bar parameter changes are persisted before reapplying; applying without a UI
				// update leaves the filter mode, toolbar settings and strip state as they are.
				FilterPanel.this.saveParameters(currentFilter);
				FilterPanel.this.applyFilter(currentFilter, false);
			}

			@Override
			public void onStateChanged(boolean showSource, boolean showResult) {
				FilterPanel.this.host.getPhotoView().setPairMode(showSource, showResult);
			}
		});
		topContainer.addView(sourcePicker, paramsLI);

		bottomPanel = new LinearLayout(context);
		bottomPanel.setOrientation(LinearLayout.VERTICAL);
		host.getBottomLayout().addView(bottomPanel, paramsLL);

		View.OnClickListener sortListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Both sort buttons share this listener. Once the dialog's runnable runs, the new
				// slot order is saved under the page key plus ".FilterOrder", the key the
				// constructor reads back, and message 0 refreshes the slots.
				FilterOrderUtil.showReorderDialog(context, filters, filterItems, new Runnable() {

					@Override
					public void run() {
						String str = FilterOrderUtil.orderToString(filterItems);
						SettingsStore.getInstance().putString(FilterPanel.this.host.getPageKey() + ".FilterOrder", str);
						handler.sendEmptyMessage(0);
					}
				});
			}
		};

		// The strip gets end padding of this width so its last thumbnails are not hidden under the
		// sort and expand buttons, which sit in a full-size layer over the same FrameLayout,
		// aligned to the end.
		int expandPadPx = LocaleManager.dpToPx(context, 42);

		sortBar = new FrameLayout(context);
		sortBar.setVisibility(View.GONE);
		sortBar.setPadding(0, LocaleManager.dpToPx(context, 1), 0, 0);
		bottomPanel.addView(sortBar, paramsLI);

		horizontalScroll = ViewUtils.newHorizontalScrollView(context);
		horizontalScroll.setScrollbarFadingEnabled(false);
		horizontalScroll.setPaddingRelative(0, 1, expandPadPx, 0);
		sortBar.addView(horizontalScroll, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout expanderLayout = new LinearLayout(context);
		expanderLayout.setOrientation(LinearLayout.VERTICAL);
		expanderLayout.setGravity(Gravity.END);
		sortBar.addView(expanderLayout, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		LinearLayout.LayoutParams buttonParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 on both buttons splits the column's height evenly between sort and expand.
		buttonParams2.weight = 1;

		sortButton = ViewUtils.newPlainCompatViewH(context);
		sortButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_sort, tint));
		sortButton.setOnClickListener(sortListener);
		expanderLayout.addView(sortButton, buttonParams2);

		expandButton = ViewUtils.newPlainCompatViewH(context);
		expandButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FilterPanel.this.setExpanded(true);
			}
		});
		expanderLayout.addView(expandButton, buttonParams2);

		LinearLayout.LayoutParams paramsVP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		paramsVP.weight = 1;

		// The vertical panel holds the same rows in a ScrollView, with its own sort button
		// overlaid at the top end. setVertical shows only one of sortBar and verticalPanel at a
		// time.
		verticalPanel = new FrameLayout(context);
		verticalPanel.setVisibility(View.GONE);
		bottomPanel.addView(verticalPanel, paramsVP);

		verticalScroll = new ScrollView(context);
		verticalScroll.setScrollbarFadingEnabled(false);
		verticalPanel.addView(verticalScroll, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		LinearLayout verticalWrap = new LinearLayout(context);
		verticalWrap.setOrientation(LinearLayout.VERTICAL);
		verticalWrap.setGravity(Gravity.END);
		verticalPanel.addView(verticalWrap, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		verticalSortButton = ViewUtils.newPlainCompatViewH(context);
		verticalSortButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_sort, tint));
		verticalSortButton.setOnClickListener(sortListener);
		verticalWrap.addView(verticalSortButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		filterRowsLayout = new LinearLayout(context);
		filterRowsLayout.setOrientation(LinearLayout.HORIZONTAL);

		// computeThumbSize fills the array with width, then height.
		int[] thumbSize = {0, 0};
		computeThumbSize(context, thumbSize);
		thumbWidth = thumbSize[0];
		thumbHeight = thumbSize[1];

		filters = FilterCatalog.getFilters(context, filterType);
		filterItems = new PreviewHolder[filters.length];
		thumbLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		labelLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Each thumbnail's tag is its slot index, and the click looks up the filter that slot
		// holds at click time, so reordering slot contents needs no retagging.
		View.OnClickListener selectListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Object obj = view.getTag();
				if (obj instanceof Integer) {
					int index = ((Integer) obj).intValue();
					FilterPanel.this.selectFilter(FilterPanel.this.filterItems[index].filter);
				}
			}
		};

		// Slots are packed three per row: a new row starts for the first item and whenever
		// colIndex reaches 3, so 7 filters give rows of 3, 3 and 1.
		LinearLayout rowLayout = null;
		int colIndex = 0;

		for (int index = 0; index < filters.length; index++) {
			if (rowLayout == null || colIndex >= 3) {
				rowLayout = new LinearLayout(context);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				filterRowsLayout.addView(rowLayout);
				colIndex = 0;
			}

			PreviewHolder holder = new PreviewHolder();
			holder.filter = filters[index];

			LinearLayout itemLayout = new LinearLayout(context);
			itemLayout.setOrientation(LinearLayout.VERTICAL);

			ThumbnailView controller = new ThumbnailView(context);
			controller.setFitMode(true);
			controller.setTag(Integer.valueOf(index));
			controller.setOnClickListener(selectListener);
			itemLayout.addView(controller, thumbLayoutParams);

			androidx.appcompat.widget.AppCompatTextView label = ViewUtils.newGravityTextView(context, Gravity.CENTER);
			itemLayout.addView(label, labelLayoutParams);

			rowLayout.addView(itemLayout);

			holder.container = itemLayout;
			holder.controller = controller;
			holder.label = label;
			filterItems[index] = holder;
			colIndex++;
		}

		// Reapplies the order stored by the sort dialog; an empty string is passed when none was
		// saved.
		String savedOrder = SettingsStore.getInstance().getString(host.getPageKey() + ".FilterOrder", "");
		FilterOrderUtil.reorderSlots(savedOrder, filters, filterItems);
	}

// #########################################
// #  Handler
// #########################################

	@Override
	public void handleMessage(WeakHandler handler, Message msg) {
		// Messages from any other handler are ignored.
		if (handler == this.handler) {
			if (msg.what == 0) {
				for (PreviewHolder holder : filterItems) {
					ImageFilter filter = holder.filter;
					holder.label.setText(filter.getTitle());
					// Flag bit 0x10 of the filter decides whether the thumbnail shows its own
					// label.
					holder.controller.setLabelVisible((filter.getFlags() & 0x10) != 0);
					holder.controller.setBitmap(holder.bitmap);
					holder.controller.setSelected(currentFilter == filter);
				}
			} else {
				for (PreviewHolder holder : filterItems) {
					holder.controller.setBitmap(null);
					holder.controller.setSelected(false);
				}
			}
		}
	}

// #########################################
// #  Functions
// #########################################

	private void releaseThumbnails() {
		// Recycles the thumbnails, forgets the current filter, clears the tab bar and resets each
		// filter. It sends no message itself; setSourceBitmap follows it with message 0 or with a
		// render task that ends with one.
		for (PreviewHolder holder : filterItems) {
			holder.bitmap = BitmapUtils.recycle(holder.bitmap);
		}

		currentFilter = null;
		sourcePicker.clear();

		for (PreviewHolder holder : filterItems) {
			holder.filter.reset();
		}
	}

	public void pause() {
		filterOrderView.release();
	}

	public void refreshOverlay() {
		Bitmap bitmap = host.getPhotoView().getBitmap();
		// syncValues reports through bits: 4 enables the overlay and is checked before 8, which
		// disables it, and 2 leads to reapplying without a UI update. For example, a result of 6
		// enables the overlay and reapplies.
		int result = currentFilter.syncValues(bitmap.getWidth(), bitmap.getHeight());
		if ((result & 4) != 0) {
			host.getPhotoView().setOverlayObjectEnabled(true);
		} else if ((result & 8) != 0) {
			host.getPhotoView().setOverlayObjectEnabled(false);
		}
		if ((result & 2) != 0) {
			applyFilter(currentFilter, false);
		}
	}

	public void reset() {
		// Message 1 blanks every thumbnail and the selection, and the toolbar then saves its
		// shape, which setSourceBitmap later restores.
		handler.sendEmptyMessage(1);
		filterOrderView.saveShape();
	}

	// With expanded set, a visible strip collapses; otherwise the strip is shown.
	private void setExpanded(boolean expanded) {
		// Called with false, as after applying a filter, this always leaves the strip and sort
		// button visible with the down arrow; the expand button's true call therefore toggles.
		boolean shouldExpand = !(expanded && horizontalScroll.getVisibility() == View.VISIBLE);

		if (shouldExpand) {
			horizontalScroll.setVisibility(View.VISIBLE);
			expandButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_arrow_down));
			sortButton.setVisibility(View.VISIBLE);
		} else {
			horizontalScroll.setVisibility(View.GONE);
			expandButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_arrow_up));
			sortButton.setVisibility(View.GONE);
		}
	}

	private void selectFilter(ImageFilter filter) {
		// Reselecting the current filter does nothing, so its parameters and rendering are kept.
		if (filter == null || filter == currentFilter) {
			return;
		}

		// The old filter is reset before switching and the new one before sizing, so a selection
		// starts from the filter's reset state and then loads the saved color and hue values.
		if (currentFilter != null) {
			currentFilter.reset();
		}

		for (PreviewHolder holder : filterItems) {
			holder.controller.setSelected(holder.filter == filter);
		}

		currentFilter = filter;

		// Flag bit 0x100 of the filter turns the photo view's preview mode on or off.
		host.getPhotoView().setPreviewEnabled((currentFilter.getFlags() & 0x100) != 0);
		currentFilter.reset();

		// The filter is sized to the photo view's bitmap, not to the thumbnail size used for
		// previews.
		currentFilter.setSize(host.getPhotoView().getBitmapWidth(), host.getPhotoView().getBitmapHeight());

		// A fresh overlay object is created for each selection and enabled at once; refreshOverlay
		// may later disable it.
		host.getPhotoView().setOverlayObject(currentFilter.createOverlay(context));
		host.getPhotoView().setOverlayObjectEnabled(true);

		loadParameters(currentFilter);
		applyFilter(currentFilter, true);
	}

	private static void computeThumbSize(Context context, int[] sizeHolder) {
		int baseSize = DisplayUtil.getScreenSizeClass(context);
		int targetW, targetH;

		// Screen size classes below 2 use a 64 by 42 dp target, others an 80 by 80 dp square.
		if (screenSizeBucket(baseSize) == 0) {
			targetW = LocaleManager.dpToPx(context, 64);
			targetH = LocaleManager.dpToPx(context, 42);
		} else {
			targetW = LocaleManager.dpToPx(context, 80);
			targetH = LocaleManager.dpToPx(context, 80);
		}

		float density = LocaleManager.getDensity(context);
		// The target is divided by half the display density, clamped to 1 through 2, so previews
		// are rendered no larger than the layout size setVertical gives them. Example: at density
		// 3 the factor is 1.5, and a 192 px target gives (int)(192 / 1.5 + 0.5) = 128 px; at
		// density 1 the factor is raised to 1 and the target is kept.
		float factor = density / 2.0F;
		if (factor < 1.0F) {
			factor = 1.0F;
		}
		if (factor > 2.0F) {
			factor = 2.0F;
		}

		sizeHolder[0] = (int) ((float) targetW / factor + 0.5F);
		sizeHolder[1] = (int) ((float) targetH / factor + 0.5F);
	}

	private static int screenSizeBucket(int size) {
		// computeThumbSize and setVertical both use this, so render size and layout size come from
		// the same bucket.
		return (size < 2) ? 0 : 1;
	}

	public void reloadThumbnails() {
		releaseThumbnails();
	}

	private void saveParameters(ImageFilter filter) {
		if (filter == null) {
			return;
		}

		int paramCount = filter.getParamCount();

		for (int index = 0; index < paramCount; index++) {
			FilterParameter param = filter.getParam(index);

			if (param instanceof ColorParam) {
				// Only ColorParam and HueParam values are persisted, and other parameter types are
				// skipped. The key joins page key, filter name and parameter key, the same form
				// loadParameters reads.
				String key = host.getPageKey() + "." + filter.getName() + ".Parameter." + param.getKey();
				List<SettingsStore.PrefEntry> entries = SettingsStore.getInstance().getEntries(key);
				int value = ((ColorParam) param).getValue();
				// The value is stored as a decimal string through addEntry with the existing
				// entries; loadParameters reads the first entry back.
				SettingsStore.getInstance().addEntry(key, entries, "" + value, 1);
			} else if (param instanceof HueParam) {
				String key = host.getPageKey() + "." + filter.getName() + ".Parameter." + param.getKey();
				List<SettingsStore.PrefEntry> entries = SettingsStore.getInstance().getEntries(key);
				int value = ((HueParam) param).getValue();
				SettingsStore.getInstance().addEntry(key, entries, "" + value, 1);
			}
		}
	}

	public static long estimateMemory(Context context) {
		int[] sizeHolder = {0, 0};
		computeThumbSize(context, sizeHolder);
		// Two 4-byte-per-pixel bitmaps plus two at the catalog's bytes per pixel. Example: a 128
		// by 84 thumbnail gives 128*84*4*2 = 86016 bytes before the catalog term.
		long singleBitmap = sizeHolder[0] * sizeHolder[1] * 4 * 2;
		return singleBitmap + FilterCatalog.getBytesPerPixel() * sizeHolder[0] * sizeHolder[1] * 2;
	}

	public void resume() {
		filterOrderView.onHistoryChanged();
	}

	private void applyFilter(ImageFilter filter, final boolean updateUI) {
		if (updateUI) {
			host.getPhotoView().setFilterMode(filterOrderView.resolveMode(filter));
		}

		// Runs when the loading dialog reports through onCancel. It binds the tab bar to this
		// filter each time; only with updateUI does it apply toolbar settings, show the strip
		// through setExpanded(false) and dispatch the current filter's hint when there is one.
		LoadingDialog.OnCancelListener cancelListener = new LoadingDialog.OnCancelListener() {

			@Override
			public void onCancel(LoadingDialog dialog) {
				sourcePicker.bind(host.getPageKey(), filter, updateUI);

				if (updateUI) {
					filterOrderView.applySettings(filter);
					setExpanded(false);

					String hint = currentFilter.getHint();
					if (hint != null) {
						ResultDispatcher.dispatchResult(context, hint, false);
					}
				}
			}
		};

		Runnable applyRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					// A failure to set the filter is shown as error dialog 39 instead of
					// propagating out of the runnable.
					host.getPhotoView().setFilter(filter);
				} catch (LException e) {
					ErrorDialog.show(host.getContext(), 39, null, e);
				}
			}
		};

		LoadingDialog dialog = new LoadingDialog(context);
		dialog.setCancelListener(cancelListener);
		dialog.runWithDelay(applyRunnable);
	}

	private void loadParameters(ImageFilter filter) {
		if (filter == null) {
			return;
		}

		int paramCount = filter.getParamCount();

		for (int index = 0; index < paramCount; index++) {
			FilterParameter param = filter.getParam(index);

			if (param instanceof ColorParam) {
				String key = host.getPageKey() + "." + filter.getName() + ".Parameter." + param.getKey();
				List<SettingsStore.PrefEntry> entries = SettingsStore.getInstance().getEntries(key);

				// Only the first stored entry is used; with no entries the parameter keeps its
				// current value.
				if (entries.size() > 0) {
					try {
						// A stored value that is not a valid integer is logged and skipped,
						// leaving the parameter unchanged.
						int value = Integer.parseInt(entries.get(0).value);
						((ColorParam) param).setValue(value);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (param instanceof HueParam) {
				String key = host.getPageKey() + "." + filter.getName() + ".Parameter." + param.getKey();
				List<SettingsStore.PrefEntry> entries = SettingsStore.getInstance().getEntries(key);

				if (entries.size() > 0) {
					try {
						int value = Integer.parseInt(entries.get(0).value);
						((HueParam) param).setValue(value);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void clearFilterBitmap() {
		host.loadPhoto((String) null);
	}

	public void setSourceBitmap(Bitmap bitmap) {
		releaseThumbnails();

		// A null or recycled bitmap skips rendering; message 0 then redraws the slots with the
		// bitmaps releaseThumbnails just cleared, and currentFilter stays null.
		if (bitmap == null || bitmap.isRecycled()) {
			handler.sendEmptyMessage(0);
			return;
		}

		host.getPhotoView().setFilterMode(1);
		host.getPhotoView().setFilterBrushMode(1);
		filterOrderView.bindPrefix(1, host.getPageKey());
		filterOrderView.restoreShape();

		// Runs after the progress task ends, binding the tab bar and toolbar to the filter the
		// task made current and showing the strip.
		ProgressTask.DismissListener dismissListener = new ProgressTask.DismissListener() {

			@Override
			public void onDismiss(ProgressTask task) {
				sourcePicker.bind(host.getPageKey(), currentFilter, true);
				filterOrderView.applySettings(currentFilter);
				setExpanded(false);
			}
		};

		Runnable progressRunnable = new Runnable() {

			@Override
			public void run() {
				Bitmap workingBitmap = null;
				Bitmap cropBitmap = null;

				try {
					// Previews are rendered from one downscaled working copy into a single output
					// bitmap of the same size and config, so each filter's result is copied out
					// before the next filter overwrites it.
					workingBitmap = BitmapUtils.scaleBitmap(bitmap, thumbWidth, thumbHeight);
					cropBitmap = BitmapUtils.createBitmap(
							workingBitmap.getWidth(),
							workingBitmap.getHeight(),
							workingBitmap.getConfig());

					for (PreviewHolder holder : filterItems) {
						try {
							Rect sourceRect = holder.filter.applyFilter(workingBitmap, cropBitmap, true);

							// A null rectangle keeps the whole output; otherwise only that region
							// is cropped out. Both paths produce an RGB_565 copy.
							if (sourceRect == null) {
								holder.bitmap = BitmapUtils.copyBitmap(cropBitmap, FilterPanel.THUMB_CONFIG, true);
							} else {
								holder.bitmap = BitmapUtils.cropBitmap(
										cropBitmap,
										sourceRect.left,
										sourceRect.top,
										sourceRect.width(),
										sourceRect.height(),
										FilterPanel.THUMB_CONFIG);
							}
						} catch (UnsatisfiedLinkError e) {
							// A filter that fails leaves its slot without a bitmap, and the
							// remaining filters still render.
							e.printStackTrace();
						} catch (LException e) {
							e.printStackTrace();
						}
					}
				} catch (LException e) {
					e.printStackTrace();
				} finally {
					// The working and output bitmaps are recycled even when scaling or a filter
					// fails; only the per-slot copies survive.
					BitmapUtils.recycle(workingBitmap);
					BitmapUtils.recycle(cropBitmap);
				}

				// The filter in the first slot, after any reordering, becomes current and is set
				// on the photo view without loading saved parameters.
				currentFilter = filterItems[0].filter;

				try {
					host.getPhotoView().setFilter(filterItems[0].filter);
				} catch (LException e) {
					ErrorDialog.show(host.getContext(), 39, null, e);
				}

				// The task posts message 0 rather than updating views itself, so handleMessage
				// redraws the slots on the handler's thread.
				handler.sendEmptyMessage(0);
			}
		};

		ProgressTask progressTask = new ProgressTask(context);
		progressTask.setMessage(LocaleManager.getString2(context, 457));
		progressTask.setDismissListener(dismissListener);
		progressTask.runWithProgress(progressRunnable);
	}

	public void setVertical(boolean vertical) {
		// With true, rows sit side by side in the horizontal scroll, giving one line of
		// thumbnails; with false, rows stack in the vertical scroll as a three-column grid.
		filterRowsLayout.setOrientation(vertical ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		// Detaching first lets the same rows layout move between the two scroll views, since a
		// view can have only one parent.
		ViewUtils.detachFromParent(filterRowsLayout);

		if (vertical) {
			sortBar.setVisibility(View.VISIBLE);
			verticalPanel.setVisibility(View.GONE);
			horizontalScroll.addView(filterRowsLayout);
		} else {
			sortBar.setVisibility(View.GONE);
			verticalPanel.setVisibility(View.VISIBLE);
			verticalScroll.addView(filterRowsLayout);
		}

		int sizeBucket = screenSizeBucket(DisplayUtil.getScreenSizeClass(context));
		// Sizes depend only on the screen size bucket, so repeated calls within a bucket only
		// switch the container.
		if (currentLayoutMode == sizeBucket) {
			return;
		}

		currentLayoutMode = sizeBucket;

		int thumbSizePx;
		int padPx;
		int labelTextPx;
		int labelLines;

		if (currentLayoutMode == 0) {
			thumbSizePx = LocaleManager.dpToPx(context, 64);
			int thumbHeightPx = LocaleManager.dpToPx(context, 42);
			padPx = LocaleManager.dpToPx(context, 4);

			int basePadPx = LocaleManager.dpToPx(context, 10);
			// In the small bucket the label text is capped at 1.15 times the 10 dp value. For
			// example, if 10 dp is 20 px the cap is Math.round(23.0) = 23 px, so a 10 sp text of
			// 25 px shrinks to 23 px.
			int labelPadPx = Math.round((float) basePadPx * 1.15F);
			labelTextPx = LocaleManager.spToPx(context, 10);
			if (labelTextPx > labelPadPx) {
				labelTextPx = labelPadPx;
			}
			labelLines = 2;

			thumbLayoutParams.width = thumbSizePx;
			thumbLayoutParams.height = thumbHeightPx;
		} else {
			thumbSizePx = LocaleManager.dpToPx(context, 80);
			padPx = LocaleManager.dpToPx(context, 10);
			labelTextPx = LocaleManager.spToPx(context, 12);
			labelLines = 3;

			thumbLayoutParams.width = thumbSizePx;
			thumbLayoutParams.height = thumbSizePx;
		}

		// Labels are as wide as the thumbnail so they wrap beneath it, at most two lines in the
		// small bucket and three otherwise.
		labelLayoutParams.width = thumbSizePx;

		for (PreviewHolder holder : filterItems) {
			// Items are separated by side and bottom padding only, with no top padding.
			holder.container.setPadding(padPx, 0, padPx, padPx);
			holder.controller.setLayoutParams(thumbLayoutParams);
			holder.label.setLayoutParams(labelLayoutParams);
			holder.controller.setLabelSize(labelTextPx);
			ViewUtils.setTextSizePx(holder.label, labelTextPx);
			holder.label.setMaxLines(labelLines);
		}
	}

	public void setOverlaySize(int width, int height) {
		// Only a current filter with parameters receives the overlay's width and height, and it is
		// then reapplied without a UI update.
		if (currentFilter != null && currentFilter.hasParameters()) {
			currentFilter.setParameters(new int[]{width, height});
			applyFilter(currentFilter, false);
		}
	}

	public void onPickerEvent(int action) {
		sourcePicker.setMode(action);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picker events and activity results are passed on to the tab bar unchanged.
		sourcePicker.onActivityResult(requestCode, resultCode, data);
	}
}
