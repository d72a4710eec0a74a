package houseads.mediation.sdk.core.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the house-ads SDK's device checks (ad service, not rebuilt): the network state from
 * the ConnectivityManager, and the packages already promoted, kept in SharedPreferences.
 */
public class AppUtils {
    private static final String PROMOTED = "houseads_promoted";

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isRestricted() {
        return false;
    }

    /** A package may be promoted while it is neither installed nor marked as promoted. */
    public static boolean canPromote(Context context, String packageName) {
        if (promoted(context).getBoolean(packageName, false)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public static void markPromoted(Context context, String packageName) {
        promoted(context).edit().putBoolean(packageName, true).apply();
    }

    private static SharedPreferences promoted(Context context) {
        return context.getSharedPreferences(PROMOTED, Context.MODE_PRIVATE);
    }
}
