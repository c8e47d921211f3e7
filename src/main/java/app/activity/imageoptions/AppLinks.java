/*
 * Opens outside screens through view and send intents: a map search, plain URLs, help pages, the
 * app's store listing and a share sheet. Each startActivity call sits in a try, and when no
 * activity can take the intent a localized error dialog from showNoBrowserDialog appears instead.
 * Store links depend on the build flavor flags. openStorePage tries the flavor's listing first and
 * falls back to a web listing URL, which shareApp also puts in its message. buildMapsScriptUrl
 * only assembles a script URL from remote config and caller values.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Pattern;

import app.config.BuildFlavor;
import base.cloud.ConfigReader;
import lib.ui.widget.MessageDialog;
import app.res.LocaleManager;
import app.filesaver.Template;

public class AppLinks {

    // Maps ---------------------------------------------------------------------

    public static void openMap(Context context, double lat, double lon) {
        try {
            // The version comes from remote config and is raised to at least 1, so 0 or a negative
            // value gives api=1.
            long version = ConfigReader.getLong("maps_url_version");
            if (version < 1) version = 1;
            // Coordinates are joined as Java prints doubles, so 48.5 and 2.25 give
            // query=48.5,2.25.
            String url = "https://www.google.com/maps/search/?api=" + version + "&query=" + lat + "," + lon;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_DOCUMENT lets the target open as its own entry in the recent-apps list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            showNoBrowserDialog(context);
        }
    }

    public static String buildMapsScriptUrl(String language, String region, String callbackName) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://maps.googleapis.com/maps/api/js");

        // Key
        String key = "YOUR_MAPS_API_KEY";
        // The key is the first parameter and takes the question mark; every later parameter starts
        // with an ampersand.
        urlBuilder.append("?key=").append(key);

        // Google Maps Version
        String version = ConfigReader.getString("maps_api_channel");
        if (version != null) {
            version = version.trim();
            // The channel is added only if it is made of letters, digits, dots and hyphens. A
            // value like weekly or 3.55 passes, while one with a space or ampersand is dropped and
            // cannot split the URL's parameters.
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9.\\-]+$");
            if (pattern.matcher(version).matches()) {
                urlBuilder.append("&v=").append(version);
            }
        }

        // Language & Region (Optional API Parameters)
        if (language != null) urlBuilder.append("&language=").append(language);
        // Region and callback, like language above, are appended as given without URL encoding; a
        // null value leaves its parameter out.
        if (region != null) urlBuilder.append("&region=").append(region);

        // Call Back Function (Optional API Parameters)
        if (callbackName != null) urlBuilder.append("&callback=").append(callbackName);

        return urlBuilder.toString();
    }

    public static String buildFaqUrl(String faqId) {
        // faqId is appended as given, without encoding.
        String url = "https://www.app-vendor.example/photoeditor/faq/index.html?id=" + faqId;
        return url;
    }

    public static void openUrl(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            // Can't open url show error
            showNoBrowserDialog(context);
        }
    }

    // Shown when no activity could be started for an intent
    private static void showNoBrowserDialog(Context context) {
        MessageDialog dlg = new MessageDialog(context);
        dlg.setButtonLabel(0, LocaleManager.getString2(context, 44));

        dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {

            @Override
            public void onButtonClicked(MessageDialog dlg, int id) {
                dlg.dismiss3();
            }

        });

        dlg.setTitleAndMessage(LocaleManager.getString2(context, 17), LocaleManager.getString2(context, 19));

        dlg.show();
    }

    public static void openFaq(Context context, String faqId) {
        String url = buildFaqUrl(faqId);
        openUrl(context, url);
    }

    public static void openStorePage(Context context) {
        Intent intent;
        Uri uri;
        String storeUrl = getStoreUrlForPackage();
        uri = Uri.parse(storeUrl);
        intent = new Intent(Intent.ACTION_VIEW, uri);

        // On the Play flavor the intent is bound to the store app's package, so no other handler
        // takes it. If that app is missing, startActivity throws and the catch below falls back.
        if (BuildFlavor.isGooglePlay)
            intent.setPackage("com.android.vending");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // not able to start google play or samsung apps download page
            // open in web browser
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreUrl()));
            // The fallback opens the web listing from getStoreUrl; if that also fails, the error
            // dialog is shown.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                context.startActivity(intent);
            } catch (Exception ex) {
                e.printStackTrace();
                showNoBrowserDialog(context);
            }
        }
    }

    private static String getStoreUrlForPackage() {
        // Listing that openStorePage tries first. The isSamsung flavor gets a custom-scheme link
        // that only a store app can open; every other flavor gets a web listing.
        if (BuildFlavor.isGooglePlay)
            return "https://play.google.com/store/apps/details?id=com.photocut.cutpaste.picsart.photoediter.photodirector";
        else if (BuildFlavor.isSamsung)
            return "samsungapps://ProductDetail/com.photocut.cutpaste.picsart.photoediter.photodirector";
        return "https://play.google.com/store/apps/details?id=com.photocut.cutpaste.picsart.photoediter.photodirector";
    }

    private static String getStoreUrl() {
        // Web listing URL, used by the openStorePage fallback and in the shareApp message; each
        // flavor gets an https link.
        if (BuildFlavor.isGooglePlay)
            return "https://play.google.com/store/apps/details?id=com.example.android.photo.editor";
        else if (BuildFlavor.isSamsung)
            return "https://apps.samsung.com/appquery/appDetail.as?appId=com.example.android.photo.editor";
        return "https://play.google.com/store/apps/details?id=com.example.android.photo.editor";
    }

    public static void shareApp(Context context) {
        // Subject and body are rendered from templates filled with the app name; the body also
        // gets the web listing URL and a trailing newline.
        Intent intent = new Intent(Intent.ACTION_SEND);
        Template subjectTemplate = new Template(LocaleManager.getString2(context, 326));
        subjectTemplate.setValue("app_name", LocaleManager.getString2(context, 1));
        String subject = subjectTemplate.render();

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        Template messageTemplate = new Template(LocaleManager.getString2(context, 327));
        messageTemplate.setValue("app_name", LocaleManager.getString2(context, 1));
        messageTemplate.setValue("url", getStoreUrl());
        String message = messageTemplate.render() + "\n";

        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            showNoBrowserDialog(context);
        }
    }

    public static void rateApp(Context context) {
        // Rating has no screen of its own and opens the store listing.
        openStorePage(context);
    }

    public static boolean isStoreBuild() {
        return BuildFlavor.isGooglePlay || BuildFlavor.isSamsung;
    }

    public static boolean isStoreAvailable() {
        // Reports only the build flavor, not whether a store app is installed on the device.
        return isStoreBuild();
    }

    /**
     * Returns true for either store flavor, the same as isStoreBuild.
     */
    public static boolean isAlternateBuild() {
        return BuildFlavor.isGooglePlay || BuildFlavor.isSamsung;
    }
}
