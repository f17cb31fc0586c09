// Stand-in for the Android support library v4 (not served from the registries reached here).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always asks the activity; the support library answers itself below API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
