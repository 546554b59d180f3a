// Stand-in for Google Play services' availability check: the services count as installed and up to date.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Codes that an update or an enabling of the services would mend (missing, update required, disabled). */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3;
    }
}
