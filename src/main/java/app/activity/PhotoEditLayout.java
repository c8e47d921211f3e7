/*
 * Builds and rearranges the photo editor screen. A horizontal root holds a left panel (canvas
 * area, bottom control area and ad banner) and a right panel that is shown only in the split
 * arrangement. applyLayoutMode moves the canvas between those panels depending on window size,
 * multi-window state and orientation, while setFullScreenMode and fixBottomPadding adjust
 * visibility and the bottom inset on top of whichever arrangement is active. Edit panels are
 * registered by page key, and lifecycle, state saving, window focus and result callbacks are
 * passed either to all of them or to the single current panel chosen by switchPanel.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.guru.rummy.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.storage.DisplayUtil;
import app.log.LogHelper;
import app.ads.AdBannerView;
import app.ads.PurchaseChecker;
import core.editor.PhotoView;
import lib.exception.LException;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

/**
 * Must be created with a BaseActivity context: initViews and several methods cast getContext() to
 * it and would throw ClassCastException otherwise.
 */
public final class PhotoEditLayout extends LinearLayout implements PhotoView.OnErrorListener {

   /**
    * Changed only through setFullScreenMode, which skips all work when the value is unchanged.
    */
   private boolean fullScreenMode = false;

   /**
    * True means the stacked arrangement, with canvas and bottom controls in the full-width left
    * panel; false means the split arrangement with the canvas in the right panel. It starts true
    * because initViews builds the tree in the stacked shape, so a first applyLayoutMode(true)
    * needs no moves.
    */
   private boolean sidePanelShown = true;
   /**
    * True places leftPanel at index 0 of rootLayout and false at index 1; it is loaded from
    * AppSettings and written back by setLayoutPanelPosition.
    */
   private boolean layoutPanelPosition = true;
   private AdBannerView adView;
   private BaseEditPanel currentPanel;
   private CanvasZoomControl actionView;
   private CoordinatorLayout middleLayout;
   private FloatingPanel floatingPanel;
   private FrameLayout bottomLayout;
   private FrameLayout photoBottomLayout;
   /**
    * Keyed by getPageKey, so registering a second panel with the same key drops the earlier one
    * from all later lifecycle calls; HashMap iteration gives no fixed order for those calls.
    */
   private HashMap<String, BaseEditPanel> panels = new HashMap<>();
   private PhotoView photoView;
   private LinearLayout contentLayout;
   private LinearLayout leftPanel;
   private LinearLayout rightPanel;
   private LinearLayout rootLayout;
   private LinearLayout.LayoutParams adParams;
   private LinearLayout.LayoutParams bottomParams;
   private LinearLayout.LayoutParams leftParams;
   private LinearLayout.LayoutParams middleParams;
   /**
    * Created on the first fixBottomPadding call from Android Q on and reused, posted again after
    * every layout pass.
    */
   private Runnable paddingFixer;

   public PhotoEditLayout(Context context) {
      super(context);

      initViews(context);
   }

