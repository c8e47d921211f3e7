/*
 * Drives the editor's home page: it builds the bottom bar, the tool grid, and the compare and
 * previous/next controls, loads one or more photos into the shared photo view, and reacts to the
 * photo view's events. Photos live in photoItems, with currentIndex pointing at the one on screen.
 * Open-menu commands, picker results and navigation all go through onMenuAction,
 * loadPhotoWithPrompt or loadIndexWithPrompt. The last two check storage permission before calling
 * the page loader, whose callback updates the list and the page buttons. Commands that would
 * replace the photo first pass through confirmDiscardThen. onSave writes a window of the list into
 * a bundle, onRestore stashes that bundle, and restoreState must be called afterwards to rebuild
 * the list and reload or restore the session.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import java.text.DateFormat;
import java.util.ArrayList;

import app.activity.imageoptions.AppLinks;
import app.activity.imageoptions.CellGrid;
import com.guru.rummy.R;
import app.editor.ImageInfo;
import app.editor.ToolEvent;
import core.editor.PhotoView.EventListener;
import core.photo.view.LoadResult;
import base.cloud.Analytics;
import lib.exception.LException;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LPageLayout;
import lib.ui.widget.LTabBar;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.SeparatedButtonBar;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.filesaver.SizeFormatter;
import app.log.LogHelper;
import app.metadata.DimensionValue;
import app.metadata.GeoCoordinate;
import app.storage.DisplayUtil;
import app.storage.FeatureFlags;

/**
 * Registered as an EventListener on the photo view at the end of buildToolbar, so onEvent receives
 * the event types 1 to 5 registered there.
 */
public class HomeEditorPage extends BaseEditPanel implements EventListener {

  /**
   * Index into photoItems of the photo on screen; loadImage, loadImages and restoreState reset it,
   * and the loader callbacks in loadIndex and loadPhoto move it.
   */
  private int currentIndex = 0;
  /**
   * Every photo the page can step through; onSave persists at most 30 of them, chosen around
   * currentIndex.
   */
  private ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();

  /**
   * Built once in the constructor; each item pairs a tool name handed to navigate with a string id
   * for its label, and gets its button in buildToolbar.
   */
  private final OrderedItemList.OrderItem[] menuItems;
  /**
   * Holds the user's ordering and selection of menuItems; getViews feeds cellGrid and
   * getSelectionString is what showSortDialog saves to AppSettings.
   */
  private OrderedItemList toolRegistry;
  /**
   * Has no parent until onLayoutChanged moves it into toolScroll or panelScroll.
   */
  private CellGrid cellGrid;
  /**
   * Loads a uri into the photo view and reports back through a callback; both loadIndex and
   * loadPhoto use it.
   */
  private PhotoLoader pageLoader;
  private SaveOptionsView saveController;

  private LinearLayout navRow;
  private Button prevButton;
  private Button nextButton;

  private LinearLayout compareRow;
  private ImageButton compareSplitButton;
  private ImageButton compareHoldButton;

  private LinearLayout bottomBar;
  private ImageButton openButton;
  private ImageButton infoButton;
  private ImageButton compareOriginalButton;
  private ImageButton comparePreviousButton;
  private Button undoButton;
  private Button redoButton;
  private ImageButton menuButton;
  private int bottomPadding;

  private LinearLayout toolRow;
  private HorizontalScrollView toolScroll;

  private LinearLayout secondaryPanel;
  private ScrollView panelScroll;
  private LinearLayout sortPanel;
  private ImageButton sortButton;
  private ImageButton panelPositionButton;

  /**
   * Keeps camera state across recreation through saveState and restoreState, and hands out the
   * captured uri through consumeUri for request 2020.
   */
  private final CameraHelper resultHelper = new CameraHelper();
  /**
   * Last-state bundle stashed by onRestore and consumed, then cleared, by restoreState, so a
   * second restoreState call returns false.
   */
  private Bundle savedState;
  
  /**
   * One entry of photoItems. Only uri and outputName survive parceling; info comes back as null,
   * so after restoreState the info dialog's second tab is empty until applyEdit stores new info.
   */
  private static class PhotoItem implements Parcelable {
    public Uri uri;
    /**
     * Name chosen when saving; the save controller reads it back as the title.
     */
    public String outputName;
    /**
     * Details of the last saved output, stored by applyEdit and shown on the second info tab.
     */
    public PhotoInfo info;

    public PhotoItem(Uri uri) {
      this.uri = uri;
      this.outputName = null;
      this.info = null;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The write order here must match the Parcel constructor, which reads uri and then
      // outputName.
      dest.writeParcelable(uri, flags);
      dest.writeString(outputName);
    }
    
    protected PhotoItem(Parcel in) {
      uri = in.readParcelable(Uri.class.getClassLoader());
      outputName = in.readString();
      info = null;
    }
    
    public static final Parcelable.Creator<PhotoItem> CREATOR = new Parcelable.Creator<PhotoItem>() {
      @Override
      public PhotoItem createFromParcel(Parcel in) {
          return new PhotoItem(in);
      }
      
      @Override
      public PhotoItem[] newArray(int size) {
          return new PhotoItem[size];
      }
    };
  }

  /**
   * Collects the tools into menuItems and then builds every view; buildToolbar has to run last
   * because it iterates menuItems.
   */
  public HomeEditorPage(PhotoEditLayout host) {
    super(host);

    // Supported sub-modules
    ArrayList<OrderedItemList.OrderItem> itemList = new ArrayList<OrderedItemList.OrderItem>();
    // Each entry is a name passed to navigate plus the string id used for its button label.
    itemList.add(new OrderedItemList.OrderItem("Color", 433));
    itemList.add(new OrderedItemList.OrderItem("Filter.Color.Curve", 441));
    itemList.add(new OrderedItemList.OrderItem("Filter.Color.Level", 442));
    itemList.add(new OrderedItemList.OrderItem("Filter.Effect", 454));
    itemList.add(new OrderedItemList.OrderItem("Filter.Effect2", 455));
    itemList.add(new OrderedItemList.OrderItem("Filter.Frame", 456));
    itemList.add(new OrderedItemList.OrderItem("Filter.Correction", 542));
    itemList.add(new OrderedItemList.OrderItem("Denoise", 552));
    itemList.add(new OrderedItemList.OrderItem("Drawing", 557));
    itemList.add(new OrderedItemList.OrderItem("Pixel", 560));
    itemList.add(new OrderedItemList.OrderItem("Clone", 562));
    itemList.add(new OrderedItemList.OrderItem("Cutout", 558));
    itemList.add(new OrderedItemList.OrderItem("Object", 567));
    itemList.add(new OrderedItemList.OrderItem("Rotation", 649));
    itemList.add(new OrderedItemList.OrderItem("Straighten", 650));
    itemList.add(new OrderedItemList.OrderItem("Crop", 643));
    itemList.add(new OrderedItemList.OrderItem("Crop.Free", 648));
    itemList.add(new OrderedItemList.OrderItem("Resize", 651));
    itemList.add(new OrderedItemList.OrderItem("Fit", 658));
    OrderedItemList.OrderItem[] menuItems = new OrderedItemList.OrderItem[itemList.size()];
    itemList.toArray(menuItems);
    this.menuItems = menuItems;

    buildToolbar(getContext());
  }
  
  /**
   * Used together with the page key when registering the photo view listeners.
   */
  @Override
  public int getLayoutId() {
    return 1;
  }

