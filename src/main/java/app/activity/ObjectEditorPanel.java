/*
 * Runs the object page of the photo editor: a bottom bar whose buttons depend on where the panel
 * sits, an editor dialog for each object type, an overflow menu for the selected object, and the
 * extra actions of the layers panel. The text and image editors work on a copy of the object and
 * copy it back into the original only when button 0 is pressed, so cancelling leaves the photo
 * untouched. Any color picker that opens is recorded in activePopup so that dismissActivePopup and
 * events 2 and 21 can reach it. Defaults for new objects and toolbar options are read from
 * SettingsStore and written back under the page key.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.activity.imageoptions.AlertDialogs;
import app.activity.imageoptions.CellGrid;
import app.editor.ToolEvent;
import base.settings.SettingsStore;
import app.drawing.AnchorPosition;
import app.drawing.BasicItem;
import app.drawing.BitmapCard;
import app.drawing.BitmapEffect;
import app.drawing.ColorValue;
import app.drawing.EmojiLayer;
import app.drawing.GroupLayer;
import app.drawing.ImageElement;
import app.drawing.IntStore;
import app.drawing.LayerEditor;
import app.drawing.MaskSource;
import app.drawing.ObjectChangeListener;
import app.drawing.PerspectiveEditor;
import app.drawing.PhotoItem;
import app.drawing.ShapeLayer;
import app.drawing.TextElement;
import app.drawing.WarpEditorDialog;
import app.storage.DisplayUtil;
import core.editor.EditorSession;
import app.storage.FeatureFlags;
import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.image.bitmap.BitmapHolder;
import lib.ui.widget.ColorPicker2;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LGraphicColorView;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

/**
 * Editor page for the objects placed on the photo: TextElement, ImageElement, ShapeLayer,
 * EmojiLayer, BasicItem, BitmapCard and GroupLayer. It receives the action ids registered in
 * initViews through onEvent. Every setting it keeps lives in SettingsStore under keys
 * prefixed by getPageKey().
 */
public class ObjectEditorPanel extends BaseEditPanel
{
	private ImageButton addButton;
	/**
	 * One button per entry of objectTypeIcons, in the same order, so a button's index is the type
	 * index handed to onAddTypeSelected.
	 */
	private View[] typeButtons;
	/**
	 * Index order matters: showAddObjectPopup and typeButtons both pass an icon's index to
	 * onAddTypeSelected, which opens the text, image, shape or emoji editor for 0 to 3.
	 */
	private int[] objectTypeIcons;
	/**
	 * Disabled button that only pads the bottom bar's cell list to an even count in layout mode 2.
	 */
	private ImageButton placeholderButton;
	private ImageButton editButton;
	private ImageButton deleteButton;
	private ImageButton menuButton;
	private ImageButton optionButton;
	private ImageButton layersButton;
	/**
	 * Cell grid in the bottom layout; onLayoutChanged refills it with a different button list for
	 * each layout mode.
	 */
	private CellGrid bottomBar;
	
	/**
	 * The color picker open from any editor, or null. dismissActivePopup, action 2 and action 21 all use
	 * it.
	 */
	private ColorPicker2 activePopup;
	/**
	 * Shown only while the panel is at the top and opens the same handle options as optionButton,
	 * which is in the bar only in layout mode 2.
	 */
	private ImageButton optionBarButton;
	/**
	 * Holds the undo and redo buttons; its gravity follows the layers panel's lock state.
	 */
	private LinearLayout actionRow;
	private ImageButton undoButton;
	private ImageButton redoButton;
	
	/**
	 * Given both to the object manager as its shape provider and to every shape editor opened by
	 * showShapeEditor, so they share one instance.
	 */
	private IntStore selectionTracker = new IntStore();
	/**
	 * Null until the first filter dialog opens in handleMenuItem, then reused. onEvent keeps
	 * its object in step with the selection, and onPanelVisibilityChanged reads it.
	 */
	private ElementEditor.DialogHolder activeTool;
	/**
	 * Created once in initViews and shared by the object manager, every image editor and the
	 * filter dialogs.
	 */
	private BitmapEffect bitmapFilter;
	
	/**
	 * Starts at -1, which no mode equals, so the first onLayoutChanged call always fills the
	 * bottom bar; later calls refill it only when the mode changes.
	 */
	private int layoutMode_ = -1;
	
	/**
	 * Action of the page's apply button set in initViews: it asks for confirmation and, on
	 * confirm, hides the layers panel and calls loadPhoto with a null path.
	 */
	private final Runnable discardConfirm = new Runnable()
	{
		@Override
		public void run()
		{
			Context context = getContext();
			AlertDialogs.showConfirmDialog(ObjectEditorPanel.this.getContext(), 
				LocaleManager.getString2(context, 627),  
				LocaleManager.getString2(context, 49), 
				LocaleManager.getString2(context, 47), 
				null,
				new Runnable() {
				@Override
				public void run() {
					layerPanel.hide();
					loadPhoto((String)null);
				}}
				,
				getPageKey() + ".Apply"
			);
			
		}
	};
	
	private LayerView layerPanel;
	/**
	 * Receives the layers panel's callbacks: a lock change moves the undo/redo row between start
	 * and end, visibility drives layersButton's selected state, and the more button opens a list
	 * of layer actions.
	 */
	private final LayerView.Callback panelListener = new LayerView.Callback()
	{
		@Override
		public void onLockChanged(boolean locked)
		{
			actionRow.setGravity(locked ? Gravity.END : Gravity.START);
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			layersButton.setSelected(visible);
		}

		@Override
		public void onMoreClick(final LayerView layerView)
		{
			dismissActivePopup();
			final Context context = layerView.getContext();
			final MessageDialog w = new MessageDialog(context);
			LayerEditor layerEditor = getPhotoView().getObjectManager();
			boolean hasSelection = layerEditor.getSelectedCount() > 0;
			// Each choice's list position is the index onChoiceSelected receives, so inserting an
			// item shifts every later index. The third argument enables a choice only when the
			// layer editor can act on it.
			ArrayList<MessageDialog.ChoiceItem> items = new ArrayList<MessageDialog.ChoiceItem>();
			items.add(new MessageDialog.ChoiceItem(LocaleManager.getString2(context, 580), null, layerEditor.canGroupSelection()));
			items.add(new MessageDialog.ChoiceItem(LocaleManager.getString2(context, 615) + " *", null, hasSelection));
			items.add(new MessageDialog.ChoiceItem(LocaleManager.getString2(context, 616), null, layerEditor.hasSelectedGroup()));
			items.add(new MessageDialog.ChoiceItem(LocaleManager.getString2(context, 618) + " *", null, layerEditor.getExportableCount(true) > 0));
			items.add(new MessageDialog.ChoiceItem(LocaleManager.getString2(context, 619) + " *", null, layerEditor.getExportableCount(false) > 0));
			items.add(new MessageDialog.ChoiceItem(LocaleManager.getString2(context, 623), null, true));
			items.add(new MessageDialog.ChoiceItem(LocaleManager.getString2(context, 114), null, true));
			items.add(new MessageDialog.ChoiceItem(LocaleManager.getString2(context, 64), null, true));
			w.setListOptions(1, 10L, items, -1);
			w.setChoiceListener(new MessageDialog.ChoiceListener()
			{
				@Override
				public void onChoiceSelected(MessageDialog w2, int selected)
				{
					// Choice 7 keeps this list open and shows the embed settings on top of it;
					// every other choice closes the list first.
					if (selected == 7) {
						showFontEmbedMenu();
						return;
					}
					w2.dismiss3();
					
					if (selected == 0) {
						try {
							getPhotoView().groupSelected();
						}
						catch(LException e) {
							ErrorDialog.show(getContext(), 39, null, e);
						}
					}
					else if (selected == 1) {
						getPhotoView().duplicateSelected();
					}
					else if (selected == 2) {
						getPhotoView().ungroupSelected();
					}
					else if (selected == 3 || selected == 4) {
						// Choices 3 and 4 differ only in the flag passed. Choice 3 passes true,
						// which matches the getExportableCount(true) that enables it.
						boolean isFontEmbed = SettingsStore.getInstance().getString(getPageKey() + ".Embed", "").contains("font");
						LayerFileHelper.saveLayersToFile(getContext(), getPageKey(), getEditorSession(), 
							selected == 3, isFontEmbed);
					}
					else if (selected == 5) {
						LayerFileHelper.openLayersFile(getContext(), getPageKey(), getEditorSession(), layerView);
					}
					else if (selected == 6) {
						showCanvasSizeDialog();
					}
				}
			});
			TextView messageView = ViewUtils.newStartAlignedTextView(context);
			// The asterisk ties choices 1, 3 and 4 to this footnote text.
			messageView.setText("* " + LocaleManager.getString2(context, 617));
			w.setContentView(messageView, true);
			w.setButtonLabel(1, LocaleManager.getString2(context, 47));
			w.setButtonClickListener(new MessageDialog.ButtonClickListener()
			{
				@Override
				public void onButtonClicked(MessageDialog w2, int buttonId)
				{
					w2.dismiss3();
				}
			});
			w.show();
		}
	};
	
	/**
	 * Edits the ".Embed" setting that choices 3 and 4 of the layers menu read: a checked box
	 * stores "font," and an unchecked one stores an empty string, and readers only test whether
	 * the value contains "font". Only button 0 writes the setting; both buttons close the dialog.
	 */
	private void showFontEmbedMenu()
	{
		final Context context = getContext();
		boolean isFontEmbed = SettingsStore.getInstance().getString(getPageKey() + ".Embed", "").contains("font");
		final MessageDialog mw = new MessageDialog(context);
		mw.setButtonLabel(1, LocaleManager.getString2(context, 47));
		mw.setButtonLabel(0, LocaleManager.getString2(context, 49));
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final CheckBox check = ViewUtils.newStartCenteredView(context);
		check.setText(LocaleManager.getString2(context, 626));
		check.setChecked(isFontEmbed);
		layout.addView(check);
		mw.setButtonClickListener(new MessageDialog.ButtonClickListener()
		{
			@Override
			public void onButtonClicked(MessageDialog w, int buttonId)
			{
				w.dismiss3();
				if (buttonId == 0)
				{
					String embedObject = "";
					if (check.isChecked()) {
						embedObject += "" + "font,";
					}
					SettingsStore.getInstance().putString(getPageKey() + ".Embed", embedObject);
				}
			}
		});
		mw.setCustomView(layout);
		mw.setSizeLimits(360, 0);

		mw.show();
	}
	
	/**
	 * Menu item arrays built once per object type code by showObjectMenu. Because the arrays are
	 * reused across objects, showObjectMenu sets the states it varies on every show instead of
	 * relying on build-time values.
	 */
	private SparseArray<OverflowPopup.MenuItem2[]> menuCache = new SparseArray<>();
	
	/**
	 * Looks the selection up again at click time and does nothing if it was cleared after the menu
	 * opened.
	 */
	private OverflowPopup.ItemClickListener menuItemClick = new OverflowPopup.ItemClickListener()
	{
		@Override
		public void onItemClick(OverflowPopup popup, int itemId)
		{
			PhotoItem selectedObject = getPhotoView().getSelectedObject();
			if (selectedObject != null) {
				handleMenuItem(selectedObject, itemId);
			}
		}
	};
	