   private void initViews(final Context context) {
      setOrientation(VERTICAL);

      // root background
      setBackground(LocaleManager.createStringDrawable(context, "editor"));

      // param1 fills both directions with weight 1, and param2 is full width with content height.
      LinearLayout.LayoutParams param1 =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
      LinearLayout.LayoutParams param2 =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

      // -------------- Top Title Area ------------------
      actionView = new CanvasZoomControl(context);
      // Zoom and background-mode changes from the title bar control reach the current panel
      // through onSlide and onPanelDismiss.
      actionView.setOnEventListener(new CanvasZoomControl.OnEventListener() {
         @Override
         public void onZoomChanged(float currScaleFactor) {
            onSlide(currScaleFactor);
         }

         @Override
         public void onBackgroundModeChanged() {
            onPanelDismiss();
         }
      });
      // titlebar layout
      ((BaseActivity)context).setTitleCenterView(actionView);

      // ----------------- root layout ------------------------
      //  <rootLayout-1>------〬
      //  | +-- 좌측Area --+  |
      //  | | ================ |
      //  | +---- 우측Area ----+|
      //  〰〰〰〰〰〰〰〰〰〰〰〰〰〰

      // 전체 위젯의 root Layout(좌측과 우측 panel을 갖는다.) : horizontal
      rootLayout = new LinearLayout(context);
      rootLayout.setOrientation(HORIZONTAL);
      addView(rootLayout, param1);

      // 좌측위젯의 root Layout
      leftParams =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
      leftPanel = new LinearLayout(context);
      leftPanel.setOrientation(VERTICAL);
      rootLayout.addView(leftPanel, leftParams);

      // 우측위젯의 root Layout
      rightPanel = new LinearLayout(context);
      rightPanel.setOrientation(VERTICAL);
      rootLayout.addView(rightPanel, param1);
      // Stays hidden until applyLayoutMode switches to the split arrangement and moves
      // middleLayout into it.
      rightPanel.setVisibility(GONE);

      // content layout, add to Left Panel
      contentLayout = new LinearLayout(context);
      contentLayout.setOrientation(VERTICAL);
      leftPanel.addView(contentLayout, param1);

      // ----------------------------- Center Canvas ---------------------

      middleParams =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
      middleLayout = new CoordinatorLayout(context);
      contentLayout.addView(middleLayout, middleParams);

      // ---------------------- Left Bottom -------------------

      // left bottom panel
      bottomParams =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
      bottomLayout = new FrameLayout(context);
      contentLayout.addView(bottomLayout, bottomParams);

      // ---------------------- Middle area -------------------
      // <middle area>---------------〬
      // |    +----------------+     |
      // |    |   PhotoView    |     |
      // |    +----------------+     |
      // |    |=photo-bottom===|     |
      // 〰〰〰〰〰〰〰〰〰〰〰〰〰〰〰〰〰

      // MiddleLayout에 width, height match 레이아웃 추가
      LinearLayout mid = new LinearLayout(context);
      mid.setOrientation(VERTICAL);
      // -1 is MATCH_PARENT for both width and height, so the photo column fills the coordinator
      // layout.
      middleLayout.addView(mid, -1, -1);

      // ----------------------  photo --------------------
      photoView = new PhotoView(context);
      photoView.setOnErrorListener(this);
      mid.addView(photoView, param1);

      // ---------------------- Bottom panel -------------------

      photoBottomLayout = new FrameLayout(context);
      mid.addView(photoBottomLayout, param2);

      // ---------------------- Ad view -------------------

      boolean shouldBeInLeft = shouldUseStackedLayout(context);
      adParams =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // Ad type 1 goes with the stacked arrangement and 0 with the split one, the same mapping
      // applyLayoutMode uses when it later switches.
      adView = new AdBannerView(context, shouldBeInLeft ? 1 : 0);
      leftPanel.addView(adView, adParams);

      actionView.setPhotoView(photoView);

      // Read before applyLayoutMode so that, if the first call switches to split, reorderLeftPanel
      // already sees the saved side.
      layoutPanelPosition = AppSettings.isPanelOnLeft();
      applyLayoutMode(shouldBeInLeft);
   }

   /**
    * Moves leftPanel only when it sits at the wrong index, avoiding a needless detach and
    * relayout. Example: with layoutPanelPosition false and leftPanel at 0, it is detached and
    * reinserted at 1, after rightPanel.
    */
   private void reorderLeftPanel()
   {
      int index = layoutPanelPosition ? 0 : 1;
      if(rootLayout.indexOfChild(leftPanel) != index) {
         ViewUtils.detachFromParent(leftPanel);
         rootLayout.addView(leftPanel, index);
      }
   }

   private void updateFullScreenVisibility() {
      if (fullScreenMode) {
         adView.setVisibility(GONE);
         // In the stacked arrangement leftPanel contains the canvas, so it stays visible in full
         // screen. In split mode it holds only controls and the ad, so it is hidden while the
         // canvas in rightPanel remains.
         leftPanel.setVisibility(sidePanelShown ? VISIBLE : GONE);

         photoBottomLayout.setVisibility(GONE);
         bottomLayout.setVisibility(GONE);
      } else {
         adView.setVisibility(VISIBLE);
         leftPanel.setVisibility(VISIBLE);
         photoBottomLayout.setVisibility(VISIBLE);
         bottomLayout.setVisibility(VISIBLE);
      }
   }

