/*
 * Decides whether a consent prompt is needed and builds it in code. The constructor loads the
 * stored consent and, only while nothing is stored, detects an EEA region from the SIM, the
 * network and the time zone. request either saves a status directly or, after a billing check,
 * shows the dialog. showIfNeeded reopens the dialog for users who have already chosen. buildDialog
 * stacks three pages in one MessageDialog (main, vendor list, decline confirmation) and toggles
 * their visibility. Choices are persisted through ConsentStore.saveConsent, and the caller learns
 * the outcome through ConsentCallback when the dialog closes.
 */
package app.application;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.gridlayout.widget.GridLayout;

import app.activity.imageoptions.AppLinks;
import app.activity.imageoptions.BillingHelper;
import app.filesaver.Template;
import app.res.LocaleManager;
import app.ads.PurchaseChecker;

import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

import java.util.Locale;
import java.util.TimeZone;

public class ConsentDialog {
    /**
     * Two-letter codes matched case-insensitively by isEeaCountry against the SIM or network
     * country.
     */
    private static final String[] EEA_COUNTRY_CODES = {"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "GF", "PF", "TF", "EL", "UK", "IS", "LI", "NO", "CH", "AL", "BA", "MK", "XK", "ME", "RS", "TR"};
    /**
     * Snapshot loaded once in the constructor. Later saves made from the dialog do not update it.
     */
    private ConsentStore consent;
    /**
     * Computed only when the stored status is 0. For users with a stored choice it stays false, so
     * request never shows them the dialog.
     */
    private boolean eeaFlag = false;
    /**
     * Raised by the first request call and not cleared anywhere in this class. Later calls on the
     * same instance just report 0.
     */
    private boolean requestPending = false;

    /**
     * Receives 0 when no dialog was shown or it closed without a recorded action, 1 when the
     * dialog was cancelled, and 2 after either accept or confirmed decline.
     */
    public interface ConsentCallback {
        void onResult(int result);
    }

    public ConsentDialog(Context context) {
        this.consent = ConsentStore.loadConsent(context);
        if (this.consent.status == 0) {
            this.eeaFlag = detectEeaRegion(context);
        }
    }

    /**
     * Reopens the dialog only for status 1 or 2. The stored status is passed on so the matching
     * button appears selected.
     */
    public static void showIfNeeded(Context context, ConsentCallback consentCallback) {
        ConsentStore loadConsent = ConsentStore.loadConsent(context);
        if (loadConsent.status == 1 || loadConsent.status == 2) {
            buildDialog(context, loadConsent.status, consentCallback);
        }
    }

    public boolean isEea() {
        return this.eeaFlag;
    }

    public void request(final Context context, final ConsentCallback consentCallback) {
        if (this.requestPending) {
            if (consentCallback != null) {
                consentCallback.onResult(0);
                return;
            }
            return;
        }
        this.requestPending = true;
        // Outside the region, status 10 is saved only if nothing was stored yet, so an earlier
        // choice is never overwritten.
        if (!this.eeaFlag) {
            if (this.consent.status == 0) {
                ConsentStore.saveConsent(context, 10);
            }
            if (consentCallback != null) {
                consentCallback.onResult(0);
                return;
            }
            return;
        }
        // When the billing check completes, the dialog is shown with status 0 (no button
        // preselected) if ads are enabled. Otherwise status 3 is saved and 0 is reported without
        // any dialog.
        BillingHelper.checkOnce(context, "billing", 1500, new BillingHelper.BillingCallback() {
            @Override
            public void onComplete() {
                if (((PurchaseChecker) null).isAdEnabled(context)) {
                    ConsentDialog.buildDialog(context, 0, consentCallback);
                    return;
                }
                ConsentStore.saveConsent(context, 3);
                ConsentCallback consentCallback2 = consentCallback;
                if (consentCallback2 != null) {
                    consentCallback2.onResult(0);
                }
            }
        });
    }

    private static void buildDialog(final Context context, int status, final ConsentCallback consentCallback) {
        final MessageDialog messageDialog = new MessageDialog(context);
        // Array cells let the anonymous listeners write the outcome. result[0] is what the dismiss
        // callback reports.
        final int[] result = {0, 0};
        String appName = LocaleManager.getString2(context, 1);
        Template mainTemplate = new Template(LocaleManager.getString2(context, 712));
        mainTemplate.setValue("app_name", appName);
        String mainText = mainTemplate.render();
        Template linkTemplate = new Template(LocaleManager.getString2(context, 714));
        linkTemplate.setValue("app_name", appName);
        String linkText = linkTemplate.render();
        // The same link markup is reused on the vendor page and on the decline page.
        String privacyLink = "<a href=\"https://www.vendor.example/photoeditor/privacy\">" + appName + " " + LocaleManager.getString2(context, 700) + "</a>";
        ViewUtils.UrlClickListener urlClickListener = new ViewUtils.UrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                AppLinks.openUrl(context, url);
            }
        };
        int padding = LocaleManager.dpToPx(context, 8);
        int paddingLarge = LocaleManager.dpToPx(context, 20);
        int textSize = LocaleManager.spToPx(context, 14);
        int titleTextSize = LocaleManager.spToPx(context, 18);
        int buttonMinWidth = LocaleManager.dpToPx(context, 120);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 0, 0, padding);
        // The three pages share one root, and exactly one is visible at a time. Every navigation
        // handler below hides one page and shows another.
        final LinearLayout mainPage = new LinearLayout(context);
        mainPage.setOrientation(LinearLayout.VERTICAL);
        root.addView(mainPage);
        final LinearLayout vendorPage = new LinearLayout(context);
        vendorPage.setOrientation(LinearLayout.VERTICAL);
        vendorPage.setVisibility(View.GONE);
        root.addView(vendorPage);
        final LinearLayout declinePage = new LinearLayout(context);
        declinePage.setOrientation(LinearLayout.VERTICAL);
        declinePage.setVisibility(View.GONE);
        root.addView(declinePage);
        LinearLayout scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setPadding(0, 0, 0, paddingLarge);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(scrollContent);
        // A weight of 1 lets the scroll view take the remaining height, which keeps the accept and
        // decline buttons below the text.
        mainPage.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView titleView = ViewUtils.newGravityTextView(context, Gravity.CENTER);
        titleView.setText(LocaleManager.getString2(context, 709) + " " + LocaleManager.getString2(context, 710));
        ViewUtils.setTextSizePx(titleView, textSize);
        scrollContent.addView(titleView);
        TextView subtitleView = ViewUtils.newGravityTextView(context, Gravity.CENTER);
        subtitleView.setText(LocaleManager.getString2(context, 711));
        ViewUtils.setTextSizePx(subtitleView, titleTextSize);
        subtitleView.setPadding(0, padding, 0, padding);
        scrollContent.addView(subtitleView);
        AppCompatTextView noticeView = ViewUtils.newGravityTextView(context, Gravity.CENTER);
        // The href "#" is never opened. Clicking the link only switches from the main page to the
        // vendor page.
        ViewUtils.setClickableText(noticeView, mainText + " " + LocaleManager.getString2(context, 713) + " <a href=\"#\">" + linkText + "</a>", new ViewUtils.UrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                mainPage.setVisibility(View.GONE);
                vendorPage.setVisibility(View.VISIBLE);
            }
        });
        ViewUtils.setTextSizePx(noticeView, textSize);
        scrollContent.addView(noticeView);
        Button acceptButton = ViewUtils.newCompatFrameView(context);
        acceptButton.setText(LocaleManager.getString2(context, 715));
        // Preselection reflects the stored choice: status 2 marks accept, status 1 marks decline,
        // and status 0 marks neither.
        acceptButton.setSelected(status == 2);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status is saved and result[0] is set before dismiss, so the dismiss callback
                // already sees 2.
                ConsentStore.saveConsent(context, 2);
                result[0] = 2;
                messageDialog.dismiss();
            }
        });
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.bottomMargin = padding;
        mainPage.addView(acceptButton, layoutParams2);
        Button declineButton = ViewUtils.newCompatFrameView(context);
        declineButton.setText(LocaleManager.getString2(context, 716));
        declineButton.setSelected(status == 1);
        // Declining only moves to the confirmation page. Nothing is saved until
        // confirmDeclineButton is pressed.
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                result[1] = 1;
                mainPage.setVisibility(View.GONE);
                declinePage.setVisibility(View.VISIBLE);
            }
        });
        mainPage.addView(declineButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView vendorIntroView = ViewUtils.newStartAlignedTextView(context);
        vendorIntroView.setText(mainText + " " + linkText);
        ViewUtils.setTextSizePx(vendorIntroView, textSize);
        vendorPage.addView(vendorIntroView);
        ViewGroup gridLayout = new GridLayout(context);
        vendorPage.addView(gridLayout, layoutParams);
        String[][] vendors = ConsentStore.getVendors();
        GridLayout.Spec rowSpec = GridLayout.spec(0);
        int length = vendors.length;
        int i = 0;
        int column = 0;
        int row = 0;
        // Vendor links are laid out three per row.
        while (i < length) {
            String[] vendor = vendors[i];
            TextView vendorLinkView = ViewUtils.newStartAlignedTextView(context);
            ViewUtils.setClickableText(vendorLinkView, "<a href=\"" + vendor[1] + "\">" + vendor[0] + "</a>", urlClickListener);
            ViewUtils.setTextSizePx(vendorLinkView, textSize);
            vendorLinkView.setPadding(padding, padding, padding, padding);
            gridLayout.addView(vendorLinkView, new GridLayout.LayoutParams(rowSpec, GridLayout.spec(column, 1, GridLayout.FILL)));
            column++;
            if (column == 3) {
                row++;
                rowSpec = GridLayout.spec(row);
                column = 0;
            }
            i++;
        }
        // A partly filled last row moves the privacy link to a fresh row. With 4 vendors, cells
        // (0,0), (0,1), (0,2) and (1,0) are filled and column ends at 1, so the link goes to row
        // 2. With exactly 3 vendors, the loop already advanced to row 1 with column 0, so no extra
        // step is needed.
        if (column != 0) {
            row++;
            rowSpec = GridLayout.spec(row);
        }
        TextView privacyLinkView = ViewUtils.newStartAlignedTextView(context);
        ViewUtils.setClickableText(privacyLinkView, privacyLink, urlClickListener);
        ViewUtils.setTextSizePx(privacyLinkView, textSize);
        privacyLinkView.setPadding(padding, padding, padding, paddingLarge);
        // Spans all three columns so the privacy link gets a full row under the vendor links.
        gridLayout.addView(privacyLinkView, new GridLayout.LayoutParams(rowSpec, GridLayout.spec(0, 3, GridLayout.FILL)));
        Button vendorBackButton = ViewUtils.newCompatFrameView(context);
        vendorBackButton.setText(LocaleManager.getString2(context, 59));
        vendorBackButton.setSingleLine(true);
        vendorBackButton.setMinimumWidth(buttonMinWidth);
        vendorBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vendorPage.setVisibility(View.GONE);
                mainPage.setVisibility(View.VISIBLE);
            }
        });
        vendorPage.addView(vendorBackButton, layoutParams);
        TextView declineTextView = ViewUtils.newStartAlignedTextView(context);
        declineTextView.setText(LocaleManager.getString2(context, 717) + " " + mainText);
        ViewUtils.setTextSizePx(declineTextView, textSize);
        declinePage.addView(declineTextView);
        TextView declinePrivacyView = ViewUtils.newStartAlignedTextView(context);
        ViewUtils.setClickableText(declinePrivacyView, privacyLink, urlClickListener);
        ViewUtils.setTextSizePx(declinePrivacyView, textSize);
        declinePrivacyView.setPadding(0, padding, 0, paddingLarge);
        declinePage.addView(declinePrivacyView, layoutParams);
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        declinePage.addView(buttonRow, layoutParams);
        Button declineBackButton = ViewUtils.newCompatFrameView(context);
        declineBackButton.setText(LocaleManager.getString2(context, 59));
        declineBackButton.setSingleLine(true);
        declineBackButton.setMinimumWidth(buttonMinWidth);
        declineBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                declinePage.setVisibility(View.GONE);
                mainPage.setVisibility(View.VISIBLE);
            }
        });
        buttonRow.addView(declineBackButton);
        Button confirmDeclineButton = ViewUtils.newCompatFrameView(context);
        confirmDeclineButton.setText(LocaleManager.getString2(context, 60));
        confirmDeclineButton.setSingleLine(true);
        confirmDeclineButton.setSelected(true);
        confirmDeclineButton.setMinimumWidth(buttonMinWidth);
        confirmDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves status 1 but reports 2, the same as accept. The callback value therefore
                // does not tell the two apart; only the saved status does.
                ConsentStore.saveConsent(context, 1);
                result[0] = 2;
                messageDialog.dismiss();
            }
        });
        buttonRow.addView(confirmDeclineButton);
        messageDialog.setCustomView(root);
        messageDialog.setBackPressInterceptor(new MessageDialog.BackPressInterceptor() {
            @Override
            public boolean interceptBackPress() {
                // 0 is View.VISIBLE. Back leaves a sub-page for the main page and consumes the
                // press. On the main page it returns false, leaving the press to the dialog's
                // default handling.
                if (vendorPage.getVisibility() == 0) {
                    vendorPage.setVisibility(View.GONE);
                    mainPage.setVisibility(View.VISIBLE);
                    return true;
                } else if (declinePage.getVisibility() == 0) {
                    declinePage.setVisibility(View.GONE);
                    mainPage.setVisibility(View.VISIBLE);
                    return true;
                } else {
                    return false;
                }
            }
        });
        messageDialog.setCancelCallback(new MessageDialog.CancelCallback() {
            @Override
            public void onDialogCancelled(MessageDialog dialog) {
                // Only a cancel sets 1. The button paths set 2 before dismissing.
                result[0] = 1;
            }
        });
        messageDialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog dialog) {
                ConsentCallback consentCallback2 = consentCallback;
                if (consentCallback2 != null) {
                    consentCallback2.onResult(result[0]);
                }
            }
        });
        messageDialog.setSizeLimits(460, 0);
        messageDialog.show();
    }

    /**
     * The input is upper-cased with Locale.US before the case-insensitive match. Both callers
     * check it for null and for a length of exactly 2 first.
     */
    private static boolean isEeaCountry(String countryCode) {
        for (String code : EEA_COUNTRY_CODES) {
            if (code.equalsIgnoreCase(countryCode.toUpperCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries three signals in order and returns true on the first match. Each check has its own try
     * block, so a failing one falls through to the next.
     */
    public static boolean detectEeaRegion(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
            String simCountryIso = telephonyManager.getSimCountryIso();
            if (simCountryIso != null && simCountryIso.length() == 2 && isEeaCountry(simCountryIso)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        try {
            TelephonyManager telephonyManager2 = (TelephonyManager) context.getSystemService("phone");
            // The network country is checked only when the phone type is neither PHONE_TYPE_CDMA
            // (2) nor PHONE_TYPE_NONE (0).
            if (telephonyManager2.getPhoneType() != 2 && telephonyManager2.getPhoneType() != 0) {
                String networkCountryIso = telephonyManager2.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2 && isEeaCountry(networkCountryIso)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        try {
            String lowerCase = TimeZone.getDefault().getID().toLowerCase();
            // For example, "Europe/Berlin" lowercases to "europe/berlin", which is 13 characters
            // and contains "euro", so it matches; "UTC" fails the length test.
            if (lowerCase.length() >= 10 && lowerCase.contains("euro")) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