	/**
	 * Maps the selected object to a type code 0 to 6 by the first instanceof check that matches,
	 * takes that type's cached menu, sets the per-object item states and shows it. An object
	 * matching none of the checks gets no menu.
	 */
	private void showObjectMenu()
	{
		dismissActivePopup();
		PhotoItem selectedObject = getPhotoView().getSelectedObject();
		if (selectedObject == null) {
			return;
		}
		final Context context = getContext();
		final int type;
		if (selectedObject instanceof TextElement) {
			type = 0;
		}
		else if (selectedObject instanceof ImageElement) {
			type = 1;
		}
		else if (selectedObject instanceof ShapeLayer) {
			type = 2;
		}
		else if (selectedObject instanceof EmojiLayer) {
			type = 3;
		}
		else if (selectedObject instanceof BasicItem) {
			type = 4;
		}
		else if (selectedObject instanceof BitmapCard) {
			type = 5;
		}
		else if (selectedObject instanceof GroupLayer) {
			type = 6;
		}
		else {
			return;
		}

		OverflowPopup.MenuItem2[] items = menuCache.get(type);
		if (items == null) {
			items = buildMenuItems(context, type);
			menuCache.put(type, items);
		}

		// Item 3 opens the mask editor from the object's path handle; only types 0 and 2 enable
		// it.
		boolean isKrasplayAvailable = type == 0 || type == 2;
		OverflowPopup.setItemEnabled(items, 3, isKrasplayAvailable);

		// Items 8 and 9 follow isCommitted. Type 1 is assigned only to ImageElement objects, so a
		// cached type 1 array always has these states refreshed before it is shown.
		if (selectedObject instanceof ImageElement) {
			boolean lockRatio = ((ImageElement)selectedObject).isCommitted();
			OverflowPopup.setItemEnabled(items, 8, lockRatio);
			OverflowPopup.setItemEnabled(items, 9, lockRatio);
		}
		
		// Item 5 is the aspect-ratio lock toggle: its check state and label follow hasLockedRatio.
		// It is disabled, with the unlocked label, when the object can't be edited.
		if (selectedObject.isEditable()) {
			boolean editable = selectedObject.hasLockedRatio();
			OverflowPopup.setItemEnabled(items, 5, true);
			OverflowPopup.setItemSelected(items, 5, editable);
			OverflowPopup.setItemText(items, 5, 
				LocaleManager.getString2(context, editable ? 167 : 166));
		}
		else {
			OverflowPopup.setItemEnabled(items, 5, false);
			OverflowPopup.setItemSelected(items, 5, false);
			OverflowPopup.setItemText(items, 5, LocaleManager.getString2(context, 166));
		}
		
		OverflowPopup.setItemEnabled(items, 6, selectedObject.isRotatable());
		
		if (selectedObject instanceof ShapeLayer) {
			OverflowPopup.setItemEnabled(items, 13, ((ShapeLayer)selectedObject).canEditPoints());
		}
		
		// Flip items 20 and 21 are enabled by canEdit and checked by the object's current flip
		// state.
		boolean ratioAvailable = selectedObject.canEdit();
		OverflowPopup.setItemEnabled(items, 20, ratioAvailable);
		OverflowPopup.setItemSelected(items, 20, selectedObject.isFlipX());
		OverflowPopup.setItemEnabled(items, 21, ratioAvailable);
		OverflowPopup.setItemSelected(items, 21, selectedObject.isFlipY());
		
		// Group objects override earlier settings: items 0, 3 and 5 are disabled after the general
		// code above may have enabled them, so this block must stay last.
		if (type == 6) {
			OverflowPopup.setItemEnabled(items, 0, false);
			OverflowPopup.setItemEnabled(items, 3, false);
			OverflowPopup.setItemEnabled(items, 5, false);
		}

		OverflowPopup p = new OverflowPopup(context);
		p.showItemMenu(items, 2, 2, menuItemClick);
		// At the top the menu drops below the button; otherwise it is shown above the button with
		// an offset of the button's width and minus four times its height.
		if (isPanelAtTop()) {
			p.showBelow(menuButton);
		}
		else {
			p.showAboveAt(menuButton, menuButton.getWidth(), -menuButton.getHeight() * 4);
		}
	}

	/**
	 * Dialog for the selection handles and behavior options. Each checkbox first gets a default,
	 * then is corrected from the photo view's current comma-separated strings; button 0 rebuilds
	 * those strings and applies and stores each one only if it changed.
	 */
	private void showHandleOptionsMenu()
	{
		final Context context = getContext();
		final MessageDialog mw = new MessageDialog(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		final CheckBox rotate = ViewUtils.newStartCenteredView(context);
		rotate.setText(LocaleManager.getString2(context, 572));
		rotate.setChecked(true);
		layout.addView(rotate);

		final CheckBox rotate90 = ViewUtils.newStartCenteredView(context);
		rotate90.setText(LocaleManager.getString2(context, 573));
		rotate90.setChecked(true);
		layout.addView(rotate90);

		final CheckBox resize = ViewUtils.newStartCenteredView(context);
		resize.setText(LocaleManager.getString2(context, 574));
		resize.setChecked(true);
		layout.addView(resize);

		final CheckBox snapAngle = ViewUtils.newStartCenteredView(context);
		snapAngle.setText(LocaleManager.getString2(context, 575));
		snapAngle.setChecked(true);
		layout.addView(snapAngle);
		
		final CheckBox noSimultaneous = ViewUtils.newStartCenteredView(context);
		noSimultaneous.setText(LocaleManager.getString2(context, 576));
		noSimultaneous.setChecked(true);
		layout.addView(noSimultaneous);
		
		// alignment guides
		final CheckBox edgeGuide = ViewUtils.newStartCenteredView(context);
		edgeGuide.setText(LocaleManager.getString2(context, 577));
		edgeGuide.setChecked(false);
		layout.addView(edgeGuide);
		
		final CheckBox centerGuide = ViewUtils.newStartCenteredView(context);
		centerGuide.setText(LocaleManager.getString2(context, 578));
		centerGuide.setChecked(false);
		layout.addView(centerGuide);
		
		final CheckBox noBitmapResize = ViewUtils.newStartCenteredView(context);
		noBitmapResize.setText(LocaleManager.getString2(context, 579));
		noBitmapResize.setChecked(true);
		layout.addView(noBitmapResize);

		// restore current state.
		String disabledHandles = getPhotoView().getObjectDisabledHandles();
		// Handles listed here are off, so their boxes are unchecked. The strings end with a comma;
		// String.split drops the trailing empty piece, and an empty string yields one empty token
		// that matches nothing.
		for (String handle: disabledHandles.split(","))
		{
			if (handle.equals("rotate")) {
				rotate.setChecked(false);
			}
			else if (handle.equals("rotate90")) {
				rotate90.setChecked(false);
			}
			else if (handle.equals("resize")) {
				resize.setChecked(false);
			}
			else if (handle.equals("snapAngle")) {
				snapAngle.setChecked(false);
			}
		}
		final String disabledHandles0 = disabledHandles;
		
		// These two options are named for a behavior being off, so a listed option unchecks its
		// box: a checked box means the option is absent.
		final String options = getPhotoView().getObjectOptions();
		for (String option: options.split(","))
		{
			if (option.equals("NoSimultaneousSelectMove")) {
				noSimultaneous.setChecked(false);
			}
			if (option.equals("NoBitmapResizeOnCommit")) {
				noBitmapResize.setChecked(false);
			}
		}
		
		// Guides work the other way round: a listed guide checks its box, whose default is
		// unchecked.
		final String alignGuide = getPhotoView().getObjectAlignGuide();
		for (String guide: alignGuide.split(","))
		{
			if (guide.equals("edge")) {
				edgeGuide.setChecked(true);
			}
			else if (guide.equals("center")) {
				centerGuide.setChecked(true);
			}
		}
		
		mw.setButtonLabel(1, LocaleManager.getString2(context, 47));
		mw.setButtonLabel(0, LocaleManager.getString2(context, 49));
		mw.setButtonClickListener(new MessageDialog.ButtonClickListener()
		{
			@Override
			public void onButtonClicked(MessageDialog w, int buttonId)
			{
				if (buttonId == 0)
				{
					// Tokens are appended in a fixed order, each followed by a comma; for example,
					// unchecking rotate and snapAngle gives "rotate,snapAngle,". The change test
					// compares whole strings, so the same set stored in another order also counts
					// as changed.
					String disabledHandles = "";
					if (! rotate.isChecked()) {
						disabledHandles += "rotate,";
					}
					if (! rotate90.isChecked()) {
						disabledHandles += "rotate90,";
					}
					if (! resize.isChecked()) {
						disabledHandles += "resize,";
					}
					if (! snapAngle.isChecked()) {
						disabledHandles += "snapAngle,";
					}
					
					if (! disabledHandles.equals(disabledHandles0))
					{
						getPhotoView().setObjectDisabledHandles(disabledHandles);
						SettingsStore.getInstance().putString(getPageKey() + ".HandleOff", disabledHandles);
					}
					
					String newOptions = "";
					if (! noSimultaneous.isChecked()) {
						newOptions += "NoSimultaneousSelectMove,";
					}
					if (! noBitmapResize.isChecked()) {
						newOptions += "NoBitmapResizeOnCommit,";
					}
					if (! newOptions.equals(options))
					{
						getPhotoView().setObjectOptions(newOptions);
						SettingsStore.getInstance().putString(getPageKey() + ".SelectionOption", newOptions);
					}
					
					// alignment guides
					String newGuide = "";
					if (edgeGuide.isChecked()) {
						newGuide += "edge,";
					}
					if (centerGuide.isChecked()) {
						newGuide += "center,";
					}
					if (! newGuide.equals(alignGuide))
					{
						getPhotoView().setObjectAlignGuide(newGuide);
						SettingsStore.getInstance().putString(getPageKey() + ".AlignmentGuides", newGuide);
					}
				}
				// Both buttons close the dialog; only button 0 applies anything.
				w.dismiss3();
			}
		});
		mw.setCustomView(layout);
		mw.show();
	}
	
	/**
	 * Closes the recorded picker, if any, and tells the photo view that no popup is active even
	 * when none was recorded.
	 */
	private void dismissActivePopup()
	{
		if (activePopup != null) {
			activePopup.dismiss();
			activePopup = null;
		}
		getPhotoView().setPopupActive(false, false);
	}
	
	/**
	 * Shows one tinted button per object type in a row under addButton, each at least a fifth of
	 * the bottom layout's width (200 px for a 1000 px layout); a tap closes the popup before
	 * opening that type's editor.
	 */
	private void showAddObjectPopup()
	{
		dismissActivePopup();
		Context context = getContext();
		final OverflowPopup popup = new OverflowPopup(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		int minimumWidth = getBottomLayout().getWidth() / 5;
		ColorStateList tint = LocaleManager.getIconTintColor(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		for (int i = 0; i < objectTypeIcons.length; ++i)
		{
			final ImageButton button = ViewUtils.newPlainCompatViewH(context);
			button.setImageDrawable(LocaleManager.getTintedDrawable(context, objectTypeIcons[i], tint));
			button.setMinimumWidth(minimumWidth);
			final int typeIndex = i;
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					popup.dismissPopup();
					onAddTypeSelected(typeIndex);
				}
			});
			layout.addView(button, lp);
		}
		popup.setContentView(layout);
		popup.showBelow(addButton);
	}
	
