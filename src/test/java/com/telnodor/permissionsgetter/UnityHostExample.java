/*
 * Runs a game activity under Robolectric with the user's answers taken from system properties, and
 * supplies the helpers the tests use to play the user. run asks for the permission named by
 * -Dpermission and answers it with -Dgrant. It then opens the write-settings screen with the op
 * denied, allows the op if grant is true, and resumes the activity so the fetcher can report. Each
 * step's result is printed.
 */
package com.telnodor.permissionsgetter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: plays the Unity game's part, with the user's answer from -Dgrant. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** The game's activity: it hands permission results on to the fetcher. */
    public static class GameActivity extends Activity {
        PermissionFetcher fetcher;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            fetcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** The user answers the system's permission dialog, if the code opened one. */
    static void answer(Activity activity, boolean grant) {
        var shadow = shadowOf(activity);
        // With no open dialog, as when the permission was already granted, there is nothing to
        // answer.
        if (shadow.getLastRequestedPermission() == null) return;
        String permission = shadow.getLastRequestedPermission().requestedPermissions[0];
        // The grant is recorded before the result is delivered, so a later permission check
        // already sees it.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(permission);
        // The permission request shows up as an activity started for result. Returning its result
        // with the names and results extras is what reaches onRequestPermissionsResult with that
        // single permission.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    static void setWriteSettings(Activity activity, int mode) {
        // The write-settings op is set for this process's uid and this package, which is the pair
        // the fetcher's check is expected to read.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void run() {
        // A missing grant property parses as false, so the default run denies.
        boolean grant = Boolean.parseBoolean(System.getProperty("grant"));
        var game = Robolectric.buildActivity(GameActivity.class).setup();
        var activity = game.get();
        activity.fetcher = new PermissionFetcher(activity);

        activity.fetcher.RequestPermission(System.getProperty("permission"));
        answer(activity, grant);

        setWriteSettings(activity, AppOpsManager.MODE_ERRORED);
        System.out.println(activity.fetcher.CheckForWritePermission());
        activity.fetcher.RequestWritePermission();
        Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println(screen.getAction() + " " + screen.getData());
        if (grant) setWriteSettings(activity, AppOpsManager.MODE_ALLOWED);
        // The resume is the point at which the fetcher is expected to report the write-settings
        // outcome.
        game.pause().resume();
    }
}
