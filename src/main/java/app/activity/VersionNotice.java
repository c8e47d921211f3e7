/*
 * Picks one dialog to show: an update prompt when remote config reports a newer version, or else
 * release notes once for this build. showNoticeIfUpdated reads a flavor-specific remote value. If
 * that value names a version code above the built-in 2020012600 that this device's SDK supports
 * and that has not been prompted before, it records the code in the "notice" preferences and calls
 * showUpdateDialog. Otherwise it records 2020012600 as LastVersionCode and calls showNoticeDialog,
 * first waiting on a billing check for upgrading non-Korean users with ads, so the notes can add a
 * settings link. Each preference write is followed by a backup notification.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.activity.imageoptions.AppLinks;
import app.activity.imageoptions.BillingHelper;
import app.backup.LBackupAgent;

import app.config.BuildFlavor;

import com.guru.rummy.R;

import app.log.LogHelper;
import app.filesaver.Template;

import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

import app.ads.PurchaseChecker;
import base.cloud.ConfigReader;

import app.res.LocaleManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class VersionNotice {

    public static void showNoticeIfUpdated(final Context context, boolean useAds) {
        // Mode 0 is private mode; both the CheckVersionCode and LastVersionCode markers live in
        // this preferences file.
        SharedPreferences prefs = context.getSharedPreferences("notice", 0);

        // If neither flavor flag is set, the value stays null and only the release-note path runs.
        String remoteValue = null;

        if (BuildFlavor.isGooglePlay) {
            remoteValue = ConfigReader.getString("version_google");
        } else if (BuildFlavor.isSamsung) {
            remoteValue = ConfigReader.getString("version_samsung");
        }

        if (remoteValue != null && !remoteValue.isEmpty()) {
            // versionCode,versionName,minSdkVersion
            String[] list = remoteValue.split(",");
            // Fewer than three comma fields skips the update check; any extra fields are ignored.
            if (list != null && list.length >= 3) {
                try {
                    int code = Integer.parseInt(list[0]);
                    String name = list[1];
                    int sdk = Integer.parseInt(list[2]);
                    // Both must hold: the device meets the remote minimum SDK, and the remote code
                    // is newer than the built-in 2020012600 that the log reports.
                    if (Build.VERSION.SDK_INT >= sdk && code > 2020012600) {
                        LogHelper.info(VersionNotice.class,
                                "versionCode=2020012600" +
                                        ",sdkVersion=" + Build.VERSION.SDK_INT + " -> versionCode=" + code + ",versionName=" + name +
                                        ",minSdkVersion=" + sdk);
                        int checkCode = prefs.getInt("CheckVersionCode", 0);
                        // CheckVersionCode holds the highest code already prompted, so each newer
                        // remote code prompts once, and a later, higher code prompts again.
                        if (checkCode < code) {
                            // The code is saved before the dialog, and showUpdateDialog shows
                            // nothing outside store builds, so there the code is still marked as
                            // prompted.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("CheckVersionCode", code);
                            editor.apply();
                            LBackupAgent.notifyDataChanged();

                            showUpdateDialog(context, code, name);
                            // Returning skips the release notes for this call only;
                            // LastVersionCode is not changed, so the notes can still appear on a
                            // later call.
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        int versionCode = prefs.getInt("LastVersionCode", 0);
        // A missing key reads as 0; any stored value at or above 2020012600 means the notes were
        // already handled.
        if (versionCode >= 2020012600) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LastVersionCode", 2020012600);
        editor.apply();
        LBackupAgent.notifyDataChanged();

        // For the "ko" language, for a first record (versionCode 0) or when useAds is false, the
        // notes are shown at once without the link.
        if(!"ko".equals(LocaleManager.getLanguage(context)))
        {
            if( versionCode > 0 && useAds ) {
                // The dialog is shown from onComplete, so the link appears only if PurchaseChecker
                // reports ads enabled once the check has finished.
                BillingHelper.checkOnce(context, "billing", 1500, new BillingHelper.BillingCallback() {
                    @Override
                    public void onComplete() {
                        boolean showLink = PurchaseChecker.isAdEnabled(context);
                        showNoticeDialog(context, showLink);
                    }
                });
                // Returning here avoids showing a second, link-less dialog below.
                return;
            }
        }

        showNoticeDialog(context, false);
    }

    private static void showNoticeDialog(final Context context, boolean showLink) {
        int themeId = LocaleManager.getDialogThemeStyle(context, "light");
        final String RELNOTES_VERSION = "10.01.01";

        StringBuilder message = new StringBuilder();

        InputStream inStream = null;
        BufferedReader reader = null;
        try {
            AssetManager am = context.getAssets();
            String localeCode = "en";
            // The English notice asset is always read, whatever the locale.
            inStream = am.open("notice." + localeCode + ".txt");
            reader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));

            // A read IOException leaves line null, which ends the loop and keeps whatever lines
            // were already read.
            for (; ; ) {
                String line = null;
                try {
                    line = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (line == null) {
                    break;
                }
                line = line.trim();
                // Blank and # lines are skipped, ":HEAD" becomes the bold current version, ":X"
                // becomes a blank line and then "<b>vX</b>", and any other line becomes a bullet
                // item.
                if (line.isEmpty() || line.startsWith("#")) {
                    // ignore
                } else if (line.startsWith(":")) {
                    if (line.equals(":HEAD")) {
                        message.append("<b>v");
                        message.append(RELNOTES_VERSION);
                        message.append("</b><br/>\n");
                    } else {
                        message.append("<br/>\n");
                        message.append("<b>v");
                        message.append(line.substring(1));
                        message.append("</b><br/>\n");
                    }
                } else {
                    message.append("\u2022 "); // bullet
                    message.append(line);
                    message.append("<br/>\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        final MessageDialog dialog2 = new MessageDialog(context, themeId);
        // Child views use the dialog's themed context so that their styling matches the dialog
        // theme.
        Context themedContext = dialog2.getThemedContext();

        LinearLayout messageLayout = new LinearLayout(themedContext);
        messageLayout.setOrientation(LinearLayout.VERTICAL);
        messageLayout.setPaddingRelative(LocaleManager.dpToPx(context, 8), 0, 0, 0);

        TextView tv1 = ViewUtils.newStartAlignedTextView(themedContext);
        tv1.setText(LocaleManager.fromHtml(message.toString()));
        messageLayout.addView(tv1);

        // The link text and settings button are added only when the billing check reported ads
        // enabled.
        if (showLink) {
            TextView tv2 = ViewUtils.newStartAlignedTextView(themedContext);
            tv2.setText(LocaleManager.getString2(context, 705));
            tv2.setTextColor(LocaleManager.getDialogStyleFromAttr(context, R.attr.colorAccent));
            messageLayout.addView(tv2, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            Button buttonOpen = ViewUtils.newCompatFrameView(themedContext);
            buttonOpen.setText(LocaleManager.getString2(context, 719));
            buttonOpen.setSelected(true);
            buttonOpen.setMinimumWidth(LocaleManager.dpToPx(themedContext, 120));
            buttonOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before SettingsActivity is started.
                    dialog2.dismiss3();

                    Intent intent = new Intent(context, SettingsActivity.class);
                    context.startActivity(intent);
                }
            });
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.gravity = Gravity.CENTER_HORIZONTAL;
            lp2.topMargin = LocaleManager.dpToPx(context, 4);
            messageLayout.addView(buttonOpen, lp2);
        }

        // Only a title is set; the message is null because the notes go into the custom scroll
        // view.
        dialog2.setTitleAndMessage(LocaleManager.getString2(context, 704), null);
        dialog2.setButtonLabel(0, LocaleManager.getString2(context, 44));
        dialog2.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int id) {
                dialog.dismiss3();
            }
        });

        // The notes sit in a ScrollView so long text can scroll, with its scrollbar kept visible.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(messageLayout);

        dialog2.setCustomView(scrollView);
        dialog2.setSizeLimits(420, 0);
        dialog2.show();
    }

    private static void showUpdateDialog(final Context context, int code, String name) {
        // Outside store builds no dialog appears, although the caller has already saved
        // CheckVersionCode.
        if (AppLinks.isStoreBuild()) {
            MessageDialog dialog = new MessageDialog(context);

            // The template fills the app_name and version placeholders, with the version taken
            // from the remote name field.
            Template f = new Template(LocaleManager.getString2(context, 706));
            f.setValue("app_name", LocaleManager.getString2(context, 1));
            f.setValue("version", name);

            String message = f.render();
            dialog.setTitleAndMessage(null, message);
            dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
            dialog.setButtonLabel(0, LocaleManager.getString2(context, 707));
            dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog, int id) {
                    dialog.dismiss3();

                    // Only button 0 opens the store page; button 1 just closes the dialog.
                    if (id == 0) {
                        AppLinks.openStorePage(context);
                    }
                }
            });
            dialog.show();
        }
    }
}
