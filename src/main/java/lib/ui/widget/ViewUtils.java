/*
 * Static helpers for the UI layer. They build views with shared styling and right-to-left aware
 * gravity, turn HTML links into clickable text, read numbers from edit fields with fallbacks,
 * handle selection, the keyboard and the clipboard, and measure positions and insets against the
 * activity window. A few helpers build on others: toClickableLinks uses replaceUrlSpan, several
 * text-view factories go through applyRtlGravity, and getLocationInWindowRoot and
 * getNavigationBarInset both find the activity's decor view through findActivityDecorView.
 * RepeatTouchListener is the one part that keeps state: a Handler loop that starts on touch down
 * and stops on up or cancel. Many helpers catch exceptions and return a fallback or do nothing
 * instead of throwing.
 */
package lib.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;

import app.log.LogHelper;
import app.res.LocaleManager;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

/**
 * A collection of generic utility functions related to View and UI.
 */
public class ViewUtils {

    /**
     * Callback for URL click events in HTML-text views.
     */
    public interface UrlClickListener {
        /**
         * Invoked when a link has been clicked.
         *
         * @param url The url specified in link's href.
         */
        void onUrlClick(String url);
    }

    /**
     * Puts a ClickableSpan on the same range with the same flags and then removes the URLSpan. The
     * link keeps its place in the text, but a click calls urlClick with the span's URL instead of
     * the default URLSpan action of opening it.
     */
    static private void replaceUrlSpan(SpannableStringBuilder text, final URLSpan span, final UrlClickListener urlClick) {

        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        int flags = text.getSpanFlags(span);

        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View view) {
                urlClick.onUrlClick(span.getURL());
            }
        };

        text.setSpan(clickableSpan, start, end, flags);
        text.removeSpan(span);
    }

    /**
     * Converts HTML-text to a spannable text with {@link ClickableSpan}. Use
     * {@link #setClickableText(TextView, String, UrlClickListener)} to also enable link traversing.
     *
     * @param htmlText HTML-formatted text.
     * @param listener Callback invoked when a url is clicked,
     * @return A spannable string.
     */
    public static CharSequence toClickableLinks(String htmlText, UrlClickListener listener) {

        final CharSequence text = LocaleManager.fromHtml(htmlText);

        SpannableStringBuilder spanText = new SpannableStringBuilder(text);
        // Collects spans over the whole text; with no links the array is empty and the text comes
        // back as an unchanged SpannableStringBuilder copy.
        URLSpan[] urls = spanText.getSpans(0, text.length(), URLSpan.class);

        // getSpans returned an array snapshot, so replacing spans inside the loop does not disturb
        // the iteration.
        for (URLSpan span : urls) {
            replaceUrlSpan(spanText, span, listener);
        }

        return spanText;
    }

    /**
     * Shows formatted HTML text, with clickable links.
     */
    public static void setClickableText(TextView view, String html, UrlClickListener item) {
        view.setText(toClickableLinks(html, item));
        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the links
        // are shown but do not respond.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Hacks the {@link EditText} for the problem it creates in a nested scroll context. This hack
     * fixes {@link ScrollView} problem by disabling touch interception by the ancestors.
     */
    public static void enableNestedScrollTouch(EditText editText, ScrollView scroller) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every touch asks the parent chain not to intercept, so the edit text can scroll
                // its own content; the request is released on ACTION_UP. Returning false still
                // lets the EditText handle the event normally.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
    }

    /**
     * Parses integer string from an editText, or returns a default value on failure.
     */
    public static int parseIntOrDefault(EditText editText, int defValue) {
        // Surrounding whitespace is trimmed. Any exception returns defValue, including empty text,
        // "4.2" and overflow such as "3000000000".
        int result = defValue;
        try {
            result = Integer.parseInt(editText.getText().toString().trim());
        }
        catch (Exception e) {
            // just ignore
        }
        return result;
    }

    /**
     * Parses long string from an editText, or returns a default value on failure.
     */
    public static long parseLongOrDefault(EditText editText, long defValue) {
        // Same rules as parseIntOrDefault over the long range; e.g. " 42 " gives 42 and "4.2"
        // gives defValue.
        long result = defValue;
        try {
            result = Long.parseLong(editText.getText().toString().trim());
        }
        catch (Exception e) {
            // just ignore
        }
        return result;
    }

    /**
     * Parses float string from an editText, or returns a default value on failure.
     */
    public static float parseFloatOrDefault(EditText editText, float defValue) {
        // Float.parseFloat also accepts forms such as "1e3" and "NaN", and an overflow such as
        // "1e50" gives Infinity rather than failing, so only text that cannot be parsed falls back
        // to defValue.
        float result = defValue;
        try {
            result = Float.parseFloat(editText.getText().toString().trim());
        }
        catch (Exception e) {
            // just ignore
        }
        return result;
    }

    /**
     * Sets the selection position in an {@link AbsListView}, using a post() callback.
     */
    public static void selectPositionPosted(final AbsListView view, final int position) {
        // Deferred with post so that it runs after the current UI work, once any pending layout
        // has had a chance to run.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setSelection(position);
            }
        });
    }

    /**
     * Scrolls the container to specified position. If {@code smooth} is set, the scroll is posted
     * and the position is centered in the visible range.
     */
    public static void scrollToPositionCentered(final RecyclerView view, final int position, boolean smooth) {
        // In both branches the jump uses scrollToPositionWithOffset without animation; the smooth
        // branch only defers the jump and centres the target. Only a LinearLayoutManager is
        // handled, and any other layout manager leaves the view unscrolled.
        if (smooth) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.LayoutManager lm = view.getLayoutManager();
                    if (lm instanceof LinearLayoutManager) {
                        LinearLayoutManager llm = (LinearLayoutManager) lm;
                        // Half of the visible span is subtracted so the target lands near the
                        // middle: with items 10 to 20 visible, halfSize is 5 and position 40 puts
                        // item 35 at the top. With nothing visible both find calls return
                        // NO_POSITION, the difference is 0, and the result is clamped at 0.
                        int halfSize = Math.max((llm.findLastVisibleItemPosition() - llm.findFirstVisibleItemPosition()) / 2, 0);
                        llm.scrollToPositionWithOffset(Math.max(position - halfSize, 0), 0);
                    }
                }
            });
        }
        else {
            RecyclerView.LayoutManager lm = view.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) lm;
                llm.scrollToPositionWithOffset(position, 0);
            }
        }
    }

    /**
     * Attempts to move the caret to the end of text.
     */
    public static void moveCursorToEnd(EditText editText) {
        try {
            // The length is a character index one past the last character, which puts the caret at
            // the end; any exception is ignored.
            editText.setSelection(editText.length());
        }
        catch (Exception e) {
            // just ignore
        }
    }

    /**
     * Attempts to move the caret to the end of text, using a simple post() callback.
     */
    public static void moveCursorToEndPosted(final EditText editText) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The length is read when the runnable runs, not when it is posted, so text
                    // set in the meantime is counted.
                    editText.setSelection(editText.length());
                }
                catch (Exception e) {
                    // just ignore
                }
            }
        });
    }

    /**
     * Hides a keyboard which is probably shown to let the user enter text into specified view.
     */
    public static void hideKeyboard(EditText view) {
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token selects the window whose input the keyboard serves; flags 0 means
            // neither HIDE_IMPLICIT_ONLY nor HIDE_NOT_ALWAYS limits the request. Failures are only
            // logged.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides a keyboard which is probably shown to let the user enter text into specified view.
     */
    public static void hideKeyboardFromView(View view) {
        try {
            // Same as hideKeyboard for any View, since only the context and the window token are
            // used.
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads plain text from clipboard.
     *
     * @param context Context.
     * @return Clipboard text, if possible.
     */
    public static String readClipboardText(Context context) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only the text of the first clip item is returned. The result is null when there is
            // no clip, when the item has no text (e.g. a URI-only clip) or when any exception
            // occurs; the description only has to be non-null.
            if (clipboard.hasPrimaryClip()) {
                ClipDescription desc = clipboard.getPrimaryClipDescription();
                ClipData data = clipboard.getPrimaryClip();
                if ((data != null) && (desc != null)) {
                    CharSequence text = data.getItemAt(0).getText();
                    if (text != null) {
                        return String.valueOf(text);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets text in clipboard.
     *
     * @param context Context.
     * @param label   Label of the data stored in the clipboard.
     * @param data    Text data to be put in clipboard.
     * @return True if the data copied successfully, false otherwise.
     */
    public static boolean copyToClipboard(Context context, String label, String data) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service gives false before any clip is built; a failure while
        // setting the clip is logged and also gives false.
        if (clipboard == null) {
            return false;
        }

        ClipData clip = ClipData.newPlainText(label, data);
        try {
            clipboard.setPrimaryClip(clip);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A touch listener which dispatches click events when user touches a view. This also supports
     * repeating click operation as long as time elapses and user does not remove his finger.
     */
    private static class RepeatTouchListener implements View.OnTouchListener {

        /**
         * new Handler() binds to the looper of the thread that creates the listener, so the repeat
         * runnable runs on that thread.
         */
        private Handler handler = new Handler();
        /**
         * Non-null only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; the repeat runnable
         * checks it to end its chain.
         */
        private View touchedView;
        private int initialDelay;
        private final int repeatInterval;
        private final View.OnClickListener clickListener;

        /**
         * Posts itself again before clicking, so clicks repeat every repeatInterval while the
         * finger stays down; once touchedView is cleared the next run stops the chain.
         */
        private Runnable repeatRunnable = new Runnable() {
            public void run() {
                if (touchedView != null) {
                    handler.postDelayed(this, repeatInterval);
                    clickListener.onClick(touchedView);
                }
            }
        };

        /**
         * Ctor.
         *
         * @param initialDelay   Delay before dispatching repeat actions (millis).
         * @param repeatInterval Time interval between repeat actions (millis).
         * @param listener       Listener to dispatch clicks on.
         */
        public RepeatTouchListener(int initialDelay, int repeatInterval, View.OnClickListener listener) {
            // A null listener and negative delays are rejected; zero is allowed, and a zero
            // repeatInterval makes the runnable post itself again with no delay.
            if (listener == null) {
                throw new IllegalArgumentException("null runnable");
            }
            if ((initialDelay < 0) || (repeatInterval < 0)) {
                throw new IllegalArgumentException("negative interval");
            }

            this.initialDelay = initialDelay;
            this.repeatInterval = repeatInterval;
            this.clickListener = listener;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // ACTION_DOWN clicks at once, and repeats start after initialDelay. With the 500 and
            // 100 ms used by setRepeatClickListener, holding for 950 ms gives clicks at about 0,
            // 500, 600, 700, 800 and 900 ms, 6 in all.
            switch (event.getActionMasked() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Any repeat already posted is removed first, so a new press never runs two
                    // chains.
                    handler.removeCallbacks(repeatRunnable);
                    handler.postDelayed(repeatRunnable, initialDelay);
                    touchedView = view;
                    touchedView.setPressed(true);
                    clickListener.onClick(view);
                    // Returning true consumes the gesture, so the view's own press tracking does
                    // not run; the pressed state is therefore set and cleared by hand.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(repeatRunnable);
                    if (touchedView != null) {
                        touchedView.setPressed(false);
                        touchedView = null;
                    }
                    return true;
            }
            // Other actions such as ACTION_MOVE are not consumed.
            return false;
        }
    }

    /**
     * Sets a repeatable click listener to specified view.
     *
     * @param view     View to set listener to.
     * @param listener Listener to set.
     */
    public static void setRepeatClickListener(View view, android.view.View.OnClickListener listener) {
        // Replaces any touch listener the view already has; the view clicks once on touch, again
        // after 500 ms, then every 100 ms.
        view.setOnTouchListener(new RepeatTouchListener(500, 100, listener));
    }

    public static TextInputLayout newTextInputLayout(Context context) {
        return new TextInputLayout(context);
    }

    public static com.google.android.material.textfield.TextInputEditText newTextInputEditText(Context context) {
        return new LTextInputEditText(context);
    }

    static public void setFullscreen(Context context, Dialog dialog) {
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static androidx.appcompat.widget.AppCompatTextView newStartAlignedTextView(Context context) {
        androidx.appcompat.widget.AppCompatTextView view = new androidx.appcompat.widget.AppCompatTextView(context);
        // The view's existing gravity bits are kept and START is added; applyRtlGravity then turns
        // START into LEFT or RIGHT.
        applyRtlGravity(view, view.getGravity() | Gravity.START);
        return view;
    }

    public static androidx.appcompat.widget.AppCompatTextView newGravityTextView(Context context, int gravity) {
        androidx.appcompat.widget.AppCompatTextView view = new androidx.appcompat.widget.AppCompatTextView(context);
        applyRtlGravity(view, gravity);
        return view;
    }

    public static androidx.appcompat.widget.AppCompatCheckBox newStartCenteredView(Context context) {
        androidx.appcompat.widget.AppCompatCheckBox view = new androidx.appcompat.widget.AppCompatCheckBox(context);
        // Start alignment plus vertical centring, turned into an absolute side by applyRtlGravity.
        applyRtlGravity(view, view.getGravity() | Gravity.START | Gravity.CENTER_VERTICAL);
        return view;
    }

    public static androidx.appcompat.widget.AppCompatRadioButton newStartCenteredCompatView(Context context) {
        androidx.appcompat.widget.AppCompatRadioButton view = new androidx.appcompat.widget.AppCompatRadioButton(context);
        applyRtlGravity(view, view.getGravity() | Gravity.START | Gravity.CENTER_VERTICAL);
        return view;
    }

    public static androidx.appcompat.widget.AppCompatEditText newPlainCompatView(Context context) {
        return new androidx.appcompat.widget.AppCompatEditText(context);
    }

    public static androidx.appcompat.widget.AppCompatImageButton newPlainCompatViewH(Context context) {
        return new androidx.appcompat.widget.AppCompatImageButton(context);
    }

    public static androidx.appcompat.widget.AppCompatImageView newPlainCompatViewI(Context context) {
        return new androidx.appcompat.widget.AppCompatImageView(context);
    }

    public static androidx.appcompat.widget.AppCompatButton newCompatFrameView(Context context) {
        return new androidx.appcompat.widget.AppCompatButton(context);
    }

    public static ListView newListView(Context context) {
        ListView view = new ListView(context);
        styleListView(view);
        return view;
    }

    public static GridView newGridView(Context context) {
        GridView view = new GridView(context);
        styleGridView(view);
        return view;
    }

    public static HorizontalScrollView newHorizontalScrollView(Context context) {
        // The object returned is a RestoringHorizontalScrollView, typed as a HorizontalScrollView,
        // with the scroll bar size set where the API allows.
        RestoringHorizontalScrollView view = new RestoringHorizontalScrollView(context);
        setScrollBarSizeCompat(view);
        return view;
    }

    /**
     * Returns the same view so the call can be nested, e.g. addView(detachFromParent(v)). A null
     * view gives null, and a parent that is not a ViewGroup raises a ClassCastException that is
     * only logged.
     */
    static public View detachFromParent(View view) {
        if (view == null) {
            return null;
        }

        try {
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null) {
                vg.removeView(view);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    public static void forceSoftwareLayerIfAccelerated(View view) {
        // hasBackground holds whether the view is hardware accelerated; if it is, the view is
        // switched to a software layer, and the state is logged either way.
        boolean hasBackground = view.isHardwareAccelerated();
        LogHelper.info(view, "onAttachedToWindow: isHardwareAccelerated=" + hasBackground);
        if (hasBackground) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public static void setTextSizeRes(TextView view, int spSizeRes) {
        Context context = view.getContext();
        float sz = LocaleManager.getDimensionSize(context, spSizeRes);
        // The resolved size is applied in raw pixels, so setTextSize adds no further scaling.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
    }

    public static void setTextSizePx(TextView view, int pxSize) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxSize);
    }

    /**
     * Shows the text at half alpha while dimmed (e.g. a value that is not valid), full alpha
     * otherwise.
     */
    public static void setTextDimmed(TextView view, boolean dimmed) {
        view.setAlpha(dimmed ? 0.5f : 1.0f);
    }

    /**
     * Sets the typeface style (Typeface.NORMAL, BOLD, ITALIC, BOLD_ITALIC) keeping the family.
     */
    public static void setTextStyle(TextView view, int style) {
        view.setTypeface(view.getTypeface(), style);
    }

    public static void setUnderline(TextView view, boolean underline) {
        if (underline) {
            // OR sets the underline bit and AND with its complement clears it, leaving the other
            // paint flags untouched.
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else {
            view.setPaintFlags(view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    public static void setStrikeThrough(TextView view, boolean strikeThrough) {
        if (strikeThrough) {
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    public static void setTextAppearanceCompat(TextView view, int textAppearance) {
        // Before API 23 only the two-argument form with a context exists; from 23 the form without
        // a context is used, and any failure is logged.
        if (Build.VERSION.SDK_INT < 23) {
            view.setTextAppearance(view.getContext(), textAppearance);
        }
        else {
            try {
                view.setTextAppearance(textAppearance);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves a size against a measure spec: limited by AT_MOST, replaced by EXACTLY.
     */
    static public int resolveMeasuredSize(int defSize, int measureSpec) {
        // Worked values: defSize 300 gives 200 under AT_MOST 200, 300 under AT_MOST 400, 250 under
        // EXACTLY 250, and 300 under UNSPECIFIED.
        int result = defSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(defSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }

        return result;
    }

    public static void setEnabledAll(ArrayList<View> views, boolean enabled) {
        // Only the listed views change; their children are not visited.
        for (View v : views) {
            v.setEnabled(enabled);
        }
    }

    public static void setViewEnabled(View view, boolean enabled) {
        // With a null except no view matches, so the whole subtree is changed.
        setEnabledExcept(view, enabled, null);
    }

    public static void setEnabledExcept(View view, boolean enabled, View except) {
        // The excluded view and its whole subtree keep their state; the same check is made before
        // each recursive call.
        if (view == except) {
            return;
        }

        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = vg.getChildAt(i);
                if (child != except) {
                    setEnabledExcept(child, enabled, except);
                }
            }
        }
    }

    public static void setBreakStrategy(TextView view, int breakStrategy) {
        // Only the three known strategies are applied, and only on API 23 and above; any other
        // value, or an older device, leaves the view unchanged.
        if (Build.VERSION.SDK_INT >= 23) {
            if (breakStrategy == android.text.Layout.BREAK_STRATEGY_SIMPLE) {
                view.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);
            }
            else if (breakStrategy == android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY) {
                view.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
            }
            else if (breakStrategy == android.text.Layout.BREAK_STRATEGY_BALANCED) {
                view.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_BALANCED);
            }
        }
    }

    public static int getMinimumButtonHeight(Context context) {
        int defInHeight = 0;
        try {
            // Reads minHeight from the LWidget_Button style; index 0 matches the single attribute
            // requested, and 0 is the fallback. The result is at least 40 dp as converted by
            // LocaleManager, so a style value of 36 dp gives the 40 dp value.
            TypedArray a = context.getTheme().obtainStyledAttributes(R.style.LWidget_Button, new int[]{
                    android.R.attr.minHeight,
            });
            int size = a.getDimensionPixelSize(0, 0);
            a.recycle();
            defInHeight = size;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return Math.max(defInHeight, LocaleManager.dpToPx(context, 40));
    }

    public static int getMinimumButtonWidth(Context context) {
        int defInWidth = 0;
        try {
            // Same lookup for minWidth, with the same 40 dp minimum.
            TypedArray a = context.getTheme().obtainStyledAttributes(R.style.LWidget_Button, new int[]{
                    android.R.attr.minWidth,
            });
            int size = a.getDimensionPixelSize(0, 0);
            a.recycle();
            defInWidth = size;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return Math.max(defInWidth, LocaleManager.dpToPx(context, 40));
    }

    public static void styleGridView(GridView lv) {
        // An empty StateListDrawable draws nothing for any state, so pressed or selected cells
        // show no highlight; a cache colour hint of 0 is transparent.
        StateListDrawable selector = new StateListDrawable();
        lv.setSelector(selector);

        lv.setCacheColorHint(0);
    }

    private static void styleListView(ListView lv) {
        // disable the default click selector drawable
        StateListDrawable selector = new StateListDrawable();
        lv.setSelector(selector);

        Context context = lv.getContext();
        // A transparent divider of zero height makes the items touch; CHOICE_MODE_NONE keeps items
        // from staying checked.
        ColorDrawable cd = new ColorDrawable(LocaleManager.getColorCompat(context, android.R.color.transparent));
        lv.setDivider(cd);
        lv.setDividerHeight(0);

        lv.setCacheColorHint(0);

        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    public static void setScrollBarSizeCompat(HorizontalScrollView hs) {
        // setScrollBarSize exists only from API 29; older versions keep the default size.
        if (Build.VERSION.SDK_INT >= 29) {
            // smaller scroll bar size
            hs.setScrollBarSize(LocaleManager.dpToPx(hs.getContext(), 4));
        }
    }

    public static void styleRecyclerView(RecyclerView rv) {
        // Same API 29 guard as setScrollBarSizeCompat, for a RecyclerView.
        if (Build.VERSION.SDK_INT >= 29) {
            // smaller scroll bar size
            rv.setScrollBarSize(LocaleManager.dpToPx(rv.getContext(), 4));
        }
    }

    /**
     * Copies the hardware acceleration flag of the activity window to the dialog window.
     */
    public static void applyDialogHardwareFlag(Context context, Dialog dialog) {
        // Acts only when the context is an Activity whose window has FLAG_HARDWARE_ACCELERATED;
        // otherwise the dialog window is left alone. Passing the flag as both value and mask sets
        // just that bit.
        if ((context instanceof Activity) && (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * Converts relative horizontal gravity to absolute left/right, mirrored for right-to-left layouts.
     */
    public static void applyRtlGravity(TextView view, int gravity) {
        // Worked: in a right-to-left layout START | CENTER_VERTICAL becomes RIGHT |
        // CENTER_VERTICAL, and in a left-to-right layout it becomes LEFT | CENTER_VERTICAL; the
        // vertical bits pass through untouched.
        boolean isRtl = LocaleManager.isRtlLayout(view.getContext());

        int result = 0;
        // START and END each contain the relative flag plus the LEFT or RIGHT bits, so this mask
        // strips every horizontal bit, and each branch then adds back one absolute side.
        int mask = ~(Gravity.START | Gravity.END);

        if (isRtl) {
            if ((gravity & Gravity.START) == Gravity.START) {
                result = (gravity & mask) | Gravity.RIGHT;
            }
            else if ((gravity & Gravity.END) == Gravity.END) {
                result = (gravity & mask) | Gravity.LEFT;
            }
            else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0) {
                // An explicit LEFT, RIGHT or CENTER_HORIZONTAL is kept as given, not mirrored;
                // e.g. the CENTER_HORIZONTAL of the time picker captions stays centred.
                result = (gravity & mask) | (gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
            }
            else {
                // Gravity with no horizontal bits defaults to the start side, which is RIGHT here
                // and LEFT in the left-to-right branch.
                result = (gravity & mask) | Gravity.RIGHT;
            }
        }
        else {
            if ((gravity & Gravity.START) == Gravity.START) {
                // In left-to-right layouts START maps to LEFT and END to RIGHT.
                result = (gravity & mask) | Gravity.LEFT;
            }
            else if ((gravity & Gravity.END) == Gravity.END) {
                result = (gravity & mask) | Gravity.RIGHT;
            }
            else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0) {
                result = (gravity & mask) | (gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
            }
            else {
                result = (gravity & mask) | Gravity.LEFT;
            }
        }

        view.setGravity(result);
    }

    public static int getDefaultSpacing(Context context) {
        // Returns 14 sp converted to pixels by LocaleManager; PickerDialogs uses it as the caption
        // text size.
        return LocaleManager.spToPx(context, 14);
    }

    public static TextView newCaptionTextView(Context context) {
        androidx.appcompat.widget.AppCompatTextView hintTextView = new androidx.appcompat.widget.AppCompatTextView(context);

        setTextAppearanceCompat(hintTextView, R.style.TextAppearance_AppCompat_Caption);
        // The text colour comes from the theme's textColorHint attribute, resolved through
        // LocaleManager.
        hintTextView.setTextColor(LocaleManager.getDialogStyleFromAttr(context, android.R.attr.textColorHint));

        // 4 dp on the left and right, none on top, and half of it at the bottom by integer
        // division, e.g. 9 px gives 4.
        int padH = LocaleManager.dpToPx(context, 4);
        // apply paddings
        hintTextView.setPadding(padH, 0, padH, padH / 2);
        return hintTextView;
    }

    public static RecyclerView newHorizontalRecyclerView(Context context) {
        LayoutInflater inf = LayoutInflater.from(context);
        // Inflated without a parent, so layout params come from the caller's addView.
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        RecyclerView rv = (RecyclerView) inf.inflate(R.layout.recycler_horizontal, null, false);
        rv.setHasFixedSize(true);
        styleRecyclerView(rv);
        return rv;
    }

    public static RecyclerView newVerticalRecyclerView(Context context) {
        LayoutInflater inf = LayoutInflater.from(context);
        // Same inflation as the horizontal version, but with no scroll bar sizing.
        RecyclerView rv = (RecyclerView) inf.inflate(R.layout.recycler_vertical, null, false);
        rv.setHasFixedSize(true);
        return rv;
    }

    public static RecyclerView newFastScrollRecyclerView(Context context) {
        LayoutInflater inf = LayoutInflater.from(context);
        // The root of the layout must be a FastScrollRecyclerView, or this cast fails. The thumb
        // colours come from theme control attributes and the track gets a fixed ARGB value.
        FastScrollRecyclerView rv = (FastScrollRecyclerView) inf.inflate(R.layout.recycler_fastscroll, null, false);
        rv.setHasFixedSize(true);
        rv.setThumbColor(LocaleManager.getDialogStyleFromAttr(context, R.attr.colorControlActivated));
        rv.setThumbInactiveColor(LocaleManager.getDialogStyleFromAttr(context, R.attr.colorControlNormal));
        rv.setTrackColor(0x39FFFFFF);
        return rv;
    }

    static private View findActivityDecorView(Context context) {
        try {
            // Unwraps ContextWrapper layers until it finds an Activity, e.g. a ContextThemeWrapper
            // around an activity. A context that leads to no Activity gives null, and so does any
            // exception.
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    Activity a = (Activity)context;
                    View decorView = a.getWindow().getDecorView();
                    return decorView;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Gets the location of the view relative to the activity content area, excluding the system
     * window insets.
     */
    static public boolean getLocationInWindowRoot(View target, int[] outLocation) {
        // outLocation must hold at least two ints; it first receives the decor position and is
        // then overwritten with the result. Worked: decor at screen (0, 0) with a 24 px top inset
        // and the target at (16, 124) gives (16, 100).
        View decorView = findActivityDecorView(target.getContext());
        if (decorView == null) {
            LogHelper.error(ViewUtils.class, "Cannot find main app view from view: " + target);
            return false;
        }

        decorView.getLocationOnScreen(outLocation);
        int decorShiftX = outLocation[0];
        int decorShiftY = outLocation[1];

        // When getRootWindowInsets returns null, only the decor's screen offset is removed.
        WindowInsets insets = decorView.getRootWindowInsets();
        if (insets != null) {
            decorShiftX += insets.getSystemWindowInsetLeft();
            decorShiftY += insets.getSystemWindowInsetTop();
        }
        target.getLocationOnScreen(outLocation);
        outLocation[0] -= decorShiftX;
        outLocation[1] -= decorShiftY;

        return true;
    }

    /**
     * Returns how much the bottom gesture inset exceeds the bottom system window inset.
     */
    public static int getNavigationBarInset(Context context) {
        int gestureInset = 0;
        // Before API 29 there is no gesture inset API, so 0 is returned. Worked: a gesture bottom
        // of 48 with a system bottom of 0 gives 48, while 48 and 48 give 0, as does any case where
        // the system inset is larger.
        if (Build.VERSION.SDK_INT >= 29) {
            View decorView = findActivityDecorView(context);
            if (decorView == null) {
                LogHelper.error(ViewUtils.class, "Cannot find main app view from context: " + context);
                return 0;
            }

            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets == null) {
                return 0;
            }

            int systemBottom = windowInsets.getSystemWindowInsetBottom();
            gestureInset = windowInsets.getMandatorySystemGestureInsets().bottom;
            LogHelper.info(ViewUtils.class, "systemInsetBottom=" + systemBottom + ",gestureInsetBottom=" + gestureInset);
            if (gestureInset > systemBottom) {
                return gestureInset - systemBottom;
            }
        }

        return 0;
    }
}
