/*
 * Builds the editor's bottom toolbar as a GridLayout whose buttons drive a PhotoEditView. A centre
 * frame stacks three rows (selected area, shape, brush), and refreshModeView shows only the one
 * matching editor.getMode() after each mode, inversion or shape change. layoutForWidth, run from
 * the constructor and then from onLayout, moves the four brush-mode buttons between the
 * collapsible brushPanel and the brush row around a 600dp width. Shape choice, hardness, sizes,
 * handle and guide flags are saved in SettingsStore under prefsPrefix keys and read back by
 * setBitmap and getLastShapeIndex.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import app.editor.PhotoEditView;
import base.settings.SettingsStore;
import app.drawing.CircleShape;
import app.drawing.PathItem;
import app.drawing.PhotoItem;
import app.drawing.ShapeFactory;
import app.drawing.ShapeLayer;
import app.storage.DisplayUtil;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.TooltipView;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

import java.util.ArrayList;

/**
 * 도형/브러시/영역 모드 하단 도구바.
 *
 * 폭 600dp 미만에서는 브러시 모드 버튼을 토글 패널에 두고, 그 이상에서는 브러시 줄에 직접 둔다.
 */
public class ShapeToolbar extends GridLayout
		implements PhotoEditView.OnHistoryListener {

	private final PhotoEditView editor;
	private final String prefsPrefix;

	/**
	 * Position in shapes of the shape the button and picker reflect; selectShape reads it for the
	 * icon, so it has to be set before selectShape runs.
	 */
	private int shapeIndex = 0;
	/**
	 * Holds the value returned by loadShapes and is passed to the picker adapter, while shapeIndex
	 * starts from ShapeFactory.getDefaultIndex().
	 */
	private int defaultIndex = 0;
	private final ArrayList<ShapeLayer> shapes = new ArrayList<>();
	private ObjectPropertiesMenu shapeCallback;

	/** 브러시 버튼 표시 순서: 이동, 브러시, 올가미, 지우개 */
	private int[] brushModes = { 4, 1, 2, 3 };
	/**
	 * Parallel to brushModes: brushIcons[i] is the icon for brushModes[i], and refreshModeView
	 * maps the editor's brush mode back to i through this order.
	 */
	private int[] brushIcons = { R.drawable.ic_move, R.drawable.ic_brush, R.drawable.ic_lasso, R.drawable.ic_eraser };

	/** row0=지정영역(0), row1=도형(1), row2=브러시(2) — index 고정 */
	private LinearLayout[] rows = new LinearLayout[3];
	private ImageButton shapeButton;
	/**
	 * Filled in the constructor, but each button gets a parent only through layoutForWidth.
	 */
	private ImageButton[] brushButtons = new ImageButton[brushModes.length];
	private ImageButton brushToggleButton;
	private LinearLayout brushPanel;
	private ImageButton styleButton;
	private ImageButton brushSettingsButton;
	private ImageButton fitButton;
	private ImageButton invertButton;
	private ImageButton menuButton;
	private ImageButton undoButton;
	private ImageButton redoButton;

	private LinearLayout.LayoutParams buttonParams;
	private FrameLayout rowsFrame;
	private GridLayout.LayoutParams smallLayout;
	private GridLayout.LayoutParams largeLayout;
	private ModeLabelView modeButton;
	private TooltipView tooltip;

	/** 현재 레이아웃 분기 폭 (dp). 폭이 바뀔 때만 재구성한다. */
	private int widthBucket = -1;

	/**
	 * Children are added in grid order: brushPanel in row 0 spanning columns 1 and 2, then in row
	 * 1 the mode label (column 0), the stacked rows frame (column 1) and the fit/invert frame
	 * (column 2). Every cell uses width 0, so its share of the row comes from its column weight.
	 */
	public ShapeToolbar(Context context, PhotoEditView editor, String prefsPrefix) {
		super(context);
		this.editor = editor;
		this.prefsPrefix = prefsPrefix;

		// shapeIndex holds the factory default only until getLastShapeIndex replaces it at the end
		// of the constructor.
		defaultIndex = ShapeFactory.getInstance(context).loadShapes(context, shapes, null, true);
		shapeIndex = ShapeFactory.getDefaultIndex();
		shapeCallback = new ObjectPropertiesMenu(context, editor, null);
		// All cached shapes share this one listener; clearShapeListeners later detaches it from
		// them.
		for (ShapeLayer shape : shapes) {
			shape.setEventListener(shapeCallback);
			if (shape instanceof CircleShape) {
				shape.setRotatable(false);
			}
		}

		final ColorStateList tintColor = LocaleManager.getIconTintColor(context);
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		tooltip = new TooltipView(context);
		buttonParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

		// ── 브러시 서브패널 (close + 브러시 버튼들) — 열 1부터 2칸 span ──
		brushPanel = new LinearLayout(context);
		brushPanel.setOrientation(LinearLayout.HORIZONTAL);
		brushPanel.setGravity(Gravity.CENTER_VERTICAL);
		GridLayout.LayoutParams brushPanelParams =
				new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 2, 1.0f));
		brushPanelParams.width = 0;
		addView(brushPanel, brushPanelParams);

		// Close 버튼 (브러시 서브패널용)
		ImageButton closeBtn = ViewUtils.newPlainCompatViewH(context);
		closeBtn.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, tintColor));
		closeBtn.setOnClickListener(v -> setBrushLayoutVisible(false));
		brushPanel.addView(closeBtn, buttonParams);

		// ── 좌측: 모드 라벨 — 모드 전환 ──
		modeButton = new ModeLabelView(context);
		modeButton.setOnClickListener(v -> {
			int m = editor.getMode();
			// Cycles 2 → 3 → 1 → 2, and any mode other than 2 or 3 goes to 2. The brush panel is
			// closed and a tooltip chosen by the new mode is shown over the editor.
			int nextMode = (m == 2) ? 3
				: (m == 3) ? 1
				: 2;
			editor.setMode(nextMode);
			editor.postInvalidate();
			refreshModeView();
			setBrushLayoutVisible(false);
			String tip = (nextMode == 2) ? LocaleManager.getString2(context, 471) :
					(nextMode == 3) ? LocaleManager.getString2(context, 472) :
							LocaleManager.getString2(context, 470);
			tooltip.show(tip, editor, 34, 0, -LocaleManager.dpToPx(context,16), 1000);
		});
		GridLayout.LayoutParams modeButtonParams =
				new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0, 1.0f));
		modeButtonParams.width = 0;
		modeButtonParams.setGravity(Gravity.FILL_VERTICAL);
		addView(modeButton, modeButtonParams);

		// ── 중앙 프레임 (행 0~2를 겹쳐 담음) — 폭에 따라 가중치 4 / 7 ──
		rowsFrame  = new FrameLayout(context);
		// The centre frame takes weight 4 in smallLayout and 7 in largeLayout, against weight 1
		// for the mode label and the fit/invert column; layoutForWidth swaps between the two.
		smallLayout = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 4.0f));
		smallLayout.width = 0; smallLayout.setGravity(Gravity.FILL_VERTICAL);
		largeLayout = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 7.0f));
		largeLayout.width = 0; largeLayout.setGravity(Gravity.FILL_VERTICAL);
		addView(rowsFrame, smallLayout);

		// 행 0~2: 지정영역 / 도형 / 브러시 컨테이너 (index 고정, 가시성만 토글)
		for (int i = 0; i < rows.length; ++i) {
			// The rows overlap in one frame and are never reordered, so refreshModeView can rely
			// on fixed indices and only toggles visibility.
			rows[i] = new LinearLayout(context);
			rows[i].setOrientation(LinearLayout.HORIZONTAL);
			rowsFrame.addView(rows[i], lparam);
		}

		// ── 맞춤 / 반전 버튼 프레임 (열 2) ──
		FrameLayout row0Frame = new FrameLayout(context);
		GridLayout.LayoutParams row0FrameParams =
				new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(2, 1.0f));
		row0FrameParams.width = 0;
		row0FrameParams.setGravity(Gravity.FILL_VERTICAL);
		addView(row0Frame, row0FrameParams);

		fitButton = ViewUtils.newPlainCompatViewH(context);
		fitButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_crop_fit, tintColor));
		fitButton.setOnClickListener(v -> editor.fitToView());
		row0Frame.addView(fitButton);

		// 반전 버튼 — 도형/브러시 모드에서 표시
		invertButton = ViewUtils.newPlainCompatViewH(context);
		invertButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_invert, tintColor));
		invertButton.setOnClickListener(v -> {
			editor.toggleInverted();
			refreshModeView();
		});
		// Starts hidden. refreshModeView always shows exactly one of fit and invert: invert in
		// modes 2 and 3, fit in every other mode.
		invertButton.setVisibility(GONE);
		row0Frame.addView(invertButton);

		// ── 도형버튼 (row 1) ──
		shapeButton = ViewUtils.newPlainCompatViewH(context);
		shapeButton.setSelected(true);
		// The icon here comes from the factory default. It follows the restored shape only once
		// selectShape runs through setBitmap or setShapeObject.
		shapeButton.setImageDrawable(LocaleManager.applyTint(shapes.get(shapeIndex).createIcon(context), tintColor));
		shapeButton.setOnClickListener(v -> showShapePicker());
		rows[1].addView(shapeButton, buttonParams);

		// 도형 핸들/정렬 메뉴 버튼
		menuButton = ViewUtils.newPlainCompatViewH(context);
		menuButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_menu, tintColor));
		menuButton.setOnClickListener(v -> showHandleMenu());
		rows[1].addView(menuButton, buttonParams);

		// 도형 경도 버튼 — BrushDialog
		styleButton = ViewUtils.newPlainCompatViewH(context);
		styleButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, tintColor));
		styleButton.setOnClickListener(v -> {
			// Only hardness is edited. The callback reads it back from the same settings object
			// after the dialog, applies it to the editor and saves it as ShapeHardness.
			final BrushDialog.BrushSettings hardness = new BrushDialog.BrushSettings(
					-1, editor.getShapeHardness(), -1, 149);
			new BrushDialog(context, editor.getScale(),
					new BrushDialog.BrushSettings[] { hardness }, 0, null,
					index -> {
						editor.setShapeHardness(hardness.hardness);
						editor.postInvalidate();
						SettingsStore.getInstance().putInt(prefsPrefix + ".ShapeHardness", hardness.hardness);
					});
		});
		rows[1].addView(styleButton, buttonParams);

		// ── 브러시 토글 (row 2) ──
		brushToggleButton = ViewUtils.newPlainCompatViewH(context);
		brushToggleButton.setOnClickListener(v -> toggleBrushPanel());
		rows[2].addView(brushToggleButton, buttonParams);

		// 브러시 4모드 버튼
		for (int i = 0; i < brushModes.length; ++i) {
			// Buttons are not added to any layout here; layoutForWidth(0) at the end of the
			// constructor places them.
			ImageButton brushButton = ViewUtils.newPlainCompatViewH(context);
			brushButton.setImageDrawable(LocaleManager.getTintedDrawable(context, brushIcons[i], tintColor));
			final int idx = i;
			brushButton.setOnClickListener(v -> {
				editor.setBrushMode(brushModes[idx]);
				refreshModeView();
			});
			brushButtons[i] = brushButton;
		}

		// 스타일 버튼 — 브러시 / 올가미 / 지우개 크기·경도 (탭으로 전환)
		brushSettingsButton = ViewUtils.newPlainCompatViewH(context);
		brushSettingsButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, tintColor));
		brushSettingsButton.setOnClickListener(v -> {
			// Tab order is brush, lasso, eraser, matching the startTab values computed below.
			final BrushDialog.BrushSettings brush = new BrushDialog.BrushSettings(
					editor.getBrushSize(), editor.getBrushHardness(), -1, 141);
			final BrushDialog.BrushSettings lasso = new BrushDialog.BrushSettings(
					-1, editor.getLassoHardness(), -1, 142);
			final BrushDialog.BrushSettings eraser = new BrushDialog.BrushSettings(
					editor.getEraserSize(), editor.getEraserHardness(), -1, 143);
			// 현재 모드에 해당하는 초기 탭
			int startTab = 0;
			// Opens on the tab for the current brush mode: 2 (lasso) gives tab 1, 3 (eraser) gives
			// tab 2, and anything else, including move, gives tab 0.
			int cm = editor.getBrushMode();
			if (cm == 2) startTab = 1;
			else if (cm == 3) startTab = 2;
			// On confirm, the sizes and hardness of all three tabs are applied and saved, not only
			// the open tab's. The tab index selects the brush handle, whose state is stored as
			// BrushHandle.
			new BrushDialog(context, editor.getScale(),
					new BrushDialog.BrushSettings[] { brush, lasso, eraser },
					startTab, editor.getBrushHandle(),
					tab -> {
						// 브러시
						editor.setBrushSize(brush.size);
						SettingsStore.getInstance().putInt(prefsPrefix + ".BrushSize", brush.size);
						// 지우개 크기
						editor.setEraserSize(eraser.size);
						SettingsStore.getInstance().putInt(prefsPrefix + ".EraserSize", eraser.size);
						// 경도 (브러시/올가미/지우개)
						editor.setBrushHardness(brush.hardness);
						SettingsStore.getInstance().putInt(prefsPrefix + ".BrushHardness", brush.hardness);
						editor.setLassoHardness(lasso.hardness);
						SettingsStore.getInstance().putInt(prefsPrefix + ".LassoHardness", lasso.hardness);
						editor.setEraserHardness(eraser.hardness);
						SettingsStore.getInstance().putInt(prefsPrefix + ".EraserHardness", eraser.hardness);
						// 브러시 손잡이
						editor.getBrushHandle().selectHandle(tab);
						SettingsStore.getInstance().putString(prefsPrefix + ".BrushHandle", editor.getBrushHandle().getHandleState());
						editor.postInvalidate();
					});
		});
		rows[2].addView(brushSettingsButton, buttonParams);

		// 되돌리기 / 다시실행 — row 2(브러시 줄)에 배치
		undoButton = ViewUtils.newPlainCompatViewH(context);
		undoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, tintColor));
		undoButton.setOnClickListener(v -> editor.undo());
		rows[2].addView(undoButton, buttonParams);
		redoButton = ViewUtils.newPlainCompatViewH(context);
		redoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_redo, tintColor));
		redoButton.setOnClickListener(v -> editor.redo());
		rows[2].addView(redoButton, buttonParams);

		// The saved shape replaces the default. Calling layoutForWidth(0) then treats 0dp as
		// narrow, so the brush buttons start inside brushPanel.
		shapeIndex = getLastShapeIndex();
		setBrushLayoutVisible(false);
		layoutForWidth(0);
	}

	/** SettingsStore의 마지막 도형 이름 → shapes 인덱스 (기본값 폴백) */
	private int getLastShapeIndex() {
		// An empty or unknown saved name matches no loaded shape and falls back to the factory
		// default.
		String lastName = SettingsStore.getInstance().getString(prefsPrefix + ".ShapeLast", "");
		for (int i = 0; i < shapes.size(); i++) {
			if (shapes.get(i).getTypeName().equals(lastName)) return i;
		}
		return ShapeFactory.getDefaultIndex();
	}

	private void setBrushLayoutVisible(boolean visible) {
		if (visible) {
			brushPanel.setVisibility(View.VISIBLE);
			brushPanel.postInvalidate();
		} else {
			brushPanel.setVisibility(View.GONE);
		}
	}

	// ── public API (에디터 위임) ──

	public boolean getInverted() { return editor.getInverted(); }
	public int getMode() { return editor.getMode(); }
	public ArrayList<PathItem> getPathItemList() { return editor.getPathItemList(); }
	public Rect getRect() { return editor.getRect(); }

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Recomputes only on layout passes that report a change, using the toolbar's own width in
		// pixels.
		if (changed) layoutForWidth(r - l);
	}

	public void setBitmap(Bitmap source) {
		// The current shape is attached as new, which refits its lock ratio but does not save
		// ShapeLast. Then every stored setting is restored.
		editor.replaceBitmap(source, true);
		selectShape(shapes.get(shapeIndex), true, false);
		refreshModeView();
		// 도형 경도 + brush/eraser/lasso 모두 복원
		int sh = SettingsStore.getInstance().getInt(prefsPrefix + ".ShapeHardness", 100);
		// Brush size defaults to 30dp and each hardness defaults to 100. The eraser falls back to
		// the brush's restored size and hardness, so without eraser settings it copies the brush.
		int bs = SettingsStore.getInstance().getInt(prefsPrefix + ".BrushSize", LocaleManager.dpToPx(getContext(),30));
		int bh = SettingsStore.getInstance().getInt(prefsPrefix + ".BrushHardness", 100);
		int lh = SettingsStore.getInstance().getInt(prefsPrefix + ".LassoHardness", 100);
		int es = SettingsStore.getInstance().getInt(prefsPrefix + ".EraserSize", bs);
		int eh = SettingsStore.getInstance().getInt(prefsPrefix + ".EraserHardness", bh);
		String brushHdl = SettingsStore.getInstance().getString(prefsPrefix + ".BrushHandle", "");
		editor.setShapeHardness(sh);
		editor.setBrushSize(bs);
		editor.setBrushHardness(bh);
		editor.setLassoHardness(lh);
		editor.setEraserSize(es);
		editor.setEraserHardness(eh);
		editor.getBrushHandle().setHandleState(brushHdl);
		editor.setShapeAlignGuide(SettingsStore.getInstance().getString(prefsPrefix + ".AlignmentGuides", ""));
		editor.setShapeDisabledHandles(SettingsStore.getInstance().getString(prefsPrefix + ".HandleOff", "rotate90"));
	}

	public void setInverted(boolean inverted) {
		editor.setInverted(inverted);
		refreshModeView();
	}

	public void setMode(int mode) {
		editor.setMode(mode);
		refreshModeView();
		editor.postInvalidate();
	}

	public void setPathItemList(ArrayList<PathItem> list) {
		editor.setPathItemList(list);
		refreshModeView();
		editor.postInvalidate();
	}

	public void setRect(Rect scale) {
		editor.setRect(scale);
		editor.postInvalidate();
	}

	/**
	 * For a non-null item, shapeIndex starts at the saved shape and is replaced by the first
	 * loaded shape with the same type name. The item itself is attached without refitting, and its
	 * hardness is copied to the editor. A null item attaches the saved shape as new. Neither path
	 * writes ShapeLast.
	 */
	public void setShapeObject(ShapeLayer item) {
		if (item != null) {
			String typeName = item.getTypeName();
			shapeIndex = getLastShapeIndex();
			int itemsCount = shapes.size();
			for (int i = 0; i < itemsCount; ++i) {
				if (typeName.equals(shapes.get(i).getTypeName())) {
					shapeIndex = i;
					break;
				}
			}
			item.setEventListener(shapeCallback);
			if (item instanceof CircleShape) {
				item.setRotatable(false);
			}
			editor.setShapeHardness(item.getHardness());
			selectShape(item, false, false);
		} else {
			shapeIndex = getLastShapeIndex();
			selectShape(shapes.get(shapeIndex), true, false);
		}
		refreshModeView();
		setBrushLayoutVisible(false);
		editor.postInvalidate();
	}

	private void showHandleMenu() {
		final ShapeLayer shape = editor.getShapeObject();
		// Does nothing without a shape. The target reads the editor on each call, and flag changes
		// are saved under AlignmentGuides and HandleOff.
		if (shape == null) return;
		HandleMenu.showEditMenu(getContext(), menuButton, new HandleMenu.EditTarget() {
			@Override public View getAnchorView() { return ShapeToolbar.this; }
			@Override public PhotoItem getSelectedItem() { return editor.getShapeObject(); }
			@Override public float getZoom() { return editor.getScale(); }
			@Override public String getAlignFlags() { return editor.getShapeAlignGuide(); }
			@Override public String getRotateFlags() { return editor.getShapeDisabledHandles(); }
			@Override public void setAlignFlags(String flags) {
				editor.setShapeAlignGuide(flags);
				SettingsStore.getInstance().putString(prefsPrefix + ".AlignmentGuides", flags);
			}
			@Override public void setRotateFlags(String flags) {
				editor.setShapeDisabledHandles(flags);
				SettingsStore.getInstance().putString(prefsPrefix + ".HandleOff", flags);
			}
			@Override public void onItemAction(PhotoItem item, int action) {
				editor.scheduleRedraw();
			}
		});
	}

	private void showShapePicker() {
		final Context context = getContext();
		final OverflowPopup popup = new OverflowPopup(context);
		final int colCount = 4;
		final int itemCompatDp = DisplayUtil.getDensityClass(context) < 2 ? 70 : 80;
		IconGridAdapter adapter = new IconGridAdapter(context, shapes, defaultIndex,
				shapeIndex, colCount);
		// Tapping the current shape only closes the popup. Another shape is stored in shapeIndex
		// first, because selectShape draws the icon from it, and is then attached as new and saved
		// as ShapeLast.
		adapter.setListener(index -> {
			popup.dismissPopup();
			if (shapeIndex != index) {
				shapeIndex = index;
				selectShape(shapes.get(shapeIndex), true, true);
			}
		});
		RecyclerView list = ViewUtils.newVerticalRecyclerView(context);
		list.setScrollbarFadingEnabled(false);
		list.setLayoutManager(new GridLayoutManager(context, colCount));
		list.setAdapter(adapter);
		list.setMinimumWidth(LocaleManager.dpToPx(context, itemCompatDp * colCount));
		popup.setContentView(list);
		popup.showBelow(shapeButton);
	}

	private void toggleBrushPanel() {
		setBrushLayoutVisible(!(brushPanel.getVisibility() == View.VISIBLE));
	}

	private void refreshShapeIcon() {
		final Context c = getContext();
		shapeButton.setImageDrawable(LocaleManager.applyTint(
				shapes.get(shapeIndex).createIcon(c), LocaleManager.getIconTintColor(c)));
	}

	private void updateHistoryButtons() {
		// Only brush history counts are checked, so the count passed to onCountChanged does not
		// affect the result.
		int bUndo = editor.getBrushUndoCount();
		undoButton.setEnabled(bUndo > 0);
		int bRedo = editor.getBrushRedoCount();
		redoButton.setEnabled(bRedo > 0);
	}

	/** 현재 폭에 맞춰 도구바 레이아웃을 재구성한다 (폭이 바뀔 때만). */
	public void layoutForWidth(int widthPx) {
		int widthDp = LocaleManager.pxToDp(getContext(), widthPx);
		// widthBucket holds the exact dp width, so any width change re-parents the buttons, not
		// just crossing 600dp. Its starting value of -1 keeps the constructor's call with width 0
		// from being skipped.
		if (widthBucket == widthDp) { postInvalidate(); return; }
		widthBucket = widthDp;

		if (widthDp < 600) {
			// 소폭: 브러시 토글 노출, 4버튼을 브러시 패널로 이동
			brushToggleButton.setVisibility(VISIBLE);
			rowsFrame.setLayoutParams(smallLayout);
			int idx = 0;
			for (ImageButton b : brushButtons) {
				// Inserted at indices 0 to 3, ahead of the close button, which was added first and
				// so ends up last.
				brushPanel.addView(ViewUtils.detachFromParent(b), idx++, buttonParams);
			}
		} else {
			// 대폭: 토글 숨김, 4버튼을 브러시 줄에 직접 노출 (토글 버튼 다음부터)
			brushToggleButton.setVisibility(GONE);
			rowsFrame.setLayoutParams(largeLayout);
			int idx = 1;
			for (ImageButton b : brushButtons) {
				// Inserted at indices 1 to 4, after the toggle at index 0 and before the settings,
				// undo and redo buttons.
				rows[2].addView(ViewUtils.detachFromParent(b), idx++, buttonParams);
			}
		}
		// Any re-layout leaves the brush panel closed.
		setBrushLayoutVisible(false);
		postInvalidate();
	}

	/**
	 * 현재 모드에 따라 3행 가시성 + 버튼 active 상태 + invertButton 갱신.
	 */
	private void refreshModeView() {
		int mode = editor.getMode();
		if (mode == 2) {
			// The label value is 1 for mode 2, 2 for mode 3 and 0 otherwise, following the row
			// order of rows.
			modeButton.setMode(1);
			rows[0].setVisibility(INVISIBLE);
			rows[1].setVisibility(VISIBLE);
			rows[2].setVisibility(INVISIBLE);
			fitButton.setVisibility(GONE);
			invertButton.setVisibility(VISIBLE);
		} else if (mode == 3) {
			modeButton.setMode(2);
			// If the editor's brush mode is not in brushModes, the move button at index 0 is
			// marked as selected.
			int selIdx = 0;
			int cm = editor.getBrushMode();
			for (int i = 0; i < brushModes.length; ++i) {
				if (brushModes[i] == cm) { selIdx = i; break; }
			}
			for (int i = 0; i < brushButtons.length; ++i) {
				brushButtons[i].setSelected(i == selIdx);
			}
			// In narrow layouts the toggle shows the icon of the active brush tool.
			brushToggleButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(getContext(), brushIcons[selIdx]));
			updateHistoryButtons();
			rows[0].setVisibility(INVISIBLE);
			rows[1].setVisibility(INVISIBLE);
			rows[2].setVisibility(VISIBLE);
			fitButton.setVisibility(GONE);
			invertButton.setVisibility(VISIBLE);
		} else {
			modeButton.setMode(0);
			rows[0].setVisibility(VISIBLE);
			rows[1].setVisibility(INVISIBLE);
			rows[2].setVisibility(INVISIBLE);
			fitButton.setVisibility(VISIBLE);
			invertButton.setVisibility(GONE);
		}
		invertButton.setSelected(editor.getInverted());
	}

	@Override public void onCountChanged(int count) {
		// Ignores count and queries the editor again for both undo and redo.
		updateHistoryButtons();
	}

	public void clearShapeListeners() {
		// Detaches only the cached shapes. An item attached through setShapeObject keeps its
		// listener unless getCurrentShape(true) clears it.
		for (ShapeLayer s : shapes) s.setEventListener(null);
	}

	public ShapeLayer getCurrentShape(boolean clean) {
		// Expects the editor to hold a shape. Copies the editor's shape hardness into it before
		// returning, and with clean set, removes its listener.
		ShapeLayer obj = editor.getShapeObject();
		obj.setHardness(editor.getShapeHardness());
		if (clean) obj.setEventListener(null);
		return obj;
	}

	private void selectShape(ShapeLayer newItem, boolean newBitmap, boolean prefs) {
		// The icon comes from shapes.get(shapeIndex), not newItem, so callers set shapeIndex
		// first. Only the picker passes prefs as true, so it is the only path that saves
		// ShapeLast.
		if (newBitmap && newItem != null) newItem.fitLockRatio(false);
		editor.attachShape(newItem, newBitmap);
		refreshShapeIcon();
		if (prefs && newItem != null) {
			SettingsStore.getInstance().putString(prefsPrefix + ".ShapeLast", newItem.getTypeName());
		}
	}
}