	/**
	 * Shared by the blend mode, warp, perspective and object property editors: postInvalidate
	 * requests a redraw, and the photo view is then told which object changed.
	 */
	private ObjectChangeListener objectChangeListener = new ObjectChangeListener()
	{
		@Override
		public void onObjectChanged(PhotoItem object)
		{
			getPhotoView().postInvalidate();
			getPhotoView().onObjectChanged(object);
		}
	};
	
	/**
	 * Records color pickers opened by filter dialogs in activePopup, so dismissActivePopup and action 21
	 * can reach them.
	 */
	private ElementEditor.Listener filterListener = new ElementEditor.Listener()
	{
		@Override
		public void onApplied(PhotoItem object, int actionId)
		{
			getPhotoView().refreshSelection();
		}

		@Override
		public void onChanged(PhotoItem object)
		{
			getPhotoView().onObjectChanged(object);
		}

		@Override
		public void onPickerShown(ColorPicker2 picker)
		{
			getPhotoView().setPopupActive(true, false);
			activePopup = picker;
		}

		@Override
		public void onPickerHidden()
		{
			activePopup = null;
		}
	};
	
	/**
	 * Applies every object on the page through the object manager; event 2 runs it under a
	 * LoadingDialog.
	 */
	private Runnable applyObjectsTask = new Runnable()
	{
		@Override
		public void run()
		{
			getPhotoView().getObjectManager().applyAll(getContext());
		}
	};
	
