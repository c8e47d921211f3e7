/*
 * Builds and drives the editing panel for one text element. The constructor inflates the layout,
 * puts a live preview renderer on top, and wires each control so that a change is written into the
 * TextElement model and copied into the preview. Text, wrap, angle and size stay in their widgets
 * until applyInputs pushes them into the model. Styles are saved and reapplied as "Object.Text"
 * presets or as a "HISTORY" entry in SettingsStore, and currentPicker lets dismiss and
 * setPickerColor reach whichever color picker is open.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import base.settings.SettingsStore;
import base.settings.SettingsStore.FilterValues;
import app.drawing.ColorValue;
import app.drawing.FontFace;
import app.drawing.ObjectChangeListener;
import app.drawing.PerspectiveEditor;
import app.drawing.PhotoItem;
import app.drawing.TextElement;
import app.drawing.WarpEditorDialog;
import app.filesaver.Template;
import app.storage.DisplayUtil;
import lib.image.bitmap.BitmapHolder;
import lib.ui.widget.CheckableLinearLayout;
import lib.ui.widget.ColorPicker2;
import lib.ui.widget.LGraphicColorView;
import lib.ui.widget.LPageLayout;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.LTabBar;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.MessageDialog.ButtonClickListener;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

/**
 * Acts as a ColorPicker2 by forwarding dismiss and setPickerColor to the picker held in
 * currentPicker. Text picked in TextHistoryDialog comes back through onTextChosen, and the
 * MessageDialog close callback onClose resizes the preview.
 */
public class TextPropertyPanel implements MessageDialog.CloseListener, TextHistoryDialog.TextCallback, ColorPicker2 {
	
	
	/**
	 * Recycler adapter over a mutable preset list. Each row shows a rendered sample of its preset.
	 * In selection mode a row also shows a remove button; otherwise it shows a T/S indicator for
	 * whether the preset stores text and size.
	 */
	private static class PresetListAdapter extends TouchAwareAdapter<PresetListAdapter.PresetViewHolder> {
		
		
		/**
		 * Receives the preset the user tapped; onItemClick calls it only outside selection mode.
		 */
		public interface PresetSelectListener {
			void onPresetSelected(FilterValues p);
		}
		
		
		/**
		 * Holds the three views of a row so onBindViewHolder can switch their visibility without
		 * looking them up again.
		 */
		public static class PresetViewHolder extends TouchAwareAdapter.ItemViewHolder {
			
			
			public final RendererView presetPreview;
			public final ImageButton removeButton;
			public final FontPreviewView previewView; 
			
			
			
	        public PresetViewHolder(View itemView, RendererView presetPreview, ImageButton removeButton, FontPreviewView previewView) {
	            super(itemView);
	            
	            this.presetPreview = presetPreview;
	            this.removeButton = removeButton;
	            this.previewView = previewView;
	            
	            // The holder is stored as the button's tag, so the clicked button carries its
	            // row's holder when removeClickListener passes it to getPosition.
	            removeButton.setTag(this);
	        }
		}
		
		
		
		/**
		 * The caller's list, not a copy: the dialogs pass the list returned by
		 * SettingsStore.getPresets, and deletions remove entries from it in place.
		 */
		private final List<FilterValues> presets;
		/**
		 * Set by the dialog before the list is shown; onItemClick calls it without a null check
		 * and catches whatever it throws.
		 */
		private PresetSelectListener selectionListener;
		/**
		 * True while the dialog's delete button is selected; rows then show the remove button and
		 * ignore taps.
		 */
		private boolean selectionMode = false;
		/**
		 * Scratch color refilled for text, outline and background in turn in bindPreset, so each
		 * bind does not allocate three ColorValue objects.
		 */
		private final ColorValue tmpColor = new ColorValue(); 
		
		
		