   // 에러 발생 방지를 위해
   // 멀티윈도우 모드가 있는 Activity에서
   // 멀티윈도웅 모드 정보를 얻는 메소드를 대체.
   public boolean isInMultiWindowMode() {
      // The platform query exists from API 24. Below that, or when the call throws, the answer is
      // false, which lets shouldUseStackedLayout fall through to its other checks.
      if (Build.VERSION.SDK_INT >= 24) {
         try {
            return ((BaseActivity)getContext()).isInMultiWindowMode();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return false;
   }

   // 우측위젯이 보이는지 판단.

   public boolean isSidePanelHidden() {
      return !sidePanelShown;
   }

   public boolean isSidePanelShown() {
      return sidePanelShown;
   }

   public boolean isSplitMode() {
      return ((BaseActivity)getContext()).isPortrait();
   }

   /**
    * Order matters for a back press: an open floating panel is hidden first and consumes it, and
    * only otherwise does the current panel get onBackPressed. False means neither handled it.
    */
   public boolean isPanelActive()
   {
      if (floatingPanel != null && floatingPanel.hide())
         return true;

      if(currentPanel != null && currentPanel.onBackPressed())
         return true;

      return false;
   }

    public CanvasZoomControl getActionView() {
      return actionView;
   }

   public AdBannerView getAdView() {
      return adView;
   }

   public FrameLayout getBottomLayout() {
      return bottomLayout;
   }

   public FloatingPanel getFloatingPanel() {
      return floatingPanel;
   }

   public boolean getLayoutPanelPosition() {
      return layoutPanelPosition;
   }

   public CoordinatorLayout getMiddleLayout() {
      return middleLayout;
   }

   public FrameLayout getPhotoBottomLayout() {
      return photoBottomLayout;
   }

   public PhotoView getPhotoView() {
      return photoView;
   }

   public void pauseAd() {
      adView.pause();
      adView.updateVisibility();
   }

   /**
    * Each panel's onDestroy is wrapped separately, so one throwing panel does not stop the others,
    * the autosaver release or the ad teardown.
    */
   public void onDestroy(){
      photoView.setPaused(true);
      // 등록해 놓은 Pane을 모두 종료.
      Set<Map.Entry<String, BaseEditPanel>> entries = panels.entrySet();
      for (Map.Entry<String, BaseEditPanel> entry : entries) {
         try {
            entry.getValue().onDestroy();
         } catch (Exception ignored) {
         }
      }
      photoView.getAutoFileSaver().release();
      adView.destroy();
   }

   /**
    * Reached when the title bar control changes background mode; only the current panel is
    * resumed.
    */
   public void onPanelDismiss() {

      if(currentPanel != null)
         currentPanel.onResume();
   }

   /**
    * Activity resume: zoom settings are read again, every panel resumes and the current one
    * reapplies its photo settings.
    */
   public void onResume()
   {
      photoView.setPaused(false);
      actionView.updateRightButton();

      // Every registered panel resumes, not just the current one. The current panel then reapplies
      // its photo settings after all of them, so its settings are the last applied.
      Set<Map.Entry<String, BaseEditPanel>> entries = panels.entrySet();
      for (Map.Entry<String, BaseEditPanel> entry : entries) {
         try {
            entry.getValue().onResume();
         } catch (Exception ignored) {
         }
      }
      if(currentPanel != null)
         currentPanel.applyPhotoSettings();

      adView.updateVisibility();
   }

   /**
    * Activity pause: the current panel pauses and the photo view writes its autosave.
    */
   public void onActivityPause(boolean finishing) {
      if(currentPanel != null) {
         try {
            currentPanel.onPause();
         } catch (Exception ignored) {
         }
      }
      // 이미지 파일 저장.
      photoView.setPaused(true);
      adView.pause();
   }

   /**
    * Re-evaluates the arrangement because size, orientation or multi-window state may have
    * changed; applyLayoutMode refreshes the title bar control even when the arrangement stays.
    */
   public void onConfigurationChanged() {
      // 화면 상태를 체크한 후 Layout Mode를 갱신한다.
      applyLayoutMode(shouldUseStackedLayout(getContext()));
      if(currentPanel != null)
         currentPanel.refresh();
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      // Runs after every layout pass, so the bottom inset follows changes in panel arrangement and
      // navigation bar.
      fixBottomPadding();
   }

   public void setFullScreenMode(boolean full) {
      // The activity is told only on an actual change, so repeated calls, such as the one in
      // switchPanel, do nothing.
      if (full != fullScreenMode) {
         fullScreenMode = full;

         updateFullScreenVisibility();
         ((BaseActivity)getContext()).setFullscreenMode(full);
      }
   }

   /**
    * The parameter shadows the leftPanel field and is only the new side flag here. A change is
    * persisted and the layout reapplied; in split mode that reorders leftPanel through
    * applyLayoutMode's early-return path.
    */
   public void setLayoutPanelPosition(boolean leftPanel) {
      if(leftPanel != layoutPanelPosition){
         layoutPanelPosition = leftPanel;
         AppSettings.setPanelPosition(layoutPanelPosition);

         applyLayoutMode(shouldUseStackedLayout(getContext()));
      }
   }

   @Override
   public void onError(LException e) {
      ErrorDialog.show(getContext(), 39, null, e);
   }

   public void switchPanel(String pageKey) {

      final BaseEditPanel bep = panels.get(pageKey);
      // An unknown key or the already current panel leaves everything untouched. currentPanel is
      // cleared before the floating panel is hidden, so the visibility listener does not forward
      // that change to the outgoing panel.
      if(bep != null && bep != currentPanel) {

         if(currentPanel != null) {
            // current 패널 숨김 요구.
            try{currentPanel.hidePanels();}catch(Exception ignored){}
         }

         // 이전 패널의 닫기 요구를 처리한 후
         currentPanel = null;

         // Floating Panel이 있으면 닫기 시도
         if(floatingPanel != null)
            floatingPanel.hide();

         // fullscreen 상태를 해제한다.
         setFullScreenMode(false);

         // A panel whose show throws still becomes current and still gets applyPhotoSettings.
         try {
            bep.show();
         } catch (Exception ignored) {
         }
         currentPanel = bep;

         // panel에 맞는 변경
         currentPanel.applyPhotoSettings();
      }
   }

   /**
    * Returns the same panel so registration can be chained at the call site.
    */
   public BaseEditPanel registerPanel(BaseEditPanel pane) {

      String pageKey = pane.getPageKey();
      panels.put(pageKey, pane);
      return pane;
   }

   /**
    * Until this is called floatingPanel stays null, which isPanelActive and switchPanel check for.
    * Visibility changes go only to whichever panel is current at that moment.
    */
   public void initFloatingPanel(){
      floatingPanel = new FloatingPanel(getContext(), this);
      floatingPanel.addListener(new FloatingPanel.VisibilityListener() {
         @Override
         public void onVisibilityChanged(boolean visible) {
            if(currentPanel != null)
               currentPanel.onPanelVisibilityChanged(visible);
         }
      });
   }

   /**
    * Any one of four conditions selects the stacked arrangement, and portrait orientation
    * (isSplitMode) is one of them. Example: a single landscape window 900dp wide with size class 3
    * or more gives false and so the split arrangement, while the same window at 700dp wide gives
    * true.
    */
   private boolean shouldUseStackedLayout(Context context)
   {
      return
         // 멀티 윈도우 모드 판단
                   isInMultiWindowMode() ||

         // Split Mode 판단
                   isSplitMode() ||

         // 특정 사이즈 이하를 판단
                   DisplayUtil.getScreenSizeClass(context) < 3 ||
                   DisplayUtil.getScreenWidthDp(context) < 800;
   }

   /**
    * Results go only to the panel that is current when they arrive, and any exception it throws is
    * dropped.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      if(currentPanel != null) {
         try{currentPanel.onResult(requestCode, resultCode, data);}catch(Exception ignored){}
      }
   }

   /**
    * Each panel gets the focus flag through onFullScreenChanged, and a throwing panel does not
    * block the rest.
    */
   public void handleWindowFocusChanged(boolean hasFocus) {
      // 등록해 놓은 Pane에 포커스 변경을 전달.
      Set<Map.Entry<String, BaseEditPanel>> entries = panels.entrySet();
      for (Map.Entry<String, BaseEditPanel> entry : entries) {
         try {
            entry.getValue().onFullScreenChanged(hasFocus);
         } catch (Exception ignored) {
         }
      }

      // Losing the focus (a dialog or another window on top) writes the autosave at once; the
      // timer runs again when the focus comes back.
      if (hasFocus) {
         photoView.getAutoFileSaver().resume();
         adView.updateVisibility();
      } else {
         photoView.getAutoFileSaver().setPaused(true);
         adView.pause();
      }
   }

   public void onRestoreState(Bundle savedInstanceState) {

      // 등록해 놓은 Pane의 상태를 복원.
      Set<Map.Entry<String, BaseEditPanel>> entries = panels.entrySet();
      for (Map.Entry<String, BaseEditPanel> entry : entries) {
         try {
            entry.getValue().onRestore(savedInstanceState);
         } catch (Exception ignored) {
         }
      }
   }

   public void onSlide(float currScaleFactor) {

      if(currentPanel != null)
         currentPanel.onZoomChanged(currScaleFactor);
   }

   /**
    * The runnable is posted rather than run directly, so it reads the inset after the current
    * layout pass has finished.
    */
   public void fixBottomPadding() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         if (paddingFixer == null)
            paddingFixer = new Runnable() {

               @Override
               public void run() {

                  int ins;
                  // The navigation bar inset is applied only in the split arrangement or when ads
                  // are disabled; in the stacked arrangement with ads the padding stays 0.
                  if(isSidePanelHidden() || !PurchaseChecker.isAdEnabled(getContext()))
                     ins = ViewUtils.getNavigationBarInset(getContext());
                  else
                     ins = 0;

                  // 8dp 보다 작다면 패딩을 하지 않는다.
                  if(ins < LocaleManager.dpToPx(getContext(), 8))
                     ins = 0;

                  // Example at density 3: 8dp is 24px, so a 20px inset becomes 0 and a 48px inset
                  // gives 48px of bottom padding. setPadding is called only on a change because it
                  // requests another layout, which calls onLayout and posts this runnable again;
                  // without the check that would loop.
                  if(ins != getPaddingBottom()) {
                     LogHelper.info(PhotoViewActivity.class, "Fix bottom padding for Gesture Navigation: " + ins);
                     setPadding(0, 0, 0, ins);
                  }
               }
            };
         post(paddingFixer);
      }
   }