	/**
	 * Dialog for the object canvas size, seeded with the current width and height. The preset and
	 * plus buttons open ManualSizeDialog pickers through CanvasSizeClickListener and
	 * CanvasResizeClickListener, which write their result back into the same two fields.
	 */
	private void showCanvasSizeDialog()
	{
		final Context context = getContext();
		final MessageDialog mw = new MessageDialog(context);
		// Minimum width of each field: 90 dp converted to pixels.
		int width2 = LocaleManager.dpToPx(context, 90);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		final EditText widthInput = ViewUtils.newTextInputEditText(context);
		widthInput.setMinimumWidth(width2);
		widthInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		widthInput.setImeOptions(0x10000005 /*IME_ACTION_NEXT | IME_FLAG_NO_EXTRACT_UI*/);
		TextInputLayout layout2 = ViewUtils.newTextInputLayout(context);
		layout2.addView(widthInput);
		layout2.setHint(LocaleManager.getString2(context, 98));
		layout.addView(layout2);
		TextView girdLabel = ViewUtils.newStartAlignedTextView(context);
		girdLabel.setText(" x ");
		layout.addView(girdLabel);
		final EditText heightInput = ViewUtils.newTextInputEditText(context);
		heightInput.setMinimumWidth(width2);
		heightInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		heightInput.setImeOptions(0x10000006 /*IME_ACTION_DONE | IME_FLAG_NO_EXTRACT_UI*/);
		TextInputLayout layout3 = ViewUtils.newTextInputLayout(context);
		layout3.addView(heightInput);
		layout3.setHint(LocaleManager.getString2(context, 99));
		layout.addView(layout3);

		ImageButton spinnerButton = ViewUtils.newPlainCompatViewH(context);
		spinnerButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_preset));
		layout.addView(spinnerButton);

		ImageButton resizeButton = ViewUtils.newPlainCompatViewH(context);
		resizeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus));
		layout.addView(resizeButton);

		final int canvasWidth = getPhotoView().getObjectCanvasWidth();
		final int canvasHeight = getPhotoView().getObjectCanvasHeight();
		widthInput.setText("" + canvasWidth);
		ViewUtils.moveCursorToEndPosted(widthInput);

		heightInput.setText("" + canvasHeight);
		ViewUtils.moveCursorToEndPosted(heightInput);

		spinnerButton.setOnClickListener(new CanvasSizeClickListener(this, widthInput, heightInput, context));
		resizeButton.setOnClickListener(new CanvasResizeClickListener(this, widthInput, heightInput, context));

		mw.setButtonLabel(1, LocaleManager.getString2(context, 47));
		mw.setButtonLabel(0, LocaleManager.getString2(context, 49));
		mw.setButtonClickListener(new MessageDialog.ButtonClickListener()
		{
			@Override
			public void onButtonClicked(MessageDialog w, int buttonId)
			{
				if (buttonId == 0)
				{
					// Text that doesn't parse counts as 0, and a value of 0 or less returns before
					// dismiss3, so the dialog stays open for correction. An unchanged size closes
					// the dialog without calling resizeCanvas.
					int newWidth = ViewUtils.parseIntOrDefault(widthInput, 0);
					int newHeight = ViewUtils.parseIntOrDefault(heightInput, 0);
					if (newWidth <= 0 || newHeight <= 0) {
						return;
					}
					if (canvasWidth != newWidth || canvasHeight != newHeight)
					{
						try {
							getPhotoView().resizeCanvas(newWidth, newHeight);
						}
						catch (LException e) {
							// A failed resize also keeps the dialog open once the error is shown.
							ErrorDialog.show(getContext(), 39, null, e);
							return;
						}
					}
				}
				w.dismiss3();
			}
		});
		mw.setCustomView(layout);
		mw.show();
	}
	
	/**
	 * Closes any open picker, then deletes the selection only if the confirmation is accepted.
	 */
	private void confirmDeleteObject()
	{
		dismissActivePopup();
		Context context = getContext();
		AlertDialogs.showConfirmDialog(context,
			LocaleManager.getString2(context, 69),
			LocaleManager.getString2(context, 68),
			LocaleManager.getString2(context, 47), 
			null,
			new Runnable() {
				@Override
				public void run() {
					getPhotoView().deleteSelected();
				}
			},
			getPageKey() + ".Delete");
	}
	
	/**
	 * Opacity popup for the mask editor's preview: the slider spans 0 to 255 and writes each new
	 * value straight into the preview's paint alpha, so the preview changes while the user drags.
	 * The popup is at least as wide as the anchor bar.
	 */
	private static void showOpacityPicker(final Context context, final ShapePreviewView filter, View anchor)
	{
		OverflowPopup popup = new OverflowPopup(context);
		int padding = LocaleManager.dpToPx(context, 6);
		int width2 = LocaleManager.dpToPx(context, 120);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(padding, padding, padding, padding);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setMinimumWidth(anchor.getWidth());
		LSlider slider = new LSlider(context);
		slider.setRange(0, 255);
		slider.setProgress(filter.getPaintAlpha());
		slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener()
		{
			@Override
			public void onStartTrackingTouch(LSlider view)
			{
			}
			
			@Override
			public void onStopTrackingTouch(LSlider view)
			{
			}
			
			@Override
			public void onProgressChanged(LSlider view, int progress, boolean fromUser)
			{
				filter.setPaintAlpha(progress);
			}
			
			@Override
			public String formatValue(int progress)
			{
				return null;
			}
		});
		LRangeButton label = new LRangeButton(slider, context);
		label.setText(LocaleManager.getString2(context, 97));
		label.setMaxWidth(width2);
		layout.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		popup.setContentView(layout);
		popup.showAbove(anchor);
	}

	/**
	 * Outline popup for the same preview: a 0 to 100 slider whose value is formatted as a
	 * percentage (40 gives "40%"), and each move updates the preview's stroke percent.
	 */
	private static void showPercentPicker(final Context context, final ShapePreviewView filter, View anchor)
	{
		OverflowPopup popup = new OverflowPopup(context);
		int padding = LocaleManager.dpToPx(context, 6);
		int width2 = LocaleManager.dpToPx(context, 120);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(padding, padding, padding, padding);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setMinimumWidth(anchor.getWidth());
		LSlider slider = new LSlider(context);
		slider.setRange(0, 100);
		slider.setProgress(filter.getStrokePercent());
		slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener()
		{
			@Override
			public void onStartTrackingTouch(LSlider view)
			{
			}
			
			@Override
			public void onStopTrackingTouch(LSlider view)
			{
			}
			
			@Override
			public void onProgressChanged(LSlider view, int progress, boolean fromUser)
			{
				filter.setStrokePercent(progress);
			}
			
			@Override
			public String formatValue(int progress)
			{
				return progress + "%";
			}
		});
		LRangeButton label = new LRangeButton(slider, context);
		label.setText(LocaleManager.getString2(context, 582));
		label.setMaxWidth(width2);
		layout.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		popup.setContentView(layout);
		popup.showAbove(anchor);
	}

	
	/////////////////////////////////
	
	private void onAddTypeSelected(int index)
	{
		// Passing null to each editor creates a new object; an index above 3 does nothing.
		dismissActivePopup();
		if (index == 0) {
			showTextEditor(null);
		}
		else if(index == 1) {
			showImageEditor(null);
		}
		else if(index == 2) {
			showShapeEditor(null);
		}
		else if (index == 3) {
			showLineEditor(null);
		}
	}
	
	/**
	 * Editing is allowed unless the photo view reports its panel as hidden.
	 */
	@Override
	public boolean canEdit()
	{
		return ! getPhotoView().isPanelHidden();
	}
	
	/**
	 * Bar buttons keep their vertical padding but drop the horizontal padding.
	 */
	private ImageButton createIconButton(Context context, int drawableId, ColorStateList tint)
	{
		ImageButton button = ViewUtils.newPlainCompatViewH(context);
		button.setImageDrawable(LocaleManager.getTintedDrawable(context, drawableId, tint));
		button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
		return button;
	}
	
	/**
	 * The base class is set up first because initViews reaches the photo view, the layouts and the
	 * context through it.
	 */
	public ObjectEditorPanel(PhotoEditLayout host)
	{
		super(host);
		initViews(getContext());
	}
	
	/**
	 * Connects the object manager to this page's helpers, creates every button with its click
	 * handler, fills the middle layout with the option button, a flexible space and the undo/redo
	 * row, adds the still empty bottom bar and creates the layers panel. The bottom bar gets its
	 * buttons later, in onLayoutChanged.
	 */
	private void initViews(final Context context)
	{
		// action menu
		setActionParams(R.drawable.ic_menu_apply, 
			LocaleManager.getString2(context, 49), discardConfirm);
		
		// The manager's callback reports property changes through objectChangeListener, the same
		// listener the direct editors use.
		getPhotoView().getObjectManager().setCallback(new ObjectPropertiesMenu(context, getPhotoView(), objectChangeListener));
		
		getPhotoView().getObjectManager().setShapeProvider(selectionTracker);
		bitmapFilter = new EffectFilterModel(context);
		getPhotoView().getObjectManager().setAssetSource(bitmapFilter);
		
		final ColorStateList NORMAL_TINT = LocaleManager.getIconTintColor(context);
		final ColorStateList COLOR_TINT = LocaleManager.getColorStateListById(context, R.color.nav_icon_tint);
		
		objectTypeIcons = new int[] {
			R.drawable.ic_object_text,
			R.drawable.ic_object_image,
			R.drawable.ic_object_shape,
			R.drawable.ic_object_emoji,
		};
		
		addButton = createIconButton(context, R.drawable.ic_plus, NORMAL_TINT);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAddObjectPopup();
			}
		});
		
		typeButtons = new View[objectTypeIcons.length];
		for (int i = 0; i < objectTypeIcons.length; ++i)
		{
			typeButtons[i] = createIconButton(context, objectTypeIcons[i], NORMAL_TINT);
			final int typeIndex = i;
			typeButtons[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onAddTypeSelected(typeIndex);
				}
			});
		}

		placeholderButton = createIconButton(context, 0, NORMAL_TINT);
		placeholderButton.setEnabled(false);
		
		editButton = createIconButton(context, R.drawable.ic_edit, NORMAL_TINT);
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editSelectedObject();
			}
		});
		
		deleteButton = createIconButton(context, R.drawable.ic_delete, NORMAL_TINT);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmDeleteObject();
			}
		});
		
		menuButton = createIconButton(context, R.drawable.ic_menu, NORMAL_TINT);
		menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showObjectMenu();
			}
		});
		
		optionButton = createIconButton(context, R.drawable.ic_option, NORMAL_TINT);
		optionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showHandleOptionsMenu();
			}
		});
		
		layersButton = createIconButton(context, R.drawable.ic_layers, NORMAL_TINT);
		layersButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				layerPanel.toggle();
			}
		});
		
		// Starts with no cells; onLayoutChanged supplies the buttons.
		bottomBar = new CellGrid(context, new View[0], 1, 2);
		
		// SubLayout
		LinearLayout subLayout = getMiddleLayout();
		subLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT);
		
		optionBarButton = ViewUtils.newPlainCompatViewH(context);
		optionBarButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_option, COLOR_TINT));
		optionBarButton.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.common_mask_dark));
		optionBarButton.setMinimumWidth(LocaleManager.dpToPx(context, 42));
		optionBarButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showHandleOptionsMenu();
			}
		});
		subLayout.addView(optionBarButton, subLp);
		
		// space filler
		subLayout.addView(new Space(context), new LinearLayout.LayoutParams(1, 0, 1.0f));
		
		actionRow = new LinearLayout(context);
		actionRow.setOrientation(LinearLayout.HORIZONTAL);
		// Starts at the end; the layers panel's lock callback moves it to the start when the panel
		// is unlocked.
		actionRow.setGravity(Gravity.END);
		
		subLayout.addView(actionRow);
		
		undoButton = ViewUtils.newPlainCompatViewH(context);
		undoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, COLOR_TINT));
		undoButton.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.common_mask_dark));
		undoButton.setMinimumWidth(LocaleManager.dpToPx(context, 42));
		undoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When canStepHistory reports true, the restore runs under a LoadingDialog and the
				// layer list is refreshed from that dialog's cancel listener; otherwise the
				// restore and the refresh run directly.
				if (getPhotoView().canStepHistory(true)) {
					LoadingDialog loading = new LoadingDialog(context);
					loading.setCancelListener(new LoadingDialog.OnCancelListener()
					{
						@Override
						public void onCancel(LoadingDialog task)
						{
							getPhotoView().refreshLayers();
						}
					});
					loading.runWithDelay(new Runnable() {
						@Override
						public void run() {
							getPhotoView().restoreHistoryState(true);
						}
					});
				}
				else {
					getPhotoView().restoreHistoryState(true);
					getPhotoView().refreshLayers();
				}
			}
		});
		actionRow.addView(undoButton, subLp);
		
		redoButton = ViewUtils.newPlainCompatViewH(context);
		redoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_redo, COLOR_TINT));
		redoButton.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.common_mask_dark));
		redoButton.setMinimumWidth(LocaleManager.dpToPx(context, 42));
		redoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same flow as undo, with false selecting the redo direction.
				if (getPhotoView().canStepHistory(false)) {
					LoadingDialog loading = new LoadingDialog(context);
					loading.setCancelListener(new LoadingDialog.OnCancelListener()
					{
						@Override
						public void onCancel(LoadingDialog task)
						{
							getPhotoView().refreshLayers();
						}
					});
					loading.runWithDelay(new Runnable() {
						@Override
						public void run() {
							getPhotoView().restoreHistoryState(false);
						}
					});
				}
				else {
					getPhotoView().restoreHistoryState(false);
					getPhotoView().refreshLayers();
				}
			}
		});
		actionRow.addView(redoButton, subLp);
		
		getBottomLayout().addView(bottomBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		layerPanel = new LayerView(context, this, panelListener);
		
		// Every id registered here needs a matching case in onEvent.
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 4, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 17, this);
		getPhotoView().addEventListener(getPageKey(), getLayoutId(), 21, this);
	}
	
	/**
	 * Picks a layout mode: 0 when the panel is at the top of a screen narrower than 600 dp, 1 when
	 * it is at the top of a wider screen, and 2 when it is at the bottom. For example, a 411 dp
	 * screen with the panel at the top gives mode 0, where addButton's popup stands in for the
	 * type buttons.
	 */
	@Override
	public void onLayoutChanged(boolean isPanelAtTop)
	{
		super.onLayoutChanged(isPanelAtTop);
		int layoutMode;
		if (isPanelAtTop) {
			layoutMode = DisplayUtil.getScreenWidthDp(getContext()) < 600 ? 0 : 1;
		}
		else {
			layoutMode = 2;
		}
		
		if (layoutMode_ != layoutMode)
		{
			layoutMode_ = layoutMode;
			
			// Mode 0 has a single add button that opens the type popup, while modes 1 and 2 show
			// each type button directly. Mode 2 also adds optionButton because optionBarButton is
			// hidden there.
			ArrayList<View> views = new ArrayList<View>();
			if (layoutMode_ == 0) {
				views.add(addButton);
				views.add(editButton);
				views.add(deleteButton);
				views.add(menuButton);
				views.add(layersButton);
			}
			else if (layoutMode_ == 1) {
				for (View v: typeButtons) {
					views.add(v);
				}
				views.add(editButton);
				views.add(deleteButton);
				views.add(menuButton);
				views.add(layersButton);
			}
			else {
				for (View v: typeButtons) {
					views.add(v);
				}
				// pad to an even number of cells
				if (views.size() % 2 != 0) {
					// With the four current type icons the count is already 4, so the placeholder
					// is skipped; it is added only if the icon list becomes odd.
					views.add(placeholderButton);
				}
				views.add(deleteButton);
				views.add(editButton);
				views.add(layersButton);
				views.add(menuButton);
				views.add(optionButton);
			}
			bottomBar.setViewList(views);
		}

		// Cell arrangement and the option button's visibility are updated on every call, even when
		// the button list stayed the same.
		bottomBar.arrangeCells(isPanelAtTop);
		optionBarButton.setVisibility(isPanelAtTop ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Works on the object that the last filter dialog targeted, tracked in activeTool. When the
	 * panel shows again, that object is selected again. When it hides, editing begins and, except
	 * for action 4, the values just set are stored as defaults or finished by object type and
	 * action id, and then the change is reported.
	 */
	@Override
	public void onPanelVisibilityChanged(boolean visible)
	{
		super.onPanelVisibilityChanged(visible);
		if (activeTool == null) {
			return;
		}
		int actionId = activeTool.getActionId();
		PhotoItem bitmapElement = activeTool.getObject();
		// activeTool's object follows the selection through event 17 and can become null, which
		// skips everything below.
		if (bitmapElement == null) {
			return;
		}
		
		if (visible)
		{
			getPhotoView().selectObject(bitmapElement);
		}
		else {
			getPhotoView().beginEdit();
			if (actionId != 4)
			{
				if (bitmapElement instanceof TextElement) {
					TextPropertyPanel.storeHistoryText(getPageKey(), (TextElement)bitmapElement);
				}
				else if (bitmapElement instanceof ImageElement)
				{
					// For images, action 7 saves alpha and action 18 saves shadow angle and color
					// as defaults for new images, while action 9 calls resetToOriginalSize on the
					// element.
					if (actionId == 7)
					{
						SettingsStore.getInstance().putInt(getPageKey() + ".AddImage.Alpha", bitmapElement.getAlpha());
					}
					else if (actionId == 18) {
						SettingsStore.getInstance().putInt(getPageKey() + ".AddImage.ShadowAngle", bitmapElement.getShadowAngle());
						SettingsStore.getInstance().putInt(getPageKey() + ".AddImage.ShadowColor", bitmapElement.getShadowColor());
					}
					else if (actionId == 9)
					{
						((ImageElement)bitmapElement).resetToOriginalSize();
					}
				}
				else if (bitmapElement instanceof ShapeLayer)
				{
					ShapeLayer shapeItem = (ShapeLayer)bitmapElement;
					// Action 13 finishes a point edit; any other action lets ShapePopup store the
					// shape's style under the page key.
					if (actionId == 13)
					{
						shapeItem.applyPointEdit();
					}
					else {
						ShapePopup.applyStyle(getPageKey(), shapeItem, actionId);
					}
				}
				else if (bitmapElement instanceof BasicItem)
				{
					// For masks, action 7 saves alpha, actions 8 and 10 save the fill color and
					// action 18 saves the shadow settings, under the ".AddMask" keys that
					// showMaskEditor reads for new masks.
					if (actionId == 7)
					{
						SettingsStore.getInstance().putInt(getPageKey() + ".AddMask.Alpha", bitmapElement.getAlpha());
					}
					else if (actionId == 8 || actionId == 10)
					{
						SettingsStore.getInstance().putInt(getPageKey() + ".AddMask.FillColor", ((BasicItem)bitmapElement).getFillColor().getColor());
					}
					else if (actionId == 18)
					{
						SettingsStore.getInstance().putInt(getPageKey() + ".AddMask.ShadowAngle", bitmapElement.getShadowAngle());
						SettingsStore.getInstance().putInt(getPageKey() + ".AddMask.ShadowColor", bitmapElement.getShadowColor());
					}
				}
			}
			getPhotoView().onObjectChanged(bitmapElement);
		}
	}
	
	/**
	 * Builds the menu for a type code from showObjectMenu: items 0 to 7 for every type, then the
	 * per-type items, then flip items 20 and 21. Type 6 skips the per-type block but still gets
	 * the flip items, while a code outside 0 to 6 returns without them. An item's first argument
	 * is the id that handleMenuItem and the setItem calls use, not its list position.
	 */
	private OverflowPopup.MenuItem2[] buildMenuItems(Context context, int type)
	{
		ArrayList<OverflowPopup.MenuItem2> items = new ArrayList<>();
		items.add(new OverflowPopup.MenuItem2(0, LocaleManager.getString2(context, 316)));
		items.add(new OverflowPopup.MenuItem2(1, LocaleManager.getString2(context, 580)));
		items.add(new OverflowPopup.MenuItem2(2, LocaleManager.getString2(context, 133)));
		items.add(new OverflowPopup.MenuItem2(3, LocaleManager.getString2(context, 571)));
		items.add(new OverflowPopup.MenuItem2(4, LocaleManager.getString2(context, 119) + " / " + LocaleManager.getString2(context, 146)));
		items.add(new OverflowPopup.MenuItem2(5, LocaleManager.getString2(context, 166)));
		items.add(new OverflowPopup.MenuItem2(6, LocaleManager.getString2(context, 129)));
		items.add(new OverflowPopup.MenuItem2(7, LocaleManager.getString2(context, 97)));

		if (type == 0) {
			items.add(new OverflowPopup.MenuItem2(8, LocaleManager.getString2(context, 135)));
			items.add(new OverflowPopup.MenuItem2(10, LocaleManager.getString2(context, 144)));
			items.add(new OverflowPopup.MenuItem2(11, LocaleManager.getString2(context, 85)));
			items.add(new OverflowPopup.MenuItem2(12, LocaleManager.getString2(context, 602)));
			items.add(new OverflowPopup.MenuItem2(14, LocaleManager.getString2(context, 582)));
			items.add(new OverflowPopup.MenuItem2(15, LocaleManager.getString2(context, 586)));
			items.add(new OverflowPopup.MenuItem2(16, LocaleManager.getString2(context, 587)));
			items.add(new OverflowPopup.MenuItem2(17, LocaleManager.getString2(context, 590)));
			items.add(new OverflowPopup.MenuItem2(18, LocaleManager.getString2(context, 588)));
			items.add(new OverflowPopup.MenuItem2(19, LocaleManager.getString2(context, 589)));
		}
		else if (type == 1) {
			items.add(new OverflowPopup.MenuItem2(8, LocaleManager.getString2(context, 135)));
			items.add(new OverflowPopup.MenuItem2(9, LocaleManager.getString2(context, 596)));
			items.add(new OverflowPopup.MenuItem2(15, LocaleManager.getString2(context, 586)));
			items.add(new OverflowPopup.MenuItem2(10, LocaleManager.getString2(context, 144)));
			// Ids 22 to 25 scale the image by 25, 50, 100 and 200 percent in handleMenuItem.
			items.add(new OverflowPopup.MenuItem2(22, LocaleManager.getString2(context, 146) + " - 25%"));
			items.add(new OverflowPopup.MenuItem2(23, LocaleManager.getString2(context, 146) + " - 50%"));
			items.add(new OverflowPopup.MenuItem2(24, LocaleManager.getString2(context, 146) + " - 100%"));
			items.add(new OverflowPopup.MenuItem2(25, LocaleManager.getString2(context, 146) + " - 200%"));
			items.add(new OverflowPopup.MenuItem2(18, LocaleManager.getString2(context, 588)));
			items.add(new OverflowPopup.MenuItem2());
		}
		else if (type == 2) {
			items.add(new OverflowPopup.MenuItem2(8, LocaleManager.getString2(context, 135)));
			items.add(new OverflowPopup.MenuItem2(10, LocaleManager.getString2(context, 144)));
			items.add(new OverflowPopup.MenuItem2(13, LocaleManager.getString2(context, 583)));
			items.add(new OverflowPopup.MenuItem2(14, LocaleManager.getString2(context, 582)));
			items.add(new OverflowPopup.MenuItem2(18, LocaleManager.getString2(context, 588)));
			items.add(new OverflowPopup.MenuItem2());
		}
		else if (type == 3)
		{
			items.add(new OverflowPopup.MenuItem2(18, LocaleManager.getString2(context, 588)));
			items.add(new OverflowPopup.MenuItem2());
		}
		else if (type == 4)
		{
			items.add(new OverflowPopup.MenuItem2(8, LocaleManager.getString2(context, 135)));
			items.add(new OverflowPopup.MenuItem2(10, LocaleManager.getString2(context, 144)));
			items.add(new OverflowPopup.MenuItem2(18, LocaleManager.getString2(context, 588)));
			items.add(new OverflowPopup.MenuItem2());
		}
		else if (type == 5)
		{
			items.add(new OverflowPopup.MenuItem2(18, LocaleManager.getString2(context, 588)));
			items.add(new OverflowPopup.MenuItem2());
		}
		else if (type != 6)
		{
			return items.toArray(new OverflowPopup.MenuItem2[items.size()]);
		}
		
		items.add(new OverflowPopup.MenuItem2(20, LocaleManager.getString2(context, 120) + " (" + LocaleManager.getString2(context, 121) + ")"));
		items.add(new OverflowPopup.MenuItem2(21, LocaleManager.getString2(context, 120) + " (" + LocaleManager.getString2(context, 122) + ")"));
		
		OverflowPopup.MenuItem2[] array = new OverflowPopup.MenuItem2[items.size()];
		return items.toArray(array);
	}
	
	/**
	 * Dispatches a menu item id for the object. Ids 0 and 1 work for every type, text and image
	 * objects handle their own ids first, and objects outside the seven handled types stop there.
	 * The remaining ids run the perspective, mask, ratio lock and flip actions, and any other id
	 * opens ElementEditor's filter dialog.
	 */
	private void handleMenuItem(PhotoItem object, int itemId)
	{
		Context context = getContext();
		if (itemId == 0) {
			object.getBlendMode().showPicker(context, null, objectChangeListener, object);
			return;
		}
		if (itemId == 1) {
			try {
				getPhotoView().mergeObject(object);
			}
			catch (LException e) {
				ErrorDialog.show(getContext(), 39, null, e);
			}
			return;
		}
		float scale = 1.0f;
		if (object instanceof TextElement) {
			if (itemId == 17) {
				WarpEditorDialog.showWarpDialog(context, (TextElement)object, objectChangeListener);
				return;
			}
		}
		else if (object instanceof ImageElement) {
			// Ids map to scale factors: 22 gives 0.25, 23 gives 0.5, 24 keeps the 1.0 default and
			// 25 gives 2.0.
			if (itemId >= 22 && itemId <= 25) {
				if (itemId == 22) {
					scale = 0.25f;
				}
				else if (itemId == 23) {
					scale = 0.5f;
				}
				else if (itemId != 24) {
					scale = 2.0f;
				}
				((ImageElement)object).scaleBy(scale);
				getPhotoView().postInvalidate();
				getPhotoView().onObjectChanged(object);
				return;
			}
		}
		else if (!(object instanceof ShapeLayer) && !(object instanceof EmojiLayer) && !(object instanceof BasicItem)
				&& !(object instanceof BitmapCard) && !(object instanceof GroupLayer)) {
			return;
		}
		
		if (itemId == 2) {
			PerspectiveEditor.showPerspectiveEditor(context, object, null, getImageSourceFor(object), objectChangeListener);
		}
		else if (itemId == 3) {
			// Item 3 builds a new mask object from this object's path handle; a null handle does
			// nothing.
			MaskSource maskSource = object.getPathHandle();
			if (maskSource != null) {
				showMaskEditor(null, maskSource);
			}
		}
		else if (itemId == 5) {
			// Toggles the ratio lock that item 5's label and check state show.
			if (object.isEditable()) {
				object.fitLockRatio(!object.hasLockedRatio());
			}
		}
		else if (itemId == 20) {
			object.setFlipX(!object.isFlipX());
			getPhotoView().postInvalidate();
			// A flip redraws both the photo and the layer list.
			getPhotoView().invalidateLayers();
		}
		else if (itemId == 21) {
			object.setFlipY(!object.isFlipY());
			getPhotoView().postInvalidate();
			getPhotoView().invalidateLayers();
		}
		else {
			// The dialog width comes from the bottom layout when the panel is at the top and from
			// the middle layout otherwise. density converts 1 / scale to pixels, so at a zoom
			// scale of 2 the dialog gets the pixel value of 0.5.
			View view = isPanelAtTop() ? getBottomLayout() : getMiddleLayout();
			float density = LocaleManager.toPixels(context, 1.0f / getPhotoView().getScale());
			// The dialog holder is created on first use and then reused, with bitmapFilter
			// attached once; onEvent updates its object as the selection changes.
			if (activeTool == null) {
				activeTool = new ElementEditor.DialogHolder(getEditorHost());
				activeTool.setBitmapFilter(bitmapFilter);
			}
			ElementEditor.showFilterDialog(context, activeTool, view.getWidth(), true, object, density, itemId, filterListener, true);
			// Hides the floating panel once the filter dialog has been shown.
			getFloatingPanel().hide();
		}
	}
	
	/**
	 * Handles the event ids registered in initViews, after the base class has handled the event.
	 */
	@Override
	public void onEvent(ToolEvent event)
	{
		super.onEvent(event);
		
		switch (event.type)
		{
		// Event 1 sets the titles, loads the saved guide, handle and option strings (rotate90
		// handles are off by default), runs LayerFileHelper's autosave prompt, then falls through
		// to disable the buttons that need a selection or history.
		case 1:
			{
				setActionState(true, true);
				String imageFile = getPhotoView().getImageInfo().getName();
				setPageTitles(LocaleManager.getString2(getContext(), 567), imageFile);
				getPhotoView().setObjectAlignGuide(SettingsStore.getInstance().getString(getPageKey() + ".AlignmentGuides", ""));
				getPhotoView().setObjectDisabledHandles(SettingsStore.getInstance().getString(getPageKey() + ".HandleOff", "rotate90"));
				getPhotoView().setObjectOptions(SettingsStore.getInstance().getString(getPageKey() + ".SelectionOption", ""));
				LayerFileHelper.promptAutoSaveRestore(getContext(), getEditorSession());
			}
			// falls through
		case 4:
			{
				setRightButtonEnabled(false);
				editButton.setEnabled(false);
				deleteButton.setEnabled(false);
				menuButton.setEnabled(false);
				undoButton.setEnabled(false);
				redoButton.setEnabled(false);
			}
			break;
		// Event 2 hides the layers panel, closes any open picker and applies all objects under a
		// LoadingDialog.
		case 2:
			{
				layerPanel.hide();
				ColorPicker2 popup = activePopup;
				if (popup != null) {
					popup.dismiss();
					activePopup = null;
				}
				new LoadingDialog(getContext()).runWithDelay(applyObjectsTask);
			}
			break;
		case 5:
			{
				setZoom(event.value);
			}
			break;
		case 17:
			{
				if (event.value == 0) { // selection.
					setRightButtonEnabled(true);
					
					// For a selection event, data is the selected object count: edit and menu need
					// exactly one object and delete needs at least one. For example, two selected
					// objects enable delete only.
					int objectCount = (Integer)event.data;
					editButton.setEnabled(objectCount == 1);
					deleteButton.setEnabled(objectCount >= 1);
					menuButton.setEnabled(objectCount == 1);
					layerPanel.updateAlignButton(objectCount);
					if (activeTool != null) {
						activeTool.setObject(getPhotoView().getSelectedObject());
					}
				}
				else // history button-state.
				{
					// For a history event, data holds the undo count above the low 8 bits and the
					// redo count in them: 0x0302 gives 3 undo steps and 2 redo steps, enabling
					// both buttons.
					int historyInfo = (Integer)event.data;
					int redoCount = historyInfo & 0xFF;
					undoButton.setEnabled(historyInfo >> 8 > 0);
					redoButton.setEnabled(redoCount > 0);
				}
			}
			break;
		// Event 21 carries a color in value and passes it to the open picker, if there is one.
		case 21:
			{
				if (activePopup != null) {
					activePopup.setPickerColor(event.value);
				}
			}
			break;
		}
	}
	
	/**
	 * The image under item wrapped for the object editors, which only draw it as a background. The
	 * holder shares the photo view's bitmap and must not be recycled.
	 */
	private BitmapHolder getImageSourceFor(PhotoItem item)
	{
		BitmapHolder holder = new BitmapHolder(getContext());
		holder.setBitmap(getPhotoView().getBitmapFor(item));
		return holder;
	}
	
	/**
	 * The page's objects with the photo view's autosave file, as the object file helpers take them.
	 */
	private EditorSession getEditorSession()
	{
		return new EditorSession(getPhotoView().getObjectManager(), getPhotoView().getAutoFileSaver());
	}
	
	/**
	 * Prefix of every SettingsStore key on this page, such as "Object.AddImage.Alpha"; the literal
	 * "Object.Text.Text" key in showTextEditor matches it.
	 */
	@Override
	public String getPageKey()
	{
		return "Object";
	}
	
	@Override
	public int getLayoutId()
	{
		// Layout id passed to every addEventListener call.
		return 128;
	}
	
	/**
	 * Opens the editor for the selected object's type with that object; an object matching none of
	 * the checks opens nothing.
	 */
	private void editSelectedObject()
	{
		dismissActivePopup();
		PhotoItem obj = getPhotoView().getSelectedObject();
		if (obj == null) {
			return;
		}
		if (obj instanceof TextElement) {
			showTextEditor((TextElement)obj);
		}
		else if(obj instanceof ImageElement) {
			showImageEditor((ImageElement)obj);
		}
		else if (obj instanceof ShapeLayer) {
			showShapeEditor((ShapeLayer)obj);
		}
		else if (obj instanceof EmojiLayer) {
			showLineEditor((EmojiLayer)obj);
		}
		else if (obj instanceof BasicItem) {
			showMaskEditor((BasicItem)obj, null);
		}
		else if (obj instanceof BitmapCard) {
			showGroupEditor((BitmapCard)obj);
		}
	}
	
	/**
	 * Edits a copy of text0, or a fresh TextElement when text0 is null, and changes the original
	 * or the photo only on button 0.
	 */
	private void showTextEditor(final TextElement text0)
	{
		final Context context = getContext();
		final MessageDialog mw = new MessageDialog(context);

		final boolean newItem = text0 == null;
		final TextElement text = new TextElement(context);
		if (text0 != null) {
			text.copyFrom(text0);
		}
		
		final TextPropertyPanel panel = new TextPropertyPanel(context, text, newItem, new TextPropertyPanel.TextPanelHost()
		{
			@Override
			public String getKeyPrefix()
			{
				return getPageKey();
			}

			@Override
			public Map<String, String> getExtras()
			{
				return getPhotoView().getImageInfo().getMetadata().getValues();
			}

			@Override
			public BitmapHolder getImageSource()
			{
				return newItem ? null: getImageSourceFor(text0);
			}

			@Override
			public boolean hasEtcPanel()
			{
				return true;
			}
			
			@Override
			public boolean isPickerEnabled()
			{
				return true;
			}
		}
		)
		{
			// While its picker is open, the panel is the recorded picker and the dialog's window
			// flags are off; both are undone when the picker closes.
			@Override
			public void onPickerShown()
			{
				super.onPickerShown();
				mw.setWindowFlags(false);
				getPhotoView().setPopupActive(true, false);
				activePopup = this;
			}
			
			// Dismissing the panel also closes the dialog, so when dismissActivePopup or event 2
			// closes this picker, the whole text editor closes.
			@Override
			public void dismiss()
			{
				super.dismiss();
				mw.dismiss3();
			}
			
			@Override
			public void onPickerHidden()
			{
				activePopup = null;
				mw.setWindowFlags(true);
				super.onPickerHidden();
			}
		};

		mw.setButtonLabel(1, LocaleManager.getString2(context, 47));
		mw.setButtonLabel(0, LocaleManager.getString2(context, 49));
		mw.setButtonClickListener(new MessageDialog.ButtonClickListener()
		{
			@Override
			public void onButtonClicked(MessageDialog w, int buttonId)
			{
				if (buttonId == 0)
				{
					// An invalid panel shows a message and keeps the dialog open.
					if (! panel.validate()) {
						ResultDispatcher.showMessage(w, 605, false);
						return;
					}
					if (newItem) {
						getPhotoView().addObject(text);
					}
					else {
						// A copy whose text size is 0 or less keeps the original's size.
						if (text.getTextSize() <= 0.0f) {
							text.setTextSize(text0.getTextSize());
						}
						// Both flags are read before copyFrom overwrites text0. An orientation
						// change refits the box with the ratio unlocked and replaces the object;
						// otherwise a ratio that was locked is refitted and only a redraw is
						// requested.
						boolean sizeChanged = text0.getOrientation() != text.getOrientation();
						boolean lockRatio = text0.isEditable() && text0.hasLockedRatio();
						text0.copyFrom(text);
						text0.onAttach();
						if (sizeChanged) {
							text0.fitLockRatio(false);
							getPhotoView().replaceObject(text0);
						}
						else {
							if (lockRatio) {
								text0.fitLockRatio(true);
							}
							getPhotoView().postInvalidate();
						}
						
						getPhotoView().onObjectChanged(text0);
					}
					// The entered text is added to the history list under "Object.Text.Text", for
					// new and edited objects alike.
					List<SettingsStore.PrefEntry> values = SettingsStore.getInstance().getEntries("Object.Text.Text");
					SettingsStore.getInstance().addEntry("Object.Text.Text", values, text.getText(), 50);
				}
				w.dismiss3();
			}
		});
		mw.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog w) {
				// Runs however the dialog closes, so the panel is released on cancel too.
				panel.release();
			}
		});
		mw.setCustomView(panel.getView());
		mw.setContentView(panel.getBottomView(), true);
		mw.setPaddingMode(0);
		mw.setLandscapeSize(100, 0);
		
		// The dialog opens only after FontPicker has its fonts ready; a new text also loads the
		// panel's history first.
		FontPicker.ensureFontsThen((BaseActivity)context, new Runnable() {
			@Override
			public void run() {
				if (newItem)
				{
					panel.loadHistory((HashMap)null);
				}
				mw.show();
			}
		});
	}

	/**
	 * Popup of image editor options. assetFit is a one-element array shared with showImageEditor,
	 * so the choice made here reaches its OK handler: 0 means neither fit box, 1 the first and 2
	 * the second. Nothing is written until the popup is dismissed.
	 */
	private void showImageOptions(final Context context, final View anchor,
								  final ImageElement element, final AnchorPosition position, final int[] assetFit)
	{
		OverflowPopup popup = new OverflowPopup(context);
		int padding = LocaleManager.dpToPx(context, 8);
		int space = LocaleManager.dpToPx(context, 8);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, 0);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = padding;
		
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, 
			LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		lp1.setMarginEnd(space);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, 
			LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		
		final CheckBox keepRatioCheckbox = ViewUtils.newStartCenteredView(context);
		keepRatioCheckbox.setText(LocaleManager.getString2(context, 164));
		keepRatioCheckbox.setChecked(element.isKeepAspectRatio());
		layout.addView(keepRatioCheckbox, lp);
		
		final CheckBox fitMain = ViewUtils.newStartCenteredView(context);
		fitMain.setText(LocaleManager.getString2(context, 607));
		fitMain.setChecked(assetFit[0] == 1);
		layout.addView(fitMain, lp);

		final CheckBox fitOther = ViewUtils.newStartCenteredView(context);
		fitOther.setText(LocaleManager.getString2(context, 608));
		fitOther.setChecked(assetFit[0] == 2);
		layout.addView(fitOther, lp);
		// The two fit boxes exclude each other: checking one clears the other, and both may be
		// unchecked.
		fitMain.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (fitMain.isChecked()) {
					fitOther.setChecked(false);
				}
			}
		});
		fitOther.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (fitOther.isChecked()) {
					fitMain.setChecked(false);
				}
			}
		});

		LinearLayout layout2 = new LinearLayout(context);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		layout2.setGravity(Gravity.CENTER_VERTICAL);
		layout2.setPadding(0, 0, 0, padding);
		layout.addView(layout2);
		TextView label1 = ViewUtils.newStartAlignedTextView(context);
		label1.setText(LocaleManager.getString2(context, 614));
		layout2.addView(label1, lp1);
		final Button positionButton = ViewUtils.newCompatFrameView(context);
		positionButton.setText(position.getLabel(context));
		positionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				position.showPicker(context, LocaleManager.getString2(context, 614), positionButton);
			}
		});
		layout2.addView(positionButton, lp2);

		LinearLayout layout3 = new LinearLayout(context);
		layout3.setOrientation(LinearLayout.HORIZONTAL);
		layout3.setGravity(Gravity.CENTER_VERTICAL);
		layout3.setPadding(0, 0, 0, padding);
		layout.addView(layout3);
		TextView label3 = ViewUtils.newStartAlignedTextView(context);
		label3.setText(LocaleManager.getString2(context, 316));
		layout3.addView(label3, lp1);
		final Button alphaButton = ViewUtils.newCompatFrameView(context);
		alphaButton.setText(element.getBlendMode().getLabel(context));
		alphaButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The blend mode picker changes element at once, without waiting for the popup to
				// close.
				element.getBlendMode().showPicker(context, alphaButton, null, null);
			}
		});
		layout3.addView(alphaButton, lp2);
		
		// On dismissal the choices go to the element, to assetFit[0] and to SettingsStore, from
		// which showImageEditor reads them for the next new image.
		popup.setDismissListener(new OverflowPopup.DismissListener()
		{
			@Override
			public void onDismiss(OverflowPopup popup)
			{
				element.setKeepAspectRatio(keepRatioCheckbox.isChecked());
				if (fitMain.isChecked()) {
					assetFit[0] = 1;
				}
				else if(fitOther.isChecked()) {
					assetFit[0] = 2;
				}
				else {
					assetFit[0] = 0;
				}
				SettingsStore.getInstance().putBoolean(getPageKey() + ".AddImage.KeepAspectRatio", keepRatioCheckbox.isChecked());
				SettingsStore.getInstance().putString(getPageKey() + ".AddImage.InitialPosition", position.serialize());
				SettingsStore.getInstance().putInt(getPageKey() + ".AddImage.FitToMainSize", assetFit[0]);
			}
		});
		popup.setContentView(layout);
		popup.showAt(anchor, 2, 12);
	}
	
	/**
	 * Image editor built around a FilterEditView. It edits image, which is a copy of image0 or a
	 * new element seeded from stored defaults, and picked files load into that copy. Button 0
	 * writes the view's crop, alpha, flip and invert state back, then adds a new copy or updates
	 * image0.
	 */
	private void showImageEditor(final ImageElement image0)
	{
		final Context context = getContext();
		final boolean newItem = image0 == null;
		final ImageElement image = new ImageElement(context);
		if (image0 != null) {
			image.copyFrom(image0);
		}
		else {
			image.setAlpha(SettingsStore.getInstance().getInt(getPageKey() + ".AddImage.Alpha", image.getAlpha()));
			image.setShadowAngle(SettingsStore.getInstance().getInt(getPageKey() + ".AddImage.ShadowAngle", image.getShadowAngle()));
			image.setShadowColor(SettingsStore.getInstance().getInt(getPageKey() + ".AddImage.ShadowColor", image.getShadowColor()));
			image.setKeepAspectRatio(SettingsStore.getInstance().getBoolean(getPageKey() + ".AddImage.KeepAspectRatio", image.isKeepAspectRatio()));
		}
		// Initial placement for a new image, restored from its stored string.
		final AnchorPosition position = new AnchorPosition(true);
		position.parse(SettingsStore.getInstance().getString(getPageKey() + ".AddImage.InitialPosition", ""));

		final int[] assetFit = new int[] {
			SettingsStore.getInstance().getInt(getPageKey() + ".AddImage.FitToMainSize", 0)
		};
		
		// prepare image filter.
		image.setChangeCallback(bitmapFilter);


		// build view
		int padding = LocaleManager.dpToPx(context, 8);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, 0);
		final FilterEditView editRef = new FilterEditView(context, getPageKey(), getPageKey() + ".AddImage");
		editRef.setDrawingLockObject(image);
		
		editRef.setGraphicBitmapFilter(bitmapFilter);
		editRef.setFilterObject(image);
		editRef.setBitmap(image.getBitmap());
		
		// The element's crop mode maps to a view mode: 1 gives shape mode 2, 2 gives brush mode 3,
		// and anything else gives rect mode 1. The OK handler maps them back.
		if (image.getCropMode() == 1)
		{
			editRef.setMode(2);
			editRef.setShapeObject(image.getShape());
		}
		else if(image.getCropMode() == 2)
		{
			editRef.setMode(3);
			editRef.setPathItemList(image.getBrushStrokes());
		}
		else
		{
			editRef.setMode(1);
			editRef.setRect(image.getCropRect());
		}
		editRef.setBitmapAlpha(image.getAlpha());
		editRef.setFlipX(image.isBitmapFlipX());
		editRef.setFlipY(image.isBitmapFlipY());
		editRef.setInverted(image.isBitmapInverted());
		// The options popup shares position and assetFit with this editor.
		editRef.setOptionButtonClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showImageOptions(context, v, image, position, assetFit);
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 
			LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		layout.addView(editRef, lp);

		LinearLayout layout2 = new LinearLayout(context);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		layout2.setGravity(Gravity.CENTER_VERTICAL);
		editRef.addControl(layout2);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, 
			LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		Button photoButton = ViewUtils.newCompatFrameView(context);
		photoButton.setText(LocaleManager.getString2(context, 204));
		photoButton.setSingleLine(true);
		photoButton.setEllipsize(TextUtils.TruncateAt.END);
		photoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Which picker buttons appear depends on FeatureFlags.scopedStorage: with it, URI
				// open, chooser and image browser; without it, system picker, image browser and
				// file browser. All of them use request code 2030, which the result listener
				// matches.
				if (FeatureFlags.scopedStorage)
				{
					ImagePickerLauncher.startImagePickerOpenUri((BaseActivity)context, 2030, newItem);
				}
				else {
					ImagePickerLauncher.startImagePickerSystem((BaseActivity)context, 2030, newItem);
				}
			}
		});
		layout2.addView(photoButton, lp2);
		if (FeatureFlags.scopedStorage)
		{
			Button immixButton = ViewUtils.newCompatFrameView(context);
			immixButton.setText(LocaleManager.getString2(context, 205));
			immixButton.setSingleLine(true);
			immixButton.setEllipsize(TextUtils.TruncateAt.END);
			immixButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ImagePickerLauncher.startImagePickerChooserSystem((BaseActivity) context, 2030, newItem);
				}
			});
			layout2.addView(immixButton, lp2);
		}
		Button imageButton = ViewUtils.newCompatFrameView(context);
		imageButton.setText(LocaleManager.getString2(context, 221));
		imageButton.setSingleLine(true);
		imageButton.setEllipsize(TextUtils.TruncateAt.END);
		imageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImagePickerLauncher.startImagePickerImageBrowser((BaseActivity)context, 2030, newItem);
			}
		});
		layout2.addView(imageButton, lp2);

		if (! FeatureFlags.scopedStorage)
		{
			Button fileButton = ViewUtils.newCompatFrameView(context);
			fileButton.setText(LocaleManager.getString2(context, 207));
			fileButton.setSingleLine(true);
			fileButton.setEllipsize(TextUtils.TruncateAt.END);
			fileButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ImagePickerLauncher.startImagePickerFileBrowser((BaseActivity)context, 2030, newItem);
				}
			});
			layout2.addView(fileButton, lp2);
		}
		
		// message box
		final MessageDialog mw = new MessageDialog(context);
		mw.setButtonLabel(1, LocaleManager.getString2(context, 47));
		mw.setButtonLabel(0, LocaleManager.getString2(context, 49));
		mw.setCloseListener(new MessageDialog.CloseListener()
		{
			@Override
			public void onClose()
			{
				editRef.cancelEdit();
			}
		});
		mw.setActivityResultListener(new MessageDialog.ActivityResultListener()
		{
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				// A new image may come back with several URIs: one loads into the editor, while
				// two or more go to importImages, which adds them to the photo directly. An
				// existing image takes a single URI, and loadImageFile ignores a null one.
				if (newItem)
				{
					ArrayList<Uri> uriList = ImagePickerLauncher.getPickedUris(2030, requestCode, resultCode, data);
					if (uriList != null && uriList.size() > 0)
					{
						if (uriList.size() == 1) {
							loadImageFile(image, editRef, uriList.get(0));
						}
						else {
							importImages(mw, image, position, assetFit[0], uriList);
						}
					}
					return;
				}
				Uri uri = ImagePickerLauncher.getPickedUri(2030, requestCode, resultCode, data);
				loadImageFile(image, editRef, uri);
			}
		});
		mw.setButtonClickListener(new MessageDialog.ButtonClickListener()
		{
			@Override
			public void onButtonClicked(MessageDialog w, int buttonId)
			{
				if (buttonId == 0)
				{
					// Unless image reports isCommitted, a message is shown and the dialog stays
					// open.
					if (! image.isCommitted()) {
						ResultDispatcher.showMessage(w, 606, false);
						return;
					}
					
					if (editRef.getMode() == 2) {
						image.setCropMode(1);
						image.setShape(editRef.getShape(true));
					}
					else if (editRef.getMode() == 3) {
						image.setCropMode(2);
						image.setBrushStrokes(editRef.getPathItemList());
					}
					else {
						image.setCropMode(0);
						image.setCropArea(editRef.getRect());
					}
					image.setAlpha(editRef.getBitmapAlpha());
					image.setBitmapFlipX(editRef.getFlipX());
					image.setBitmapFlipY(editRef.getFlipY());
					image.setBitmapInverted(editRef.getInverted());
					
					// A new image is added as a fresh copy because image itself is released in the
					// dismiss callback.
					if (newItem)
					{
						ImageElement newImage = new ImageElement(context);
						newImage.copyFrom(image);
						newImage.applyChanges();
						newImage.setPositioner(position, assetFit[0]);
						getPhotoView().addObject(newImage);
					}
					else {
						image0.copyFrom(image);
						image0.onAttach();
						image0.applyChanges();
						getPhotoView().postInvalidate();
						getPhotoView().onObjectChanged(image0);
					}
				}
				w.dismiss3();
			}
		});
		mw.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog w) {
				// Runs on every close, so the alpha default is saved even after cancel, and both
				// the working image and the view are released.
				SettingsStore.getInstance().putInt(getPageKey() + ".AddImage.Alpha", editRef.getBitmapAlpha());
				image.release();
				editRef.release();
			}
		});
		
		mw.setCustomView(layout);
		mw.setPaddingMode(0);
		mw.setLandscapeSize(100, -1);
		mw.show();
	}
	
	/**
	 * A null URI, as from a cancelled pick, does nothing; otherwise ImageLoadTask runs under a
	 * LoadingDialog.
	 */
	private void loadImageFile(final ImageElement image, final FilterEditView editRef, final Uri uri)
	{
		if (uri != null)
		{
			LoadingDialog photoLoading = new LoadingDialog(getContext());
			photoLoading.runWithDelay(new ImageLoadTask(this, editRef, image, uri));
		}
	}

	/**
	 * Loads each URI into a new ImageElement with the editor's aspect setting, blend mode and
	 * placement, stopping at the first failure. Loading runs under a LoadingDialog whose cancel
	 * listener closes the image dialog and adds whatever loaded, if anything did.
	 */
	private void importImages(final MessageDialog mw, final ImageElement image,
		final AnchorPosition position, final int assetFit, final ArrayList<Uri> uriList)
	{
		if (uriList.size() <= 0) {
			return;
		}
		final Context context = getContext();
		final boolean keepAspectRatio = image.isKeepAspectRatio();
		final String filterName = image.getBlendMode().getName();
		final ArrayList<PhotoItem> images = new ArrayList<>();
		LoadingDialog photoLoading = new LoadingDialog(getContext());
		photoLoading.setCancelListener(new LoadingDialog.OnCancelListener()
		{
			@Override
			public void onCancel(LoadingDialog progressDialog)
			{
				if (images.size() > 0)
				{
					mw.dismiss3();
					getPhotoView().addObjects(images);
				}
			}
		});
		photoLoading.runWithDelay(new Runnable()
		{
			@Override
			public void run()
			{
				for (Uri uri: uriList)
				{
					ImageElement newImage = new ImageElement(context);
					// only the image that failed to load is released; loaded ones stay in the list
					try
					{
						newImage.setKeepAspectRatio(keepAspectRatio);
						newImage.getBlendMode().select(filterName);
						newImage.setPositioner(position, assetFit);
						newImage.setImageUri(uri);
						newImage.applyChanges();
						images.add(newImage);
					}
					catch (LFileNotFoundException e)
					{
						ErrorDialog.show(getContext(), 20, 
								e.describe(getContext()), null);
						newImage.release();
						return;
					}
					catch(LFileDecodeException e)
					{
						ErrorDialog.show(getContext(), 21, 
								e.describe(getContext()), null);
						newImage.release();
						return;
					}
					catch(LException e)
					{
						ErrorDialog.show(getContext(), 39, null, e);
						newImage.release();
						return;
					}
					catch (Throwable t)
					{
						// An unexpected throwable releases the image and is rethrown.
						newImage.release();
						throw t;
					}
				}
			}
		});
	}
	
	/**
	 * Shape editor in a ShapePopup that records itself as the active picker while shown. A null
	 * shapeItem0 creates a new shape, added through onApply; an edit swaps the old shape for the
	 * new one, passing whether the two are compatible.
	 */
	private void showShapeEditor(ShapeLayer shapeItem0)
	{
		final Context context = getContext();
		ShapePopup dialog = new ShapePopup()
		{
			@Override
			public void onShow()
			{
				super.onShow();
				getPhotoView().setPopupActive(true, false);
				activePopup = this;
			}
			
			@Override
			public void onDismiss()
			{
				activePopup = null;
				super.onDismiss();
			}
		};
		dialog.setPickerEnabled(true);
		dialog.showShapeEditor(context, getPageKey(), getPhotoView().getScale(), shapeItem0, 
			-1, null, 
			selectionTracker, new ShapePopup.ShapeCallback()
		{
			@Override
			public void onApply(ShapeLayer shapeItem)
			{
				getPhotoView().addObject(shapeItem);
			}

			@Override
			public void onEdit(ShapeLayer shapeItem0, ShapeLayer shapeItem)
			{
				getPhotoView().swapObject(shapeItem0, shapeItem, shapeItem.isCompatibleWith(shapeItem0));
			}

			@Override
			public void onDelete()
			{
			}
		});
	}
	
	/**
	 * Emoji editor: a null argument adds a new emoji through onAdded, while an edit only redraws
	 * and reports the change.
	 */
	private void showLineEditor(EmojiLayer krasLine)
	{
		EmojiDialogs.showEmojiDialog(getContext(), getPageKey(), krasLine, 
			new EmojiDialogs.EmojiDialogListener()
		{
			@Override
			public void onUpdated(EmojiLayer krasLine)
			{
				getPhotoView().postInvalidate();
				getPhotoView().onObjectChanged(krasLine);
			}

			@Override
			public void onAdded(EmojiLayer krasLine)
			{
				getPhotoView().addObject(krasLine);
			}

			@Override
			public void onCancelled()
			{
			}
		});
	}
	
	/**
	 * Mask editor. A new mask takes zMask and the stored defaults, while an existing one is copied
	 * only to seed the preview. The preview holds every edited value, and button 0 writes them
	 * into the new mask or straight into krasBoard0.
	 */
	private void showMaskEditor(final BasicItem krasBoard0, MaskSource zMask)
	{
		final Context context = getContext();
		final MessageDialog mw = new MessageDialog(context);

		final boolean newItem = krasBoard0 == null;
		final BasicItem krasBoard = new BasicItem(context);
		if (krasBoard0 != null) {
			krasBoard.copyFrom(krasBoard0);
		}
		else {
			krasBoard.setMaskSource(zMask);
			krasBoard.setAlpha(SettingsStore.getInstance().getInt(getPageKey() + ".AddMask.Alpha", krasBoard.getAlpha()));
			krasBoard.setShadowAngle(SettingsStore.getInstance().getInt(getPageKey() + ".AddMask.ShadowAngle", krasBoard.getShadowAngle()));
			krasBoard.setShadowColor(SettingsStore.getInstance().getInt(getPageKey() + ".AddMask.ShadowColor", krasBoard.getShadowColor()));
			krasBoard.setOutlineSize(SettingsStore.getInstance().getInt(getPageKey() + ".AddMask.OutlineSize", krasBoard.getOutlineSize()));
			krasBoard.getFillColor().setColor(SettingsStore.getInstance().getInt(getPageKey() + ".AddMask.FillColor", krasBoard.getFillColor().getColor()));
			krasBoard.setKeepAspectRatio(SettingsStore.getInstance().getBoolean(getPageKey() + ".AddMask.KeepAspectRatio", krasBoard.isKeepAspectRatio()));
			krasBoard.setInverted(SettingsStore.getInstance().getBoolean(getPageKey() + ".AddMask.Inverted", krasBoard.isInverted()));
		}
		
		final int padding = LocaleManager.dpToPx(context, 8);
		final int padding2 = LocaleManager.dpToPx(context, 4);
		final ColorStateList tint = LocaleManager.getIconTintColor(context);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding2);
		
		final ShapePreviewView preview = new ShapePreviewView(context);
		preview.setShape(krasBoard.getPathHandle());
		preview.setStrokePercent(krasBoard.getOutlineSize());
		preview.setPaintAlpha(krasBoard.getAlpha());
		preview.setGradient(krasBoard.getFillColor());
		preview.setFillMode(krasBoard.isKeepAspectRatio());
		preview.setInverted(krasBoard.isInverted());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 
			LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1.0f;
		layout.addView(preview, lp);
		TextView textView = ViewUtils.newStartAlignedTextView(context);
		textView.setText(LocaleManager.getString2(context, 613));
		textView.setPadding(0, 0, 0, padding);
		layout.addView(textView);
		// While its picker is open, this view is the recorded picker and the dialog's window flags
		// are off.
		final LGraphicColorView colorPicked = new LGraphicColorView(context);
		colorPicked.setColor(preview.getGradient());
		colorPicked.setPickerEnabled(true);
		colorPicked.setOnEventListener(new LGraphicColorView.OnEventListener()
		{
			@Override
			public void onPickerOpened(LGraphicColorView view)
			{
				mw.setWindowFlags(false);
				getPhotoView().setPopupActive(true, false);
				activePopup = view;
			}
			
			@Override
			public void onPickerClosed(LGraphicColorView view)
			{
				activePopup = null;
				mw.setWindowFlags(true);
			}
			
			@Override
			public void onColorChanged(LGraphicColorView view, ColorValue color)
			{
				preview.setGradient(color);
			}
		});
		layout.addView(colorPicked, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final LinearLayout optionBar = new LinearLayout(context);
		optionBar.setOrientation(LinearLayout.HORIZONTAL);
		optionBar.setGravity(Gravity.CENTER_VERTICAL);
		optionBar.setPadding(0, padding, 0, 0);
		layout.addView(optionBar);
		
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0,  
			LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		Button styleButton = ViewUtils.newCompatFrameView(context);
		styleButton.setText(LocaleManager.getString2(context, 582));
		styleButton.setSingleLine(true);
		styleButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPercentPicker(context, preview, optionBar);
			}
		});
		optionBar.addView(styleButton, lp2);
		
		Button alphaButton = ViewUtils.newCompatFrameView(context);
		alphaButton.setText(LocaleManager.getString2(context, 97));
		alphaButton.setSingleLine(true);
		alphaButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showOpacityPicker(context, preview, optionBar);
			}
		});
		optionBar.addView(alphaButton, lp2);
		
		// keep ratio.
		final ImageButton keepRatioButton = ViewUtils.newPlainCompatViewH(context);
		keepRatioButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_keep_ratio, tint));
		// The button's selected state mirrors the preview's fill mode, which becomes the mask's
		// keep-aspect-ratio setting on OK.
		keepRatioButton.setSelected(preview.isFillMode());
		keepRatioButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean keepRatio = ! v.isSelected();
				v.setSelected(keepRatio);
				preview.setFillMode(keepRatio);
			}
		});
		optionBar.addView(keepRatioButton);

		final ImageButton rectInvertButton = ViewUtils.newPlainCompatViewH(context);
		rectInvertButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_invert, tint));
		rectInvertButton.setSelected(preview.isInverted());
		rectInvertButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				preview.setInverted(! preview.isInverted());
				rectInvertButton.setSelected(preview.isInverted());
			}
		});
		optionBar.addView(rectInvertButton);
		
		mw.setButtonLabel(1, LocaleManager.getString2(context, 47));
		mw.setButtonLabel(0, LocaleManager.getString2(context, 49));
		mw.setButtonClickListener(new MessageDialog.ButtonClickListener()
		{
			@Override
			public void onButtonClicked(MessageDialog w, int buttonId)
			{
				if (buttonId == 0)
				{
					if (newItem)
					{
						krasBoard.setOutlineSize(preview.getStrokePercent());
						krasBoard.setAlpha(preview.getPaintAlpha());
						krasBoard.setFillColor(preview.getGradient());

						krasBoard.setKeepAspectRatio(preview.isFillMode());
						krasBoard.setInverted(preview.isInverted());
						// If createMask fails, the error is shown, nothing is added and the dialog
						// stays open.
						try {
							krasBoard.createMask();
						}
						catch (LException e) {
							e.printStackTrace();
							ErrorDialog.show(getContext(), 39, null, e);
							return;
						}
						getPhotoView().addObject(krasBoard);
					}
					else
					{
						krasBoard0.setOutlineSize(preview.getStrokePercent());
						krasBoard0.setAlpha(preview.getPaintAlpha());
						krasBoard0.setFillColor(preview.getGradient());
						
						krasBoard0.setKeepAspectRatio(preview.isFillMode());
						krasBoard0.setInverted(preview.isInverted());
						// After the new values are set, the existing mask is attached again, its
						// mask is rebuilt and its shape is refreshed.
						krasBoard0.onAttach();
						krasBoard0.updateMask();
						krasBoard0.refreshShape();
						
						getPhotoView().postInvalidate();
						getPhotoView().onObjectChanged(krasBoard0);
					}
					
				}
				w.dismiss3();
			}
		});
		mw.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog w) {
				// On any close, including cancel, the preview's values become the defaults for the
				// next new mask.
				SettingsStore.getInstance().putInt(getPageKey() + ".AddMask.OutlineSize", preview.getStrokePercent());
				SettingsStore.getInstance().putInt(getPageKey() + ".AddMask.Alpha", preview.getPaintAlpha());
				SettingsStore.getInstance().putInt(getPageKey() + ".AddMask.FillColor", preview.getGradient().getColor());
				SettingsStore.getInstance().putBoolean(getPageKey() + ".AddMask.KeepAspectRatio", preview.isFillMode());
				SettingsStore.getInstance().putBoolean(getPageKey() + ".AddMask.Inverted", preview.isInverted());
			}
		});
		mw.setCustomView(layout);
		mw.setPaddingMode(0);
		mw.setLandscapeSize(100, 0);
		mw.show();
	}
	
	/**
	 * Edits only the keep-aspect-ratio flag of a BitmapCard, applied directly to the object on
	 * button 0.
	 */
	private void showGroupEditor(final BitmapCard picItem)
	{
		final Context context = getContext();
		MessageDialog mw = new MessageDialog(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final CheckBox keepRatioCheckbox = ViewUtils.newStartCenteredView(context);
		keepRatioCheckbox.setText(LocaleManager.getString2(context, 164));
		keepRatioCheckbox.setChecked(picItem.isKeepAspectRatio());
		layout.addView(keepRatioCheckbox);
		mw.setButtonLabel(1, LocaleManager.getString2(context, 47));
		mw.setButtonLabel(0, LocaleManager.getString2(context, 49));
		mw.setButtonClickListener(new MessageDialog.ButtonClickListener()
		{
			@Override
			public void onButtonClicked(MessageDialog w, int buttonId)
			{
				if (buttonId == 0)
				{
					picItem.setKeepAspectRatio(keepRatioCheckbox.isChecked());
					getPhotoView().postInvalidate();
					getPhotoView().onObjectChanged(picItem);
				}
				w.dismiss3();
			}
		});
		mw.setCustomView(layout);
		mw.show();
	}
}
