/*
 * Bridges Unity to Android permission checks and reports each outcome to a Unity object by sending
 * "accept" or "denied" through UnityPlayer.UnitySendMessage. Ordinary permissions use
 * ActivityCompat.requestPermissions, whose results onRequestPermissionsResult handles. The
 * write-settings permission opens the system settings screen instead, and its result is read when
 * the stored activity resumes. The constructor must run first, because it fills the static
 * activity and context fields that the other methods read and registers the lifecycle callbacks.
 * Below API 23, requests report "accept" at once.
 */
package com.telnodor.permissionsgetter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionFetcher implements ActivityCompat.OnRequestPermissionsResultCallback,Application.ActivityLifecycleCallbacks {
    /**
     * Static, so constructing another instance replaces the activity and context that all
     * instances use.
     */
    public static Activity thisActivity;
    public static Context myContext;
    /**
     * Request code passed to requestPermissions and matched in the result callback; results with
     * any other code are ignored.
     */
    public static final int PERMISSION_REQUEST_CONSTANT = 1;
    /**
     * Unity receiver object name and method name that get the result string.
     */
    public static final String PERMISSION_REQUEST_CALLBACK_CLASS = "Permission_Callback";
    public static final String PERMISSION_REQUEST_CALLBACK_METHODS = "Permission_Request_Callback";
    /**
     * True only while the write-settings screen is pending; onActivityResumed clears it once it
     * has reported.
     */
    private Boolean isRequestPermission = false;

    public PermissionFetcher(Activity act) {
        thisActivity = act;
        myContext = act.getApplicationContext();
        // Without this registration, onActivityResumed would never see the return from the
        // settings screen.
        act.getApplication().registerActivityLifecycleCallbacks(this);
        Log.i("Unity", "<<<<<<<<====Get the activity from unity===>>>>>>>");
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean CheckPermission(String permission) {
        return myContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void RequestPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i("Unity", "<<<<<<<<====Request permission from unity===>>>>>>>");
            // Already granted means no dialog is shown, and "accept" is sent straight away.
            if (!CheckPermission(permission)) {
                Log.i("Unity", "No permission then request one");
                ActivityCompat.requestPermissions(thisActivity,new String[]{permission}, PERMISSION_REQUEST_CONSTANT);
            } else {
                Log.i("Unity", "Permission already granted...");
                UnityPlayer.UnitySendMessage(PERMISSION_REQUEST_CALLBACK_CLASS, PERMISSION_REQUEST_CALLBACK_METHODS, "accept");
            }
        } else {
            Log.i("Unity", "Below sdk 23");
            UnityPlayer.UnitySendMessage(PERMISSION_REQUEST_CALLBACK_CLASS, PERMISSION_REQUEST_CALLBACK_METHODS, "accept");
        }
    }

    public boolean CheckForWritePermission(){
        // Before API 23 this permission counts as granted without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(myContext);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void RequestWritePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(myContext)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + thisActivity.getPackageName()));
                // Needed because the intent is started from the application context, not from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                isRequestPermission = true;
                myContext.startActivity(intent);
            } else FireUnityCallBack(true);
        } else RequestPermission(Manifest.permission.WRITE_SETTINGS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("Unity", "Permission call back here... " + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none") + " | Request : " + requestCode);
        switch (requestCode) {
            case PERMISSION_REQUEST_CONSTANT:
                // An empty result array, as on a cancelled request, counts as denied; only the
                // first entry is read, since each request asks for one permission.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) FireUnityCallBack(false);
                else FireUnityCallBack(true);
                break;
        }
    }

    private void FireUnityCallBack(Boolean success){
        String callBack = success ? "accept" : "denied";
        UnityPlayer.UnitySendMessage(PERMISSION_REQUEST_CALLBACK_CLASS, PERMISSION_REQUEST_CALLBACK_METHODS, callBack);
    }

    /**
     * The remaining lifecycle callbacks are empty and exist only to satisfy the interface.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i("Unity", "Activity resumed.. : " + isRequestPermission);
        // Back from the write-settings screen: report the outcome of the pending request
        if(isRequestPermission && activity.equals(thisActivity)){
            isRequestPermission = false;
            Log.i("Unity", "Find pending request....And give callbacks to unity..");
            FireUnityCallBack(CheckForWritePermission());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