		/**
		 * Deletes the tapped row's preset from storage first. Only when deletePreset reports
		 * success is the entry removed from the list and the removal animated. A negative position
		 * means the view could not be matched to a row, so nothing happens.
		 */
		private View.OnClickListener removeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int position = getPosition(view);
				if (position >= 0) {
					FilterValues item = presets.get(position);
					
					SettingsStore store = SettingsStore.getInstance();
					if (store.deletePreset(item.id)) {
						presets.remove(position);
						
						notifyItemRemoved(position);
					}
				}
			}
		};
		
		
		
		/**
		 * Wraps the given list directly; changes made here through removals are seen by anyone
		 * holding the same list.
		 */
		public PresetListAdapter(List<FilterValues> presets) {
			this.presets = presets;
		}
		
		
		public void setSelectionListener(
				PresetSelectListener selectionListener) {
			this.selectionListener = selectionListener;
		}
		
		
		/**
		 * notifyDataSetChanged rebinds every row, so all rows switch at once between the remove
		 * button and the indicator.
		 */
		public void setSelectionMode(boolean selectionMode) {
			this.selectionMode = selectionMode;
			notifyDataSetChanged();
		}
		
		
		/**
		 * Turns stored preset values into renderer settings. The color defaults match those in
		 * applyPreset: white fill, black outline and a fully transparent background. Missing keys
		 * fall back to outline size 16, align 0, line height 100 and letter spacing 0.
		 */
		private void bindPreset(RendererView presetHolder, FilterValues p) {
			presetHolder.setContent(p.name, null);
			
			String s = p.getString("Font", null);
			
			// The renderer receives whatever FontFace.fromSpec makes of the stored spec, including
			// when the "Font" key is missing and s is null.
			FontFace fi = FontFace.fromSpec(s);
			presetHolder.setFont(fi);
			
			ColorValue tmp = this.tmpColor; 
			
			// The single color plus the top and bottom keys are passed; the last two arguments are
			// the fallback colors used when the keys are empty.
			tmp.fromStrokeSettings(
					p.getString("Color", ""),
					p.getString("TopColor", ""),
					p.getString("BottomColor", ""),
					0xffffffff, 0xffffffff);
			presetHolder.setTextColor(tmp);
			
			
			tmp.fromStrokeSettings(
					p.getString("OutlineColor", ""),
					p.getString("OutlineTopColor", ""),
					p.getString("OutlineBottomColor", ""),
					0xff000000, 0xff000000);
			presetHolder.setOutlineColor(tmp);
			
			
			tmp.fromStrokeSettings(
					p.getString("BackgroundColor", ""),
					p.getString("BackgroundTopColor", ""),
					p.getString("BackgroundBottomColor", ""),
					0x00ffffff, 0x00ffffff);
			presetHolder.setBackgroundColor(tmp);
			
			
			presetHolder.setOutlineSize(p.getInt("OutlineSize", 16));
			presetHolder.setAlign(p.getInt("Align", 0));
			presetHolder.setLineHeight(p.getInt("LineHeight", 100));
			presetHolder.setLetterSpacing(p.getInt("LetterSpacing", 0));
			
			// keep faint presets readable in the list
			int al = p.getInt("Alpha", 255);
			// Example: a stored alpha of 40 is drawn at 128 and 200 stays 200. Only the list
			// sample changes; the preset keeps its own value.
			presetHolder.setTextAlpha(al < 128 ? 128 : al);
		}
		
		
		/**
		 * Builds each row in code rather than from a layout. The renderer takes the leftover width
		 * through weight 1. The remove button and the indicator share one set of layout params at
		 * the minimum button width, so one can replace the other in the same slot.
		 */
		@Override
		public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			
			CheckableLinearLayout lv = new CheckableLinearLayout(context);
			lv.setOrientation(LinearLayout.HORIZONTAL);
			lv.setGravity(Gravity.CENTER_VERTICAL);
			lv.setBackgroundResource(R.drawable.widget_item_bg);
			
			int hp = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal_small);
			lv.setPadding(hp, 0, hp, 0);
			
			int mh = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_height);
			lv.setMinimumHeight(mh);
			
			RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
			lv.setLayoutParams(params);
			
			RendererView presetHolder = new RendererView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT,
					1);
			// The vertical margins reuse the horizontal padding so the sample keeps an equal inset
			// on all sides.
			lp.topMargin = hp;
			lp.bottomMargin = hp;
			lv.addView(presetHolder, lp);
			
			
			lp = new LinearLayout.LayoutParams(ViewUtils.getMinimumButtonWidth(context), LinearLayout.LayoutParams.MATCH_PARENT);
			
			
			// The remove button gets a transparent background and no padding so only its tinted
			// icon shows inside the narrow slot.
			ImageButton removeButton = ViewUtils.newPlainCompatViewH(context);
			removeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_remove));
			removeButton.setPadding(0, 0, 0, 0);
			removeButton.setBackgroundColor(Color.TRANSPARENT);
			removeButton.setOnClickListener(removeClickListener);
			lv.addView(removeButton, lp);
			
			FontPreviewView previewView = new FontPreviewView(context);
			lv.addView(previewView, lp);
			
			PresetViewHolder holder = new PresetViewHolder(
					lv,
					presetHolder,
					removeButton,
					previewView);
			
			// Hooks the row into the base adapter's touch handling, which is where onItemClick
			// taps come from.
			bindListeners(holder, true, false, null);
			
			return holder;
		}
		
		
		/**
		 * In selection mode the indicator is GONE so the remove button takes its slot. Otherwise
		 * the indicator shows only when the preset stores text or a positive size. With neither,
		 * it is INVISIBLE rather than GONE, so it keeps its width and samples stay aligned across
		 * rows.
		 */
		@Override
		public void onBindViewHolder(PresetViewHolder holder, int position) {
			FilterValues p = presets.get(position);
			
			
			if (selectionMode) {
				holder.removeButton.setVisibility(View.VISIBLE);
				holder.previewView.setVisibility(View.GONE);
			} else {
				holder.removeButton.setVisibility(View.GONE);
				
				boolean t = p.has("Text");
				// A size of 0 is how buildSettings marks a preset saved without a size, so only a
				// positive value counts as stored.
				boolean s = p.getFloat("Size", 0.f) > 0.f;
				
				boolean visible = holder.previewView.setIndicators(t, s);
				holder.previewView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
			
			// Bound after the visibility switch and on every rebind, since recycled holders carry
			// the previous preset's settings.
			bindPreset(holder.presetPreview, p);
		}
		
		
		@Override
		public int getItemCount() {
			return presets.size();
		}
		
		
		/**
		 * Taps do nothing in delete mode, so trying to remove a row cannot also apply it. An
		 * exception from the listener is printed and swallowed; when applying fails before the
		 * dialog's dismiss call, the dialog stays open.
		 */
		@Override
		public void onItemClick(int position, PresetViewHolder holder) {
			if (selectionMode) {
				return;
			}
			
			if (position < 0) {
				return;
			}
			
			try {
				selectionListener.onPresetSelected(presets.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	// Shows "T", "S" or "TS" depending on whether a preset stores text and/or size.
	private static class FontPreviewView extends View {
		
		
		
		/**
		 * One paint, created in the constructor; its color is the icon tint for the enabled state.
		 */
		private final Paint textPaint;
		private final Rect textBounds = new Rect();
		
		/**
		 * showTop means the preset stores text ("T"); showBottom means it stores a size ("S").
		 */
		private boolean showTop, showBottom;
		
		
		
		public FontPreviewView(Context context) {
			super(context);
			
			Paint dp = new Paint();
			dp.setAntiAlias(true);
			dp.setDither(false);
			dp.setFilterBitmap(true);
			dp.setStyle(Paint.Style.FILL);
			
			
			ColorStateList csl = LocaleManager.getIconTintColor(context);
			int[] st = { android.R.attr.state_enabled };
			// Resolving the color for the enabled state, with the list's default as fallback,
			// makes the letters match the tint of enabled icons.
			int color = csl.getColorForState(st, csl.getDefaultColor());
			dp.setColor(color);
			
			
			textPaint = dp;
		}
		
		
		/**
		 * Redraws only when a flag actually changed. Returns whether anything will be drawn, which
		 * onBindViewHolder uses to choose VISIBLE or INVISIBLE.
		 */
		public boolean setIndicators(boolean t, boolean s) {
			boolean c = false;
			
			if (t != showTop || s != showBottom) {
				showTop = t;
				showBottom = s;
				
				c = true;
			}
			
			if (c) {
				postInvalidate();
			}
			
			return showTop || showBottom;
		}
		
		
		@Override
		protected void onDraw(Canvas cv) {
			super.onDraw(cv);
			
			
			final int w = getWidth();
			final int h = getHeight();
			
			final float dest_w = w;
			final float dest_h = h;
			
			
			Paint tp = textPaint;
			
			// Text size is set to the view height so the measured bounds, and therefore the scale,
			// are relative to the view.
			tp.setTextSize(dest_h);
			
			Rect tb = textBounds;
			final String ts = "TS";
			String t = ts;
			
			// "TS" is measured before the single-letter cases, so "T" and "S" are drawn at the
			// same scale as the pair and do not grow to fill the view.
			tp.getTextBounds(ts, 0, ts.length(), tb);
			
			
			float r = 0.7f;
			
			float s = Math.min(dest_w * r / tb.width(), dest_h * r / tb.height());
			
			// Dividing by s gives the view size in scaled canvas units; centring uses these values
			// because the canvas is scaled before drawing.
			float sdest_w = dest_w / s;
			float sdest_h = dest_h / s;
			
			cv.scale(s, s);
			
			if (showTop && showBottom) {
				
			} else if (showTop) {
				t = "T";
				
				tp.getTextBounds(t, 0, t.length(), tb);
				
			} else if (showBottom) {
				t = "S";
				
				tp.getTextBounds(t, 0, t.length(), tb);
				
			} else {
				t = null;
			}
			
			// Centres the label's ink box. tb holds the last measured label: "TS" when both flags
			// are set, otherwise the single letter.
			float x = (sdest_w - tb.width()) / 2.f;
			float y = (sdest_h - tb.height()) / 2.f;
			
			// Text bounds are relative to the baseline origin, with top usually negative.
			// Subtracting left and top moves the ink box's top-left corner to (x, y).
			cv.drawText(t, x - tb.left, y - tb.top, tp);
		}
	}
	
	
	
	/**
	 * Supplied by the screen that hosts the panel. The key prefix names the settings and history
	 * keys. hasEtcPanel decides whether a fourth tab exists. The extras go into every text render.
	 * isPickerEnabled goes to the color views and popups, and the image source goes to the
	 * perspective editor.
	 */
	public interface TextPanelHost {
		
		String getKeyPrefix();
		
		boolean hasEtcPanel();
		
		Map<String, String> getExtras();
		
		boolean isPickerEnabled();
		
		BitmapHolder getImageSource();
	}
	
	
	
	/**
	 * Used for inflating, resources, dialogs and starting activities. The font picker casts it to
	 * BaseActivity.
	 */
	private final Context context;
	private final LinearLayout rootView;
	private final TextPanelHost host;
	
	/**
	 * Inserted at index 0 of the root layout; onClose sets its height.
	 */
	private final RendererView previewView;
	
	/**
	 * Kept as a field so onClose can change the preview height again later.
	 */
	private final LinearLayout.LayoutParams previewLayoutParams;
	
	
	/**
	 * Three parallel arrays: entry i gives the align value, button id and label string id of
	 * button i.
	 */
	private final int[] alignValues = { 0, 1, 2 };
	private final int[] alignButtonIds = { R.id.align_left, R.id.align_center, R.id.align_right };
	private final int[] alignLabelIds = { 103, 104, 105 };
	private final Button[] alignButtons = new Button[alignValues.length];
	
	
	/**
	 * Same parallel-array layout as the horizontal align arrays, with four entries.
	 */
	private final int[] verticalAlignValues = { 0, 1, 2, 3 };
	private final int[] verticalAlignButtonIds = { R.id.align_top, R.id.align_middle, R.id.align_bottom, R.id.align_baseline };
	private final int[] verticalAlignLabelIds = { 106, 107, 108, 109 };
	private final Button[] verticalAlignButtons = new Button[verticalAlignValues.length];
	
	
	/**
	 * Taken from the host once; passed with each text render and each model text update.
	 */
	private final Map<String, String> extras;
	
	/**
	 * The element being edited. Every control writes into it directly, so there is no separate
	 * commit step apart from applyInputs.
	 */
	private final TextElement textModel;
	
	
	private final LTabBar tabBar;
	
	
	private final EditText textInput;
	private final Button wrapButton;
	/**
	 * Pending wrap settings, applied to the model only by applyInputs and only while wrapButton is
	 * selected. They are kept while wrapping is off so the wrap dialog can show the last length.
	 */
	private int wrapLength;
	private boolean wrapBreakWord;
	private final ImageButton historyButton;
	
	
	private final LGraphicColorView fillColorView;
	private final LGraphicColorView outlineColorView;
	private final LGraphicColorView backgroundColorView;
	
	
	private final LSlider outlineWidthSlider;
	private final LSlider opacitySlider;
	
	private final LSlider letterSpacingSlider;
	private final LSlider lineHeightSlider;
	private final LSlider paddingXSlider;
	private final LSlider paddingYSlider;
	
	
	private final Button fontButton;
	private final CheckBox verticalWritingCheck;
	private final CheckBox verticalRtlCheck;
	
	
	private final Button gradientAngleButton;
	
	
	private final Button blurButton;
	
	private final Button shadowButton;
	private final Button innerShadowButton;
	
	private final Button blendModeButton;
	private final Button warpButton, perspectiveButton;
	
	
	private final EditText angleEdit;
	private final EditText textSizeEdit;
	
	
	private final Button textPositionButton;
	private final CheckBox keepAspectCheck;
	
	
	
	
	/**
	 * The color picker that is open now, from a color view or an effect popup; null when none is
	 * open.
	 */
	private ColorPicker2 currentPicker;
	
	
	
	/**
	 * Builds the panel and loads every widget from the model. The parts run in a fixed order:
	 * preview first, then tabs, text input, colors, sliders, font, alignment, orientation, effects
	 * and presets. The constructor ends with updateColorViews, then onClose to size the preview.
	 */
	public TextPropertyPanel(Context c, TextElement t, boolean newText, TextPanelHost host) {
		context = c;
		
		textModel = t;
		this.host = host;
		extras = this.host.getExtras();
		
		
		final ColorStateList icon_tint_color = LocaleManager.getIconTintColor(c);
		
		
		LayoutInflater linf = LayoutInflater.from(context);
		
		
		rootView = (LinearLayout)linf.inflate(R.layout.object_text_popup, null);
		rootView.setFocusableInTouchMode(true);
		
		// The ids and strs arrays are parallel: view i gets label string i, with the same style
		// argument for all of them.
		int[] ids = { 
				R.id.gradient_angle_text, R.id.blur_text, R.id.shadow_text, R.id.inner_shadow_text, R.id.blend_mode_text, R.id.warp_text, R.id.perspective_text, 
				R.id.angle_text, R.id.text_size_text, R.id.init_position_text, R.id.keep_aspect_ratio };
		
		int[] strs = {
				144, 587, 588, 589, 316, 590, 133, 129, 604, 614, 164 };
		
		LocaleManager.setViewStringsWithStyle(context, rootView, ids, strs, 16);
		
		
		previewView = new RendererView(context);
		// The preview is always laid out left to right, whatever the locale direction.
		previewView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		previewView.setBackground(LocaleManager.createStringDrawable(c, null));
		
		previewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, 56));
		
		// Inserted at index 0 so the preview sits above everything in the inflated layout.
		rootView.addView(previewView, 0, previewLayoutParams);
		
		
		
		// Parallel lists of pages and tab labels. Their order defines the tab indexes saved under
		// "TextBoxTabIndex".
		ArrayList<View> vl = new ArrayList<>();
		ArrayList<String> ll = new ArrayList<>();
		
		int cp = 0;
		
		ScrollView textPanel = (ScrollView)rootView.findViewById(R.id.layout_text);
		vl.add(textPanel);
		ll.add(LocaleManager.getString2(context, 568));
		
		vl.add(rootView.findViewById(R.id.layout_property));
		ll.add(LocaleManager.getString2(context, 595));
		
		vl.add(rootView.findViewById(R.id.layout_effect));
		ll.add(LocaleManager.getString2(context, 596));
		
		
		// The fourth page exists only when the host has one, so a saved index 3 can be restored
		// only in that case.
		if (host.hasEtcPanel()) {
			vl.add(rootView.findViewById(R.id.layout_etc));
			ll.add(LocaleManager.getString2(context, 597));
		}
		
		
		// restore the last selected tab, falling back to the first one
		String tp = (String)textModel.getProperty("TextBoxTabIndex");
		// Example: a saved "3" with no etc page gives vl.size() of 3 and falls back to 0. A value
		// that does not parse leaves cp at its initial 0.
		if (tp != null) {
			try {
				cp = Integer.parseInt(tp);
			} catch (Exception e) {
				
			}
			
			if (cp >= 0 && cp < vl.size()) {
				
			} else {
				cp = 0;
			}
			
		} else {
			cp = 0;
		}
		
		
		tabBar = (LTabBar)rootView.findViewById(R.id.tabbar);
		// Labels and the restored selection are given together, so the panel opens on the saved
		// tab.
		tabBar.setTabLabels(ll.toArray(new String[ll.size()]), cp);
		
		tabBar.addOnTabSelectedListener(new LTabBar.OnTabSelectedListener() {
			
			@Override
			public void onTabSelected(int index, String title) {
				// Saves the index as a string on the model, so the next panel opened for the same
				// element restores it.
				textModel.setProperty("TextBoxTabIndex", "" + index);
				
				// Hides the keyboard on each tab switch; the text field lives only on the first
				// page.
				ViewUtils.hideKeyboardFromView(rootView);
			}
			
			@Override
			public void onTabReselected(int index, String title) {
				
			}
		});
		
		tabBar.setupWithPageLayout((LPageLayout)rootView.findViewById(R.id.pagelayout));
		
		
		textInput = (EditText)rootView.findViewById(R.id.text);
		textInput.setText(textModel.getText());
		// Moves the cursor to the end after setText; the method name says this is posted.
		ViewUtils.moveCursorToEndPosted(textInput);
		
		textInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int st, int bf, int ct) {
				// Only the preview follows typing. The model's text changes only in applyInputs,
				// so cancelling leaves the element's text unchanged.
				previewView.setContent(s.toString(), extras);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int st, int ct, int af) {
				
			}
			
			@Override
			public void afterTextChanged(Editable e) {
				
			}
		});
		
		// Lets the multi-line field scroll inside the page's ScrollView.
		ViewUtils.enableNestedScrollTouch(textInput, textPanel);
		
		
		// Set directly, because the watcher was added after the initial setText and did not see
		// it.
		previewView.setContent(textModel.getText(), extras);
		
		
		wrapButton = (Button)rootView.findViewById(R.id.wrap);
		wrapButton.setText(LocaleManager.getString2(context, 598));
		wrapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The panel's own button passes persist = true, so choices made here also become
				// the defaults for new text.
				TextPropertyPanel.this.showWrapDialog(true);
			}
		});
		
		
		// new text takes the stored wrap defaults, existing text keeps its own wrap length
		if (newText) {
			// New text takes the stored defaults: length 24 and no word break when nothing is
			// stored. Wrapping starts on only when the stored flag is set and the length is
			// positive.
			wrapLength = SettingsStore.getInstance().getInt(host.getKeyPrefix() + ".AddText.WrapTextLength", 24);
			wrapBreakWord = SettingsStore.getInstance().getBoolean(host.getKeyPrefix() + ".AddText.WrapTextBreakWord", false);
			
			wrapButton.setSelected(wrapLength > 0 && SettingsStore.getInstance().getBoolean(host.getKeyPrefix() + ".AddText.WrapText", false));
			
		} else {
			// A positive model length means the text is wrapped now. Otherwise the stored defaults
			// are loaded with the button off, so turning wrap on in the dialog shows a usable
			// length.
			wrapLength = textModel.getWrapLength();
			
			if (wrapLength > 0) {
				wrapBreakWord = textModel.isWrapBreakWord();
				wrapButton.setSelected(true);
				
			} else {
				wrapLength = SettingsStore.getInstance().getInt(host.getKeyPrefix() + ".AddText.WrapTextLength", 24);
				wrapBreakWord = SettingsStore.getInstance().getBoolean(host.getKeyPrefix() + ".AddText.WrapTextBreakWord", false);
				
				wrapButton.setSelected(false);
			}
		}
		
		ImageButton symbolButton = (ImageButton)rootView.findViewById(R.id.special_char);
		symbolButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_special_char, icon_tint_color));
		symbolButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chosen symbol comes back through onTextChosen, with append telling whether
				// to insert or replace.
				TextHistoryDialog.showSymbolDialog(context, TextPropertyPanel.this, host.getKeyPrefix());
			}
		});
		
		ImageButton dateButton = (ImageButton)rootView.findViewById(R.id.text_template);
		dateButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_text, icon_tint_color));
		dateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns through onTextChosen like the other text dialogs.
				TextHistoryDialog.showDateDialog(context, TextPropertyPanel.this);
			}
		});
		
		
		historyButton = (ImageButton) rootView.findViewById(R.id.history);
		historyButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, icon_tint_color));
		historyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// History entries are listed under the host's key prefix and come back through
				// onTextChosen.
				TextHistoryDialog.showHistoryDialog(context, TextPropertyPanel.this, host.getKeyPrefix());
			}
		});
		
		
		// Read once and given to all three color views; showPickerAt asks the host again each
		// time.
		boolean pe = host.isPickerEnabled();
		
		fillColorView = (LGraphicColorView)rootView.findViewById(R.id.text_color);
		fillColorView.setText(LocaleManager.getString2(c, 568));
		fillColorView.setPickerEnabled(pe);
		
		outlineColorView = (LGraphicColorView)rootView.findViewById(R.id.text_outline_color);
		outlineColorView.setText(LocaleManager.getString2(c, 582));
		outlineColorView.setPickerEnabled(pe);
		
		backgroundColorView = (LGraphicColorView)rootView.findViewById(R.id.text_background_color);
		backgroundColorView.setText(LocaleManager.getString2(c, 586));
		backgroundColorView.setPickerEnabled(pe);
		
		
		// One listener shared by the three color views, which are told apart by identity. Each
		// branch writes the model, then the preview, then refreshes the gradient angle label,
		// since a color value carries its own gradient angle.
		LGraphicColorView.OnEventListener cl = new LGraphicColorView.OnEventListener() {
			
			@Override
			public void onColorChanged(LGraphicColorView textColor, ColorValue currentValue) {
				if (textColor == fillColorView) {
					textModel.setTextColor(currentValue);
					previewView.setTextColor(currentValue);
					updateGradientText();
					
				} else if (textColor == outlineColorView) {
					textModel.setOutlineColor(currentValue);
					previewView.setOutlineColor(currentValue);
					updateGradientText();
					
				} else if (textColor == backgroundColorView) {
					textModel.setBackgroundColor(currentValue);
					previewView.setBackgroundColor(currentValue);
					updateGradientText();
				}
			}

			// Recording the view as the current picker is what lets dismiss and setPickerColor
			// reach it.
			@Override
			public void onPickerOpened(LGraphicColorView textColor) {
				onPickerShown();
				currentPicker = textColor;
			}

			@Override
			public void onPickerClosed(LGraphicColorView textColor) {
				// Cleared before the hook runs, so onPickerHidden sees no open picker.
				currentPicker = null;
				onPickerHidden();
			}
		};
		
		
		fillColorView.setOnEventListener(cl);
		outlineColorView.setOnEventListener(cl);
		backgroundColorView.setOnEventListener(cl);
		
		
		
		opacitySlider = (LSlider)rootView.findViewById(R.id.opacity);
		// The range 0–255 matches the byte alpha stored by the model.
		opacitySlider.setRange(0, 255);
		opacitySlider.setProgress(textModel.getAlpha());
		opacitySlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			
			@Override
			public void onProgressChanged(LSlider ls, int p, boolean u) {
				textModel.setAlpha(p);
				previewView.setTextAlpha(p);
			}
			
			@Override
			public String formatValue(int p) {
				return null;
			}

			@Override
			public void onStartTrackingTouch(LSlider slider) { }
			
			@Override
			public void onStopTrackingTouch(LSlider slider) { }
		});
		
		
		LRangeButton opacityTextButton = (LRangeButton)rootView.findViewById(R.id.opacity_text);
		opacityTextButton.setText(LocaleManager.getString2(context, 97));
		opacityTextButton.setMaxLines(2);
		opacityTextButton.setSlider(opacitySlider);
		// The preview alpha is set straight from the model here rather than relying on the slider
		// listener.
		previewView.setTextAlpha(textModel.getAlpha());
		
		
		
		outlineWidthSlider = (LSlider)rootView.findViewById(R.id.outline_width);
		// Outline width from 0 to 100, shown as a percentage.
		outlineWidthSlider.setRange(0, 100);
		outlineWidthSlider.setProgress(textModel.getOutlineSize());
		outlineWidthSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			
			@Override
			public void onProgressChanged(LSlider ls, int p, boolean u) {
				textModel.setOutlineSize(p);
				previewView.setOutlineSize(p);
			}
			
			@Override
			public String formatValue(int p) {
				return "" + p + "%";
			}

			@Override
			public void onStartTrackingTouch(LSlider slider) { }
			
			@Override
			public void onStopTrackingTouch(LSlider slider) { }
		});
		
		
		LRangeButton outlineWidthTextButton = (LRangeButton)rootView.findViewById(R.id.outline_width_text);
		outlineWidthTextButton.setText(LocaleManager.getString2(context, 582));
		outlineWidthTextButton.setMaxLines(2);
		outlineWidthTextButton.setSlider(outlineWidthSlider);
		previewView.setOutlineSize(textModel.getOutlineSize());
		
		
		rootView.findViewById(R.id.letter_spacing_layout).setVisibility(View.VISIBLE);
		
		letterSpacingSlider = (LSlider)rootView.findViewById(R.id.letter_spacing);
		// Letter spacing from −25 to 25, shown as a percentage.
		letterSpacingSlider.setRange(-25, 25);
		letterSpacingSlider.setProgress(textModel.getLetterSpacing());
		letterSpacingSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			
			@Override
			public void onProgressChanged(LSlider ls, int p, boolean u) {
				textModel.setLetterSpacing(p);
				previewView.setLetterSpacing(p);
			}
			
			@Override
			public String formatValue(int p) {
				return "" + p + "%";
			}

			@Override
			public void onStartTrackingTouch(LSlider slider) { }
			
			@Override
			public void onStopTrackingTouch(LSlider slider) { }
		});
		
		
		LRangeButton letterSpacingTextButton = (LRangeButton)rootView.findViewById(R.id.letter_spacing_text);
		letterSpacingTextButton.setText(LocaleManager.getString2(context, 601));
		letterSpacingTextButton.setMaxLines(2);
		letterSpacingTextButton.setSlider(letterSpacingSlider);
		previewView.setLetterSpacing(textModel.getLetterSpacing());
		
		
		
		lineHeightSlider = (LSlider)rootView.findViewById(R.id.line_height);
		// Line height from 50 to 150, shown as a percentage; 100 is the default in bindPreset.
		lineHeightSlider.setRange(50, 150);
		lineHeightSlider.setProgress(textModel.getLineHeight());
		lineHeightSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			
			@Override
			public void onProgressChanged(LSlider ls, int p, boolean u) {
				textModel.setLineHeight(p);
				previewView.setLineHeight(p);
			}
			
			@Override
			public String formatValue(int p) {
				return "" + p + "%";
			}

			@Override
			public void onStartTrackingTouch(LSlider slider) { }
			
			@Override
			public void onStopTrackingTouch(LSlider slider) { }
		});
		
		
		LRangeButton lineHeightTextButton = (LRangeButton)rootView.findViewById(R.id.line_height_text);
		lineHeightTextButton.setText(LocaleManager.getString2(context, 602));
		lineHeightTextButton.setMaxLines(2);
		lineHeightTextButton.setSlider(lineHeightSlider);
		previewView.setLineHeight(textModel.getLineHeight());
		
		
		// Padding sliders update only the model. This class never passes padding to the preview,
		// so the preview does not change while they move.
		paddingXSlider = (LSlider)rootView.findViewById(R.id.padding_x);
		paddingXSlider.setRange(0, 100);
		paddingXSlider.setProgress(textModel.getPaddingX());
		paddingXSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			
			@Override
			public void onProgressChanged(LSlider ls, int p, boolean u) {
				textModel.setPaddingX(p);
			}
			
			@Override
			public String formatValue(int p) {
				return "" + p + "%";
			}

			@Override
			public void onStartTrackingTouch(LSlider slider) { }
			
			@Override
			public void onStopTrackingTouch(LSlider slider) { }
		});
		
		
		LRangeButton paddingXTextButton = (LRangeButton)rootView.findViewById(R.id.padding_x_text);
		// The X and Y labels share one string with an axis suffix added.
		paddingXTextButton.setText(LocaleManager.getString2(context, 113) + "(X)");
		paddingXTextButton.setMaxLines(2);
		paddingXTextButton.setSlider(paddingXSlider);
		
		
		paddingYSlider = (LSlider)rootView.findViewById(R.id.padding_y);
		paddingYSlider.setRange(0, 100);
		paddingYSlider.setProgress(textModel.getPaddingY());
		paddingYSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			
			@Override
			public void onProgressChanged(LSlider ls, int p, boolean u) {
				textModel.setPaddingY(p);
			}
			
			@Override
			public String formatValue(int p) {
				return "" + p + "%";
			}

			@Override
			public void onStartTrackingTouch(LSlider slider) { }
			
			@Override
			public void onStopTrackingTouch(LSlider slider) { }
		});
		
		
		LRangeButton paddingYTextButton = (LRangeButton)rootView.findViewById(R.id.padding_y_text);
		paddingYTextButton.setText(LocaleManager.getString2(context, 113) + "(Y)");
		paddingYTextButton.setMaxLines(2);
		paddingYTextButton.setSlider(paddingYSlider);
		
		
		
		// Shared by the picker dialog and the previous/next buttons, so each route ends in
		// applyFont.
		final FontPicker.FontSelectedListener fontListener = new FontPicker.FontSelectedListener() {
			
			@Override
			public void onFontChosen(FontFace font, String fontSource) {
				applyFont(font, fontSource);
			}
		};
		
		
		
		fontButton = (Button)rootView.findViewById(R.id.font);
		fontButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FontPicker.showFontPicker(
						(BaseActivity)context,
						textModel.getFont(),
						textModel.getFontSource(),
						fontListener);
			}
		});
		
		
		ImageButton fontPrevButton = (ImageButton)rootView.findViewById(R.id.font_prev);
		fontPrevButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_minus, icon_tint_color));
		fontPrevButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps one font back (−1) or forward (+1) from the current font and source; the
				// result arrives through fontListener.
				FontPicker.selectFont(
						-1,
						textModel.getFont(),
						textModel.getFontSource(),
						fontListener);
			}
		});
		
		
		ImageButton fontNextButton = (ImageButton)rootView.findViewById(R.id.font_next);
		fontNextButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, icon_tint_color));
		fontNextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FontPicker.selectFont(
						1,
						textModel.getFont(),
						textModel.getFontSource(),
						fontListener);
			}
		});
		
		
		// Gives the font button its name and typeface, and the preview its font, before any user
		// action.
		applyFont(textModel.getFont(), textModel.getFontSource());
		
		
		// Each align button, on click, selects only itself through the captured index _i, then
		// writes the matching value to the model and the preview.
		for (int i = 0; i < alignButtonIds.length; i++) {
			alignButtons[i] = (Button)rootView.findViewById(alignButtonIds[i]);
			alignButtons[i].setText(LocaleManager.getString2(context, alignLabelIds[i]));
			
			final int _i = i;
			
			alignButtons[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for (int j = 0; j < alignButtons.length; j++) {
						alignButtons[j].setSelected(j == _i);
					}
					
					int sl = alignValues[_i];
					textModel.setAlign(sl);
					previewView.setAlign(sl);
				}
			});
		}
		
		
		// If the model holds a value outside alignValues, no button shows as selected.
		for (int i = 0; i < alignButtons.length; i++) {
			alignButtons[i].setSelected(textModel.getAlign() == alignValues[i]);
		}
		previewView.setAlign(textModel.getAlign());
		
		
		
		// Same wiring as the horizontal align buttons, over four vertical values.
		for (int i = 0; i < verticalAlignButtonIds.length; i++) {
			verticalAlignButtons[i] = (Button)rootView.findViewById(verticalAlignButtonIds[i]);
			verticalAlignButtons[i].setText(LocaleManager.getString2(context, verticalAlignLabelIds[i]));
			
			final int _i = i;
			
			verticalAlignButtons[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for (int j = 0; j < verticalAlignButtons.length; j++) {
						verticalAlignButtons[j].setSelected(j == _i);
					}
					
					int sl = verticalAlignValues[_i];
					textModel.setVerticalAlign(sl);
					previewView.setVerticalAlign(sl);
				}
			});
		}
		
		
		for (int i = 0; i < verticalAlignButtons.length; i++) {
			verticalAlignButtons[i].setSelected(textModel.getVerticalAlign() == verticalAlignValues[i]);
		}
		previewView.setVerticalAlign(textModel.getVerticalAlign());
		
		
		
		verticalWritingCheck = (CheckBox)rootView.findViewById(R.id.vertical_writing);
		verticalWritingCheck.setText(LocaleManager.getString2(context, 603));
		
		
		verticalRtlCheck = (CheckBox)rootView.findViewById(R.id.vertical_writing_rtl);
		// Built from the same label ids as the right and left align buttons, joined by an arrow.
		verticalRtlCheck.setText(LocaleManager.getString2(context, 105) + " " + "➔" + " " + LocaleManager.getString2(context, 103));
		
		
		// orientation: 0 = horizontal, 1 = vertical, 2 = vertical right-to-left
		verticalWritingCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checking vertical gives orientation 1, or 2 when the RTL box is checked.
				// Unchecking forces 0 and disables the RTL box while keeping its checked state for
				// next time.
				if (verticalWritingCheck.isChecked()) {
					int o = 1;
					if (verticalRtlCheck.isChecked()) {
						o = 2;
					}
					
					textModel.setOrientation(o);
					verticalRtlCheck.setEnabled(true);
					
				} else {
					textModel.setOrientation(0);
					verticalRtlCheck.setEnabled(false);
				}
			}
		});
		
		verticalRtlCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The RTL box is enabled only while vertical is checked, so from here it only
				// switches between 1 and 2.
				int o = 1;
				if (verticalRtlCheck.isChecked()) {
					o = 2;
				}
				
				textModel.setOrientation(o);
			}
		});
		
		
		boolean vg = textModel.isVertical();
		verticalWritingCheck.setChecked(vg);
		
		// Orientation 2 is the only value that checks the RTL box.
		verticalRtlCheck.setChecked(textModel.getOrientation() == 2);
		verticalRtlCheck.setEnabled(verticalWritingCheck.isChecked());
		
		
		
		gradientAngleButton = (Button)rootView.findViewById(R.id.gradient_angle_button);
		gradientAngleButton.setGravity(Gravity.CENTER);
		gradientAngleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Type code 10 is what pickerListener matches to refresh the color views after a
				// gradient edit.
				TextPropertyPanel.this.showPickerAt(10, gradientAngleButton);
			}
		});
		
		ImageButton gradientAngleClearButton = (ImageButton)rootView.findViewById(R.id.gradient_angle_clear);
		gradientAngleClearButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, icon_tint_color));
		gradientAngleClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextPropertyPanel.this.clearGradientAngle();
			}
		});
		
		
		
		blurButton = (Button)rootView.findViewById(R.id.blur_button);
		blurButton.setGravity(Gravity.CENTER);
		blurButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blur popup, type 16; pickerListener copies the three blur values to the preview
				// when it reports back.
				TextPropertyPanel.this.showPickerAt(16, blurButton);
			}
		});
		
		
		previewView.setTextBlur(textModel.getTextBlur());
		previewView.setOutlineBlur(textModel.getOutlineBlur());
		previewView.setBackgroundBlur(textModel.getBackgroundBlur());
		
		// The button label lists the text, outline and background blur, set from the model before
		// any edit.
		updateBlurText();
		
		
		ImageButton blurClearButton = (ImageButton)rootView.findViewById(R.id.blur_clear);
		blurClearButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, icon_tint_color));
		blurClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextPropertyPanel.this.clearBlur();
			}
		});
		
		
		
		shadowButton = (Button)rootView.findViewById(R.id.shadow_button);
		shadowButton.setGravity(Gravity.CENTER);
		shadowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shadow popup, type 18; pickerListener copies distance, angle, blur and color to
				// the preview afterwards.
				TextPropertyPanel.this.showPickerAt(18, shadowButton);
			}
		});
		
		
		previewView.setShadowDistance(textModel.getShadowDistance());
		previewView.setShadowAngle(textModel.getShadowAngle());
		previewView.setShadowBlur(textModel.getShadowBlur());
		previewView.setShadowColor(textModel.getShadowColor());
		
		updateShadowText();
		
		
		ImageButton shadowClearButton = (ImageButton)rootView.findViewById(R.id.shadow_clear);
		shadowClearButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, icon_tint_color));
		shadowClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextPropertyPanel.this.clearShadow();
			}
		});
		
		
		
		innerShadowButton = (Button)rootView.findViewById(R.id.inner_shadow_button);
		innerShadowButton.setGravity(Gravity.CENTER);
		innerShadowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Inner shadow popup, type 19, handled by pickerListener the same way as the
				// shadow.
				TextPropertyPanel.this.showPickerAt(19, innerShadowButton);
			}
		});
		
		
		previewView.setInnerShadowDistance(textModel.getInnerShadowDistance());
		previewView.setInnerShadowAngle(textModel.getInnerShadowAngle());
		previewView.setInnerShadowBlur(textModel.getInnerShadowBlur());
		previewView.setInnerShadowColor(textModel.getInnerShadowColor());

		updateInnerShadowText();
		
		
		ImageButton innerShadowClearButton = (ImageButton)rootView.findViewById(R.id.inner_shadow_clear);
		innerShadowClearButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, icon_tint_color));
		innerShadowClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextPropertyPanel.this.clearInnerShadow();
			}
		});
		
		
		
		blendModeButton = (Button)rootView.findViewById(R.id.blend_mode_button);
		blendModeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker edits the model's blend mode object directly, anchored to this
				// button.
				textModel.getBlendMode().showPicker(context, blendModeButton, null, null);
			}
		});
		blendModeButton.setText(textModel.getBlendMode().getLabel(context));
		
		
		ImageButton blendModeClear = (ImageButton)rootView.findViewById(R.id.blend_mode_clear);
		blendModeClear.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, icon_tint_color));
		blendModeClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				textModel.getBlendMode().select("");
				blendModeButton.setText(textModel.getBlendMode().getLabel(context));
			}
		});
		
		
		
		
		warpButton = (Button)rootView.findViewById(R.id.warp_button);
		warpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pushes the pending text, angle, size and wrap into the model first, so the warp
				// editor works on what the panel shows.
				applyInputs();
				
				WarpEditorDialog.showWarpDialog(context, textModel, new ObjectChangeListener() {
					
					@Override
					public void onObjectChanged(PhotoItem o) {
						// The label picks one of two strings by whether a warp is set, refreshed
						// after each change in the editor.
						warpButton.setText(LocaleManager.getString2(context, textModel.getWarp().isNone() ? 84 : 83));
					}
				});
			}
		});
		
		warpButton.setText(LocaleManager.getString2(context, textModel.getWarp().isNone() ? 84 : 83));
		
		
		ImageButton warpClearButton = (ImageButton)rootView.findViewById(R.id.warp_clear);
		warpClearButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, icon_tint_color));
		warpClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				textModel.getWarp().reset();
				warpButton.setText(LocaleManager.getString2(context, 84));
			}
		});
		
		
		
		perspectiveButton = (Button)rootView.findViewById(R.id.perspective_button);
		perspectiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The model must hold the current text and size before it is copied for the
				// perspective editor.
				applyInputs();
				
				
				// the perspective editor works on a sized copy of the text
				final TextElement copy = new TextElement(context);
				copy.copyFrom(textModel);
				
				
				// A blank text is replaced on the copy by a placeholder string, so the editor has
				// glyphs to show. The model's own text does not change.
				String s = copy.getText().trim();
				
				if (s.isEmpty()) {
					s = LocaleManager.getString2(context, 173);
					
					// Wrap length −1 and no word break is how applyInputs sets text with wrapping
					// off.
					copy.setText(s, null, -1, false);
				}
				
				
				// Gives the copy a fixed 200×200 layout box before it goes to the editor.
				copy.onLayout(0, 0, 200, 200);
				
				PerspectiveEditor.showPerspectiveEditor(
						context,
						copy,
						textModel,
						host.getImageSource(),
						new ObjectChangeListener() {
					
					@Override
					public void onObjectChanged(PhotoItem o) {
						perspectiveButton.setText(LocaleManager.getString2(context, textModel.getPerspective().isIdentity() ? 84 : 83));
						
						// The copy is released inside the change callback. The model is passed to
						// the editor separately, as the object that receives the result.
						copy.release();
					}
				});
			}
		});
		
		perspectiveButton.setText(LocaleManager.getString2(context, textModel.getPerspective().isIdentity() ? 84 : 83));
		
		
		ImageButton perspectiveClearButton = (ImageButton)rootView.findViewById(R.id.perspective_clear);
		perspectiveClearButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, icon_tint_color));
		perspectiveClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				textModel.getPerspective().reset();
				perspectiveButton.setText(LocaleManager.getString2(context, 84));
			}
		});
		
		
		
		angleEdit = (EditText)rootView.findViewById(R.id.angle);
		// Angle is shown in full. Size is truncated to an int, and applyInputs compares against
		// that truncated value. Example: a size of 23.7 shows "23", and an unedited field parses
		// to 23 == (int)23.7, so 23.7 is kept.
		angleEdit.setText("" + textModel.getAngle());
		ViewUtils.moveCursorToEndPosted(angleEdit);
		
		textSizeEdit = (EditText)rootView.findViewById(R.id.text_size);
		textSizeEdit.setText("" + (int)textModel.getTextSize());
		ViewUtils.moveCursorToEndPosted(textSizeEdit);
		
		
		textPositionButton = (Button)rootView.findViewById(R.id.text_position);
		textPositionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The position picker updates the model's initial position and is anchored to this
				// button.
				textModel.getInitialPosition().showPicker(context, LocaleManager.getString2(context, 614), textPositionButton);
			}
		});
		
		textPositionButton.setText(textModel.getInitialPosition().getLabel(context));
		
		
		keepAspectCheck = (CheckBox) rootView.findViewById(R.id.keep_aspect_ratio);
		keepAspectCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Written to the model on each click; there is no preview counterpart.
				textModel.setKeepAspectRatio(keepAspectCheck.isChecked());
			}
		});
		
		boolean ka = textModel.isKeepAspectRatio();
		keepAspectCheck.setChecked(ka);
		
		
		
		ImageButton presetSelectButton = (ImageButton)rootView.findViewById(R.id.preset_select);
		presetSelectButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_list_view, icon_tint_color));
		presetSelectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPresetSelect();
			}
		});
		
		
		ImageButton presetAddButton = (ImageButton)rootView.findViewById(R.id.preset_add);
		presetAddButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, icon_tint_color));
		presetAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addPreset();
			}
		});
		
		
		ImageButton presetUpdateButton = (ImageButton)rootView.findViewById(R.id.preset_update);
		presetUpdateButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_update, icon_tint_color));
		presetUpdateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updatePreset();
			}
		});
		
		
		
		// Without a fourth tab the etc page is not in the pager lists, so its view is detached
		// from the layout.
		if (!host.hasEtcPanel()) {
			View vt = rootView.findViewById(R.id.layout_etc);
			ViewUtils.detachFromParent(vt);
		}
		
		
		updateColorViews();
		
		// onClose sets the preview height for the current screen, so the panel opens at the right
		// size.
		onClose();
	}
	
	
	/**
	 * The preset buttons row, taken out of the panel so the host can place it at the bottom of
	 * its dialog. Hosts that never ask keep it inside the panel.
	 */
	public View getBottomView() {
		// The row is taken as the parent of the preset select button. After detaching it, the
		// caller must add it to a new parent or it will not be shown.
		View row = (View)rootView.findViewById(R.id.preset_select).getParent();
		ViewUtils.detachFromParent(row);
		return row;
	}
	
	
	/**
	 * Called once the host dialog is gone: closes an open picker.
	 */
	public void release() {
		dismiss();
	}
	
	
	@Override
	public void dismiss() {
		ColorPicker2 cp = currentPicker;
		if (cp != null) {
			cp.dismiss();
			currentPicker = null;
		}
	}
	
	
	@Override
	public void setPickerColor(int color) {
		ColorPicker2 cp = currentPicker;
		if (cp != null) {
			cp.setPickerColor(color);
		}
	}
	
	
	/**
	 * Resets the text, outline and background blur to 0 in both the model and the preview, so the
	 * label then reads "0 / 0 / 0".
	 */
	private void clearBlur() {
		textModel.setTextBlur(0);
		textModel.setOutlineBlur(0);
		textModel.setBackgroundBlur(0);
		
		previewView.setTextBlur(0);
		previewView.setOutlineBlur(0);
		previewView.setBackgroundBlur(0);
		
		updateBlurText();
	}
	
	
	/**
	 * A stored angle of 180 displays as 0° in updateGradientText, because (180 + 180) % 360 = 0.
	 * updateColorViews pushes the reset colors back into the three color views.
	 */
	private void clearGradientAngle() {
		textModel.getTextColor().setAngle(180);
		textModel.getOutlineColor().setAngle(180);
		textModel.getBackgroundColor().setAngle(180);
		
		updateColorViews();
	}
	
	
	/**
	 * Only distance and blur are zeroed, so the angle and color stay for when the inner shadow is
	 * set up again.
	 */
	private void clearInnerShadow() {
		textModel.setInnerShadowDistance(0);
		textModel.setInnerShadowBlur(0);
		
		previewView.setInnerShadowDistance(0);
		previewView.setInnerShadowBlur(0);
		
		updateInnerShadowText();
	}
	
	
	/**
	 * Like clearInnerShadow: distance and blur go to 0, angle and color are kept.
	 */
	private void clearShadow() {
		textModel.setShadowDistance(0);
		textModel.setShadowBlur(0);
		
		previewView.setShadowDistance(0);
		previewView.setShadowBlur(0);
		
		updateShadowText();
	}
	
	
	/**
	 * Saves the current style as a new "Object.Text" preset. Nothing is saved if 50 presets
	 * already exist, if the name is blank, or if the settings match an existing preset. The name
	 * field and the text and size checkboxes are built into the dialog here.
	 */
	private void addPreset() {
		SettingsStore store = SettingsStore.getInstance();
		
		final List<FilterValues> presets = store.getPresets("Object.Text");
		
		
		final Context context = this.context;
		
		int max = 50;
		
		if (presets.size() >= max) {
			Template template = new Template(LocaleManager.getString2(context, 639));
			template.setValue("max", "" + max);
			// The template fills "max" with the limit, so the message shows the actual number 50.
			String msg = template.render();
			
			ErrorDialog.show(context, msg, null, null);
			return;
		}
		
		
		final MessageDialog confirmDialog = new MessageDialog(context);
		
		LayoutInflater li = LayoutInflater.from(context);
		View customView = li.inflate(R.layout.preset_add_popup, null);
		
		
		final TextInputLayout nameInput = (TextInputLayout) customView.findViewById(R.id.preset_name_input);
		nameInput.setHint(LocaleManager.getString2(context, 634));
		
		final EditText nameEdit = (EditText) customView.findViewById(R.id.preset_name);
		nameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before,
					int count) {
				// Any typed character clears the blank-name error shown by the save button.
				if (sequence.length() > 0) {
					nameInput.setError(null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				
			}
		});
		
		
		
		final LinearLayout settingsLayout = (LinearLayout) customView.findViewById(R.id.preset_select_layout);
		settingsLayout.setVisibility(View.VISIBLE);
		
		TextView tv = ViewUtils.newStartAlignedTextView(context);
		tv.setText(LocaleManager.getString2(context, 636));
		settingsLayout.addView(tv);
		
		
		final CheckBox textCheck = ViewUtils.newStartCenteredView(context);
		textCheck.setText(LocaleManager.getString2(context, 568));
		settingsLayout.addView(textCheck);
		
		
		final CheckBox sizeCheck = ViewUtils.newStartCenteredView(context);
		sizeCheck.setText(LocaleManager.getString2(context, 604));
		settingsLayout.addView(sizeCheck);
		
		
		confirmDialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		confirmDialog.setButtonLabel(0, LocaleManager.getString2(context, 632));
		
		confirmDialog.setButtonClickListener(new ButtonClickListener() {

			@Override
			public void onButtonClicked(MessageDialog dialog, int button) {
				// Only button 0 saves; any other button just closes the dialog.
				if (button == 0) {
					String name = nameEdit.getText().toString().trim();
					
					if (name.length() <= 0) {
						nameInput.setError(LocaleManager.getString2(context, 637));
						// Returning before dismiss3 keeps the dialog open so the user can enter a
						// name.
						return;
					}
					
					// The checkboxes decide whether the text and the size go into the preset;
					// without size, "Size" is saved as "0".
					TreeMap<String, String> settings = buildSettings(textCheck.isChecked(), sizeCheck.isChecked());
					
					
					FilterValues p = new FilterValues();
					p.putAll(settings);
					
					
					// The comparison uses the serialized settings, taken before the name is set on
					// the new preset.
					String key = p.getValueString();
					
					
					// refuse a preset identical to an existing one
					for (FilterValues preset : presets) {
						if (key.equals(preset.getValueString())) {
							Template template = new Template(LocaleManager.getString2(context, 638));
							template.setValue("name", preset.name);
							String msg = template.render();
							
							ErrorDialog.show(context, msg, null, null);
							return;
						}
					}
					
					
					p.name = name;
					
					// Saved under the same "Object.Text" key that showPresetSelect and
					// updatePreset read.
					SettingsStore.getInstance().addPreset("Object.Text", p);
				}
				
				dialog.dismiss3();
			}
		});
		
		confirmDialog.setCustomView(customView);
		confirmDialog.show();
	}
	
	
	/**
	 * Lists the saved presets. Tapping one applies it and closes the dialog; the delete button
	 * switches rows to remove mode, and the backup button opens BackupActivity. With no presets,
	 * only an error dialog appears.
	 */
	private void showPresetSelect() {
		SettingsStore store = SettingsStore.getInstance();
		
		final List<FilterValues> presets = store.getPresets("Object.Text");
		
		if (presets.size() <= 0) {
			ErrorDialog.show(context, 640, null, null);
			return;
		}
		
		
		final MessageDialog presetDialog = new MessageDialog(context);
		
		presetDialog.setTitleAndMessage(LocaleManager.getString2(context, 631), null);
		presetDialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		
		presetDialog.setButtonClickListener(new ButtonClickListener() {

			@Override
			public void onButtonClicked(MessageDialog dialog, int button) {
				dialog.dismiss3();
			}
		});
		
		
		// The adapter shares the stored list, so deletions here change the list this dialog is
		// showing.
		final PresetListAdapter adapter = new PresetListAdapter(presets);
		
		adapter.setSelectionListener(new PresetListAdapter.PresetSelectListener() {
			
			@Override
			public void onPresetSelected(FilterValues preset) {
				// Applied before the dialog closes; if applyPreset throws, the adapter catches it
				// and the dialog stays open.
				applyPreset(preset);
				presetDialog.dismiss3();
			}
		});
		
		
		
		LayoutInflater li = LayoutInflater.from(context);
		View customView = li.inflate(R.layout.preset_dialog, null);
		
		
		RecyclerView recyclerView = (RecyclerView) customView.findViewById(R.id.recyclerview);
		recyclerView.setBackground(LocaleManager.createStringDrawable(context, null));
		recyclerView.setHasFixedSize(true);
		
		LinearLayoutManager lm = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(lm);
		
		recyclerView.setAdapter(adapter);
		
		
		
		Button addButton = (Button)customView.findViewById(R.id.button_backup);
		addButton.setText(LocaleManager.getString2(context, 659));
		TooltipCompat.setTooltipText(addButton, addButton.getText());
		
		
		final ImageButton addButton2 = (ImageButton)customView.findViewById(R.id.button_add);
		addButton2.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus));
		TooltipCompat.setTooltipText(addButton2, LocaleManager.getString2(context, 632));
		
		
		final ImageButton deleteButton = (ImageButton)customView.findViewById(R.id.button_edit);
		deleteButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_delete));
		TooltipCompat.setTooltipText(deleteButton, LocaleManager.getString2(context, 67));
		
		
		
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(context, BackupActivity.class);
				context.startActivity(intent);
				
			}
		});
		
		
		// The add button stays hidden in this dialog; presets are added from the panel's own add
		// button.
		addButton2.setVisibility(View.GONE);
		
		
		// toggles the delete mode of the preset list
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// The mode follows the button's new selected state, so the highlight and the row
				// mode always agree.
				boolean s = !deleteButton.isSelected();
				
				adapter.setSelectionMode(s);
				
				deleteButton.setSelected(s);
			}
		});
		
		
		
		presetDialog.setCustomView(customView);
		presetDialog.setSizeLimits(420, 0);
		presetDialog.show();
	}
	
	
	/**
	 * Picks a stored preset and overwrites it with the current style. The preset keeps whether it
	 * stored text and size, so overwriting a text-less preset does not start storing the current
	 * text. The dialog's control row is hidden, so delete and backup are not offered.
	 */
	private void updatePreset() {
		SettingsStore store = SettingsStore.getInstance();
		
		final List<FilterValues> presets = store.getPresets("Object.Text");
		
		if (presets.size() <= 0) {
			ErrorDialog.show(context, 640, null, null);
			return;
		}
		
		
		final MessageDialog presetDialog = new MessageDialog(context);
		
		presetDialog.setTitleAndMessage(LocaleManager.getString2(context, 633), null);
		presetDialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		
		presetDialog.setButtonClickListener(new ButtonClickListener() {

			@Override
			public void onButtonClicked(MessageDialog dialog, int button) {
				dialog.dismiss3();
			}
		});
		
		
		final PresetListAdapter adapter = new PresetListAdapter(presets);
		
		adapter.setSelectionListener(new PresetListAdapter.PresetSelectListener() {
			
			@Override
			public void onPresetSelected(FilterValues presetValues) {
				// Closed before writing, so the list is not seen again while the preset changes.
				presetDialog.dismiss3();
				
				FilterValues p = presetValues;
				
				
				// keep whether the chosen preset stores text and size
				boolean t = p.has("Text");
				boolean s = p.getFloat("Size", 0.f) > 0.f;
				
				FilterValues copy = new FilterValues();
				copy.putAll(buildSettings(t, s));
				
				// p is the list's own object, so updatePreset receives the chosen preset with the
				// new values copied into it.
				p.copyFrom(copy);
				
				SettingsStore st = SettingsStore.getInstance();
				st.updatePreset(p);
			}
		});
		
		
		LayoutInflater li = LayoutInflater.from(context);
		View customView = li.inflate(R.layout.preset_dialog, null);
		
		
		RecyclerView recyclerView = (RecyclerView) customView.findViewById(R.id.recyclerview);
		
		recyclerView.setBackground(LocaleManager.createStringDrawable(context, null));
		
		recyclerView.setHasFixedSize(true);
		
		LinearLayoutManager lm = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(lm);
		
		recyclerView.setAdapter(adapter);
		
		LinearLayout cl = (LinearLayout) customView.findViewById(R.id.control_layout);
		cl.setVisibility(View.GONE);
		
		
		presetDialog.setCustomView(customView);
		presetDialog.setSizeLimits(420, 0);
		presetDialog.show();
	}
	
	
	/**
	 * Example label: "3 / 0 / 5" for text blur 3, outline blur 0 and background blur 5.
	 */
	private void updateBlurText() {
		String text = textModel.getTextBlur() + " / " + textModel.getOutlineBlur() + " / " + textModel.getBackgroundBlur();
		blurButton.setText(text);
	}
	
	
	/**
	 * Pushes the model's three colors back into the color views after something other than those
	 * views changed them.
	 */
	private void updateColorViews() {
		fillColorView.setColor(textModel.getTextColor());
		outlineColorView.setColor(textModel.getOutlineColor());
		backgroundColorView.setColor(textModel.getBackgroundColor());
	}
	
	
	// Pushes the edited text, angle and size fields into the text model.
	private void applyInputs() {
		int wl;
		boolean wb;
		
		// With wrapping off the model gets length −1 and no word break, whatever wrapLength holds.
		if (wrapButton.isSelected()) {
			wl = wrapLength;
			wb = wrapBreakWord;
			
		} else {
			wl = -1;
			wb = false;
		}
		
		textModel.setText(textInput.getText().toString(), extras, wl, wb);
		
		
		// An angle that does not parse becomes 0.
		float f = ViewUtils.parseFloatOrDefault(angleEdit, 0.0f);
		textModel.setAngle(f);
		
		
		int n = ViewUtils.parseIntOrDefault(textSizeEdit, 0);
		// The size is written only when the field's int differs from the truncated model size, so
		// a fractional size survives when the field was not edited.
		if (n != (int)textModel.getTextSize()) {
			textModel.setTextSize((float)n);
		}
	}
	
	
	/**
	 * Shows the three gradient angles as stored + 180, mod 360. Example: stored 180 → 0°, 90 →
	 * 270°, 270 → 90°.
	 */
	private void updateGradientText() {
		String text = "" + ((textModel.getTextColor().getAngle() + 180) % 360) + "°" + " / " +
				((textModel.getOutlineColor().getAngle() + 180) % 360) + "°" + " / " +
				((textModel.getBackgroundColor().getAngle() + 180) % 360) + "°";
		
		gradientAngleButton.setText(text);
	}
	
	
	/**
	 * Label format: "(distance%, angle°) / blur / #AARRGGBB". %08X prints a negative int as its
	 * unsigned bits, so 0xFF000000 shows as "#FF000000", and Locale.US keeps the hex digits ASCII.
	 */
	private void updateInnerShadowText() {
		String text = "(" + textModel.getInnerShadowDistance() + "%, " + textModel.getInnerShadowAngle() + "°" + ")" + " / " + textModel.getInnerShadowBlur() + " / " +
				String.format(Locale.US, "#%08X", textModel.getInnerShadowColor());
		
		innerShadowButton.setText(text);
	}
	
	
	private void updateShadowText() {
		String text = "(" + textModel.getShadowDistance() + "%, " + textModel.getShadowAngle() + "°" + ")" + " / " + textModel.getShadowBlur() + " / " +
				String.format(Locale.US, "#%08X", textModel.getShadowColor());
		
		shadowButton.setText(text);
	}
	
	
	public View getView() {
		return rootView;
	}
	
	
	// Stores the current style as the "HISTORY" entry of the text box history.
	public void saveHistory() {
		// Writes the current style into the first entry of "<prefix>.TextBoxHistory", or into a
		// new entry if there is none. Text and size are left out, with size saved as "0". Angle,
		// orientation, rounding, blend mode, warp and perspective are then set to neutral values.
		String filename = host.getKeyPrefix() + ".TextBoxHistory";
		
		SettingsStore store = SettingsStore.getInstance();
		
		
		List<FilterValues> list = store.getPresets(filename);
		
		FilterValues values;
		if (list.size() > 0) {
			values = list.get(0);
		} else {
			values = new FilterValues();
		}
		
		
		TreeMap<String, String> settings = buildSettings(false, false);
		
		
		values.putAll(settings);
		
		values.putInt("Angle", 0);
		values.putInt("Orientation", 0);
		values.putInt("BackgroundRound", 0);
		values.putInt("BackgroundRoundCorners", 15);
		values.putString("BlendMode", "");
		values.putString("Warp", "");
		values.putString("Perspective", "");
		
		String key = values.name;
		// An entry already named "HISTORY" is updated in place; otherwise it is given that name
		// and added as a new preset.
		if (key != null && key.equals("HISTORY")) {
			SettingsStore.getInstance().updatePreset(values);
			
		} else {
			values.name = "HISTORY";
			
			SettingsStore.getInstance().addPreset(filename, values);
		}
	}
	
	
	/**
	 * Commits the pending inputs, then rejects text that is empty or only whitespace. On rejection
	 * it switches to the first tab and focuses the text field, so the user sees the problem.
	 */
	public boolean validate() {
		applyInputs();
		
		String t = textModel.getText();
		
		if (t.trim().length() > 0) {
			
		} else {
			selectTab(0);
			textInput.requestFocus();
			
			return false;
		}
		
		
		return true;
	}
	
	
	@Override
	public void onClose() {
		int h = DisplayUtil.getScreenHeightDp(context);
		
		if (h >= 640) {
			previewLayoutParams.height = LocaleManager.dpToPx(context, 64);
			
			previewView.setLayoutParams(previewLayoutParams);
			
		} else {
			previewLayoutParams.height = LocaleManager.dpToPx(context, 56);
			
			previewView.setLayoutParams(previewLayoutParams);
		}
	}
	
	
	public void selectTab(int index) {
		// Index 0 is always the text page, which validate relies on.
		tabBar.setSelectedItem(index);
	}
	
	
	/**
	 * Updates the field and the preview only; the model gets the text at the next applyInputs.
	 */
	public void setText(String text) {
		textInput.setText(text);
		previewView.setContent(text, extras);
	}
	
	
	/**
	 * Stores the face and its source on the model, then updates the preview and the font button's
	 * typeface and label. Every font route in the panel ends here.
	 */
	public void applyFont(FontFace decorator, String font) {
		textModel.setFont(decorator);
		textModel.setFontSource(font);
		
		previewView.setFont(decorator);
		
		fontButton.setTypeface(decorator.getTypeface());
		fontButton.setText(decorator.getFontName());
	}
	
	
	/**
	 * Gathers the full style as string values. Angle and size come from the edit fields, so a
	 * preset matches the screen even before applyInputs runs. t adds the raw field text; s stores
	 * the size, otherwise "Size" is "0", which means no size is stored.
	 */
	private TreeMap<String, String> buildSettings(boolean t, boolean s) {
		float angle = ViewUtils.parseFloatOrDefault(angleEdit, 0.0f);
		
		float text_size = textModel.getTextSize();
		
		int f = ViewUtils.parseIntOrDefault(textSizeEdit, 0);
		// Uses the field's value only when it differs from the truncated model size. Example:
		// model 23.7 with the field at "23" stores 23.7; a field of "30" stores 30.0.
		if (f != (int)text_size) {
			text_size = f;
		}
		
		
		TreeMap<String, String> map = new TreeMap<>();
		
		if (t) {
			String text = textInput.getText().toString();
			map.put("Text", text);
		}
		
		
		String font = textModel.getFont().getFontPath();
		map.put("Font", font);
		
		String path = textModel.getFontSource();
		map.put("FontSource", path);
		
		if (s) {
			map.put("Size", "" + text_size);
		} else {
			map.put("Size", "0");
		}
		
		map.put("Color", textModel.getTextColor().serialize());
		map.put("OutlineColor", textModel.getOutlineColor().serialize());
		map.put("BackgroundColor", textModel.getBackgroundColor().serialize());
		
		map.put("OutlineSize", "" + textModel.getOutlineSize());
		
		map.put("Align", "" + textModel.getAlign());
		map.put("VerticalAlign", "" + textModel.getVerticalAlign());
		
		map.put("Orientation", "" + textModel.getOrientation());
		
		map.put("LetterSpacing", "" + textModel.getLetterSpacing());
		map.put("LineHeight", "" + textModel.getLineHeight());
		map.put("PaddingX", "" + textModel.getPaddingX());
		map.put("PaddingY", "" + textModel.getPaddingY());
		
		map.put("BackgroundRound", "" + textModel.getBackgroundRound());
		map.put("BackgroundRoundCorners", "" + textModel.getBackgroundRoundCorners());
		
		map.put("Alpha", "" + textModel.getAlpha());
		
		// Saved as "1" or "0"; applyPreset reads it back with getBoolean.
		map.put("KeepAspectRatio", textModel.isKeepAspectRatio() ? "1" : "0");
		
		map.put("TextBlur", "" + textModel.getTextBlur());
		map.put("OutlineBlur", "" + textModel.getOutlineBlur());
		map.put("BackgroundBlur", "" + textModel.getBackgroundBlur());
		
		map.put("ShadowDistance", "" + textModel.getShadowDistance());
		map.put("ShadowAngle", "" + textModel.getShadowAngle());
		map.put("ShadowBlur", "" + textModel.getShadowBlur());
		// Shadow colors are saved as decimal ints, and applyPreset reads them back with getInt.
		map.put("ShadowColor", "" + textModel.getShadowColor());
		
		map.put("InnerShadowDistance", "" + textModel.getInnerShadowDistance());
		map.put("InnerShadowAngle", "" + textModel.getInnerShadowAngle());
		map.put("InnerShadowBlur", "" + textModel.getInnerShadowBlur());
		map.put("InnerShadowColor", "" + textModel.getInnerShadowColor());
		
		
		// Only the mode's name is saved; applyPreset passes it back through deserialize.
		map.put("BlendMode", "" + textModel.getBlendMode().getName());
		
		map.put("Warp", textModel.getWarp().serialize());
		map.put("Perspective", textModel.getPerspective().serialize());
		
		map.put("Angle", "" + angle);
		
		map.put("InitialPosition", textModel.getInitialPosition().serialize());
		
		return map;
	}
	
	
	/**
	 * Applies a preset to the model, the preview and every widget. Most keys fall back to the
	 * current model value when missing. The exceptions are vertical align (1), orientation (0),
	 * background blur (0), warp and perspective (empty), and the three colors, which use fixed
	 * white, black and transparent defaults.
	 */
	private void applyPreset(FilterValues p) {
		// Text is replaced only when the preset stores it; otherwise the current text stays.
		if (p.has("Text")) {
			String text = p.getString("Text", "");
			
			setText(text);
		}
		
		String font = p.getString("Font", textModel.getFont().getFontPath());
		String path = p.getString("FontSource", textModel.getFontSource());
		
		FontFace face = FontFace.fromSpec(font);
		
		applyFont(face, path);
		
		// The size is read with the current model size as fallback and copied into both the model
		// and the size field.
		float text_size = p.getFloat("Size", textModel.getTextSize());
		
		textModel.setTextSize(text_size);
		textSizeEdit.setText("" + (int)text_size);
		
		// The colors are parsed into the model's existing ColorValue objects; updateColorViews at
		// the end pushes them into the views.
		textModel.getTextColor().fromStrokeSettings(
				p.getString("Color", ""),
				p.getString("TopColor", ""),
				p.getString("BottomColor", ""),
				0xffffffff, 0xffffffff);
		
		
		textModel.getOutlineColor().fromStrokeSettings(
				p.getString("OutlineColor", ""),
				p.getString("OutlineTopColor", ""),
				p.getString("OutlineBottomColor", ""),
				0xff000000, 0xff000000);
		
		
		textModel.getBackgroundColor().fromStrokeSettings(
				p.getString("BackgroundColor", ""),
				p.getString("BackgroundTopColor", ""),
				p.getString("BackgroundBottomColor", ""),
				0x00ffffff, 0x00ffffff);
		
		int outline_size = p.getInt("OutlineSize", textModel.getOutlineSize());
		textModel.setOutlineSize(outline_size);
		outlineWidthSlider.setProgress(outline_size);
		
		
		int align = p.getInt("Align", textModel.getAlign());
		textModel.setAlign(align);
		previewView.setAlign(align);
		
		for (int i = 0; i < alignButtons.length; i++) {
			alignButtons[i].setSelected(align == alignValues[i]);
		}
		
		
		// Falls back to 1, not to the current value, when the key is missing.
		int valign = p.getInt("VerticalAlign", 1);
		textModel.setVerticalAlign(valign);
		previewView.setVerticalAlign(valign);
		
		for (int i = 0; i < verticalAlignButtons.length; i++) {
			verticalAlignButtons[i].setSelected(valign == verticalAlignValues[i]);
		}
		
		
		// The checkboxes follow the model after the orientation is set, so a value of 2 checks
		// both boxes.
		int text_orientation = p.getInt("Orientation", 0);
		textModel.setOrientation(text_orientation);
		verticalWritingCheck.setChecked(textModel.isVertical());
		verticalRtlCheck.setChecked(textModel.getOrientation() == 2);
		
		
		
		int letterSpacing = p.getInt("LetterSpacing", textModel.getLetterSpacing());
		textModel.setLetterSpacing(letterSpacing);
		letterSpacingSlider.setProgress(letterSpacing);
		
		
		int lineHeight = p.getInt("LineHeight", textModel.getLineHeight());
		textModel.setLineHeight(lineHeight);
		lineHeightSlider.setProgress(lineHeight);
		
		
		// older presets store a single "Padding" value
		int paddingX = p.has("PaddingX") ? p.getInt("PaddingX", textModel.getPaddingX()) : p.getInt("Padding", textModel.getPaddingX());
		
		// Clamped to 0–100 to match the slider range. Example: 120 becomes 100 and −5 becomes 0.
		paddingX = Math.max(0, paddingX);
		paddingX = Math.min(paddingX, 100);
		
		textModel.setPaddingX(paddingX);
		paddingXSlider.setProgress(paddingX);
		
		
		int paddingY = p.has("PaddingY") ? p.getInt("PaddingY", textModel.getPaddingY()) : p.getInt("Padding", textModel.getPaddingY());
		
		paddingY = Math.max(0, paddingY);
		paddingY = Math.min(paddingY, 100);
		
		textModel.setPaddingY(paddingY);
		paddingYSlider.setProgress(paddingY);
		
		
		int backgroundRound = p.getInt("BackgroundRound", textModel.getBackgroundRound());
		textModel.setBackgroundRound(backgroundRound);
		
		int backgroundRoundCorners = p.getInt("BackgroundRoundCorners", textModel.getBackgroundRoundCorners());
		textModel.setBackgroundRoundCorners(backgroundRoundCorners);
		
		
		int alpha = p.getInt("Alpha", textModel.getAlpha());
		textModel.setAlpha(alpha);
		opacitySlider.setProgress(alpha);
		
		boolean ka = p.getBoolean("KeepAspectRatio", textModel.isKeepAspectRatio());
		textModel.setKeepAspectRatio(ka);
		keepAspectCheck.setChecked(ka);
		
		// Gradient angles are read only when "GradientAngle" is present; buildSettings never
		// writes that key.
		if (p.has("GradientAngle")) {
			int va = p.getInt("GradientAngle", textModel.getTextColor().getAngle());
			textModel.getTextColor().setAngle(va);
			
			va = p.getInt("OutlineGradientAngle", textModel.getOutlineColor().getAngle());
			textModel.getOutlineColor().setAngle(va);
			
			va = p.getInt("BackgroundGradientAngle", textModel.getBackgroundColor().getAngle());
			textModel.getBackgroundColor().setAngle(va);
		}
		
		
		int blur = p.getInt("TextBlur", textModel.getTextBlur());
		textModel.setTextBlur(blur);
		previewView.setTextBlur(blur);
		
		blur = p.getInt("OutlineBlur", textModel.getOutlineBlur());
		textModel.setOutlineBlur(blur);
		previewView.setOutlineBlur(blur);
		
		// Background blur falls back to 0, not to the model's value.
		blur = p.getInt("BackgroundBlur", 0);
		textModel.setBackgroundBlur(blur);
		previewView.setBackgroundBlur(blur);
		
		updateBlurText();
		
		
		int shadowDist = p.getInt("ShadowDistance", textModel.getShadowDistance());
		textModel.setShadowDistance(shadowDist);
		previewView.setShadowDistance(shadowDist);
		
		int shadowAngle = p.getInt("ShadowAngle", textModel.getShadowAngle());
		textModel.setShadowAngle(shadowAngle);
		previewView.setShadowAngle(shadowAngle);
		
		int shadowBlur = p.getInt("ShadowBlur", textModel.getShadowBlur());
		textModel.setShadowBlur(shadowBlur);
		previewView.setShadowBlur(shadowBlur);
		
		int shadowColor = p.getInt("ShadowColor", textModel.getShadowColor());
		textModel.setShadowColor(shadowColor);
		previewView.setShadowColor(shadowColor);
		
		updateShadowText();
		
		
		int innerShadowDist = p.getInt("InnerShadowDistance", textModel.getInnerShadowDistance());
		textModel.setInnerShadowDistance(innerShadowDist);
		previewView.setInnerShadowDistance(innerShadowDist);
		
		int innerShadowAngle = p.getInt("InnerShadowAngle", textModel.getInnerShadowAngle());
		textModel.setInnerShadowAngle(innerShadowAngle);
		previewView.setInnerShadowAngle(innerShadowAngle);
		
		int innerShadowBlur = p.getInt("InnerShadowBlur", textModel.getInnerShadowBlur());
		textModel.setInnerShadowBlur(innerShadowBlur);
		previewView.setInnerShadowBlur(innerShadowBlur);
		
		int innerShadowColor = p.getInt("InnerShadowColor", textModel.getInnerShadowColor());
		textModel.setInnerShadowColor(innerShadowColor);
		previewView.setInnerShadowColor(innerShadowColor);
		
		updateInnerShadowText();
		
		
		String blendMode = p.getString("BlendMode", textModel.getBlendMode().getName());
		textModel.getBlendMode().deserialize(blendMode);
		blendModeButton.setText(textModel.getBlendMode().getLabel(context));
		
		// A missing warp or perspective key gives an empty string to parse, and the button labels
		// are refreshed from the result.
		String warp = p.getString("Warp", "");
		textModel.getWarp().parse(warp);
		warpButton.setText(LocaleManager.getString2(context, textModel.getWarp().isNone() ? 84 : 83));
		
		
		String persp = p.getString("Perspective", "");
		textModel.getPerspective().deserialize(persp);
		perspectiveButton.setText(LocaleManager.getString2(context, textModel.getPerspective().isIdentity() ? 84 : 83));
		
		
		float angle = p.getFloat("Angle", textModel.getAngle());
		textModel.setAngle(angle);
		// The angle field shows the float as text, e.g. "15.0".
		angleEdit.setText("" + angle);
		
		
		String initialPos = p.getString("InitialPosition", textModel.getInitialPosition().serialize());
		textModel.getInitialPosition().parse(initialPos);
		textPositionButton.setText(textModel.getInitialPosition().getLabel(context));
		
		
		// Runs last so the color views show the parsed colors and any gradient angles that were
		// set.
		updateColorViews();
	}
	
	
	/**
	 * Applies the first history entry, after copying the given map's entries into it. The map
	 * changes that in-memory entry; nothing is saved here. With no history entry the call does
	 * nothing.
	 */
	public void loadHistory(Map<String, String> map) {
		String filename = host.getKeyPrefix() + ".TextBoxHistory";
		
		SettingsStore store = SettingsStore.getInstance();
		
		List<FilterValues> list = store.getPresets(filename);
		
		if (list.size() > 0) {
			FilterValues values = list.get(0);
			
			if (map != null) {
				for (Map.Entry<String, String> entry : map.entrySet()) {
					values.putString(entry.getKey(), entry.getValue());
				}
			}
			
			applyPreset(values);
		}
	}
	
	
	/**
	 * Static, so it can run without a panel. It copies the element's font, colors and effect
	 * values into the existing history entry, and only when that entry is named "HISTORY". No
	 * entry is ever created here.
	 */
	public static void storeHistoryText(String keyPrefix, TextElement e) {
		String filename = keyPrefix + ".TextBoxHistory";
		
		SettingsStore st = SettingsStore.getInstance();
		List<FilterValues> list = st.getPresets(filename);
		
		if (list.size() > 0) {
			FilterValues values = list.get(0);
			
			values.putString("Font", e.getFont().getFontPath());
			values.putString("FontSource", e.getFontSource());
			
			values.putString("Color", e.getTextColor().serialize());
			values.putString("OutlineColor", e.getOutlineColor().serialize());
			values.putString("BackgroundColor", e.getBackgroundColor().serialize());
			
			values.putString("OutlineSize", "" + e.getOutlineSize());
			
			values.putString("LetterSpacing", "" + e.getLetterSpacing());
			values.putString("LineHeight", "" + e.getLineHeight());
			values.putString("PaddingX", "" + e.getPaddingX());
			values.putString("PaddingY", "" + e.getPaddingY());
			
			values.putString("Alpha", "" + e.getAlpha());
			
			values.putString("TextBlur", "" + e.getTextBlur());
			values.putString("OutlineBlur", "" + e.getOutlineBlur());
			values.putString("BackgroundBlur", "" + e.getBackgroundBlur());
			
			values.putString("ShadowDistance", "" + e.getShadowDistance());
			values.putString("ShadowAngle", "" + e.getShadowAngle());
			values.putString("ShadowBlur", "" + e.getShadowBlur());
			values.putString("ShadowColor", "" + e.getShadowColor());
			
			values.putString("InnerShadowDistance", "" + e.getInnerShadowDistance());
			values.putString("InnerShadowAngle", "" + e.getInnerShadowAngle());
			values.putString("InnerShadowBlur", "" + e.getInnerShadowBlur());
			values.putString("InnerShadowColor", "" + e.getInnerShadowColor());
			
			
			String key = values.name;
			if (key != null && key.equals("HISTORY")) {
				SettingsStore.getInstance().updatePreset(values);
			}
		}
	}
	
	
	@Override
	public void onTextChosen(String text, boolean append) {
		if (append) {
			int index1 = Math.max(textInput.getSelectionStart(), 0);
			int index2 = Math.max(textInput.getSelectionEnd(), 0);
			
			textInput.getText().replace(Math.min(index1, index2), Math.max(index1, index2), text, 0, text.length());
			
		} else {
			setText(text);
		}
	}
	
	
	/**
	 * Edits the pending wrap length, break-word flag and wrap on/off. The model is not touched;
	 * applyInputs applies the values later. When persist is set, a confirmed choice is also saved
	 * as the default for new text.
	 */
	private void showWrapDialog(final boolean persist) {
		final MessageDialog dialog = new MessageDialog(context);
		
		
		LinearLayout layout = new LinearLayout(context);
		layout.setMinimumWidth(LocaleManager.dpToPx(context, 260));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		
		LinearLayout rowLayout = new LinearLayout(context);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		rowLayout.setPadding(0, 0, 0, LocaleManager.dpToPx(context, 8));
		
		layout.addView(rowLayout);
		
		final CheckBox wrapCheck = ViewUtils.newStartCenteredView(context);
		wrapCheck.setText(LocaleManager.getString2(context, 599));
		wrapCheck.setChecked(wrapButton.isSelected());
		rowLayout.addView(wrapCheck, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		
		
		
		final EditText lengthEdit = ViewUtils.newPlainCompatView(context);
		lengthEdit.setText("" + wrapLength);
		ViewUtils.moveCursorToEndPosted(lengthEdit);
		lengthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		lengthEdit.setMinimumWidth(LocaleManager.dpToPx(context, 100));
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.setMarginStart(LocaleManager.dpToPx(context, 8));
		rowLayout.addView(lengthEdit, param);
		
		
		final CheckBox breakCheck = ViewUtils.newStartCenteredView(context);
		breakCheck.setText(LocaleManager.getString2(context, 600));
		breakCheck.setChecked(wrapBreakWord);
		layout.addView(breakCheck);
		
		
		dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
		
		dialog.setButtonClickListener(new ButtonClickListener() {
			
			@Override
			public void onButtonClicked(MessageDialog dialog2, int button) {
				// Dismissed first; the dialog's fields can still be read afterwards.
				dialog2.dismiss3();
				
				if (button == 0) {
					// A length that does not parse becomes 0, and a negative one is clamped to 0.
					wrapLength = ViewUtils.parseIntOrDefault(lengthEdit, 0);
					wrapLength = Math.max(wrapLength, 0);
					
					wrapBreakWord = breakCheck.isChecked();
					
					
					// Wrapping turns on only with a positive length and the box checked. Example:
					// length 0 with the box checked leaves wrap off.
					boolean wrap = wrapLength > 0 && wrapCheck.isChecked();
					
					wrapButton.setSelected(wrap);
					
					// remember the choice as the default for new text
					if (persist) {
						SettingsStore.getInstance().putBoolean(host.getKeyPrefix() + ".AddText.WrapText", wrapButton.isSelected());
						SettingsStore.getInstance().putInt(host.getKeyPrefix() + ".AddText.WrapTextLength", wrapLength);
						SettingsStore.getInstance().putBoolean(host.getKeyPrefix() + ".AddText.WrapTextBreakWord", wrapBreakWord);
					}
				}
			}
		});
		
		dialog.setCustomView(layout);
		dialog.show();
	}
	
	
	// Opens the property popup for the given effect, anchored to the button's enclosing row.
	private void showPickerAt(int type, View v) {
		// Walks up two parents from the button to anchor on its row, and falls back to the button
		// when a parent is missing. The anchor's width becomes the popup's row width.
		View v2 = (View)v.getParent();
		if (v2 != null) {
			v2 = (View)v2.getParent();
		}
		
		if (v2 != null) {
			v = v2;
		}
		
		
		OverflowPopup popup = new OverflowPopup(context);
		
		ElementEditor.PopupWrapper pw = new ElementEditor.PopupWrapper(popup);
		
		// The type code chooses which property rows are built. The rows edit textModel directly
		// and report back through pickerListener.
		ElementEditor.buildPropertyRows(
				context, pw, v.getWidth(), false,
				textModel, 0.0f, type, pickerListener, host.isPickerEnabled());
		
		popup.showAbove(v);
	}
	
	
	/**
	 * Copies popup edits into the preview and the labels, keyed by the type code given to
	 * showPickerAt. The popup has already changed the model. It also tracks the open picker, like
	 * the color views' listener.
	 */
	private final ElementEditor.EditCallback pickerListener = new ElementEditor.EditCallback() {
		
		@Override
		public void onPickerOpened(ColorPicker2 panel) {
			onPickerShown();
			currentPicker = panel;
		}
		
		@Override
		public void onPickerClosed() {
			currentPicker = null;
			onPickerHidden();
		}
		
		@Override
		public void onElementEdited(PhotoItem o) {
			
		}
		
		@Override
		public void onElementEditedAt(PhotoItem o, int which) {
			if (which == 10) {
				TextElement te = (TextElement)o;
				
				// Gradient edits change the colors' angles, so only the color views are refreshed.
				updateColorViews();
				
			} else if (which == 16) {
				TextElement te = (TextElement)o;
				
				// Blur values are read from the edited element, which is the model passed to
				// buildPropertyRows.
				previewView.setTextBlur(te.getTextBlur());
				previewView.setOutlineBlur(te.getOutlineBlur());
				previewView.setBackgroundBlur(te.getBackgroundBlur());
				
				updateBlurText();
				
			} else if (which == 18) {
				previewView.setShadowDistance(o.getShadowDistance());
				previewView.setShadowAngle(o.getShadowAngle());
				previewView.setShadowBlur(o.getShadowBlur());
				previewView.setShadowColor(o.getShadowColor());
				
				updateShadowText();
				
			} else if (which == 19) {
				previewView.setInnerShadowDistance(o.getInnerShadowDistance());
				previewView.setInnerShadowAngle(o.getInnerShadowAngle());
				previewView.setInnerShadowBlur(o.getInnerShadowBlur());
				previewView.setInnerShadowColor(o.getInnerShadowColor());
				
				updateInnerShadowText();
			}
		}
	};
	
	
	/**
	 * Empty hook, called before a picker is recorded as current, from both the color views and the
	 * effect popups.
	 */
	public void onPickerShown() {
		
	}
	
	
	/**
	 * Empty hook, called after the current picker has been cleared.
	 */
	public void onPickerHidden() {
		
	}
	
	
}
