package base.device.app.core.util.connectivity;

import android.content.Context;

import houseads.mediation.sdk.core.common.util.AppUtils;

/** Stand-in for the device utilities' network checks: the same checks as the house-ads AppUtils. */
public class NetworkUtils {
    public static boolean isOnline(Context context) {
        return AppUtils.isOnline(context);
    }

    public static boolean isConnectionRestricted() {
        return AppUtils.isRestricted();
    }
}
