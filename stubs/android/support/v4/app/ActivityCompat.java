// Small working replacement for the Android support library's ActivityCompat (called members only).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always asks the activity. The support library instead answers the callback itself below
        // SDK 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
