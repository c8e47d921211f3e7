package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import app.ads.AdBannerView;
import app.activity.imageoptions.AppLinks;
import app.filesaver.Template;
import app.res.LocaleManager;
import app.storage.DisplayUtil;

import com.guru.rummy.R;

import java.util.List;

import lib.ui.widget.CopyrightView;
import lib.ui.widget.SeparatedButtonBar;

public class AboutActivity extends BaseActivity {
    /**
     * adBar is created in onCreate, and onPause, onResume and onDestroy use it without a null
     * check, so they rely on onCreate having run first.
     */
    private AdBannerView adBar;
    private AboutView topView;
    private LinearLayout mainLayout;
    /**
     * topParams and buttonsParams are the live LayoutParams of topView and buttonsLayout;
     * applyOrientationLayout changes their fields in place and reassigns them.
     */
    private LinearLayout.LayoutParams topParams;
    private LinearLayout buttonsLayout;
    private LinearLayout.LayoutParams buttonsParams;

    @Override
    protected boolean shouldRequestPermissions() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout progressLayout = createBaseLayout();

        // The title comes from a template string whose app_name placeholder is filled in before
        // rendering.
        Template template = new Template(LocaleManager.getString2(this, 701));
        template.setValue("app_name", LocaleManager.getString2(this, 1));
        setTitleText(template.render());

        // Zero height with weight 1 lets the content take all the height that the wrap-content ad
        // banner leaves free.
        progressLayout.addView(createContentView(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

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

    private View createContentView(final Context context) {
        int padding = LocaleManager.dpToPx(context, 6);

        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setPadding(padding, padding, padding, padding);

        topView = new AboutView(context);
        // Tapping the header does nothing unless AppLinks reports a store build; only then does it
        // open the store page.
        topView.setOnEventListener(new AboutView.TapListener() {
            @Override
            public void onClick() {
                if(AppLinks.isStoreBuild()){
                    AppLinks.openStorePage(context);
                }
            }
        });
        // Initial weights split any leftover height 2:1 between header and buttons;
        // applyOrientationLayout sets these values again below.
        topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
        mainLayout.addView(topView, topParams);

        buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        mainLayout.addView(buttonsLayout, buttonsParams);

        // Buttons
        String[] buttons = {
            LocaleManager.getString2(context, 702), LocaleManager.getString2(context, 703), null, null,
            "Website", "Tutorials", "License", "Email",
        };
        // links runs parallel to buttons, so index i pairs a caption with its target. The null
        // pairs are placeholders that are skipped but still count toward grouping the buttons into
        // rows.
        String[] links = {
            "changelog://", "translators://", null, null,
            "https://www.vendor.example", "https://www.vendor.example/photoeditor/tutorial",
            "https://www.vendor.example/photoeditor/license", "mailto:dev@vendor.example",
        };

        // Click listener
        OnClickListener buttonsListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if(tag instanceof String){
                    String url = (String)tag;

                    // The two pseudo-scheme prefixes become intent actions, which
                    // AboutDetailActivity reads to choose its section.
                    if(url.startsWith("changelog://")){
                        Intent intent = new Intent(context, AboutDetailActivity.class);
                        intent.setAction("changelog");
                        context.startActivity(intent);
                    }else if(url.startsWith("translators://")){
                        Intent intent = new Intent(context, AboutDetailActivity.class);
                        intent.setAction("translators");
                        context.startActivity(intent);
                    }else{
                        AppLinks.openUrl(context, url);
                    }
                }
            }
        };

        int textColor = LocaleManager.getDialogStyleFromAttr(context, R.attr.colorAccent);
        Typeface translatorsFace = Typeface.create("sans-serif-light", Typeface.NORMAL);
        SeparatedButtonBar buttonBar = null;

        // Each group of four indices gets its own SeparatedButtonBar. Indices 0 to 3 fill the
        // first bar, where only 0 and 1 yield buttons and 2 and 3 are skipped, and indices 4 to 7
        // fill the second bar. buttonBar is assigned at i = 0, before its first use.
        for(int i=0;i<buttons.length;i++){
            if((i % 4)==0){
                buttonBar = new SeparatedButtonBar(context);
                buttonBar.setGravity(Gravity.CENTER);
                // Only bars after the first show separators.
                buttonBar.setSeparatorEnabled(i >= 4);

                buttonsLayout.addView(buttonBar);
            }

            String caption = buttons[i];
            String value = links[i];
            if(caption==null || value==null){
                continue;
            }

            Button button = buttonBar.addButton(caption, 0, buttonsListener);
            button.setTextColor(textColor);
            // Buttons from the second row on use the light sans-serif face.
            if(i >= 4){
                button.setTypeface(translatorsFace);
            }
            button.setTag(value);
        }

        CopyrightView copyrightView = new CopyrightView(context);
        copyrightView.setPadding(padding, padding, padding, 0);
        copyrightView.setCopyright(2011, 2020, "contact@vendor.example");
        buttonsLayout.addView(copyrightView);

        // applyOrientationLayout reads mainLayout, topParams and buttonsParams, so it must run after all three
        // are assigned.
        applyOrientationLayout();

        return mainLayout;
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();

        applyOrientationLayout();
    }

    private void applyOrientationLayout(){
        // The layout stacks vertically in portrait or when the screen is narrower than 600dp. A
        // 560dp-wide landscape screen stays stacked, while a 720dp one goes side by side.
        boolean vertical = isPortrait() || (DisplayUtil.getScreenWidthDp(this) < 600);

        if(vertical){
            mainLayout.setOrientation(LinearLayout.VERTICAL);

            topParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            topParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            topParams.weight = 2.0f;
            // Reassigning the changed params makes the view request a new layout.
            topView.setLayoutParams(topParams);

            buttonsParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            buttonsParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            buttonsParams.weight = 1.0f;
            buttonsLayout.setLayoutParams(buttonsParams);
            buttonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }else{
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Zero width with equal weights splits the width in half between header and buttons.
            topParams.width = 0;
            topParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            topParams.weight = 1.0f;
            topView.setLayoutParams(topParams);

            buttonsParams.width = 0;
            buttonsParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            buttonsParams.weight = 1.0f;
            buttonsLayout.setLayoutParams(buttonsParams);
            buttonsLayout.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public List<MenuEntry> getMenuItems() {
        return NavMenu.buildNavigationItems((Context) this, 107);
    }

    @Override
    public boolean onMenuItemSelected(int resId) {
        return NavMenu.onNavigationItemClick(this, resId);
    }

}
