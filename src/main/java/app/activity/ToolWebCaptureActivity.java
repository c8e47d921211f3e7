/*
 * Loads a user-typed address into an embedded web view and, on the save button, renders the whole
 * page into one bitmap, offers a crop dialog, then passes the result to a save-options view. The
 * address field doubles as a load progress bar, fed by the web view's page and progress callbacks.
 * The save path runs capturePage, then a loading dialog that computes a default crop rectangle,
 * then showCropDialog, then saveCapture. pageBitmap is the shared state across these steps: each
 * step replaces or recycles it, and imageSource reads it when saving. pageScale follows the web
 * view's zoom so the capture can undo it.
 */
package app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.activity.imageoptions.AlertDialogs;
import app.ads.AdBannerView;
import app.editor.ImageInfo;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;
import lib.ui.widget.ClearableEditText;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.storage.DisplayUtil;
import app.log.LogHelper;
import app.metadata.DimensionValue;

public class ToolWebCaptureActivity extends BaseActivity {
    private NavigationBar navigationBar;
    private LoadProgressView urlEditText;
    private CaptureWebView webView;
    /**
     * Current web view zoom factor. It starts at the screen density, is updated by onScaleChanged
     * and is passed to captureBitmap.
     */
    private float pageScale;
    /**
     * Owned by this activity. It is recycled before each new capture, when a crop replaces it and
     * in onDestroy.
     */
    private Bitmap pageBitmap;
    private SaveOptionsView saveOptionsView;
    private SaveOptionsView.ImageSource imageSource;
    private AdBannerView bottomView;
    private String pageTitle;

    /**
     * Returns true when the back press has been handled. If the address field holds any non-blank
     * text, a dialog is shown whose action finishes the activity. With an empty field it returns
     * false and normal back handling runs.
     */
    private boolean confirmExit() {
        if (!urlEditText.getText().toString().trim().isEmpty()) {
            AlertDialogs.showMenuDialog(this,
                    LocaleManager.getString2(this, 286), false,
                    new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, "Tool.WebCapture");
            return true;
        }
        return false;
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        refreshNavigationBar();
    }

