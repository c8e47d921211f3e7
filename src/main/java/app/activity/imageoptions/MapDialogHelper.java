/*
 * Shows a dialog with a Google Maps JavaScript API map in a WebView, where tapping the map picks a
 * location. showMapDialog chooses the start point: a valid given position, else the first stored
 * history entry, else fixed default coordinates. On confirm it passes the chosen point to the
 * listener and adds it to the settings history. MapBridge holds the position shared by the page
 * script, reached through the AndroidCtx interface, and by the dialog's buttons. The script reads
 * the start point from MapBridge and pushes each map click back into it, which refreshes the info
 * text.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import com.guru.rummy.R;

import base.settings.SettingsStore;

import java.util.List;
import java.util.Locale;

import lib.ui.widget.MessageDialog;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.ViewUtils;

import app.res.LocaleManager;

import app.filesaver.WeakHandler;
import app.log.LogHelper;
import app.metadata.GeoCoordinate;

public class MapDialogHelper {

    public interface OnLocationSelectedListener {
        void onLocationSelected(GeoCoordinate geoCoordinate);
    }

    public static void showMapDialog(final Context context, GeoCoordinate currPosition, final OnLocationSelectedListener listener) {
        // This history list is read here for the start point and passed back to addEntry on
        // confirm.
        List<SettingsStore.PrefEntry> prefEntries = SettingsStore.getInstance().getEntries("View.Map.Location");

        double latitude;
        double longitude;

        if ((currPosition != null) && currPosition.isValid()) {
            latitude = currPosition.getLatitude();
            longitude = currPosition.getLongitude();
        } else if (prefEntries.size() > 0) {
            // An unparsable stored value falls through to the same fixed defaults as an empty
            // history.
            GeoCoordinate g2 = GeoCoordinate.parseCoordinates(prefEntries.get(0).value);
            if (g2 != null) {
                latitude = g2.getLatitude();
                longitude = g2.getLongitude();
            } else {
                latitude = 37.422074;
                longitude = -122.08467;
            }
        } else {
            latitude = 37.422074;
            longitude = -122.08467;
        }

        // Created before the dialog because the confirm handler, the info row and the page script
        // all read the position from this one object.
        final MapBridge bridge = new MapBridge(latitude, longitude);

        MessageDialog dialog = new MessageDialog(context);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int btnIndex) {
                dialog.dismiss3();
                // Only button 0 confirms. The position is read at that moment, so it is the last
                // tapped point, or the start point if the map was never tapped. An invalid
                // coordinate is dropped without calling the listener or touching the history.
                if (btnIndex == 0) {
                    double[] pos = bridge.getPosition();
                    GeoCoordinate g = new GeoCoordinate(pos[0], pos[1]);
                    if (g.isValid()) {
                        listener.onLocationSelected(g);
                        SettingsStore.getInstance().addEntry("View.Map.Location", prefEntries, g.toCoordinateString(), 5);
                    }
                }
            }
        });

        LinearLayout v_layout = buildMapLayout(context, dialog, bridge);
        dialog.setCustomView(v_layout);
        dialog.setLandscapeSize(90, 90);

        dialog.show();
    }

    private static LinearLayout buildMapLayout(final Context context, final MessageDialog dialog, final MapBridge bridge) {
        LinearLayout v_layout = new LinearLayout(context);
        v_layout.setOrientation(LinearLayout.VERTICAL);

        WebView mapView = new WebView(context);
        // Weight 1 with a full height lets the map fill all space above the info row.
        v_layout.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        LinearLayout v_infoGroup = new LinearLayout(context);
        v_infoGroup.setOrientation(LinearLayout.HORIZONTAL);
        v_infoGroup.setGravity(Gravity.CENTER_VERTICAL);
        v_layout.addView(v_infoGroup);

        final TextView infoText = ViewUtils.newGravityTextView(context, Gravity.CENTER);
        infoText.setSingleLine(true);
        infoText.setMinimumHeight(ViewUtils.getMinimumButtonHeight(context));
        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double[] pos = bridge.getPosition();
                // Copies the full-precision pair, such as "37.5,-122.1", while the label shows
                // rounded values. The numbers passed to showMessage select which result message
                // appears.
                if (ViewUtils.copyToClipboard(context, "Copied coordinates", pos[0] + "," + pos[1])) {
                    ResultDispatcher.showMessage(dialog, 315, false);
                } else {
                    ResultDispatcher.showMessage(dialog, 39, false);
                }
            }
        });
        v_infoGroup.addView(infoText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        ImageButton mapButton = ViewUtils.newPlainCompatViewH(context);
        mapButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_open_app));
        mapButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
        TooltipCompat.setTooltipText(mapButton, LocaleManager.getString2(context, 432));
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double[] pos = bridge.getPosition();
                // Hands the current bridge position to AppLinks.openMap.
                AppLinks.openMap(context, pos[0], pos[1]);
            }
        });
        v_infoGroup.addView(mapButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // handleMessage updates nothing while infoView is still null.
        bridge.setInfoTextView(infoText);

        mapView.getSettings().setUseWideViewPort(true);
        // JavaScript is needed both for the map script and for its calls into AndroidCtx.
        mapView.getSettings().setJavaScriptEnabled(true);
        mapView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                LogHelper.error(this, "url=" + url + ",message=" + message);
                return false;
            }
        });
        // The name AndroidCtx must match every reference in the page script built below.
        mapView.addJavascriptInterface(bridge, "AndroidCtx");

        Locale locale = LocaleManager.getLocale(context);
        Locale sysLocale = LocaleManager.getSystemLocale(context);
        String language = null;
        // Builds a language tag from the app locale: fr with CA gives "fr-CA", de with no country
        // gives "de", and a missing or empty language gives null.
        if ((locale != null) && ((language = locale.getLanguage()) != null) && (language.length() > 0)) {
            String localeCountry = locale.getCountry();
            if ((localeCountry != null) && (localeCountry.length() > 0)) {
                language = language + "-" + localeCountry;
            }
        } else {
            language = null;
        }
        String country;
        // The region comes from the system locale, not the app locale; a missing or empty country
        // becomes null.
        if ((sysLocale == null) || ((country = sysLocale.getCountry()) == null) || (country.length() <= 0)) {
            country = null;
        }
        // Passes "initialize", the name of the page function defined below that builds the map.
        String tag = AppLinks.buildMapsScriptUrl(language, country, "initialize");

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head>");
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\" />");
        sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><script type=\"text/javascript\">");
        sb.append("function initialize() {");
        // The start point travels from Java into the page here, read through the bridge getters.
        sb.append("var latLng = new google.maps.LatLng( AndroidCtx.getLatitude(), AndroidCtx.getLongitude() );");
        sb.append("var myOptions = {");
        sb.append("zoom: 10,");
        sb.append("center: latLng,");
        sb.append("panControl: false,");
        sb.append("zoomControl: true,");
        sb.append("mapTypeControl: true,");
        sb.append("scaleControl: false,");
        sb.append("streetViewControl: false,");
        sb.append("rotateControl: false,");
        sb.append("overviewMapControl: false,");
        sb.append("fullscreenControl: false,");
        sb.append("zoomControlOptions: { style: google.maps.ZoomControlStyle.SMALL },");
        sb.append("mapTypeId: google.maps.MapTypeId.ROADMAP");
        sb.append(" };");
        sb.append("var map = new google.maps.Map( document.getElementById( 'mapCanvas' ), myOptions );");
        sb.append("var marker = new google.maps.Marker( {");
        sb.append("position: latLng,");
        sb.append("title: 'Select Position',");
        sb.append("map: map,");
        sb.append("draggable: false");
        sb.append(" } );");
        // Each map click moves the marker and reports the new point back to the bridge.
        sb.append("google.maps.event.addListener( map, 'click', function( event ) {");
        sb.append("var pos = event.latLng;");
        sb.append("marker.setPosition( pos );");
        sb.append("AndroidCtx.onUpdateLocation( pos.lat(), pos.lng() );");
        sb.append(" } );");
        sb.append("AndroidCtx.logI( 'google.maps.version=' + google.maps.version );");
        sb.append(" }");
        // The API script is loaded with async and defer after the inline script, so initialize
        // already exists when the script refers to it.
        sb.append("</script><script async defer src=\"").append(tag).append("\"></script>");
        sb.append("<style type=\"text/css\">");
        sb.append("html { height: 100%; }");
        sb.append(" body { height: 100%; margin: 0px; padding: 0px; }");
        sb.append(" #mapCanvas { width: 100%; height: 100%; } ");
        sb.append("</style></head><body><div id=\"mapCanvas\"></div></body></html>");

        // The page is handed over as a string with no base URL.
        mapView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);

        return v_layout;
    }

    // Exposed to the map page as AndroidCtx; position changes refresh the info text through the handler.
    private static class MapBridge implements WeakHandler.MessageCallback {
        /**
         * Written by JavaScript interface calls, which the WebView makes on its own thread, and
         * read from the UI thread; all access goes through synchronized methods.
         */
        private double latitude;
        private double longitude;
        /**
         * Moves info text updates onto the handler's thread; infoView is touched only in
         * handleMessage.
         */
        private WeakHandler handler = new WeakHandler(this);
        private TextView infoView = null;

        public MapBridge(double lat, double lon) {
            latitude = lat;
            longitude = lon;
            // Posts one update so the start coordinates are shown without a map click.
            handler.sendMessage(handler.obtainMessage(0));
        }

        @JavascriptInterface
        public synchronized void onUpdateLocation(double lat, double lon) {
            latitude = lat;
            longitude = lon;
            handler.sendMessage(handler.obtainMessage(0));
        }

        @JavascriptInterface
        public void logI(String message) {
            LogHelper.info(MapDialogHelper.class, message);
        }

        @JavascriptInterface
        public synchronized double getLatitude() {
            return latitude;
        }

        @JavascriptInterface
        public synchronized double getLongitude() {
            return longitude;
        }

        /**
         * Returns both values under a single lock, so a concurrent onUpdateLocation cannot mix old
         * and new coordinates the way two separate getter calls could.
         */
        private synchronized double[] getPosition() {
            return new double[] { latitude, longitude };
        }

        public void setInfoTextView(TextView v) {
            infoView = v;
        }

        @Override
        public void handleMessage(WeakHandler handler, Message message) {
            // Reacts only to message 0 from this bridge's own handler, once a view is attached.
            if ((handler == this.handler) && (message.what == 0) && (infoView != null)) {
                double[] pos = getPosition();
                infoView.setText(GeoCoordinate.roundCoordinate(pos[0]) + ", " + GeoCoordinate.roundCoordinate(pos[1]));
            }
        }
    }
}
