/*
 * Builds and drives the bottom controls of the photo editor's freehand drawing page. It has a
 * collapsible tool strip, a grid of action buttons, and a separate bar shown while a newly added
 * shape or emoji object is being placed. Button handlers forward to the view returned by
 * getPhotoView. Brush, color, antialias, guide and handle settings are saved in SettingsStore
 * under keys prefixed with the page key and read back when event 1 arrives. The panel keeps its
 * open palette or shape editor in popup and dismisses it before opening another, and
 * refreshModeState recomputes mode highlights and undo, redo and apply enablement after mode
 * changes and events.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import com.guru.rummy.R;

import app.activity.imageoptions.CellGrid;
import app.drawing.EmojiLayer;
import app.drawing.IntStore;
import app.drawing.PhotoItem;
import app.drawing.ShapeLayer;
import app.editor.ToolEvent;
import app.res.LocaleManager;
import base.settings.SettingsStore;
import app.storage.DisplayUtil;
import lib.ui.widget.ColorFillView;
import lib.ui.widget.ColorPicker2;
import lib.ui.widget.ColorPicker3;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;

import java.util.ArrayList;

public class DrawingToolPanel extends BaseEditPanel {

    // モード対応アイコンの定義
    private int[] modeValues = new int[] { 4, 1, 2, 3 };
    /**
     * Parallel to modeValues: button i sets drawing mode modeValues[i] and shows modeIcons[i].
     * refreshModeState maps modes 1 to 3 back to the same index and any other mode, including 4,
     * to index 0, so the first icon stands for mode 4.
     */
    private int[] modeIcons = new int[] {
            R.drawable.ic_move,
            R.drawable.ic_brush,
            R.drawable.ic_lasso,
            R.drawable.ic_eraser };

    /**
     * Holds whichever shape editor or color picker is currently showing, or null. Each opener
     * dismisses it first, onShow assigns it and onDismiss clears it, and events 2 and 21 act on
     * it.
     */
    private ColorPicker2 popup;

    private LinearLayout toolbar;
    /**
     * One params object with weight 1 is shared by every child added to the tool strip, so the
     * strip's buttons split its width evenly.
     */
    private LinearLayout.LayoutParams buttonParams;
    private ImageButton hideButton;
    private Space spacer;
    private ImageButton toggleButton;
    /**
     * Sized from modeValues so that each mode value gets exactly one button; the constructor fills
     * every slot before any layout runs.
     */
    private ImageButton[] modeButtons = new ImageButton[modeValues.length];
    private ColorFillView colorSwatch;
    private ImageButton brushButton;
    private ImageButton moreButton;

    private ImageButton shapeButton;
    private ImageButton emojiButton;
    private ImageButton optionsButton;
    private ImageButton undoButton;
    private ImageButton redoButton;
    /**
     * Starts with no views; onLayoutChanged chooses which buttons it holds for the current screen
     * width and orientation.
     */
    private CellGrid objectList;
    private LinearLayout mainBar;

    private LinearLayout overlayBar;
    private ImageButton overlayMenuButton;

    /**
     * Kept for the lifetime of the panel and passed to every shape editor this panel opens, so
     * they all share one store.
     */
    private IntStore handleCache = new IntStore();	// ハンドルデータのキャッシュ
    /**
     * Starts at -1, which no computed layout mode matches, so the first onLayoutChanged call
     * always builds the button arrangement.
     */
    private int layoutMode = -1;	//画面モード

    public DrawingToolPanel(PhotoEditLayout editor) {
        super(editor);

        // コントロールの作成
        Context context = getContext();
        buildControls(context);
    }

    @Override
    public boolean canEdit() {
        return !isActionReady();
    }

    @Override
    public String getPageKey() {
        return "Drawing";
    }

    @Override
    public void onAfterShow() {
        // show() re-enables apply after event 1 set it from the counts.
        refreshModeState();
    }

    @Override
    public int getLayoutId() {
        // Passed with the page key to every addEventListener registration in buildControls.
        return 8;
    }

    private void buildControls(Context context) {
        // The apply action first runs finishOverlayEdit(true), which commits an object only while
        // overlayBar is visible, and then calls loadPhoto with a null path.
        setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
            @Override
            public void run() {
                // 作成を確定
                finishOverlayEdit(true);

                loadPhoto((String) null);
            }
        });

        ColorStateList iconTint = LocaleManager.getIconTintColor(context);

        // オーバーレイツールバーを作成
        overlayBar = new LinearLayout(context);
        // A 320dp minimum width keeps the overlay bar's four equally weighted buttons readable
        // even though the bar itself wraps its content.
        overlayBar.setMinimumWidth(LocaleManager.dpToPx(context, 320));
        overlayBar.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 makes the four overlay buttons share the bar's width equally.
        LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        ImageButton overlayButton;
        {
            // Cancel: finishOverlayEdit(false) passes null to commitOverlayObject instead of the
            // placed object, then restores the main bar.
            overlayButton = ViewUtils.newPlainCompatViewH(context);
            overlayButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, iconTint));
            overlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 作成のキャンセル
                    finishOverlayEdit(false);
                }
            });
            overlayBar.addView(overlayButton, overlayParams);
        }
        {
            // Reopens the matching editor on the object being placed; the overlay object is passed
            // as the existing item, and objects that are neither ShapeLayer nor EmojiLayer are
            // ignored.
            overlayButton = ViewUtils.newPlainCompatViewH(context);
            overlayButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_edit, iconTint));
            overlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // オブジェクトの編集
                    PhotoItem target = getPhotoView().getOverlayObject();
                    if(target instanceof ShapeLayer) {
                        editTextObject((ShapeLayer)target);
                    } else if(target instanceof EmojiLayer) {
                        editStickerObject((EmojiLayer)target);
                    }
                }
            });
            overlayBar.addView(overlayButton, overlayParams);
        }
        // Kept in a field because showOverlayMenu anchors its popup on this button.
        overlayMenuButton = ViewUtils.newPlainCompatViewH(context);
        overlayMenuButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_menu, iconTint));
        overlayMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverlayMenu();
            }
        });
        overlayBar.addView(overlayMenuButton, overlayParams);
        {
            // Confirms the placed object like the apply action does, but without the loadPhoto
            // call that follows it there.
            Button textButton = ViewUtils.newCompatFrameView(context);
            textButton.setText(LocaleManager.getString2(context, 78));
            textButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 作成の確定
                    finishOverlayEdit(true);
                }
            });
            overlayBar.addView(textButton, overlayParams);
        }
        overlayBar.setVisibility(View.GONE);	//初期設定では無効
        // The overlay bar is added to the bottom layout before mainBar; with END gravity its
        // wrapped width sits at the trailing edge.
        getBottomLayout().addView(overlayBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        getBottomLayout().setGravity(Gravity.END);

        // ツールバーを作成
        toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

        // Closes only the collapsible tool strip. onLayoutChanged places it in that strip in the
        // three narrow landscape layouts, where toggleButton reopens the strip.
        hideButton = ViewUtils.newPlainCompatViewH(context);
        hideButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, iconTint));
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // メニューを表示しない
                setToolbarVisible(false);
            }
        });
        spacer = new Space(context);

        // No icon is set here; refreshModeState gives it the icon of the current drawing mode.
        toggleButton = ViewUtils.newPlainCompatViewH(context);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbar();
            }
        });

        //モード変更ボタンの作成
        for(int i = 0; i < modeValues.length; i ++) {
            modeButtons[i] = ViewUtils.newPlainCompatViewH(context);
            modeButtons[i].setImageDrawable(LocaleManager.getTintedDrawable(context, modeIcons[i], iconTint));
            // The index is copied into a final local so the anonymous listener can capture it. A
            // click sets the mode first, so refreshModeState then reads the new mode when it moves
            // the highlight.
            final int lastIndex = i;
            modeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // モードを変更
                    getPhotoView().setDrawingMode(modeValues[lastIndex]);

                    //メニューへの反映
                    refreshModeState();
                }
            });
        }
        // Shows the brush color; it is set from the stored color on event 1 and again each time
        // the picker's setColor runs.
        colorSwatch = new ColorFillView(context);
        colorSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 色の設定ダイアログ
                showBrushColorDialog();
            }
        });

        brushButton = ViewUtils.newPlainCompatViewH(context);
        brushButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, iconTint));
        brushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 筆の設定ダイアログ
                final BrushDialog.BrushSettings brush = new BrushDialog.BrushSettings(
                        getPhotoView().getDrawingBrushSize(),
                        getPhotoView().getDrawingBrushHardness(),
                        -1,
                        141);
                // Lasso settings pass -1 for size, so only the lasso hardness is offered and read
                // back.
                final BrushDialog.BrushSettings lasso = new BrushDialog.BrushSettings(
                        -1,
                        getPhotoView().getDrawingLassoHardness(),
                        -1,
                        142);
                final BrushDialog.BrushSettings eraser = new BrushDialog.BrushSettings(
                        getPhotoView().getDrawingEraserSize(),
                        getPhotoView().getDrawingEraserHardness(),
                        -1,
                        143);

                // 選択しているモード
                int lastMode;
                // Picks which of the three settings to open first, by position in the array below:
                // mode 2 opens lasso (1), mode 3 opens eraser (2), and mode 1, 4 or anything else
                // opens the brush (0).
                switch (getPhotoView().getDrawingMode()) {
                    case 2: {
                        lastMode = 1;
                        break;
                    }
                    case 3: {
                        lastMode = 2;
                        break;
                    }
                    default: {
                        lastMode = 0;
                        break;
                    }
                }
                // The listener reads size and hardness back from the same three objects handed to
                // the dialog, so whatever the dialog stores in them is applied to the view and
                // saved.
                new BrushDialog(context, getPhotoView().getScale(), new BrushDialog.BrushSettings[] { brush, lasso, eraser }, lastMode, getPhotoView().getBrushHandle(), new BrushDialog.OnHandleSelectedListener() {
                    @Override
                    public void onHandleSelected(int mode) {
                        // 設定を反映して保存
                        getPhotoView().setDrawingBrushSize(brush.size);
                        // With page key "Drawing" this writes "Drawing.BrushSize"; event 1 reads
                        // these keys back when the page opens.
                        SettingsStore.getInstance().putInt(getPageKey() + ".BrushSize", brush.size);
                        getPhotoView().setDrawingBrushHardness(brush.hardness);
                        SettingsStore.getInstance().putInt(getPageKey() + ".BrushHardness", brush.hardness);
                        getPhotoView().setDrawingLassoHardness(lasso.hardness);
                        SettingsStore.getInstance().putInt(getPageKey() + ".LassoHardness", lasso.hardness);
                        getPhotoView().setDrawingEraserSize(eraser.size);
                        SettingsStore.getInstance().putInt(getPageKey() + ".EraserSize", eraser.size);
                        getPhotoView().setDrawingEraserHardness(eraser.hardness);
                        SettingsStore.getInstance().putInt(getPageKey() + ".EraserHardness", eraser.hardness);
                        // The chosen handle is selected first so that the state string saved next
                        // reflects it.
                        getPhotoView().getBrushHandle().selectHandle(mode);
                        SettingsStore.getInstance().putString(getPageKey() + ".BrushHandle", getPhotoView().getBrushHandle().getHandleState());

                        getPhotoView().postInvalidate();
                    }
                });
            }
        });
        // In layout 0 the grid has no shape or emoji buttons, so this menu, shown below
        // moreButton, is where those two actions are offered.
        moreButton = ViewUtils.newPlainCompatViewH(context);
        moreButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_more, iconTint));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
        // Passing null to the editor means create a new shape rather than edit one.
        shapeButton = ViewUtils.newPlainCompatViewH(context);
        shapeButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_object_shape, iconTint));
        shapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shape要素を追加
                editTextObject(null);
            }
        });
        emojiButton = ViewUtils.newPlainCompatViewH(context);
        emojiButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_object_emoji, iconTint));
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emoji要素を追加
                editStickerObject(null);
            }
        });
        optionsButton = ViewUtils.newPlainCompatViewH(context);
        optionsButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_option, iconTint));
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 描画オプションのダイアログを開く
                showDrawingOptionsDialog();
            }
        });
        // The undo runs inside LoadingDialog.runWithDelay; the undo and redo enabled states are
        // recomputed only in refreshModeState.
        undoButton = ViewUtils.newPlainCompatViewH(context);
        undoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, iconTint));
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 元に戻す
                new LoadingDialog(context).runWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        getPhotoView().undoDrawing();
                    }
                });
            }
        });
        redoButton = ViewUtils.newPlainCompatViewH(context);
        redoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_redo, iconTint));
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // やり直し
                new LoadingDialog(context).runWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        getPhotoView().redoDrawing();
                    }
                });
            }
        });

        // Filled and arranged by onLayoutChanged.
        objectList = new CellGrid(context, new View[] {}, 1, 2);

        // ツールバーのレイアウト
        mainBar = new LinearLayout(context);
        mainBar.setOrientation(LinearLayout.VERTICAL);
        // mainBar stacks the collapsible strip above the button grid; placeOverlay and
        // finishOverlayEdit swap it with overlayBar.
        getBottomLayout().addView(mainBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mainBar.addView(toolbar);
        mainBar.addView(objectList);

        // ツールバーを表示しない
        setToolbarVisible(false);

        // イベントを受け取る
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        // onEvent handles each registered event type; events 1 and 4 end in a shared refresh, the
        // others return early.
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 4, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 13, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 21, this);
    }

    // Shape要素のダイアログエディタを表示
    private void editTextObject(ShapeLayer item) {
        //設定のセット
        getPhotoView().setOverlayObjectAlignGuide(SettingsStore.getInstance().getString(getPageKey() + ".AlignmentGuides", ""));
        // Both values come from keys that showOverlayMenu's setters write, defaulting to "" and
        // "rotate90". finishOverlayEdit resets them on the view, so each editor reloads them here.
        getPhotoView().setOverlayObjectDisabledHandles(SettingsStore.getInstance().getString(getPageKey() + ".HandleOff", "rotate90"));

        //パレットを閉じる
        if(popup != null) {
            // Any open palette is closed first so popup never refers to more than one window.
            popup.dismiss();
            popup = null;
        }
        //メニューバーを閉じる
        getPhotoView().setMenuBarVisible(false, false);

        // エディタを作成
        ShapePopup editor = new ShapePopup() {
            // Reopens the menu bar closed before the editor was created and stores the editor in
            // popup so events 2 and 21 reach it.
            @Override
            public void onShow() {
                super.onShow();
                // メニューバーを展開
                getPhotoView().setMenuBarVisible(true, false);

                //ポップアップを持つ
                popup = this;
            }
            @Override
            public void hidePopup() {
                super.hidePopup();
                // スポイト: 写真のタップで色を取る
                getPhotoView().setColorPickMode(true, false);
            }
            @Override
            public void showPopup() {
                // Color pick mode is turned off before the popup shows again, the reverse order of
                // hidePopup.
                getPhotoView().setColorPickMode(false, false);
                super.showPopup();
            }
            @Override
            public void onDismiss() {
                //ポップアップを持たない
                popup = null;
                // popup is cleared before super.onDismiss so the panel no longer refers to a
                // closed editor.
                getPhotoView().setColorPickMode(false, false);

                super.onDismiss();
            }
        };
        // Allows the editor to hide itself for picking a color from the photo, which arrives
        // through event 21 and setPickerColor.
        editor.setPickerEnabled(true);

        // オブジェクトコールバックを作成
        final ObjectPropertiesMenu callback = new ObjectPropertiesMenu(getContext(), getPhotoView(), null);
        // エディタに渡す
        editor.showShapeEditor(getContext(), getPageKey(), getPhotoView().getScale(), item, -1, null, handleCache, new ShapePopup.ShapeCallback() {
            // A new shape gets the shared callback and is then placed as the overlay object,
            // switching the panel to the overlay bar.
            @Override
            public void onApply(ShapeLayer item) {
                // レイヤーの実装を設定
                item.setEventListener(callback);
                // オーバーレイオブジェクトを設定
                placeOverlay(item);
            }

            // An edited shape replaces the overlay object in place; the bar stays as it is.
            @Override
            public void onEdit(ShapeLayer oldItem, ShapeLayer newItem) {
                // レイヤーの実装を設定
                newItem.setEventListener(callback);
                // オブジェクトを更新
                getPhotoView().updateOverlayObject(newItem);
                getPhotoView().postInvalidate();
            }

            @Override
            public void onDelete() {

            }
        });
    }

    // Emoji要素のダイアログエディタを表示
    private void editStickerObject(EmojiLayer item) {
        //設定のセット
        getPhotoView().setOverlayObjectAlignGuide(SettingsStore.getInstance().getString(getPageKey() + ".AlignmentGuides", ""));
        getPhotoView().setOverlayObjectDisabledHandles(SettingsStore.getInstance().getString(getPageKey() + ".HandleOff", "rotate90"));

        //パレットを閉じる
        if(popup != null) {
            popup.dismiss();
            popup = null;
        }
        //メニューバーを閉じる
        getPhotoView().setMenuBarVisible(false, false);

        // Only added emoji are placed as overlays; updates to an existing one just redraw the
        // view.
        EmojiDialogs.showEmojiDialog(getContext(), getPageKey(), item, new EmojiDialogs.EmojiDialogListener() {
            @Override
            public void onAdded(EmojiLayer item) {
                // オーバーレイオブジェクトを設定
                placeOverlay(item);
            }

            @Override
            public void onUpdated(EmojiLayer item) {
                getPhotoView().postInvalidate();
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    // 新しいオブジェクトを画像に置いてオーバーレイにする
    private void placeOverlay(PhotoItem item) {
        // The editor built the object at its preview size; like a new layer on the Object page
        // it lays itself out in the image, then is moved and sized by its handles until committed.
        item.onLayout(0, 0, getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
        // The object is made the overlay object and then activated, after being laid out over the
        // full bitmap size.
        getPhotoView().setOverlayObject(item);
        getPhotoView().activateOverlay();
        //オーバーレイバーを表示
        mainBar.setVisibility(LinearLayout.GONE);
        overlayBar.setVisibility(LinearLayout.VISIBLE);
        // Apply commits the object, so it is enabled while one is being placed.
        refreshModeState();
    }

    //ツールバーの表示状態を制御
    private void setToolbarVisible(boolean visible) {
        // Affects only the collapsible strip; objectList and the rest of mainBar stay visible.
        if(visible) {
            toolbar.setVisibility(LinearLayout.VISIBLE);
        } else {
            toolbar.setVisibility(LinearLayout.GONE);
        }
    }

    //ツールバーをトグル
    private void toggleToolbar() {
        // Any state other than VISIBLE, such as GONE, counts as hidden, so one tap always shows
        // the strip.
        if(toolbar.getVisibility() == LinearLayout.VISIBLE) {
            toolbar.setVisibility(LinearLayout.GONE);
        } else {
            toolbar.setVisibility(LinearLayout.VISIBLE);
        }
    }

    //筆の色のダイアログを表示
    private void showBrushColorDialog() {
        // ポップアップが表示されている場合は閉じる
        if(popup != null) {
            // Closing an open shape editor or palette here keeps popup pointing at a single
            // window.
            popup.dismiss();
            popup = null;
        }

        // メニューバーを閉じる
        getPhotoView().setMenuBarVisible(false, false);

        // カラーピッカーを表示
        ColorPicker3 picker = new ColorPicker3() {
            @Override
            public int getColor() {
                // Read fresh on each call, so the picker always starts from the view's current
                // drawing color.
                return getPhotoView().getDrawingColor();
            }

            @Override
            public void onShow() {
                super.onShow();

                // メニューバーを展開
                getPhotoView().setMenuBarVisible(true, false);

                //ポップアップを持つ
                popup = this;
            }

            @Override
            public void hideDialog() {
                super.hideDialog();
                // スポイト: 写真のタップで色を取る (event 21)
                getPhotoView().setColorPickMode(true, false);
            }

            @Override
            public void showDialog() {
                // Pick mode is switched off before the dialog reappears, undoing what hideDialog
                // switched on.
                getPhotoView().setColorPickMode(false, false);
                super.showDialog();
            }

            @Override
            public void onDismiss() {
                //ポップアップを持たない
                popup = null;
                getPhotoView().setColorPickMode(false, false);

                super.onDismiss();
            }

            // Each chosen color updates the view, the swatch and the stored "Drawing.BrushColor"
            // value read on event 1.
            @Override
            public void setColor(int color) {
                // 描画色をセット
                getPhotoView().setDrawingColor(color);

                // 色のサンプルを更新
                colorSwatch.setColor(color);

                // 筆の色を保存
                SettingsStore.getInstance().putInt(getPageKey() + ".BrushColor", color);
            }
        };
        // スポイトを表示
        picker.setDropperEnabled(true);
        // The dropper flag is set before createView so the view is built with it.
        picker.createView(getContext());
    }

    // 「その他」メニューの作成
    private void showMoreMenu() {
        Context context = getContext();
        final OverflowPopup menu = new OverflowPopup(context);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // A 120dp minimum width gives each menu icon a wide tap target.
        int DEF_ICON_WIDTH = LocaleManager.dpToPx(context, 120);
        ColorStateList iconTint = LocaleManager.getIconTintColor(context);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        int[] ICONS = {
                R.drawable.ic_object_shape,
                R.drawable.ic_object_emoji
        };
        for(int i = 0; i < ICONS.length; i++) {
            ImageButton imageButton = ViewUtils.newPlainCompatViewH(context);
            imageButton.setImageDrawable(LocaleManager.getTintedDrawable(context, ICONS[i], iconTint));
            imageButton.setMinimumWidth(DEF_ICON_WIDTH);
            final int lastIndex = i;
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ポップアップを閉じる
                    menu.dismiss();

                    // Index 0 of ICONS is the shape icon, so it opens the shape editor; every
                    // other index opens the emoji dialog.
                    if (lastIndex == 0) {
                        // Shape要素を追加
                        editTextObject(null);
                    } else {
                        // Emoji要素を追加
                        editStickerObject(null);
                    }
                }
            });
            container.addView(imageButton, layout);
        }

        //メニューのセット
        menu.setContentView(container);

        //メニュー表示
        menu.showBelow(moreButton);
    }

    //オーバーレイメニューの起動
    private void showOverlayMenu() {
        //インタフェースのセット
        HandleMenu.showEditMenu(getContext(), overlayMenuButton, new HandleMenu.EditTarget() {
            // Adapts the photo view to the handle menu: getters read the overlay object and its
            // current flags, and setters change them.
            @Override
            public float getZoom() {
                return getPhotoView().getScale();
            }

            @Override
            public PhotoItem getSelectedItem() {
                return getPhotoView().getOverlayObject();
            }

            @Override
            public String getRotateFlags() {
                return getPhotoView().getOverlayObjectDisabledHandles();
            }

            @Override
            public View getAnchorView() {
                return getPhotoView();
            }

            @Override
            public String getAlignFlags() {
                return getPhotoView().getOverlayObjectAlignGuide();
            }

            // Also persists the flags so the next shape or emoji editor starts with them.
            @Override
            public void setRotateFlags(String command) {
                // ハンドルを無効化
                getPhotoView().setOverlayObjectDisabledHandles(command);
                SettingsStore.getInstance().putString(getPageKey() + ".HandleOff", command);
            }

            @Override
            public void setAlignFlags(String command) {
                // ガイド位置を変更
                getPhotoView().setOverlayObjectAlignGuide(command);
                SettingsStore.getInstance().putString(getPageKey() + ".AlignmentGuides", command);
            }

            @Override
            public void onItemAction(PhotoItem item, int button) {
                // Any action button, whatever its number, just refreshes the overlay.
                getPhotoView().refreshOverlay();
            }
        });
    }

    // オーバーレイを終了
    private void finishOverlayEdit(boolean saved) {
        // 作成状態の場合に選択を解除
        if(overlayBar.getVisibility() == LinearLayout.VISIBLE) {
            // 選択を解除
            PhotoItem item = saved? getPhotoView().getOverlayObject(): null;
            // 置き換えを行う
            if(item != null) {
                // Runs only while an object is being placed. On cancel, or with no overlay object,
                // item stays null, and that null is what gets committed after the overlay is
                // cleared. On save, finalizeObject's result, which may be a different object, is
                // what gets committed.
                item = item.finalizeObject(getContext());
            }

            // オーバーレイオブジェクトを削除
            getPhotoView().setOverlayObject(null);
            // 確定させる
            getPhotoView().commitOverlayObject(item);

            //メインバーを表示
            overlayBar.setVisibility(LinearLayout.GONE);
            // The bar swap, popup dismissal and menu bar closing happen only when placing was in
            // progress.
            mainBar.setVisibility(LinearLayout.VISIBLE);

            // ポップアップを閉じる
            if(popup != null) {
                popup.dismiss();
                popup = null;
            }

            // メニューバーを閉じる
            getPhotoView().setMenuBarVisible(false, false);
        }

        // 状態をリセット
        getPhotoView().setOverlayObjectAlignGuide(null);
        // Guide and handle state is reset on every call, even when nothing was being placed; the
        // editors restore it from settings.
        getPhotoView().setOverlayObjectDisabledHandles("");
        // ツールバーを再描画
        getBottomLayout().postInvalidate();
    }

    // 描画オプションのダイアログを開く
    private void showDrawingOptionsDialog() {
        // The checkbox starts from the view's current antialias flag, not from settings.
        final Context context = getContext();
        final MessageDialog dialog = new MessageDialog(context);

        // 描画設定の編集
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // アンチエイリアスの設定
        final CheckBox antialias = ViewUtils.newStartCenteredView(context);
        antialias.setText(LocaleManager.getString2(context, 138));
        antialias.setChecked(getPhotoView().getDrawingAntialias());
        container.addView(antialias);

        // ボタンを設定
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        // Only button 0 applies and saves the checkbox; button 1, or any other, just closes the
        // dialog.
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));

        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                // アンチエイリアスを適用
                if(button == 0) {
                    boolean checked = antialias.isChecked();
                    getPhotoView().setDrawingAntialias(checked);
                    // Saved as "Drawing.AntiAlias", which event 1 reads with a default of true.
                    SettingsStore.getInstance().putBoolean(getPageKey() + ".AntiAlias", checked);
                }

                dialog.dismiss();
            }
        });
        dialog.setCustomView(container);

        // ダイアログを表示
        dialog.show();
    }

    //メニューやモードの状態を切り替える
    private void refreshModeState() {
        // Example: in mode 4 the switch falls to the default, lastMode is 0, toggleButton takes
        // modeIcons[0] and only modeButtons[0] is selected.
        int mode = getPhotoView().getDrawingMode();

        //モードの切り替え
        int lastMode;
        switch (mode) {
            case 1: {
                lastMode = 1;
                break;
            }
            case 2: {
                lastMode = 2;
                break;
            }
            case 3: {
                lastMode = 3;
                break;
            }
            default: {
                lastMode = 0;
                break;
            }
        }
        //アイコンの設定
        toggleButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(getContext(), modeIcons[lastMode]));
        //ラジオボタンの切り替え
        for(int i = 0; i < modeButtons.length; i++) {
            // Exactly one mode button is selected, the one whose index matches lastMode.
            modeButtons[i].setSelected(i == lastMode);
        }

        //Undo・Redo
        int count = getPhotoView().getDrawingUndoCount();
        // Undo needs at least one undo step and redo at least one redo step.
        undoButton.setEnabled(count > 0);
        redoButton.setEnabled(getPhotoView().getDrawingRedoCount() > 0);
        // Apply is enabled only when there is something to undo or an object being placed, so a
        // drawing with no strokes cannot be applied.
        setRightButtonEnabled(count > 0 || getPhotoView().getOverlayObject() != null);
    }

    //レイアウトの切り替え
    @Override
    public void onLayoutChanged(boolean landscape) {
        // The base class runs first; the arrangement below is rebuilt only when the layout mode
        // changes, while the grid is re-arranged on every call.
        super.onLayoutChanged(landscape);

        // 表示サイズからレイアウトを変更
        int mode = 4; // 縦長
        // Portrait is always mode 4. In landscape, width in dp picks the mode: below 480 gives 0,
        // below 600 gives 1, below 720 gives 2, otherwise 3. For example, 540dp gives mode 1.
        if(landscape) {
            int width = DisplayUtil.getScreenWidthDp(getContext());
            if (width < 480) {
                mode = 0;
            } else if (width < 600){
                mode = 1;
            } else if (width < 720) {
                mode = 2;
            } else {
                mode = 3;
            }
        }

        // レイアウトの再構築
        if(layoutMode != mode) {
            // An unchanged mode skips the rebuild, so rotations that keep the same width band
            // leave the views in place.
            layoutMode = mode;

            // ボタンの種類
            ArrayList<View> buttons = new ArrayList<View>();

            // ボタンを再配置
            switch(layoutMode) {
                // Narrowest: mode buttons, options and hide move into the collapsible strip, and
                // the grid gets toggle, swatch, brush, more, undo and redo; shape and emoji are
                // reached through the more menu.
                case 0: {
                    //狭い
                    toolbar.removeAllViews();
                    for (ImageButton button : modeButtons) {
                        toolbar.addView(ViewUtils.detachFromParent(button), buttonParams);
                    }
                    toolbar.addView(ViewUtils.detachFromParent(optionsButton), buttonParams);
                    toolbar.addView(ViewUtils.detachFromParent(hideButton), buttonParams);

                    buttons.add(toggleButton);
                    buttons.add(colorSwatch);
                    buttons.add(brushButton);
                    buttons.add(moreButton);
                    buttons.add(undoButton);
                    buttons.add(redoButton);
                    break;
                }
                // Like layout 0 but with a spacer at the end of the strip, and with shape and
                // emoji buttons in the grid instead of the more button.
                case 1: {
                    //中間1
                    toolbar.removeAllViews();
                    for (ImageButton button : modeButtons) {
                        toolbar.addView(ViewUtils.detachFromParent(button), buttonParams);
                    }
                    toolbar.addView(ViewUtils.detachFromParent(optionsButton), buttonParams);
                    toolbar.addView(ViewUtils.detachFromParent(hideButton), buttonParams);
                    toolbar.addView(ViewUtils.detachFromParent(spacer), buttonParams);

                    buttons.add(toggleButton);
                    buttons.add(colorSwatch);
                    buttons.add(brushButton);
                    buttons.add(shapeButton);
                    buttons.add(emojiButton);
                    buttons.add(undoButton);
                    buttons.add(redoButton);
                    break;
                }
                // Same arrangement as layout 1.
                case 2: {
                    //中間2
                    toolbar.removeAllViews();
                    for (ImageButton button : modeButtons) {
                        toolbar.addView(ViewUtils.detachFromParent(button), buttonParams);
                    }
                    toolbar.addView(ViewUtils.detachFromParent(optionsButton), buttonParams);
                    toolbar.addView(ViewUtils.detachFromParent(hideButton), buttonParams);
                    toolbar.addView(ViewUtils.detachFromParent(spacer), buttonParams);

                    buttons.add(toggleButton);
                    buttons.add(colorSwatch);
                    buttons.add(brushButton);
                    buttons.add(shapeButton);
                    buttons.add(emojiButton);
                    buttons.add(undoButton);
                    buttons.add(redoButton);
                    break;
                }
                // Wide landscape: no strip is built here; the mode buttons and every action button
                // go straight into the grid, with options after the brush button.
                case 3: {
                    //スペースがある場合
                    for (ImageButton button : modeButtons) {
                        buttons.add(button);
                    }
                    buttons.add(colorSwatch);
                    buttons.add(brushButton);
                    buttons.add(optionsButton);
                    buttons.add(shapeButton);
                    buttons.add(emojiButton);
                    buttons.add(undoButton);
                    buttons.add(redoButton);
                    break;
                }
                // Portrait also puts every button in the grid, with options moved to the end.
                default: {
                    //縦向きの場合
                    for (ImageButton button : modeButtons) {
                        buttons.add(button);
                    }
                    buttons.add(colorSwatch);
                    buttons.add(brushButton);
                    buttons.add(shapeButton);
                    buttons.add(emojiButton);
                    buttons.add(undoButton);
                    buttons.add(redoButton);
                    buttons.add(optionsButton);
                    break;
                }
            }

            // リストを置換
            objectList.setViewList(buttons);

            //ツールバーを非表示
            setToolbarVisible(false);
        }
        // Runs on every call so the grid adjusts to the orientation even when the button set is
        // unchanged.
        objectList.arrangeCells(landscape);
    }

    @Override
    public void onEvent(ToolEvent data) {
        // The base handler runs first for every event.
        super.onEvent(data);

        // Only events 1 and 4 break out of the switch, to a shared tail that runs refreshModeState
        // and hides the strip; every other case returns early.
        switch (data.type) {
            // The page is starting: stored settings are loaded into the view and the main bar is
            // shown in place of the overlay bar.
            case 1: {
                // 描画モード
                setActionState(true, true);
                setPageTitles(LocaleManager.getString2(getContext(), 557), getPhotoView().getImageInfo().getName());

                // 初期設定を適用
                int brushLineSize = SettingsStore.getInstance().getInt(getPageKey() + ".BrushSize", LocaleManager.dpToPx(getContext(), 20));
                int brushHardness = SettingsStore.getInstance().getInt(getPageKey() + ".BrushHardness", 100);
                int lassoHardness = SettingsStore.getInstance().getInt(getPageKey() + ".LassoHardness", 100);
                // The eraser defaults follow the brush values just read, so with nothing stored
                // both sizes are the 20dp pixel value and both hardnesses are 100.
                int eraserSize = SettingsStore.getInstance().getInt(getPageKey() + ".EraserSize", brushLineSize);
                int eraserHardness = SettingsStore.getInstance().getInt(getPageKey() + ".EraserHardness", brushHardness);
                String handleIndex = SettingsStore.getInstance().getString(getPageKey() + ".BrushHandle", "");
                int color = SettingsStore.getInstance().getInt(getPageKey() + ".BrushColor", -1);
                boolean isAntialias = SettingsStore.getInstance().getBoolean(getPageKey() + ".AntiAlias", true);

                // デフォルト設定を反映
                getPhotoView().setDrawingBrushSize(brushLineSize);
                getPhotoView().setDrawingBrushHardness(brushHardness);
                getPhotoView().setDrawingLassoHardness(lassoHardness);
                getPhotoView().setDrawingEraserSize(eraserSize);
                getPhotoView().setDrawingEraserHardness(eraserHardness);
                getPhotoView().getBrushHandle().setHandleState(handleIndex);
                getPhotoView().setDrawingColor(color);
                // The drawing mode is not persisted, so each start sets mode 1 whatever mode was
                // last used.
                getPhotoView().setDrawingMode(1);
                getPhotoView().setDrawingAntialias(isAntialias);

                //色のサンプル表示を変更
                colorSwatch.setColor(color);

                //メインバーを表示
                overlayBar.setVisibility(LinearLayout.GONE);
                mainBar.setVisibility(LinearLayout.VISIBLE);
                break;
            }
            case 2: {
                //パレットを非表示にする
                if(popup != null) {
                    popup.dismiss();
                    popup = null;
                }
                return;
            }
            // No handling of its own; it breaks out only to run the shared refresh and hide the
            // strip.
            case 4: {
                break;
            }
            case 5: {
                // Event 5 carries the zoom in percent.
                setZoom(data.value);
                return;
            }
            case 13: {
                //メニューやモードの状態を切り替える
                refreshModeState();
                return;
            }
            case 21: {
                //ピッカーの色をセット
                if(popup != null) {
                    // With no picker or editor open the picked color is dropped.
                    popup.setPickerColor(data.value);
                }
                return;
            }
            default: {
                return;
            }
        }

        //メニューやモードの状態を切り替える
        refreshModeState();

        //ツールバーを非表示
        setToolbarVisible(false);
    }
}