    @Override
    public void onBackPressed() {
        if (!confirmExit()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout baseLayout = createBaseLayout();

        navigationBar = new NavigationBar(this);

        navigationBar.setRightButtonAction(R.drawable.ic_menu_save, LocaleManager.getString2(this, 352), new Runnable() {
            @Override
            public void run() {
                capturePage();
            }
        });

        pageTitle = LocaleManager.getString2(this, 286);

        setTitleCenterView(navigationBar);

        LinearLayout parentBar = new LinearLayout(this);
        parentBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        parentBar.setOrientation(LinearLayout.HORIZONTAL);
        baseLayout.addView(parentBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        urlEditText = new LoadProgressView(this);
        urlEditText.setSingleLine(true);
        urlEditText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        ViewUtils.moveCursorToEndPosted(urlEditText);
        urlEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);

        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Treats the IME send, done and go actions and a hardware Enter key alike.
                // Returning true consumes the event so no newline or focus move follows.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    loadUrl();
                    return true;
                } else {
                    return false;
                }
            }});

        parentBar.addView(urlEditText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        // The whole-document draw setting is process-wide and must be made before the first
        // WebView is created, so it comes before CaptureWebView is built below. Any failure is
        // only logged, and capture then proceeds without it.
        try {
            WebView.enableSlowWholeDocumentDraw();  // Draw the whole document so that it can be captured.
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        webView = new CaptureWebView(this);
        // The memory budget becomes a pixel cap of budget / 8. At 4 bytes per ARGB_8888 pixel, one
        // capture then uses at most half the budget, e.g. 80,000,000 bytes gives 10,000,000
        // pixels.
        webView.setMaxPixels(MemoryLimits.getMemoryBudget(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);

        pageScale = LocaleManager.getDensity(this);
        // setInitialScale takes a percentage, so a density of 2.0 starts the page at 200.
        webView.setInitialScale((int) (pageScale * 100));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                navigationBar.updateRightButton();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Progress 0 hides the bar in LoadProgressView, so a finished page leaves no
                // overlay.
                urlEditText.setProgress(0);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Writes the address actually being loaded, including one reached by a link or
                // redirect, back into the field.
                urlEditText.setText(url);
                urlEditText.setProgress(0);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                pageScale = newScale;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                urlEditText.setProgress(newProgress);
            }
        });
        baseLayout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        navigationBar.setWebView(webView);

        // Setup image save view
        imageSource = new SaveOptionsView.ImageSource() {
            private ImageInfo imageInfo = new ImageInfo();

            @Override
            public ImageInfo getSettings() {
                return imageInfo;
            }

            @Override
            public Bitmap getBitmap() {
                return pageBitmap;
            }
            @Override
            public boolean isEditable() {
                return false;
            }
            @Override
            public boolean isFormatAllowed() {
                return false;
            }
            @Override
            public String getSourcePath() {
                return "ToolWebCaptureActivity:" + System.currentTimeMillis();
            }
            @Override
            public void applyEdit(PhotoInfo ph) { }
            @Override
            public String getTitle() {
                return null;
            }
            @Override
            public void setDensity(DimensionValue oldValue) {}
            @Override
            public void setOutputName(String outputName) {}
        };
        saveOptionsView = new SaveOptionsView(this, imageSource);
        bottomView = new AdBannerView(this);
        baseLayout.addView(bottomView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshNavigationBar();

    }

    @Override
    protected void onDestroy() {
        pageBitmap = BitmapUtils.recycle(pageBitmap);
        bottomView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        bottomView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFullScreen(AppSettings.isStatusBarShown());
        bottomView.updateVisibility();
    }

    /**
     * Shown when cropping fails. pageBitmap is still the uncropped capture at that point, so its
     * single button saves the full page under the same name.
     */
    private void showSaveErrorDialog(final String name) {
        MessageDialog errorDialog = new MessageDialog(this);
        errorDialog.setButtonLabel(0, LocaleManager.getString2(this, 44));

        errorDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                dialog.dismiss();
                saveCapture(name);
            }
        });
        errorDialog.setTitleAndMessage(null, LocaleManager.getString2(this, 296));
        errorDialog.show();
    }

    private void saveCapture(String fileName) {
        Uri uri = new Uri.Builder().scheme("capture").authority("capture.example").appendPath(fileName + ".jpg").build();

        imageSource.getSettings().loadFromUri(uri, pageBitmap.getWidth(), pageBitmap.getHeight());
        saveOptionsView.refresh();
    }

    /**
     * defaultRect is applied only when it has positive size. An empty rectangle, e.g. when the
     * padding task has not filled it yet, leaves the crop view's own default.
     */
    private void showCropDialog(Rect defaultRect) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(this, 352));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        int padding = LocaleManager.dpToPx(this, 8);
        layout.setPadding(padding, padding, padding, padding);
        final FilterEditView cropView = new FilterEditView(this, "Tool.WebCapture", "Tool.WebCapture.Crop");
        cropView.setBitmap(pageBitmap);
        cropView.setControlViewEnabled(false);
        cropView.setMode(1);
        if (defaultRect.width() >= 1 && defaultRect.height() >= 1) {
            cropView.setRect(defaultRect);
        }

        layout.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        dialog.setCloseListener(new MessageDialog.CloseListener() {
            @Override
            public void onClose() {
                cropView.onInit();
            }
        });

        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                dialog.dismiss();
                // Only button 0, the save label, acts. Button 1 just closes the dialog.
                switch (button) {
                    case 0:
                        String webTitle = null;
                        try {
                            Uri u = Uri.parse(webView.getUrl());
                            webTitle = u.getLastPathSegment();
                            if (webTitle == null)
                                webTitle = u.getHost();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (webTitle == null || webTitle.isEmpty()) {
                            Date date = new Date();
                            // Last fallback: "webpage" followed by the 14-digit local timestamp,
                            // formatted with Locale.US so the digits are always ASCII.
                            webTitle = "webpage" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
                        }
                        final String finalWebTitle = webTitle;
                        final Rect rect = cropView.getRect();
                        // A rectangle the size of the whole bitmap can only start at the origin,
                        // so a matching size means no crop is needed. Otherwise the selected
                        // region is copied into a new bitmap of that size and the old one is
                        // recycled.
                        if (rect.width() != pageBitmap.getWidth() || rect.height() != pageBitmap.getHeight()) {
                            try {
                                Bitmap newBitmap = BitmapUtils.createBitmap(rect.width(), rect.height(), pageBitmap.getConfig());
                                Rect destRect = new Rect(0, 0, rect.width(), rect.height());
                                Canvas drawCanvas = new Canvas(newBitmap);
                                BitmapUtils.drawBitmap(drawCanvas, pageBitmap, rect, destRect, null, false);
                                BitmapUtils.releaseCanvas(drawCanvas);
                                pageBitmap = BitmapUtils.recycle(pageBitmap);
                                pageBitmap = newBitmap;
                            }
                            catch (LException ex) {
                                ex.printStackTrace();
                                showSaveErrorDialog(webTitle);
                                return;
                            }
                        }
                        saveCapture(finalWebTitle);
                        break;

                    default:
                        break;
                }
            }
        });
        dialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog dialog) {
                // Releases the crop view whenever the dialog goes away, whichever button closed
                // it.
                cropView.release();
            }
        });
        dialog.setCustomView(layout);
        dialog.setLandscapeSize(100, -1);
        dialog.show();
    }

    private void capturePage() {
        // Frees the previous capture before allocating a new one, so two large page bitmaps never
        // coexist here.
        pageBitmap = BitmapUtils.recycle(pageBitmap);
        try {
            pageBitmap = webView.captureBitmap(pageScale);
        }
        catch (LException e) {
            onError(39, null, e);
            return;
        }
        LoadingDialog loadingDialog = new LoadingDialog(this);
        final Rect defaultRect = new Rect();
        // The crop dialog opens from the loading dialog's cancel callback, sharing the defaultRect
        // that the delayed task fills in.
        loadingDialog.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dialog) {
                showCropDialog(defaultRect);
            }});
        loadingDialog.runWithDelay(new Runnable() {
            @Override
            public void run() {
                // padding holds left, top, right and bottom insets from the native filter. E.g. a
                // 1000x3000 bitmap with padding {10, 0, 20, 50} gives the rectangle (10, 0, 980,
                // 2950). If the native library is missing, zero insets select the whole bitmap.
                int[] padding = new int[4];
                try {
                    LNativeFilter.getPadding(pageBitmap, padding);
                }
                catch (UnsatisfiedLinkError e) {
                    padding[0] = 0;
                    padding[1] = 0;
                    padding[2] = 0;
                    padding[3] = 0;
                    e.printStackTrace();
                }
                defaultRect.set(padding[0], padding[1], pageBitmap.getWidth() - padding[2], pageBitmap.getHeight() - padding[3]);
            }});
    }

    private void loadUrl() {
        String url = urlEditText.getText().toString().trim();
        if (url.isEmpty()) {
            return;
        }

        if (url.indexOf("://") < 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                url = "https://" + url;
            else
                url = "http://" + url;
            urlEditText.setText(url);
        }
        ViewUtils.hideKeyboard(urlEditText);
        webView.loadUrl(url);
    }

    /**
     * Runs on creation and on every screen metric change. Below 480dp width the title is blanked
     * so the navigation buttons keep their room.
     */
    private void refreshNavigationBar() {
        navigationBar.refreshLayout();
        if (DisplayUtil.getScreenWidthDp(this) < 480) {
            navigationBar.setTitleText("");
        }
        else {
            navigationBar.setTitleText(pageTitle);
        }
    }

    private static class CaptureWebView extends WebView {
        /**
         * -1 means no pixel cap until setMaxPixels is called.
         */
        private long maxPixels = -1;

        public CaptureWebView(Context contenxt) {
            super(contenxt);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            ViewUtils.forceSoftwareLayerIfAccelerated(this);
        }

        public void setMaxPixels(long maxMem) {
            this.maxPixels = maxMem / 8;
        }

        @SuppressLint("WrongCall")
        private Bitmap captureBitmap(float curScale) throws LException {
            Context context = getContext();
            int scrWidth = computeHorizontalScrollRange();
            int scrHeight = computeVerticalScrollRange();
            // getContentHeight is in CSS pixels and is converted with the screen density. The
            // width then keeps the scroll-range aspect ratio, e.g. a range of 1080x5400 and 2000
            // units at density 3 give a height of 6000 and a width of 1080 * 6000 / 5400 = 1200. A
            // zero or negative result falls back to the view size, with at least 256.
            int height = LocaleManager.dpToPx(context, getContentHeight());
            int width = scrHeight <= 0 ? 0 : scrWidth * height / scrHeight;
            if (width <= 0)
                width = Math.max(getWidth(), 256);
            if (height <= 0)
                height = Math.max(getHeight(), 256);

            float captureScale = 1.0f;
            // Scales both sides by sqrt(cap / area) so the area just fits the cap: 1200x6000 =
            // 7,200,000 with a cap of 1,800,000 gives a factor of 0.5 and a size of 600x3000.
            if (maxPixels > 0 && width * height > maxPixels) {
                captureScale = (float) Math.sqrt((float) maxPixels / (width * height));
                width = (int) (width * captureScale);
                height = (int) (height * captureScale);
            }

            // Divides out the user's zoom so the page is drawn at the density scale. With density
            // 3 and zoom 6, scaleDown is 0.5, and combined with a cap factor of 0.5 the canvas
            // scale is 0.25.
            float scaleDown = LocaleManager.getDensity(context) / curScale;
            float finalScale = captureScale * scaleDown;
            LogHelper.info(this, "capturePage: scale=" + captureScale + ",webViewScale=" + curScale + ",scaleDown=" + scaleDown + ",finalScale=" + finalScale);
            Bitmap bitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(finalScale, finalScale);
            // onDraw is called directly on an offscreen canvas, which is what the WrongCall
            // suppression covers. Together with the whole-document setting it paints the full
            // page, not just the visible part.
            onDraw(canvas);
            BitmapUtils.releaseCanvas(canvas);
            return bitmap;
        }
    }

    private static class NavigationBar extends ActionToolbar {
        private ImageButton backButton;
        private ImageButton forwardButton;
        private ImageButton refreshButton;
        private WebView webView;

        public NavigationBar(Context context) {
            super(context);
        }

        @Override
        protected void applyButtonSizes() {
            super.applyButtonSizes();
            // Gives the three navigation buttons the toolbar's minimum button width, matching the
            // other toolbar buttons.
            int buttonWidth = getMinButtonWidth();
            backButton.setMinimumWidth(buttonWidth);
            forwardButton.setMinimumWidth(buttonWidth);
            refreshButton.setMinimumWidth(buttonWidth);
        }

        @Override
        protected void initExtraViews(Context context) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            ColorStateList tintColor = LocaleManager.getIconTintColor(context);

            backButton = ViewUtils.newPlainCompatViewH(context);
            backButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_backward, tintColor));
            backButton.setBackgroundResource(R.drawable.widget_control_bg);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // webView is set only by setWebView after the toolbar is built, so each button
                    // ignores taps until then.
                    if (webView != null) {
                        webView.goBack();
                    }
                }
            });
            addView(backButton, params);

            // forward button
            forwardButton = ViewUtils.newPlainCompatViewH(context);
            forwardButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_forward, tintColor));
            forwardButton.setBackgroundResource(R.drawable.widget_control_bg);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        webView.goForward();
                    }
                }
            });
            addView(forwardButton, params);

            // refresh button
            refreshButton = ViewUtils.newPlainCompatViewH(context);
            refreshButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_refresh, tintColor));
            refreshButton.setBackgroundResource(R.drawable.widget_control_bg);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        webView.reload();
                    }
                }
            });
            addView(refreshButton, params);
        }

        public void setWebView(WebView webView) {
            this.webView = webView;
        }

        public void updateRightButton() {}
    }


    private static class LoadProgressView extends ClearableEditText {
        private int progress = 0;
        private Paint paint;

        public LoadProgressView(Context context) {
            super(context);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setDither(false);
            p.setFilterBitmap(true);
            p.setColor(LocaleManager.getColorCompat(context, R.color.common_mask_high));
            p.setStyle(Paint.Style.FILL);
            this.paint = p;
        }

        /**
         * postInvalidate lets progress be set from any thread. The overlay is redrawn on the next
         * frame.
         */
        public void setProgress(int progress) {
            this.progress = progress;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Values 0 and 100 hide the bar. Otherwise a mask is drawn over the text proportional
            // to progress, e.g. width 800 at 25 fills 200 pixels.
            if (progress != 0 && progress != 100) {
                canvas.drawRect(0, 0, getWidth() * progress / 100, getHeight(), paint);
            }
        }
    }

}