   /**
    * Every panel writes into the same Bundle, so their keys share one namespace; a panel that
    * throws is skipped and the others still save.
    */
   public void onSaveState(Bundle outState) {

      // 등록해 놓은 Pane의 상태를 저장.
      Set<Map.Entry<String, BaseEditPanel>> entries = panels.entrySet();
      for (Map.Entry<String, BaseEditPanel> entry : entries) {
         try {
            entry.getValue().onSave(outState);
         } catch (Exception ignored) {
         }
      }
   }

   // 화면 편집 Layout Mode를 변경한다.
   // 이 메소드가 화면 편집관련 Layout을 총괄한다.
   // shouldBeInLeft : true - 좌측 Area 하나에 canvas와 bottom panel을 쌓는다
   // shouldBeInLeft : false - 좌측 panel과 우측 canvas로 나눈다
   private boolean applyLayoutMode(boolean shouldBeInLeft)
   {
      final Context context = getContext();

      actionView.refreshLayout();
      // The requested arrangement is already active, so nothing moves. In split mode the side may
      // still have changed, so leftPanel is reordered. False tells the caller that no switch
      // happened.
      if (shouldBeInLeft == sidePanelShown)
      {
         if(!sidePanelShown)
            reorderLeftPanel();
         return false;
      }

      sidePanelShown = shouldBeInLeft;

      if (sidePanelShown)
      {
         // Stacked: leftPanel takes the full width and the canvas returns to index 0 of
         // contentLayout, above bottomLayout. The bottom area shrinks to its content, and the ad
         // goes back to index 1 of leftPanel, below contentLayout.
         leftParams.weight = 1;
         leftParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
         leftPanel.setLayoutParams(leftParams);

         rightPanel.setVisibility(GONE);

         ViewUtils.detachFromParent(middleLayout);
         contentLayout.addView(middleLayout, 0, middleParams);

         bottomParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
         bottomParams.weight = 0;

         bottomLayout.setLayoutParams(bottomParams);

         // Each move detaches first, because addView throws IllegalStateException for a view that
         // still has a parent.
         ViewUtils.detachFromParent(adView);

         adParams.bottomMargin = 0;
         leftPanel.addView(adView, 1, adParams);

         adView.setAdType(1);
      }
      else
      {
         // Split: leftPanel gets the fixed tab width with no weight and the canvas moves into
         // rightPanel. bottomLayout fills the left column's remaining height, and the ad moves to
         // its top with a 15dp bottom margin.
         reorderLeftPanel();

         leftParams.weight = 0;
         leftParams.width = LocaleManager.getDimensionSize(context, R.dimen.tab_view_left_width);
         leftPanel.setLayoutParams(leftParams);

         rightPanel.setVisibility(VISIBLE);

         ViewUtils.detachFromParent(middleLayout);
         rightPanel.addView(middleLayout, middleParams);

         bottomParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
         bottomParams.weight = 1;
         bottomLayout.setLayoutParams(bottomParams);

         ViewUtils.detachFromParent(adView);

         adParams.bottomMargin =  LocaleManager.dpToPx(getContext(), 15);
         leftPanel.addView(adView, 0, adParams);

         adView.setAdType(0);
      }

      // Reapplied because, in full screen, whether leftPanel is visible depends on the new
      // sidePanelShown value.
      updateFullScreenVisibility();

      return true;
   }

}