  @Override
  public boolean canEdit() {
    return true;
  }

  /**
   * Serves as the prefix of the saved-state bundle key and as the key for event listeners and
   * picker requests.
   */
  @Override
  public String getPageKey() {
    return "Home";
  }

  /**
   * Saves the base state, the camera state, and a last-state bundle holding the photo view state,
   * a window of photoItems, the index within that window and whether a photo was loaded, under
   * getPageKey() plus ".LastState", the key onRestore reads.
   */
  @Override
  public void onSave(Bundle instanceState) {
    super.onSave(instanceState);
    resultHelper.saveState(instanceState);

    Bundle lastState = new Bundle();
    getPhotoView().saveTo(lastState);

    // Only a window of items around the current one is kept
    final int maxItems = 30;
    // Worked example: currentIndex 40 with 100 items gives start 25 and end 54, a window of 30;
    // currentIndex 3 with 10 items gives start 0 and end 9.
    int startIndex = currentIndex - (maxItems / 2);
    if (startIndex < 0) {
      startIndex = 0;
    }

    // Clamped to the last item. With an empty list end becomes -1, the loop below does nothing and
    // index 0 is saved; restoreState then treats the empty list as nothing to restore.
    int endIndex = startIndex + maxItems - 1;
    if (endIndex >= photoItems.size()) {
      endIndex = photoItems.size() - 1;
    }

    ArrayList<PhotoItem> copyList = new ArrayList<PhotoItem>();
    // Shadows the field: this local becomes the current item's position inside copyList, for
    // example 15 in the 40-of-100 case above.
    int currentIndex = 0;
    for (int i = startIndex; i <= endIndex; i++) {
      copyList.add(photoItems.get(i));
      if (i == this.currentIndex) {
        currentIndex = copyList.size() - 1;
      }
    }

    lastState.putParcelableArrayList("uriList", copyList);
    lastState.putInt("uriIndex", currentIndex);
    // restoreState restores the editing session only when this flag is true.
    lastState.putBoolean("loaded", getPhotoView().isLoaded());
    instanceState.putBundle(getPageKey() + ".LastState", lastState);
  }

  @Override
  public void onRestore(Bundle savedInstanceState) {
    super.onRestore(savedInstanceState);
    resultHelper.restoreState(savedInstanceState);
    // Only stashed here; restoreState does the actual rebuilding and loading later.
    savedState = savedInstanceState.getBundle(getPageKey() + ".LastState");
  }

