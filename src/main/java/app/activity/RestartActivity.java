/*
 * Shows a title, a message and two buttons: cancel finishes this activity, and exit ends the whole
 * process with System.exit(0). The message and buttons sit in a centered column between two
 * equally weighted spaces, above an ad banner that is paused, refreshed and destroyed along with
 * the activity's lifecycle. It reports false from shouldRequestPermissions to the base class.
 */
package app.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.ads.AdBannerView;
import app.res.LocaleManager;
import lib.ui.widget.ViewUtils;

public class RestartActivity extends BaseActivity {
    private AdBannerView adView;

    @Override
    protected boolean shouldRequestPermissions() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout mainLayout = createBaseLayout();

        setTitleText(LocaleManager.getString2(this, 328));

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Wrap width and weight 1 height: the column takes all the height above the banner and is
        // centered horizontally.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-2, 0, 1.0f);
        contentParams.gravity = Gravity.CENTER_HORIZONTAL;
        mainLayout.addView(contentLayout, contentParams);
        Space topSpace = new Space(this);
        // The top and bottom spaces have equal weight, so the message and buttons sit vertically
        // centered in the column.
        contentLayout.addView(topSpace, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        TextView messageText = ViewUtils.newGravityTextView(this, Gravity.CENTER_HORIZONTAL);
        messageText.setText(LocaleManager.getString2(this, 339));
        contentLayout.addView(messageText);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        int verticalPadding = LocaleManager.dpToPx(this, 32);
        buttonLayout.setPadding(0, verticalPadding, 0, 0);
        contentLayout.addView(buttonLayout);

        Button cancelButton = ViewUtils.newCompatFrameView(this);
        cancelButton.setText(LocaleManager.getString2(this, 47));
        cancelButton.setSingleLine(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both buttons have width 0 and weight 1, so they split the row equally.
        buttonLayout.addView(cancelButton, new LinearLayout.LayoutParams(0, -2, 1.0f));

        Button exitButton = ViewUtils.newCompatFrameView(this);
        exitButton.setText(LocaleManager.getString2(this, 56));
        exitButton.setSingleLine(true);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the process immediately, without finishing the activity first, so this
                // screen's onPause and onDestroy are not reached.
                System.exit(0);
            }
        });
        buttonLayout.addView(exitButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
        Space bottomSpace = new Space(this);
        contentLayout.addView(bottomSpace, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        adView = new AdBannerView(this);
        int adMatchParent = -1;
        int adWrapContent = -2;
        mainLayout.addView(adView, new LinearLayout.LayoutParams(adMatchParent, adWrapContent));
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Status-bar visibility and banner state are re-applied on every resume.
        applyFullScreen(AppSettings.isStatusBarShown());
        adView.updateVisibility();
    }
}
