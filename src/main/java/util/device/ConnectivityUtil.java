package util.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state checks (needs ACCESS_NETWORK_STATE). */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /** True when a network is connected; false when there is none or it cannot be read. */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
