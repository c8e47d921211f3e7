/*
 * Shows one of two detail sections, chosen by the launching intent's action: a WebView with a
 * changelog page, or a scrolling list of languages and their contributors. LanguageAdapter feeds
 * the list. It filters and rotates the registry entries so the current language sits mid-list,
 * alternates between each entry's name and translatedName on a five-second timer, and binds
 * clickable contributor links. A custom GridLayoutManager scrolls to the current language once,
 * after the first layout. updateColumnCount picks one or two columns and the name style from the
 * screen width, both at creation and on every metrics change.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdBannerView;
import app.activity.imageoptions.AppLinks;
import app.filesaver.WeakHandler;
import app.res.LocaleManager;
import app.res.LocaleRegistry;
import app.storage.DisplayUtil;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.Locale;

import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

public class AboutDetailActivity extends BaseActivity {
    /**
     * Set in onCreate. updateColumnCount uses it to act only for the translators section.
     */
    private String section;
    private AdBannerView adBar;

    /**
     * gridManager and languageAdapter stay null in the changelog section; updateColumnCount
     * returns early there before touching them.
     */
    private GridLayoutManager gridManager;
    private LanguageAdapter languageAdapter;

    /**
     * Adapter over a fixed list of LanguageItem objects built once in the constructor. Its only
     * changing display state is the two show flags, and each change rebinds every row through
     * notifyDataSetChanged.
     */
    private static class LanguageAdapter extends TouchAwareAdapter<LanguageAdapter.LanguageViewHolder> implements WeakHandler.MessageCallback {
        private final WeakHandler handler = new WeakHandler(this);
        private final int textSize;
        private final int selectedTextSize;
        /**
         * maxLines is the largest line count of any item, at least 1, and sets the number of
         * stacked rows in view type 1.
         */
        private final int maxLines;
        private final int padding;

        /**
         * showTranslatedName flips every five seconds through handleMessage; showNativeName
         * follows the screen width through setShowNative.
         */
        private boolean showTranslatedName = true;
        private boolean showNativeName = true;

        private final LinearLayout.LayoutParams cellParams;
        private final ColorStateList textColor;
        private final ArrayList<LanguageItem> items = new ArrayList<>();

        public LanguageAdapter(final Context context, int padding){
            ArrayList<LocaleRegistry.Entry> entries = new ArrayList<>();
            String currentLang = LocaleManager.getLanguage(context).toLowerCase(Locale.US);
            for(LocaleRegistry.Entry entry : LocaleRegistry.getEntries()){
                String lang = entry.tag.toLowerCase(Locale.US);
                // Hidden entries are dropped unless they match the current language, compared
                // case-insensitively, so the current language stays in the list whenever the
                // registry has it.
                if(!entry.hidden || lang.equals(currentLang)){
                    entries.add(entry);
                }
            }
            int count = entries.size();

            // limit is the middle index; offset is the index of the current language, or -1 when
            // it is absent.
            int limit = count / 2;
            int offset = -1;
            for(int i=0;i<count;i++){
                LocaleRegistry.Entry entry = entries.get(i);

                String lang = entry.tag.toLowerCase(Locale.US);
                if(lang.equals(currentLang)){
                    offset = i;
                    break;
                }
            }
            int maxLines = 1;
            for(int i=0;i<count;i++){
                boolean selected = false;

                // The current language goes to the middle of the list
                LocaleRegistry.Entry entry;
                if(offset >= 0){
                    // Rotates the list by offset - limit, adding count to keep the dividend
                    // non-negative. With count 5, limit 2 and offset 0, i = 0 reads entry 3 and i
                    // = 2 reads entry 0, which is the selected one.
                    entry = entries.get((offset - limit + i + count) % count);
                    selected = (i == limit);
                }else{
                    // Without a current language, the registry order is kept and no item is
                    // selected.
                    entry = entries.get(i);
                }

                // Hidden entries pass null contributors, which LanguageItem turns into a single
                // contact line.
                LanguageItem item = new LanguageItem(entry.name, entry.translatedName, entry.hidden ? null : entry.contributors, selected);

                int size = item.lines.length;
                if(size > maxLines){
                    maxLines = size;
                }

                items.add(item);
            }
            this.maxLines = maxLines;
            this.padding = padding;
            this.textSize = LocaleManager.getDimensionSize(context, R.dimen.base_text_size);
            // Selected text is 20% larger, rounded, so 20px becomes 24px.
            this.selectedTextSize = Math.round(this.textSize * 1.2f);
            this.textColor = LocaleManager.getTintColorFromAttr(context, R.attr.myListTextColor);
            // Width 0 with weight 1 gives the name column and the line column equal halves of each
            // row.
            this.cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            this.clickListener2 = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if(tag instanceof String){
                        String url = (String)tag;

                        AppLinks.openUrl(context, url);
                    }
                }
            };
            // Starts the timer that handleMessage keeps re-arming; the first toggle comes five
            // seconds after construction.
            handler.sendEmptyMessageDelayed(0, 5000);
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            TextView nameTextView = ViewUtils.newGravityTextView(context, Gravity.END);
            nameTextView.setPadding(padding, padding, padding, padding);
            nameTextView.setTextColor(textColor);
            nameTextView.setSingleLine(true);

            // Type 0 is one row holding a name and a line. Type 1 stacks maxLines rows, and each
            // extra row starts with a Space so the lines stay in the right-hand column. Unknown
            // types fall through to type 0.
            switch(viewType){
                default:
                case 0: {
                    LinearLayout itemLayout = new LinearLayout(context);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);

                    itemLayout.addView(nameTextView, cellParams);

                    TextView lineTextView = ViewUtils.newGravityTextView(context, Gravity.START);
                    lineTextView.setPadding(padding, padding, padding, padding);
                    lineTextView.setTextColor(textColor);
                    lineTextView.setSingleLine(true);
                    itemLayout.addView(lineTextView, cellParams);

                    // For type 0 the row itself is the single line layout. That way child 1 is the
                    // line view in both types, as onBindViewHolder expects.
                    LanguageViewHolder holder = new LanguageViewHolder(itemLayout, nameTextView, new LinearLayout[]{
                        itemLayout
                    });
                    bindListeners(holder, false, false, null);
                    return holder;
                }

                case 1: {
                    LinearLayout itemLayout = new LinearLayout(context);
                    itemLayout.setOrientation(LinearLayout.VERTICAL);

                    LinearLayout[] lines = new LinearLayout[maxLines];
                    for(int i=0;i<maxLines;i++){
                        LinearLayout tmp = new LinearLayout(context);
                        tmp.setOrientation(LinearLayout.HORIZONTAL);
                        itemLayout.addView(tmp);
                        lines[i] = tmp;

                        if(i == 0){
                            tmp.addView(nameTextView, cellParams);
                        }else{
                            tmp.addView(new Space(context), cellParams);
                        }

                        TextView lineTextView = ViewUtils.newGravityTextView(context, Gravity.START);
                        lineTextView.setPadding(padding, padding, padding, padding);
                        lineTextView.setTextColor(textColor);
                        lineTextView.setSingleLine(true);
                        tmp.addView(lineTextView, cellParams);
                    }

                    LanguageViewHolder holder = new LanguageViewHolder(itemLayout, nameTextView, lines);
                    bindListeners(holder, false, false, null);
                    return holder;
                }
            }
        }

        @Override
        public void onBindViewHolder(LanguageViewHolder holder, int position) {
            LanguageItem item = items.get(position);

            int size;
            // The enlarged size applies only to the selected item, and only while native names are
            // shown, which setShowNative enables at 400dp or more per column.
            if(item.selected && showNativeName){
                size = selectedTextSize;
            }else{
                size = textSize;
            }

            // Which name shows depends on the timer-driven flag, so the name text alternates every
            // five seconds.
            holder.nameView.setText(showTranslatedName ? item.translatedName : item.name);
            holder.nameView.setSelected(item.selected);
            ViewUtils.setTextSizePx(holder.nameView, size);

            LinearLayout[] lines = holder.lineViews;
            for(int i=0;i<lines.length;i++){
                LinearLayout lineLayout = lines[i];

                // Type-1 holders have maxLines rows, and rows past this item's line count are
                // hidden. Visibility is set in both directions because holders are reused.
                if(i >= item.lines.length){
                    lineLayout.setVisibility(View.GONE);
                    continue;
                }else{
                    lineLayout.setVisibility(View.VISIBLE);
                }

                TextView lineTextView = (TextView)lineLayout.getChildAt(1);
                lineTextView.setText(item.lines[i]);
                lineTextView.setSelected(item.selected);
                ViewUtils.setTextSizePx(lineTextView, size);

                String link = item.links[i];
                // Both branches reset underline, background, tag and listener, so a recycled view
                // never keeps the previous item's link. The click tag is the link without its '@'
                // marker, so '@x' is tagged 'x'.
                if(link!=null && link.length()>0){
                    // A leading "@" marks a link shown without underline
                    if(link.startsWith("@")){
                        ViewUtils.setUnderline(lineTextView, false);
                        link = link.substring(1);
                    }else{
                        ViewUtils.setUnderline(lineTextView, true);
                    }
                    lineTextView.setBackgroundResource(R.drawable.widget_item_bg);
                    lineTextView.setTag(link);
                    lineTextView.setOnClickListener(clickListener2);
                }else{
                    ViewUtils.setUnderline(lineTextView, false);
                    lineTextView.setBackgroundResource(0);
                    lineTextView.setTag(null);
                    lineTextView.setOnClickListener(null);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            LanguageItem item = items.get(position);
            // Items with zero or one line use the single-row layout.
            return item.lines.length <= 1 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns the first selected index, or -1 when the current language was not in the list;
         * the layout manager uses it for the first scroll.
         */
        public int findSelectedPosition(){
            int count = items.size();

            for(int i=0;i<count;i++){
                LanguageItem item = items.get(i);

                if(item.selected){
                    return i;
                }
            }

            return -1;
        }

        @Override
        public void handleMessage(WeakHandler source, Message msg) {
            // Reposts before toggling, so the five-second cycle keeps going as long as messages
            // arrive.
            if(source == handler){
                handler.sendEmptyMessageDelayed(0, 5000);

                showTranslatedName = !showTranslatedName;
                notifyDataSetChanged();
            }
        }

        public void setShowNative(boolean showNativeName){
            // Rebinds only on an actual change, because updateColumnCount calls this on every metrics
            // update.
            if(showNativeName != this.showNativeName){
                this.showNativeName = showNativeName;

                notifyDataSetChanged();
            }
        }

        /**
         * Opens the URL stored in the tapped line view's tag; views without a String tag are
         * ignored.
         */
        private final OnClickListener clickListener2;

        /**
         * Holds one entry's two names, parallel lines and links arrays, and whether the entry is
         * the current language.
         */
        private static class LanguageItem {
            String name;
            String translatedName;
            String[] lines;
            String[] links;
            boolean selected;

            public LanguageItem(String name, String translatedName, String lines, boolean selected){
                this.name = name;
                this.translatedName = translatedName;
                if(lines == null){
                    this.lines = new String[]{
                        "(Contact Us)",
                    };
                    this.links = new String[]{
                        "https://www.vendor.example/photoeditor/translation/email.html",
                    };
                }else{
                    // Contributors are tab-separated entries, each made of text and an optional
                    // '|' link. "A|@b<tab>C" gives lines A and C with links "@b" and "".
                    String[] parts = lines.split("\t");

                    // ptr advances only for kept parts, so a part that splits to nothing leaves no
                    // gap before the later entries.
                    int ptr = 0;
                    this.lines = new String[parts.length];
                    this.links = new String[parts.length];
                    for (String part : parts) {
                        String[] values = TextUtils.split(part, "\\|");
                        if (values.length < 1) {
                            continue;
                        }

                        this.lines[ptr] = values[0];

                        /** Translation Link ? */
                        if (values.length >= 2) {
                            this.links[ptr] = values[1];
                        } else {
                            this.links[ptr] = "";
                        }

                        ptr++;
                    }
                }
                this.selected = selected;
            }
        }

        public static class LanguageViewHolder extends ItemViewHolder {
            public final TextView nameView;
            public final LinearLayout[] lineViews;

            public LanguageViewHolder(View view, TextView nameTextView, LinearLayout[] lineViews) {
                super(view);

                this.nameView = nameTextView;
                this.lineViews = lineViews;
            }
        }
    }

    /**
     * Counts taps on the invitation text and is never reset. Only the fifth tap, not any later
     * one, runs the language check.
     */
    private int emailTapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout progressLayout = createBaseLayout();

        View contentLayout;
        // Any action other than "translators", including no action, gives the changelog. section
        // is set before building because buildTranslatorsView ends by calling updateColumnCount,
        // which checks it.
        if("translators".equals(getIntent().getAction())){
            this.section = "translators";

            setTitleText(LocaleManager.getString2(this, 703));
            contentLayout = buildTranslatorsView();
        }else{
            this.section = "changelog";

            setTitleText(LocaleManager.getString2(this, 702));
            contentLayout = buildWebPageView();
        }
        // Zero height with weight 1 fills the height that the ad banner leaves free.
        progressLayout.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        adBar = new AdBannerView(this);
        progressLayout.addView(adBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onDestroy() {
        adBar.destroy();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adBar.pause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        applyFullScreen(AppSettings.isStatusBarShown());

        adBar.updateVisibility();
    }

    @Override
    protected boolean shouldRequestPermissions() {
        return false;
    }

    private View buildWebPageView(){
        // The layout and WebView are created under the light theme style, whatever the activity's
        // theme is.
        ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.LTheme_Light);

        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.window_background_light));
        layout.setOrientation(LinearLayout.VERTICAL);

        WebView webView = new WebView(context);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(LocaleManager.getDialogStyleFromAttr(this, R.attr.myWindowBackgroundColor));
        // The current theme name is passed to the page as a query parameter.
        webView.loadUrl("https://www.vendor.example/photoeditor/changelog/index.html?v=2020012600&t="+LocaleManager.getThemeName(this));

        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        return layout;
    }

    private View buildTranslatorsView(){
        int padding = LocaleManager.dpToPx(this, 4);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        RecyclerView listView = ViewUtils.newVerticalRecyclerView(this);
        listView.setScrollbarFadingEnabled(false);
        languageAdapter = new LanguageAdapter(this, padding);
        // One span here. updateColumnCount may change it to two.
        gridManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false){
            // laidOut limits the first scroll to the first completed layout, so later layouts
            // leave the user's scroll position alone.
            private boolean laidOut = false;

            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);

                if(laidOut){
                    return;
                }
                laidOut = true;

                final int selectedPos = languageAdapter.findSelectedPosition();
                if(selectedPos < 0){
                    return;
                }

                // Scroll once after the first layout so the current language is centered
                Handler handler = new Handler();
                // Posting delays the scroll until after this layout pass, when the visible range
                // is known. With the selection at 20 and items 0 to 9 visible, it scrolls item 15
                // to the top, which puts 20 mid-view. Negative results clamp to 0.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int visibleStart = findFirstVisibleItemPosition();
                        int visibleEnd = findLastVisibleItemPosition();
                        int visibleCount = visibleEnd - visibleStart + 1;
                        scrollToPositionWithOffset(Math.max(selectedPos - visibleStart - visibleCount / 2, 0), 0);
                    }
                });
            }
        };
        listView.setLayoutManager(gridManager);
        listView.setAdapter(languageAdapter);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonsLayout.setPadding(padding, padding, padding, 0);
        layout.addView(buttonsLayout);

        // Tapping this text counts toward the trigger in onEmailTapped; the icon button next to it
        // opens the contact page instead.
        TextView separateButton = ViewUtils.newGravityTextView(this, Gravity.CENTER);
        separateButton.setMinimumHeight(LocaleManager.dpToPx(this, 48));
        separateButton.setText("If you would like to participate in the translation, please contact us.");
        separateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmailTapped();
            }
        });
        // The text takes whatever width the wrap-content icon button leaves.
        buttonsLayout.addView(separateButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        ImageButton sendButton = ViewUtils.newPlainCompatViewH(this);
        sendButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_email));
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.openUrl(AboutDetailActivity.this, "https://www.vendor.example/photoeditor/translation/email.html");
            }
        });
        buttonsLayout.addView(sendButton);

        // Must come after gridManager and languageAdapter are assigned, because updateColumnCount uses
        // both.
        updateColumnCount();

        return layout;
    }

    /**
     * Portrait or a width below 640dp gives one column; otherwise there are two, and each column
     * counts as half the width. Native names show when a column is at least 400dp wide. An 800dp
     * landscape screen gives two 400dp columns and shows them, 700dp gives 350dp columns and hides
     * them, and a 360dp portrait screen hides them.
     */
    private void updateColumnCount(){
        if(!"translators".equals(section)){
            return;
        }

        int screenWidth = DisplayUtil.getScreenWidthDp(this);
        boolean isNormalOrientation = isPortrait() || (screenWidth < 640);
        screenWidth = isNormalOrientation ? screenWidth : (screenWidth / 2);
        if(isNormalOrientation){
            gridManager.setSpanCount(1);
        }else{
            gridManager.setSpanCount(2);
        }
        languageAdapter.setShowNative(screenWidth >= 400);
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();

        updateColumnCount();
    }

    private void onEmailTapped(){
        // The fifth tap triggers the hidden language check
        emailTapCount++;
        if(emailTapCount == 5){
            NavMenu.checkLanguageAndRestart(this);
        }
    }

}