  /**
   * Creates the save controller and the navigation and compare rows in the middle layout. It then
   * builds the bottom bar of open, info, compare, undo and redo buttons, plus the tool row and
   * secondary panel that take turns hosting cellGrid. Last, it registers this page for photo view
   * events.
   */
  private void buildToolbar(final Context context) {
    // The action button only refreshes the save controller; what happens next is decided there.
    setActionParams(R.drawable.ic_menu_save, LocaleManager.getString2(context, 352), new Runnable() {
      @Override
      public void run() {
        saveController.refresh();
      }
    });

    LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

    toolRegistry = new OrderedItemList(menuItems);
    pageLoader = new PhotoLoader(getContext(), getPhotoView());
    // The save controller reads and writes the current item through these callbacks, so each call
    // acts on photoItems.get(currentIndex) as it stands when the call is made.
    saveController = new SaveOptionsView(getContext(), new SaveOptionsView.ImageSource() {
      @Override
      public boolean isEditable() {
        return true;
      }

      @Override
      public ImageInfo getSettings() {
        return getPhotoView().getImageInfo();
      }

      @Override
      public String getTitle() {
        return photoItems.get(currentIndex).outputName;
      }

      @Override
      public Bitmap getBitmap() {
        return getPhotoView().getBitmap();
      }

      @Override
      public String getSourcePath() {
        return getPhotoView().getBitmapId();
      }

      @Override
      public boolean isFormatAllowed() {
        // Returns true for file uris, and for content uris whose authority is neither of the two
        // listed ones and does not start with this package name plus a dot. Every other case,
        // including a null uri, returns false.
        Uri uri = photoItems.get(currentIndex).uri;
        if (uri != null) {
          String scheme = uri.getScheme();
          if ("file".equals(scheme)) {
            return true;
          } else if ("content".equals(scheme)) {
            // String.valueOf below turns a null authority into the text "null", so such a uri
            // passes the check instead of throwing.
            String authority = uri.getAuthority();
            // This app's own providers (camera output, share copies) are not overwritten.
            if (!"com.iudesk.android.photo.editor".equals(authority) && !"com.iudesk.android.photo.editor.provider".equals(authority)
                && !String.valueOf(authority).startsWith(context.getPackageName() + ".")) {
              return true;
            }
          }
        }
        return false;
      }

      @Override
      public void setOutputName(String filename) {
        photoItems.get(currentIndex).outputName = filename;
      }

      @Override
      public void setDensity(DimensionValue density) {
        getPhotoView().setCurrentDensityHolder(density);
      }

      @Override
      public void applyEdit(PhotoInfo info) {
        // A null info leaves the previous details in place. The modified flag is cleared either
        // way, so confirmDiscardThen stops prompting.
        if (info != null) {
          photoItems.get(currentIndex).info = info;
        }
        getPhotoView().setModified(false);
      }
    });

    final int rowPadding = LocaleManager.getDimensionSize(context, R.dimen.tab_bottom_row_padding_bottom);
    final ColorStateList iconTint = LocaleManager.getIconTintColor(context);
    final ColorStateList navIconTint = LocaleManager.getColorStateListById(context, R.color.nav_icon_tint);
    final int toolbarMaskColor = LocaleManager.getColorCompat(context, R.color.common_mask_dark);
    Drawable drawable;

    // Hidden until updateNavVisibility finds more than one photo and no visible compare row.
    navRow = new LinearLayout(context);
    navRow.setOrientation(LinearLayout.HORIZONTAL);
    navRow.setVisibility(View.GONE);
    getMiddleLayout().addView(navRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    prevButton = ViewUtils.newCompatFrameView(context);
    prevButton.setTextColor(navIconTint);
    drawable = LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_left, navIconTint);
    LocaleManager.setAutoMirrored(drawable);
    prevButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    prevButton.setBackgroundColor(toolbarMaskColor);
    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // confirmDiscardThen returns true when it has shown a dialog that will run command 98
        // itself; otherwise the step back runs at once.
        if (!confirmDiscardThen(98)) {
          onMenuAction(98);
        }
      }
    });
    LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    navParams.gravity = Gravity.CENTER_VERTICAL;
    navRow.addView(prevButton, navParams);

    Space horizontalSpace = new Space(context);
    LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, 1, 1);
    navRow.addView(horizontalSpace, spaceParams);

    nextButton = ViewUtils.newCompatFrameView(context);
    nextButton.setTextColor(navIconTint);
    drawable = LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_right, navIconTint);
    LocaleManager.setAutoMirrored(drawable);
    nextButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    nextButton.setBackgroundColor(toolbarMaskColor);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!confirmDiscardThen(99)) {
          onMenuAction(99);
        }
      }
    });
    navRow.addView(nextButton, navParams);

    compareRow = new LinearLayout(context);
    compareRow.setOrientation(LinearLayout.HORIZONTAL);
    compareRow.setVisibility(View.GONE);
    getMiddleLayout().addView(compareRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // Leaves compare mode; setMode ignores the click when the photo view is already in mode 1.
    ImageButton button = ViewUtils.newPlainCompatViewH(context);
    button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.titlebar_ic_ab_back_material, navIconTint));
    button.setBackgroundColor(toolbarMaskColor);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setMode(1, false);
      }
    });
    compareRow.addView(button);

    horizontalSpace = new Space(context);
    compareRow.addView(horizontalSpace, spaceParams);

    LinearLayout.LayoutParams buttonParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    buttonParams2.setMarginStart(LocaleManager.dpToPx(context, 4));

    compareSplitButton = ViewUtils.newPlainCompatViewH(context);
    compareSplitButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_compare_split, navIconTint));
    compareSplitButton.setBackgroundColor(toolbarMaskColor);
    compareSplitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Selecting split sets compare mode 3 and disables hold, because the hold touch would
        // switch the mode to 1 and then 2. Deselecting returns to mode 2.
        boolean selected = !compareSplitButton.isSelected();
        compareSplitButton.setSelected(selected);
        compareHoldButton.setEnabled(!selected);
        getPhotoView().setViewCompareMode(selected ? 3 : 2);
      }
    });
    compareRow.addView(compareSplitButton, buttonParams2);

    compareHoldButton = ViewUtils.newPlainCompatViewH(context);
    compareHoldButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_compare, navIconTint));
    compareHoldButton.setBackgroundColor(toolbarMaskColor);
    // Returning false leaves the touch unconsumed, so the button's normal press handling still
    // runs after the mode switch.
    compareHoldButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // Shows the original image while the button is held down
        switch (motionEvent.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            view.setSelected(true);
            getPhotoView().setViewCompareMode(1);
            break;
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
            view.setSelected(false);
            getPhotoView().setViewCompareMode(2);
            break;
          case MotionEvent.ACTION_MOVE:
            break;
        }
        return false;
      }
    });
    compareRow.addView(compareHoldButton, buttonParams2);

    bottomBar = new LinearLayout(context);
    bottomBar.setOrientation(LinearLayout.HORIZONTAL);
    bottomBar.setGravity(Gravity.CENTER_VERTICAL);
    bottomBar.setPadding(0, 0, 0, rowPadding);
    getPhotoBottomLayout().addView(bottomBar, matchParams);

    openButton = ViewUtils.newPlainCompatViewH(context);
    openButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_media_open, iconTint));
    openButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
    openButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showOpenMenu();
      }
    });
    bottomBar.addView(openButton, fillParams);

    infoButton = ViewUtils.newPlainCompatViewH(context);
    infoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_info, iconTint));
    infoButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
    infoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showInfoDialog();
      }
    });
    bottomBar.addView(infoButton, fillParams);

    horizontalSpace = new Space(context);
    bottomBar.addView(horizontalSpace, mainParams);

    compareOriginalButton = ViewUtils.newPlainCompatViewH(context);
    compareOriginalButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_compare_original, iconTint));
    compareOriginalButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
    compareOriginalButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Passes holding true, which reaches both canCompare and the photo view's setMode; the
        // compare-previous button below passes false.
        setMode(2, true);
      }
    });
    bottomBar.addView(compareOriginalButton, fillParams);
    TooltipCompat.setTooltipText(compareOriginalButton, LocaleManager.getString2(context, 82));

    comparePreviousButton = ViewUtils.newPlainCompatViewH(context);
    comparePreviousButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_compare_previous, iconTint));
    comparePreviousButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
    comparePreviousButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setMode(2, false);
      }
    });
    bottomBar.addView(comparePreviousButton, fillParams);
    TooltipCompat.setTooltipText(comparePreviousButton, LocaleManager.getString2(context, 81));

    undoButton = ViewUtils.newCompatFrameView(context);
    undoButton.setSingleLine(true);
    undoButton.setCompoundDrawablesRelativeWithIntrinsicBounds(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, iconTint), null, null, null);
    undoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The undo is handed to LoadingDialog.runWithDelay instead of running directly in the
        // click; redo below does the same.
        final LoadingDialog pd = new LoadingDialog(getContext());
        pd.runWithDelay(new Runnable() {
          @Override
          public void run() {
            getPhotoView().undo();
          }
        });
      }
    });
    bottomBar.addView(undoButton);

    redoButton = ViewUtils.newCompatFrameView(context);
    redoButton.setSingleLine(true);
    redoButton.setCompoundDrawablesRelativeWithIntrinsicBounds(LocaleManager.getTintedDrawable(context, R.drawable.ic_redo, iconTint), null, null, null);
    redoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final LoadingDialog pd = new LoadingDialog(getContext());
        pd.runWithDelay(new Runnable() {
          @Override
          public void run() {
            getPhotoView().redo();
          }
        });
      }
    });
    bottomBar.addView(redoButton);

    // Sets the initial counts and enabled state before any photo exists; onEvent refreshes them
    // later.
    updateUndoRedo();

    // toolRow and secondaryPanel are never visible together; onLayoutChanged shows one of them and
    // moves cellGrid into it.
    toolRow = new LinearLayout(context);
    toolRow.setOrientation(LinearLayout.HORIZONTAL);
    toolRow.setVisibility(View.GONE);
    getBottomLayout().addView(toolRow, matchParams);

    secondaryPanel = new LinearLayout(context);
    secondaryPanel.setOrientation(LinearLayout.VERTICAL);
    secondaryPanel.setVisibility(View.GONE);
    getBottomLayout().addView(secondaryPanel, matchParams);

    toolScroll = ViewUtils.newHorizontalScrollView(context);
    toolScroll.setScrollbarFadingEnabled(false);
    toolRow.addView(toolScroll, mainParams);

    // Shared by the menu button's bottom margin, the cellGrid padding in the edit layout and the
    // tool scroll's minimum height.
    bottomPadding = LocaleManager.dpToPx(context, 6);
    menuButton = ViewUtils.newPlainCompatViewH(context);
    menuButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_menu));
    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the popup grid of active tools plus a sort button, which is what
        // showPanelPositionMenu builds.
        showPanelPositionMenu();
      }
    });
    LinearLayout.LayoutParams buttonParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    buttonParams1.bottomMargin = bottomPadding;
    toolRow.addView(menuButton, buttonParams1);

    panelScroll = new ScrollView(context);
    panelScroll.setScrollbarFadingEnabled(false);
    secondaryPanel.addView(panelScroll, mainParams);

    // Each tool's button is created once and stored on its item. onEvent enables or disables these
    // buttons, and updateLayoutSizes sets their minimum width.
    for (final OrderedItemList.OrderItem item : menuItems) {
      Button toolButton = ViewUtils.newCompatFrameView(context);
      toolButton.setText(LocaleManager.getString2(context, item.getValue()));
      toolButton.setSingleLine(true);
      toolButton.setEllipsize(TextUtils.TruncateAt.END);
      toolButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          navigate(item.getName());
        }
      });
      item.setButton(toolButton);
    }

    // Passed to getViews along with the tools; it is shown only in the non-edit layout.
    sortPanel = new LinearLayout(context);
    sortPanel.setOrientation(LinearLayout.HORIZONTAL);

    sortButton = ViewUtils.newPlainCompatViewH(context);
    sortButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_sort, iconTint));
    sortButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showSortDialog();
      }
    });
    sortPanel.addView(sortButton, buttonParams);

    panelPositionButton = ViewUtils.newPlainCompatViewH(context);
    panelPositionButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_panel_position, iconTint));
    panelPositionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showCurrentMenu();
      }
    });
    sortPanel.addView(panelPositionButton, buttonParams);

    sortPanel.setVisibility(View.GONE);

    // Must run after the tool buttons, sortPanel and toolScroll exist, since it sizes all three.
    updateLayoutSizes();

    cellGrid = new CellGrid(context, toolRegistry.getViews(sortPanel), 1, 2);
    cellGrid.setLayoutParams(mainParams);

    // Types 1, 2, 3 and 5 are registered under this page's key and layout id, while type 4 uses a
    // null key and 65535; onEvent handles all five.
    getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
    getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
    getPhotoView().addEventListener(getPageKey(), getLayoutId(), 3, this);
    getPhotoView().addEventListener(null, 65535, 4, this);
    getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
  }
  
  /**
   * Returns false without changing anything when the photo view is already in the requested mode,
   * which onBackPressed relies on. Mode 2 enters full screen and shows the compare row. Any other
   * value leaves full screen, hides the row and sets photo view mode 1 with compare mode 2.
   */
  private boolean setMode(int mode, boolean holding) {
    if (getPhotoView().getViewMode() == mode) {
      return false;
    }
    if (mode == 2) {
      setFullScreen(true);
      compareRow.setVisibility(View.VISIBLE);

      int compareMode;
      // When comparing is possible, the split button's remembered selection picks compare mode 3
      // with hold disabled, or 2 with hold enabled. Otherwise both buttons are disabled and mode 2
      // is used.
      if (getPhotoView().canCompare(holding)) {
        compareSplitButton.setEnabled(true);
        if (compareSplitButton.isSelected()) {
          compareMode = 3;
          compareHoldButton.setEnabled(false);
        } else {
          compareHoldButton.setEnabled(true);
          compareMode = 2;
        }
      } else {
        compareSplitButton.setEnabled(false);
        compareHoldButton.setEnabled(false);
        compareMode = 2;
      }
      
      // Must follow the compare row's visibility change, since updateNavVisibility reads that
      // visibility to decide whether to hide the navigation row.
      updateNavVisibility();
      getPhotoView().setMode(2, compareMode, holding);
    } else {
      setFullScreen(false);
      compareRow.setVisibility(View.GONE);
      updateNavVisibility();
      getPhotoView().setMode(1, 2, false);
    }
    return true;
  }

  @Override
  public void onLayoutChanged(boolean editPage) {
    super.onLayoutChanged(editPage);
    updateLayoutSizes();

    // A View can have only one parent, so cellGrid is detached before being added to toolScroll on
    // the edit page or to panelScroll otherwise; adding it while still attached would throw.
    ViewUtils.detachFromParent(cellGrid);
    if (editPage) {
      toolRow.setVisibility(View.VISIBLE);
      secondaryPanel.setVisibility(View.GONE);
      sortPanel.setVisibility(View.GONE);
      cellGrid.setPadding(0, 0, 0, bottomPadding);
      toolScroll.addView(cellGrid);
    } else {
      toolRow.setVisibility(View.GONE);
      secondaryPanel.setVisibility(View.VISIBLE);
      sortPanel.setVisibility(View.VISIBLE);
      cellGrid.setPadding(0, 0, 0, 0);
      panelScroll.addView(cellGrid);
    }
    cellGrid.arrangeCells(editPage);
  }

  @Override
  public boolean onBackPressed() {
    // The first back press only leaves compare mode. After that, unsaved edits show a dialog and
    // true is returned; with no unsaved edits false is returned, so the back press is not consumed
    // here.
    if (setMode(1, false)) {
      return true;
    }
    return confirmDiscardThen(100);
  }

  @Override
  public void onResume() {
    super.onResume();
    // setFilter reports whether the stored order changed, so the grid is rebuilt only then.
    if (toolRegistry.setFilter(AppSettings.getMenuOrder())) {
      cellGrid.setViews(toolRegistry.getViews(sortPanel));
    }
  }

  /**
   * Shows a discard prompt and returns true only when the photo is modified and its bitmap exists
   * and is not recycled. Button 0 runs the command; the other button just dismisses. When false is
   * returned, the caller runs the command itself.
   */
  private boolean confirmDiscardThen(final int menuIndex) {
    Context context = getContext();
    Bitmap bitmap = getPhotoView().getBitmap();
    if (getPhotoView().isModified() && bitmap != null && !bitmap.isRecycled()) {
      MessageDialog dlg = new MessageDialog(context);
      dlg.setTitleAndMessage(null, LocaleManager.getString2(context, 329));
      dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));
      dlg.setButtonLabel(0, LocaleManager.getString2(context, 334));
      dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
        @Override
        public void onButtonClicked(MessageDialog dlg, int index) {
          dlg.dismiss();
          if (index == 0) {
            onMenuAction(menuIndex);
          }
        }
      });
      dlg.show();
      return true;
    }
    return false;
  }

  @Override
  public void onResult(int requestCode, int resultCode, Intent pickedIntent) {
    handleImagePicked(requestCode, resultCode, pickedIntent);
  }

  /**
   * Picker results on request 2000, and camera results on request 2020 that come back OK, each
   * hand a new photo to loadPhotoWithPrompt; the camera case passes deferred as true. The return
   * value tells restoreState whether to skip restoring the old session.
   */
  private boolean handleImagePicked(int requestCode, int resultCode, Intent intent) {
    Uri pickedUri = ImagePickerLauncher.getPickedUri(2000,
        requestCode, resultCode, intent, getPageKey());
    if (pickedUri != null) {
      loadPhotoWithPrompt(new PhotoItem(pickedUri), false);
      return true;
    }

    if (requestCode == 2020 && resultCode == Activity.RESULT_OK) {
      loadPhotoWithPrompt(new PhotoItem(resultHelper.consumeUri(getContext())), true);
      return true;
    }
    return false;
  }

  /**
   * Command ids stay fixed even when items are hidden: id 1 appears only with scoped storage and
   * id 3 only without it, so onMenuAction maps ids directly.
   */
  private void showOpenMenu() {
    Context context = getContext();
    final OverflowPopup overflowPopup = new OverflowPopup(context);
    ColorStateList iconTint = LocaleManager.getIconTintColor(context);

    ArrayList<OverflowPopup.MenuItem2> menuItems = new ArrayList<OverflowPopup.MenuItem2>();
    menuItems.add(new OverflowPopup.MenuItem2(0,
        LocaleManager.getString2(context, 204),
        LocaleManager.getTintedDrawable(context, R.drawable.main_gallery, iconTint)));
    if (FeatureFlags.scopedStorage) {
      menuItems.add(new OverflowPopup.MenuItem2(1,
          LocaleManager.getString2(context, 205),
          LocaleManager.getTintedDrawable(context, R.drawable.main_gallery_apps, iconTint)));
    }
    menuItems.add(new OverflowPopup.MenuItem2(2,
        LocaleManager.getString2(context, 206),
        LocaleManager.getTintedDrawable(context, R.drawable.main_camera, iconTint)));
    if (!FeatureFlags.scopedStorage) {
      menuItems.add(new OverflowPopup.MenuItem2(3,
          LocaleManager.getString2(context, 207),
          LocaleManager.getTintedDrawable(context, R.drawable.main_file_browser, iconTint)));
    }
    menuItems.add(new OverflowPopup.MenuItem2(4,
        LocaleManager.getString2(context, 208),
        LocaleManager.getTintedDrawable(context, R.drawable.main_new, iconTint)));

    // Every icon is bounded to a 24dp square before the list is shown.
    int size = LocaleManager.dpToPx(context, 24);
    OverflowPopup.MenuItem2[] menuItemsArray = new OverflowPopup.MenuItem2[menuItems.size()];
    for (int i = 0; i < menuItemsArray.length; i++) {
      OverflowPopup.MenuItem2 menuItem = menuItems.get(i);
      menuItem.setIconBounds(0, 0, size, size);
      menuItemsArray[i] = menuItem;
    }

    overflowPopup.showList(menuItemsArray, new OverflowPopup.ItemClickListener() {
      @Override
      public void onItemClick(OverflowPopup popup, int commandId) {
        // Every command, including picking or creating a new image, first asks whether to discard
        // unsaved edits.
        if (!confirmDiscardThen(commandId)) {
          onMenuAction(commandId);
        }
      }
    });
    overflowPopup.showAt(openButton, 1, 9);
  }

  /**
   * Maps command ids from showOpenMenu, the navigation buttons and the back path. Ids 0 to 4 open
   * a source, 98 and 99 step to the previous or next photo, and 100 finishes the activity; any
   * other id does nothing.
   */
  private void onMenuAction(int commandId) {
    if (commandId == 0) {
      if (FeatureFlags.scopedStorage) {
        ImagePickerLauncher.startSystemPicker((BaseActivity) getContext(), 2000, false, "@HOME_GET_PHOTO", getPageKey());
      } else {
        ImagePickerLauncher.startImageBrowser((BaseActivity) getContext(), 2000, false, "@HOME_GET_PHOTO", getPageKey());
      }
    } else if (commandId == 1) {
      ImagePickerLauncher.showPickerChooser((BaseActivity) getContext(), 2000, false, "@HOME_GET_PHOTO", getPageKey());
    } else if (commandId == 2) {
      // Uses request code 2020, which handleImagePicked matches; the third argument is true when
      // at most one photo is listed.
      resultHelper.launchCamera((BaseActivity) getContext(), 2020, photoItems.size() <= 1);
    } else if (commandId == 3) {
      ImagePickerLauncher.startFileBrowser((BaseActivity) getContext(), 2000, false, "@HOME_GET_PHOTO", getPageKey());
    } else if (commandId == 4) {
      CreateImageDialog.showCreateDialog(getContext(), new CreateImageDialog.CreateCallback() {
        @Override
        public void onCreated(Uri uri) {
          loadPhotoWithPrompt(new PhotoItem(uri), false);
        }
      });
    } else if (commandId == 98) {
      // The bounds checks keep the new index inside photoItems; at the first or last photo the
      // command does nothing.
      if (photoItems.size() > 1 && currentIndex > 0) {
        loadIndexWithPrompt(currentIndex - 1, false);
      }
    } else if (commandId == 99) {
      if (photoItems.size() > 1 && currentIndex + 1 < photoItems.size()) {
        loadIndexWithPrompt(currentIndex + 1, false);
      }
    } else if (commandId == 100) {
      ((Activity) getContext()).finish();
    }
  }

  /**
   * Builds two tabs: the left one from the photo view's image info, the right one from the info
   * that applyEdit stored on the current item. Each tab collects its labels and values into its
   * own pair of lists, so Copy and Share can turn the selected tab into text with buildInfoText.
   */
  private void showInfoDialog() {
    final Context context = getContext();
    final MessageDialog dialog = new MessageDialog(context);
    LinearLayout mainLayout = new LinearLayout(context);
    mainLayout.setOrientation(LinearLayout.VERTICAL);

    final LTabBar tabBar = new LTabBar(context);
    final String[] labels = new String[] { LocaleManager.getString2(context, 341), LocaleManager.getString2(context, 342) };
    tabBar.setTabLabels(labels, 0);
    mainLayout.addView(tabBar);

    final int padding = LocaleManager.dpToPx(context, 8);
    LPageLayout pageLayout = new LPageLayout(context);
    pageLayout.setPadding(padding, padding, padding, padding);
    pageLayout.setMinimumWidth(LocaleManager.dpToPx(context, 260));
    mainLayout.addView(pageLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

    final ArrayList<String> leftLabels = new ArrayList<String>();
    final ArrayList<String> leftInfo = new ArrayList<String>();
    final ArrayList<String> rightLabels = new ArrayList<String>();
    final ArrayList<String> rightInfo = new ArrayList<String>();

    View leftView = createInfoView(context, leftLabels, leftInfo, 
        PhotoInfo.fromMediaItem(context, getPhotoView().getImageInfo()), false);
    PhotoInfo currentInfo = photoItems.get(currentIndex).info;
    View rightView = createInfoView(context, rightLabels, rightInfo, currentInfo, true);
    pageLayout.addView(leftView);
    pageLayout.addView(rightView);

    tabBar.setupWithPageLayout(pageLayout);
    // Opens on the second tab only when saved details exist.
    tabBar.setSelectedItem(currentInfo != null ? 1 : 0);

    SeparatedButtonBar buttonsBar = new SeparatedButtonBar(context);
    buttonsBar.addButton(LocaleManager.getString2(context, 314), R.drawable.ic_paste, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String text;
        int selected = tabBar.getSelectedItem();
        if (selected == 0) {
          text = buildInfoText(leftLabels, leftInfo);
        } else {
          text = buildInfoText(rightLabels, rightInfo);
        }
        // A message in the dialog then reports whether the copy succeeded.
        boolean copied = ViewUtils.copyToClipboard(context, 
            LocaleManager.getString2(context, 340), text);
        if (copied) {
          ResultDispatcher.showMessage(dialog, 315, false);
        } else {
          ResultDispatcher.showMessage(dialog, 39, false);
        }
      }
    });
    buttonsBar.addButton(LocaleManager.getString2(context, 73), R.drawable.ic_share, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String text;
        int selected = tabBar.getSelectedItem();
        if (selected == 0) {
          text = buildInfoText(leftLabels, leftInfo);
        } else {
          text = buildInfoText(rightLabels, rightInfo);
        }

        // A failure to start the share activity, such as no app handling the intent, is caught and
        // shown in an error dialog.
        try {
          context.startActivity(IntentFactory.createShareIntent(text));
        } catch (Exception e) {
          e.printStackTrace();
          ErrorDialog.show(getContext(), 19, null, null);
        }
      }
    });

    dialog.setButtonLabel(0, LocaleManager.getString2(context, 44));
    dialog.setCustomView(mainLayout);
    dialog.setContentView(buttonsBar, true);
    dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
      @Override
      public void onButtonClicked(MessageDialog dlg, int button) {
        dlg.dismiss();
      }
    });
    dialog.setPaddingMode(0);
    dialog.show();
  }

  /**
   * labels and info are filled as parallel lists, and every branch must add exactly one info entry
   * per label, or rows shift. In edit mode, a leading title entry is shown and then removed at the
   * end, so copied or shared text leaves it out.
   */
  private View createInfoView(final Context context, ArrayList<String> labels, ArrayList<String> info, PhotoInfo currentInfo, boolean editInfo) {
    // A null info or a null title still adds an empty value, so labels and info keep the same
    // length.
    if (editInfo) {
      labels.add(LocaleManager.getString2(context, 352));
      if (currentInfo != null) {
        String title = currentInfo.title;
        if (title != null) {
          info.add(title);
        } else {
          info.add("");
        }
      } else {
        info.add("");
      }
    }
    labels.add(LocaleManager.getString2(context, 343));
    info.add(currentInfo != null ? currentInfo.name : "");
    labels.add(LocaleManager.getString2(context, 344));
    info.add(currentInfo != null ? currentInfo.uri : "");
    // The path row exists only without scoped storage, so row positions differ between the two
    // storage modes. buildInfoText and locationPosition still line up because both work from list
    // sizes.
    if (!FeatureFlags.scopedStorage) {
      labels.add(LocaleManager.getString2(context, 345));
      info.add(currentInfo != null ? currentInfo.path : "");
    }
    labels.add(LocaleManager.getString2(context, 346));
    info.add(currentInfo != null ? currentInfo.mimeType : "");
    labels.add(LocaleManager.getString2(context, 347));

    if (currentInfo != null) {
      SizeFormatter sizeFormatter = new SizeFormatter(context);
      // Sizes under 1024 show only the formatted count. Larger sizes show the byte size and the
      // count, for example formatBytes(2048) followed by " / " and the count text for 2048.
      if (currentInfo.size < 1024) {
        info.add(sizeFormatter.formatLabeledCount(currentInfo.size));
      } else {
        // Size and bytes
        String text1 = sizeFormatter.formatBytes(currentInfo.size, true);
        String text2 = sizeFormatter.formatLabeledCount(currentInfo.size);
        info.add(text1 + " / " + text2);
      }
    } else {
      info.add("");
    }

    labels.add(LocaleManager.getString2(context, 348));
    // A dateModified of 0 or less is shown empty rather than formatted as a time.
    if (currentInfo != null && currentInfo.dateModified > 0) {
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, LocaleManager.getLocale(context));
      info.add(dateFormat.format(currentInfo.dateModified));
    } else {
      info.add("");
    }

    labels.add(LocaleManager.getString2(context, 349));
    if (currentInfo != null) {
      // Example value: width 4000 and height 3000 give "4000 x 3000 - " followed by
      // formatResolution's text.
      info.add(currentInfo.width + " x " + currentInfo.height + " - " + new SizeFormatter(context).formatResolution(currentInfo.width, currentInfo.height));
    } else {
      info.add("");
    }

    // Taken before the label is added, so it is this row's index in both lists; the build loop
    // below compares against it.
    int locationPosition = labels.size();
    labels.add(LocaleManager.getString2(context, 403));
    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
    linearLayout.setGravity(Gravity.CENTER_VERTICAL);
    GeoCoordinate locationHolder = null;
    if (currentInfo != null) {
      locationHolder = currentInfo.gps;
    }
    // With a location, the value is its DMS text and a button opens the coordinates in a map.
    // Without one, the value is empty and no button is added.
    if (locationHolder != null) {
      info.add(locationHolder.toDmsString());
      final GeoCoordinate locationHolderCopy = locationHolder;
      Button button = ViewUtils.newCompatFrameView(context);
      button.setText(LocaleManager.getString2(context, 351));
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AppLinks.openMap(context, locationHolderCopy.getLatitude(), locationHolderCopy.getLongitude());
        }
      });
      linearLayout.addView(button);
    } else {
      info.add("");
    }
    labels.add(LocaleManager.getString2(context, 88));
    info.add(currentInfo != null ? currentInfo.density : "");
    labels.add(LocaleManager.getString2(context, 90));
    info.add(currentInfo != null ? currentInfo.iccProfile : "");

    labels.add("EXIF");
    // When EXIF exists, its text is prefixed with a fixed heading string and a blank line.
    if (currentInfo != null && currentInfo.hasExif) {
      info.add(LocaleManager.getString2(context, 350) + "\n\n" + currentInfo.exifText);
    } else {
      info.add("");
    }

    labels.add("IPTC");
    info.add(currentInfo != null ? currentInfo.iptcText : "");

    labels.add("XMP");
    info.add(currentInfo != null ? currentInfo.xmpText : "");

    int infoPadding = LocaleManager.getDimensionSize(context, R.dimen.info_text_name);
    int infoRowPadding = LocaleManager.getDimensionSize(context, R.dimen.info_row_padding);
    int infoRowPaddingLeft = LocaleManager.getDimensionSize(context, R.dimen.info_row_padding_left);
    LinearLayout infoLayout = new LinearLayout(context);
    infoLayout.setOrientation(LinearLayout.VERTICAL);

    // Each index gets one bold label and one value. At locationPosition the value goes to position
    // 0 of linearLayout, ahead of any map button, and that row is added in place of a plain value.
    int count = labels.size();
    for (int i = 0; i < count; i++) {
      androidx.appcompat.widget.AppCompatTextView textView = ViewUtils.newGravityTextView(context, 0x10);
      textView.setText(labels.get(i));
      textView.setTextIsSelectable(true);
      textView.setTypeface(null, Typeface.BOLD);
      ViewUtils.setTextSizePx(textView, infoPadding);
      textView.setPadding(infoRowPadding, infoRowPadding, infoRowPadding, infoRowPadding);
      infoLayout.addView(textView);

      if (i == locationPosition) {
        TextView valueView = ViewUtils.newStartAlignedTextView(context);
        valueView.setGravity(Gravity.LEFT);
        valueView.setText(info.get(i));
        valueView.setTextIsSelectable(true);
        valueView.setPaddingRelative(infoRowPaddingLeft, infoRowPadding, LocaleManager.dpToPx(context, 8), infoRowPadding);
        // Dimmed only when a location exists but isValid returns false.
        ViewUtils.setTextDimmed(valueView, locationHolder != null && locationHolder.isValid() == false);
        linearLayout.addView(valueView, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        infoLayout.addView(linearLayout);
      } else {
        TextView valueView = ViewUtils.newStartAlignedTextView(context);
        valueView.setGravity(Gravity.LEFT);
        valueView.setText(info.get(i));
        valueView.setTextIsSelectable(true);
        valueView.setPaddingRelative(infoRowPaddingLeft, infoRowPadding, infoRowPadding, infoRowPadding);
        infoLayout.addView(valueView);
      }
    }

    if (editInfo) {
      // Removes the title row added at the top, after the views are built, so it is displayed but
      // excluded from copy and share.
      labels.remove(0);
      info.remove(0);
    }

    ScrollView scrollView = new ScrollView(context);
    scrollView.setScrollbarFadingEnabled(false);
    scrollView.addView(infoLayout);
    return scrollView;
  }

  /**
   * Each row is the label, then the value on the next line after a tab, then a blank line.
   * Example: label Name with value "a" newline "b" gives Name, then tab a, then tab b, then an
   * empty line. A null value leaves just the tab line.
   */
  private String buildInfoText(ArrayList<String> labels, ArrayList<String> info) {
    StringBuilder builder = new StringBuilder();
    int length = labels.size();
    for (int i = 0; i < length; i++) {
      builder.append(labels.get(i));
      builder.append("\n\t");
      String value = info.get(i);
      if (value != null) {
        // A tab follows every newline in the value, so multi-line values such as EXIF text stay
        // indented.
        builder.append(value.replace("\n", "\n\t"));
      }
      builder.append("\n\n");
    }
    return builder.toString();
  }
  
  /**
   * External document uris need storage permission. If it is missing, it is requested and
   * loadIndex runs from the callback whatever the grant result; otherwise loadIndex runs
   * immediately.
   */
  private void loadIndexWithPrompt(final int index, final boolean deferred) {
    BaseActivity activity = (BaseActivity) getContext();
    if (StorageHelper.isExternalDocumentUri(photoItems.get(index).uri) && !StorageHelper.hasStoragePermission(activity)) {
      StorageHelper.requestStoragePermission(activity, new StorageHelper.PermissionResultListener() {
        @Override
        public void onResult(boolean granted) {
          loadIndex(index, deferred);
        }
      });
    } else {
      loadIndex(index, deferred);
    }
  }

  private void loadIndex(final int index, final boolean deferred) {
    // currentIndex changes only when the loader reports back, and it does so whatever the succeed
    // flag says; the page buttons are refreshed afterwards.
    pageLoader.load(photoItems.get(index).uri, deferred, new PhotoLoader.ResultCallback() {
      @Override
      public void onResult(boolean succeed, Uri uri) {
        currentIndex = index;
        updatePageButtons();
      }
    });
  }

  private void loadPhotoWithPrompt(final PhotoItem item, final boolean deferred) {
    BaseActivity activity = (BaseActivity) getContext();
    if (StorageHelper.isExternalDocumentUri(item.uri) && !StorageHelper.hasStoragePermission(activity)) {
      StorageHelper.requestStoragePermission(activity, new StorageHelper.PermissionResultListener() {
        @Override
        public void onResult(boolean granted) {
          loadPhoto(item, deferred);
        }
      });
    } else {
      loadPhoto(item, deferred);
    }
  }

  /**
   * The item joins photoItems only in the loader callback. With two or more photos it is inserted
   * right after the current one and becomes current; with one photo it replaces that one; with
   * none it becomes the only item.
   */
  private void loadPhoto(final PhotoItem item, boolean delayed) {
    pageLoader.load(item.uri, delayed, new PhotoLoader.ResultCallback() {
      @Override
      public void onResult(boolean succeed, Uri uri) {
        if (photoItems.size() > 1) {
          // Example: 3 items at index 1 put the new item at index 2, giving 4 items. Math.min
          // keeps the index at most size, the largest position add accepts.
          currentIndex = Math.min(currentIndex + 1, photoItems.size());
          photoItems.add(currentIndex, item);
        } else {
          if (photoItems.size() == 1) {
            photoItems.remove(0);
          }
          currentIndex = 0;
          photoItems.add(currentIndex, item);
        }
        updatePageButtons();
      }
    });
  }

  /**
   * Labels show the 1-based position of the target photo: at index 2 of 5, prev reads 2/5 and next
   * reads 4/5. A button at either end is disabled and removed from the layout.
   */
  private void updatePageButtons() {
    int total = photoItems.size();
    int prevIndex = currentIndex - 1;
    int nextIndex = currentIndex + 1;

    boolean prevEnabled = prevIndex >= 0;
    prevButton.setText((prevIndex + 1) + "/" + total);
    prevButton.setEnabled(prevEnabled);
    prevButton.setVisibility(prevEnabled ? View.VISIBLE : View.GONE);

    boolean nextEnabled = nextIndex < total;
    nextButton.setText((nextIndex + 1) + "/" + total);
    nextButton.setEnabled(nextEnabled);
    nextButton.setVisibility(nextEnabled ? View.VISIBLE : View.GONE);
  }

  /**
   * Shown only with more than one photo and while the compare row is hidden.
   */
  private void updateNavVisibility() {
    boolean compareVisible = compareRow.getVisibility() == View.VISIBLE;
    navRow.setVisibility(photoItems.size() > 1 && !compareVisible ? View.VISIBLE : View.GONE);
  }

  /**
   * Replaces the list with a single photo; dispatchEvent is passed on as the loader's deferred
   * flag.
   */
  public void loadImage(Uri uri, boolean dispatchEvent) {
    LogHelper.info(this, "loadImage: uri=" + uri);

    currentIndex = 0;
    photoItems.clear();
    photoItems.add(new PhotoItem(uri));
    updateNavVisibility();
    loadIndexWithPrompt(currentIndex, dispatchEvent);
  }

  /**
   * A null or empty list becomes a single item with a null uri, so currentIndex 0 always points at
   * an entry and loadIndexWithPrompt has something to load.
   */
  public void loadImages(ArrayList<Uri> uris) {
    LogHelper.info(this, "loadImage: uri=" + uris);

    currentIndex = 0;
    photoItems.clear();
    if (uris != null) {
      for (Uri uri : uris) {
        photoItems.add(new PhotoItem(uri));
      }
    }
    if (photoItems.size() <= 0) {
      photoItems.add(new PhotoItem((Uri) null));
    }
    updateNavVisibility();
    loadIndexWithPrompt(currentIndex, false);
  }

  /**
   * Rebuilds photoItems from the bundle stashed by onRestore, which is used only once. Returns
   * false when there is no bundle or it holds no items. A pending activity result is handled
   * first, and when it is handled the old session is not restored.
   */
  public boolean restoreState(ActivityResult pendingActivityResult) {
    LogHelper.info(this, "loadImageFromLastState: pendingActivityResult=" + pendingActivityResult);

    currentIndex = 0;
    photoItems.clear();

    Bundle lastState = savedState;
    if (lastState == null) {
      return false;
    }
    savedState = null;

    if (lastState.containsKey("uriList") && lastState.containsKey("uriIndex")) {
      ArrayList<PhotoItem> copyList = lastState.getParcelableArrayList("uriList");
      int copyIndex = lastState.getInt("uriIndex");
      if (copyList != null && copyList.size() > 0) {
        photoItems.addAll(copyList);
        // Clamps the stored index into range: for example, 5 with 3 items becomes 2, and -1
        // becomes 0.
        currentIndex = Math.min(Math.max(0, copyIndex), photoItems.size() - 1);
        updateNavVisibility();

        if (pendingActivityResult != null && handleImagePicked(pendingActivityResult.requestCode, pendingActivityResult.resultCode, pendingActivityResult.data)) {
          return true;
        }

        // When no photo was loaded at save time, true is still returned but nothing is loaded.
        if (lastState.getBoolean("loaded", false)) {
          final LoadResult loaded = getPhotoView().restoreSession(lastState);
          // If the saved session is not ready to restore directly, the photo is reloaded from its
          // uri.
          if (!loaded.isReady()) {
            loadIndexWithPrompt(currentIndex, loaded.restoreEdits);
            return true;
          }
          // A one-element array lets the runnable record a failure that the cancel listener reads
          // afterwards. On failure the view is reset and the photo is reloaded from its uri.
          final LException[] error = { null };
          LoadingDialog dlg = new LoadingDialog(getContext());
          dlg.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dlg) {
              updatePageButtons();

              if (error[0] != null) {
                loadIndexWithPrompt(currentIndex, loaded.restoreEdits);
              }
            }
          });
          dlg.runWithDelay(new Runnable() {
            @Override
            public void run() {
              try {
                getPhotoView().restore(loaded);
              } catch (LException e) {
                getPhotoView().reset();
                error[0] = e;
              }
            }
          });
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Events 1 and 4 refresh the size title, enable the photo-dependent controls only when a photo
   * is loaded, and refresh undo and redo; event 1 also hides the compare row. Event 2 leaves full
   * screen, event 3 updates the titles and logs an analytics event for RGB_565 bitmaps, and event
   * 5 applies args.value as the zoom.
   */
  @Override
  public void onEvent(ToolEvent args) {
    super.onEvent(args);

    switch (args.type) {
      case 1:
      case 4:
        setActionState(true, false);
        setExtraTitle(formatActionLabel(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight(), false));
        boolean loaded = getPhotoView().isLoaded();
        if (loaded) {
          setRightButtonEnabled(true);
          infoButton.setEnabled(true);
          compareOriginalButton.setEnabled(true);
          for (OrderedItemList.OrderItem item : menuItems) {
            item.getButton().setEnabled(true);
          }
        } else {
          setRightButtonEnabled(false);
          infoButton.setEnabled(false);
          compareOriginalButton.setEnabled(false);
          for (OrderedItemList.OrderItem item : menuItems) {
            item.getButton().setEnabled(false);
          }
        }
        updateUndoRedo();
        if (args.type == 1) {
          compareRow.setVisibility(View.GONE);
        }
        break;

      case 2:
        setFullScreen(false);
        break;

      case 3:
        setPageTitles("", getPhotoView().getImageInfo().getName());
        setExtraTitle(formatActionLabel(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight(), false));

        if (getPhotoView().getBitmapConfig() == Bitmap.Config.RGB_565) {
          Analytics.logEvent(getContext(), "etc", "editor-bitmap-rgb565");
        }
        break;

      case 5:
        setZoom(args.value);
        break;
    }
  }

  /**
   * Counts are shown with a space on each side, and each button is enabled only when its count is
   * above zero. The compare-previous button follows canCompare(false).
   */
  private void updateUndoRedo() {
    int undoCount = getPhotoView().getUndoCount();
    comparePreviousButton.setEnabled(getPhotoView().canCompare(false));
    undoButton.setEnabled(undoCount > 0);
    undoButton.setText(" " + undoCount + " ");
    int redoCount = getPhotoView().getRedoCount();
    redoButton.setEnabled(redoCount > 0);
    redoButton.setText(" " + redoCount + " ");
  }

  /**
   * Example: a 400dp by 800dp screen gives 60dp wide tool buttons and a tool scroll at least 48dp
   * plus the 6dp bottom padding tall.
   */
  private void updateLayoutSizes() {
    Context context = getContext();
    int toolSize;
    int widthDp = DisplayUtil.getScreenWidthDp(context);
    int heightDp = DisplayUtil.getScreenHeightDp(context);
    if (widthDp >= 480) {
      toolSize = LocaleManager.dpToPx(context, 76);
    } else {
      toolSize = LocaleManager.dpToPx(context, 60);
    }
    int toolHeight = heightDp >= 720 ? LocaleManager.dpToPx(context, 48) : LocaleManager.dpToPx(context, 40);

    for (OrderedItemList.OrderItem item : menuItems) {
      item.getButton().setMinimumWidth(toolSize);
    }

    sortPanel.setMinimumWidth(toolSize);
    toolScroll.setMinimumHeight(toolHeight + bottomPadding);
  }

  /**
   * The dialog reports closing through onCancel; the grid is then rebuilt and the new order saved,
   * which onResume reads back.
   */
  private void showSortDialog() {
    toolRegistry.showDialog(getContext(), new OrderedItemList.ReorderDialogListener() {
      @Override
      public void onCancel() {
        cellGrid.setViews(toolRegistry.getViews(sortPanel));
        AppSettings.setMenuOrder(toolRegistry.getSelectionString());
      }
    });
  }

  /**
   * Shows the active tools three per row in a popup, each one navigating to its tool, followed by
   * a sort button. Density class 2 and up gets 120dp wide buttons, lower classes 100dp.
   */
  private void showPanelPositionMenu() {
    final Context context = getContext();
    final OverflowPopup overflowPopup = new OverflowPopup(context);
    LinearLayout menuLayout = new LinearLayout(context);
    menuLayout.setOrientation(LinearLayout.VERTICAL);

    int density = DisplayUtil.getDensityClass(context);
    int buttonWidth;
    if (density >= 2) {
      buttonWidth = LocaleManager.dpToPx(context, 120);
    } else {
      buttonWidth = LocaleManager.dpToPx(context, 100);
    }
    int buttonHeight = LocaleManager.dpToPx(context, 48);

    LinearLayout itemsLayout = null;
    OrderedItemList.OrderItem[] selectedItems = toolRegistry.getActiveItems();

    int index = 0;
    int count = selectedItems.length;
    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    // Three buttons per row
    for (; index < count; index++) {
      final OrderedItemList.OrderItem item = selectedItems[index];

      // A new row starts at every third item; the null check covers the first item.
      if (itemsLayout == null || index % 3 == 0) {
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        menuLayout.addView(itemsLayout);
      }

      Button itemButton = ViewUtils.newCompatFrameView(context);
      itemButton.setSingleLine(true);
      itemButton.setEllipsize(TextUtils.TruncateAt.END);
      itemButton.setMinimumWidth(buttonWidth);
      itemButton.setMinimumHeight(buttonHeight);
      itemButton.setText(LocaleManager.getString2(context, item.getValue()));
      itemButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          overflowPopup.dismiss();
          navigate(item.getName());
        }
      });
      itemsLayout.addView(itemButton, itemParams);
    }

    itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    // The sort button fills what is left of the last row. With 7 items index ends at 7, and 7 % 3
    // is 1, so the button takes weight 2. With 6 items, or none, it gets a new row of its own with
    // weight 3.
    if (index % 3 == 0) {
      itemsLayout = new LinearLayout(context);
      itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
      menuLayout.addView(itemsLayout);
      itemParams.weight = 3;
    } else {
      itemParams.weight = 3 - (index % 3);
    }

    ImageButton button = ViewUtils.newPlainCompatViewH(context);
    button.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_sort));
    button.setMinimumWidth(buttonWidth);
    button.setMinimumHeight(buttonHeight);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        overflowPopup.dismiss();
        showSortDialog();
      }
    });
    itemsLayout.addView(button, itemParams);

    overflowPopup.setContentView(menuLayout);
    overflowPopup.showAt(menuButton, 3, 12);
  }

  /**
   * Offers two panel positions, with the current one marked selected; choosing either dismisses
   * the popup and calls setPanelAtTop.
   */
  private void showCurrentMenu() {
    final Context context = getContext();
    final OverflowPopup overflowPopup = new OverflowPopup(context);
    boolean panelAtTop = isPanelAtTop();

    LinearLayout itemLayout = new LinearLayout(context);
    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
    // Matches the popup's width to sortPanel, whose getWidth is 0 until it has been laid out.
    itemLayout.setMinimumWidth(sortPanel.getWidth());
    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

    ImageButton button1 = ViewUtils.newPlainCompatViewH(context);
    button1.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_panel_left));
    button1.setSelected(panelAtTop);
    button1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        overflowPopup.dismiss();
        setPanelAtTop(true);
      }
    });
    itemLayout.addView(button1, itemParams);

    ImageButton button2 = ViewUtils.newPlainCompatViewH(context);
    button2.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_panel_right));
    button2.setSelected(!panelAtTop);
    button2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        overflowPopup.dismiss();
        setPanelAtTop(false);
      }
    });
    itemLayout.addView(button2, itemParams);

    overflowPopup.setContentView(itemLayout);
    overflowPopup.showAt(panelPositionButton, 2, 9);
  }

}
