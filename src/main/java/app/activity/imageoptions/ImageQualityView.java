/*
 * Builds a horizontal row that lets the user pick an encoding quality and, when enabled, see an
 * estimated output size and choose a chroma subsampling mode. Quality is edited live through a
 * slider popup, and any change to quality, subsampling or the background calls resetEstimate, so
 * an outdated size is not left on screen. A size estimate runs the SizeCalculator on a worker
 * thread while a text spinner animates. Spinner ticks and the result come back through the
 * WeakHandler as messages 0 and 1, and requestId lets cancelled results be dropped. Subsampling is
 * loaded from and saved to AppSettings separately for JPEG and PDF and is mirrored into the shared
 * options map.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.activity.AppSettings;
import app.filesaver.SizeFormatter;
import app.filesaver.WeakHandler;
import app.res.LocaleManager;

import com.guru.rummy.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.SeparatedButtonBar;
import lib.ui.widget.ViewUtils;

public class ImageQualityView extends LinearLayout implements WeakHandler.MessageCallback, ImageOptionsView.OnBackgroundChangedListener {

    /**
     * Supplies the byte size the encoded image would have at a given quality. It is called on a
     * worker thread, and a negative result or a thrown error both leave the size shown as unknown.
     */
    public interface SizeCalculator {
        int calculateSize(int quality);
    }

    private SizeCalculator sizeCalculator;
    /**
     * Starts at 90. It stays within 30 to 100 only when changed through the popup slider, because
     * setQuality stores any value it is given.
     */
    private int quality = 90;
    /**
     * Holds the digits of the ratio shown in the dialog, for example 420 for 4:2:0. It keeps 444
     * until setImageFormat loads a saved value for JPEG or PDF.
     */
    private int subsampling = 444;
    /**
     * A negative value means no estimate is known, and only in that state does the size button
     * start a new estimate.
     */
    private int estimatedSize = -1;
    /**
     * Set from computeEstimate until finishEstimate. While it is set, spinner frames keep being
     * scheduled and a second estimate cannot start.
     */
    private boolean estimating = false;

    /**
     * Shown in turn on the size button while estimating. At one frame per 250 ms the eight frames
     * repeat every two seconds.
     */
    private final String[] spinnerFrames = {
            "\u25cf\u2010\u2010\u2010\u2010", "\u2010\u25cf\u2010\u2010\u2010",
            "\u2010\u2010\u25cf\u2010\u2010", "\u2010\u2010\u2010\u25cf\u2010",
            "\u2010\u2010\u2010\u2010\u25cf", "\u2010\u2010\u2010\u25cf\u2010",
            "\u2010\u2010\u25cf\u2010\u2010", "\u2010\u25cf\u2010\u2010\u2010"
    };
    private final String qualityLabel;
    private final String sizeLabel;
    private final int normalColor;
    private final int errorColor;
    private final Button qualityButton;
    private final Button sizeButton;
    private final ImageButton subsamplingButton;
    private LBitmapCodec.ImageFormat imageFormat;

    private WeakReference<View> overflowRootView;

    private Map<String, Object> options;

    /**
     * Created only together with the size button. Each use is either null-checked or reached only
     * after an estimate was started from that button.
     */
    private WeakHandler handler;
    /**
     * Incremented when an estimate starts and again when it finishes or is cancelled, so a worker
     * result whose id no longer matches is ignored. For example, a start takes id 1, a quality
     * change cancels it and bumps the counter to 2, and the late message carrying 1 is dropped.
     */
    private int requestId = 0;

    private int frameIndex = 0;

    public ImageQualityView(Context context, LBitmapCodec.ImageFormat imageFormat, boolean showSizeButton, boolean showSubsamplingButton, Map<String, Object> options) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        this.options = options;

        qualityLabel = LocaleManager.getString2(context, 91) + ": ";
        sizeLabel = LocaleManager.getString2(context, 146) + ": ";
        normalColor = LocaleManager.getDialogStyleFromAttr(context, android.R.attr.textColorPrimary);
        errorColor = LocaleManager.getDialogStyleFromAttr(context, R.attr.colorError);

        // The quality and size buttons share this zero-width, weight-1 parameter object, so they
        // split the width left beside the subsampling button equally.
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        qualityButton = ViewUtils.newCompatFrameView(context);
        qualityButton.setSingleLine(true);
        qualityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showQualityDialog(context);
            }
        });
        updateQualityLabel();
        addView(qualityButton, buttonLp);

        if (showSizeButton) {
            sizeButton = ViewUtils.newCompatFrameView(context);
            sizeButton.setSingleLine(true);
            sizeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An estimate already shown stays until something resets it, so repeated taps
                    // do nothing. A tap during a running estimate is also refused, by
                    // computeEstimate.
                    if (estimatedSize < 0) {
                        computeEstimate();
                    }
                }
            });
            updateSizeLabel();
            addView(sizeButton, buttonLp);
            handler = new WeakHandler(this);
        } else {
            sizeButton = null;
        }

        if (showSubsamplingButton) {
            subsamplingButton = ViewUtils.newPlainCompatViewH(context);
            subsamplingButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSubsamplingDialog(context);
                }
            });
            addView(subsamplingButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            subsamplingButton = null;
        }

        // Runs last because applySubsampling and the visibility change need subsamplingButton to
        // be assigned.
        setImageFormat(imageFormat);
    }

    public int getQuality() {
        return quality;
    }

    public int getSubsampling() {
        return subsampling;
    }

    // what 0: next spinner frame, what 1: size estimate result (arg1 = request id, arg2 = size)
    @Override
    public void handleMessage(WeakHandler source, Message msg) {
        // Ignores messages from any other handler instance.
        if (source != handler) return;
        if (msg.what == 0) {
            // The chain stops once estimating is cleared, since each frame schedules the next only
            // while the flag is set.
            if (estimating) {
                sizeButton.setText(spinnerFrames[frameIndex]);
                // Wraps back to index 0 after the eighth frame.
                frameIndex = (frameIndex + 1) % spinnerFrames.length;
                handler.sendEmptyMessageDelayed(0, 250);
            }
        } else if (msg.what == 1) {
            // Results from cancelled or restarted estimates carry an older id and are dropped
            // here.
            if (msg.arg1 == requestId) {
                finishEstimate(msg.arg2);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebinds the handler after a detach cleared its target, so later messages reach this view
        // again.
        if (handler != null && handler.getTarget() != this) {
            handler.setTarget(this);
        }
        // Messages sent while detached were dropped, so a running estimate is started again.
        if (estimating) {
            // finishEstimate bumps requestId so the old worker's result is ignored. It also clears
            // the flag under which computeEstimate would refuse to start.
            finishEstimate(-1);
            computeEstimate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            // Stops message delivery to this view while it is detached.
            handler.clearTarget();
        }
    }

    /**
     * For JPEG and PDF, loads that format's saved subsampling and shows the button. For any other
     * format the button is hidden, and both subsampling and the options map keep their previous
     * values.
     */
    public void setImageFormat(LBitmapCodec.ImageFormat imageFormat) {
        this.imageFormat = imageFormat;
        if (this.imageFormat == LBitmapCodec.ImageFormat.JPEG) {
            subsampling = AppSettings.getJpegSubsampling();
            applySubsampling();
            if (subsamplingButton != null) subsamplingButton.setVisibility(VISIBLE);
        } else if (this.imageFormat == LBitmapCodec.ImageFormat.PDF) {
            subsampling = AppSettings.getPdfSubsampling();
            applySubsampling();
            if (subsamplingButton != null) subsamplingButton.setVisibility(VISIBLE);
        } else if (subsamplingButton != null) {
            subsamplingButton.setVisibility(GONE);
        }
    }

    /**
     * Held weakly. When it is unset or collected, the quality popup anchors to this view instead.
     */
    public void setOverflowRootView(View view) {
        overflowRootView = new WeakReference<>(view);
    }

    public void setDefaultQuality(int quality) {

    }

    @Override
    public void onChanged() {
        // Called when the background changes, which makes the shown size stale, so it is cleared.
        resetEstimate();
    }

    /**
     * A shown or running estimate was computed for the old quality, so it is cleared.
     */
    public void setQuality(int quality) {
        this.quality = quality;
        updateQualityLabel();
        resetEstimate();
    }

    public void setSizeCalculator(SizeCalculator sizeCalculator) {
        this.sizeCalculator = sizeCalculator;
    }

    private void computeEstimate() {
        // Both guards return silently: with no calculator no estimate can be made, and a running
        // estimate is not duplicated.
        if (sizeCalculator == null) return;
        if (estimating) return;

        estimating = true;
        // The worker reports this id back. If finishEstimate bumps requestId first, the result is
        // discarded.
        final int request = ++requestId;
        // Copied on the UI thread so the worker reads a fixed quality even if the slider moves.
        // Such a move resets the estimate anyway.
        final int currentQuality = this.quality;
        frameIndex = 0;
        // Starts the spinner at once, and handleMessage keeps rescheduling it.
        handler.sendEmptyMessage(0);
        new Thread() {
            @Override
            public void run() {
                int size = -1;
                try {
                    size = sizeCalculator.calculateSize(currentQuality);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                handler.sendMessage(handler.obtainMessage(1, request, size));
            }
        }.start();
    }

    private void updateQualityLabel() {
        qualityButton.setText(qualityLabel + quality);
        // Values below 80 are drawn in the error color, so 79 is highlighted while 80 is not.
        qualityButton.setTextColor(quality < 80 ? errorColor : normalColor);
    }

    private void updateSizeLabel() {
        if (sizeButton == null) return;
        // An unknown size shows the label followed by a question mark. A known size replaces the
        // whole text with the formatted byte count, without the label.
        if (estimatedSize < 0) {
            sizeButton.setText(sizeLabel + "?");
        } else {
            sizeButton.setText(new SizeFormatter(getContext()).formatBytes(estimatedSize, true));
        }
    }

    private void applySubsampling() {
        if (subsamplingButton != null) {
            final Context context = getContext();
            // The three reduced-chroma modes get an error-tinted icon, while 444 and any other
            // value use the theme tint.
            if (subsampling == 422 || subsampling == 420 || subsampling == 411) {
                subsamplingButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_chroma_subsampling, ColorStateList.valueOf(LocaleManager.getDialogStyleFromAttr(context, R.attr.colorError))));
            } else {
                subsamplingButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_chroma_subsampling));
            }
            // Only reached when the subsampling button exists, so without the button the options
            // map never receives the value.
            if (this.options != null)this.options.put("subsampling", subsampling);
        }
    }

    private void showQualityDialog(final Context context) {
        final OverflowPopup popup = new OverflowPopup(context);
        final int padding = LocaleManager.dpToPx(context, 6);
        final int maxSeekWidth = LocaleManager.dpToPx(context, 120);
        final LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setPadding(padding, padding, padding, padding);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The popup is at least as wide as its anchor, which falls back to this view when no root
        // is set or the root was collected.
        View overflowrootview = overflowRootView != null ? overflowRootView.get() : null;
        if (overflowrootview == null) {
            overflowrootview = this;
        }
        rowLayout.setMinimumWidth(overflowrootview.getWidth());

        final LSlider slider = new LSlider(context);
        slider.setRange(30, 100);
        slider.setProgress(quality);
        slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider slider) {}
            @Override
            public void onProgressChanged(LSlider slider, int value, boolean fromUser) {
                // Changes apply on every slider move with no confirm step, and each move clears
                // the estimate.
                quality = value;
                updateQualityLabel();
                resetEstimate();
            }

            @Override
            public String formatValue(int position) {
                return null;
            }

            @Override
            public void onStopTrackingTouch(LSlider slider) {}
        });

        // Wraps the slider with increment and decrement controls, capped at 120 dp wide.
        LRangeButton seekButton = new LRangeButton(slider, context);
        seekButton.setIncDecAlwaysVisible(true);
        seekButton.setMaxWidth(maxSeekWidth);
        rowLayout.addView(seekButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        rowLayout.addView(slider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

        popup.setContentView(rowLayout);
        popup.showAbove(overflowrootview);
    }

    private void showSubsamplingDialog(final Context context) {
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));

        ArrayList<MessageDialog.ChoiceItem> items = new ArrayList<>();
        items.add(new MessageDialog.ChoiceItem("4:4:4", LocaleManager.getString2(context, 200)));
        items.add(new MessageDialog.ChoiceItem("4:2:2", LocaleManager.getString2(context, 201)));
        items.add(new MessageDialog.ChoiceItem("4:2:0", LocaleManager.getString2(context, 202)));
        items.add(new MessageDialog.ChoiceItem("4:1:1", LocaleManager.getString2(context, 203)));

        // Maps the stored code to its list position. An unknown code selects 4:4:4 in the list but
        // stays in selectedSs until another item is chosen.
        final int selectedIndex =
                subsampling == 422 ? 1 :
                        subsampling == 420 ? 2 :
                                subsampling == 411 ? 3 : 0;

        // holds the choice until the dialog is confirmed
        final int[] selectedSs = {subsampling};
        dialog.setListOptions(0, 1L, items, selectedIndex);
        dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(MessageDialog dialog, int position) {
                // Positions follow the item order above, so position 2 maps to 420.
                if (position == 1) selectedSs[0] = 422;
                else if (position == 2) selectedSs[0] = 420;
                else if (position == 3) selectedSs[0] = 411;
                else selectedSs[0] = 444;
            }
        });

        final SeparatedButtonBar sepButtonBar = new SeparatedButtonBar(context);
        sepButtonBar.addButton(LocaleManager.getString2(context, 199), R.drawable.ic_help, new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.openFaq(context, "chroma-subsampling");
            }
        });
        dialog.setContentView(sepButtonBar, true);
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                dialog.dismiss();
                // Only button 0 applies the choice, and the other button just dismisses.
                if (button == 0) {
                    // Choosing the current mode again saves nothing and keeps the estimate.
                    if (selectedSs[0] != subsampling) {
                        subsampling = selectedSs[0];
                        // Persists per format, so JPEG and PDF remember separate choices.
                        if (imageFormat == LBitmapCodec.ImageFormat.JPEG)
                            AppSettings.setJpegSubsampling(subsampling);
                        else if (imageFormat == LBitmapCodec.ImageFormat.PDF)
                            AppSettings.setPdfSubsampling(subsampling);
                        applySubsampling();
                        resetEstimate();
                    }
                }
            }
        });
        dialog.show();
    }


    private void resetEstimate() {
        // Cancelling a running estimate also sets estimatedSize to -1 through finishEstimate. When
        // nothing is shown or running, the label is left alone.
        if (estimating) {
            finishEstimate(-1);
        } else if (estimatedSize >= 0) {
            estimatedSize = -1;
            updateSizeLabel();
        }
    }

    private void finishEstimate(int size) {
        // Makes repeat calls no-ops, so only the first finish or cancel of an estimate takes
        // effect.
        if (!estimating) return;
        estimating = false;
        // Invalidates the id the running worker will report, so handleMessage drops its message.
        requestId++;
        estimatedSize = size;
        // Drops the pending spinner tick. Even if one were delivered, the cleared flag would stop
        // it from drawing.
        handler.removeMessages(0);
        updateSizeLabel();
    }
}
