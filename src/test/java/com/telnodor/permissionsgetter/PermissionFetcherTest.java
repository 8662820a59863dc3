/*
 * Robolectric tests that drive the permission fetcher through a hosted game activity and check the
 * answers it sends to Unity, read back from the static list UnityPlayer.messages. Each test gets a
 * fresh set-up activity with a new fetcher wired into it. The user's side is played by the helpers
 * answer and setWriteSettings. The tests cover runtime permissions (already granted, dialog
 * answer, cancel, foreign request code, old SDK) and the write-settings flow, whose result is
 * expected only after the activity resumes.
 */
package com.telnodor.permissionsgetter;

import static com.telnodor.permissionsgetter.UnityHostExample.answer;
import static com.telnodor.permissionsgetter.UnityHostExample.setWriteSettings;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionFetcherTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private ActivityController<UnityHostExample.GameActivity> game;
    private UnityHostExample.GameActivity activity;
    private PermissionFetcher fetcher;

    @Before
    public void startGame() {
        // The message list is static and outlives each test, so it is emptied first; otherwise
        // earlier tests' messages would break the list equality checks.
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(UnityHostExample.GameActivity.class).setup();
        activity = game.get();
        // The activity forwards permission results to its fetcher field, so the field must be set
        // before any answer is delivered.
        fetcher = activity.fetcher = new PermissionFetcher(activity);
    }

    @Test
    public void alreadyGrantedIsAcceptedWithoutRequest() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        fetcher.RequestPermission(CAMERA);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of("accept"), UnityPlayer.messages);
    }

    @Test
    public void dialogAnswerIsReported() {
        fetcher.RequestPermission(CAMERA);
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionFetcher.PERMISSION_REQUEST_CONSTANT, request.requestCode);
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        // Nothing is sent while the dialog is open; the answer comes only through the forwarded
        // result.
        assertTrue(UnityPlayer.messages.isEmpty());
        answer(activity, true);
        fetcher.RequestPermission(Manifest.permission.RECORD_AUDIO);
        answer(activity, false);
        // Two requests in a row give two messages in answer order, grant first, then deny.
        assertEquals(List.of("accept", "denied"), UnityPlayer.messages);
    }

    @Test
    public void cancelledIsDeniedAndOtherRequestCodesAreIgnored() {
        // Request code 2 is used here as a code the fetcher should not react to, so the granted
        // answer that follows must produce no message.
        ActivityCompat.requestPermissions(activity, new String[]{CAMERA}, 2);
        answer(activity, true);
        assertTrue(UnityPlayer.messages.isEmpty());
        fetcher.RequestPermission(Manifest.permission.RECORD_AUDIO);
        var shadow = shadowOf(activity);
        // A cancelled result with no data carries no grant arrays, and the fetcher is expected to
        // report it as denied.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("denied"), UnityPlayer.messages);
    }

    @Test
    public void belowSdk23IsAcceptedAtOnce() {
        // SDK_INT is saved and restored in finally so that later tests in the same JVM run with
        // the real level, even if the call throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            fetcher.RequestPermission(CAMERA);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of("accept"), UnityPlayer.messages);
    }

    @Test
    public void allowedWritePermissionIsAcceptedAtOnce() {
        // The op mode alone decides the check here: MODE_ERRORED gives false, MODE_ALLOWED gives
        // true.
        setWriteSettings(activity, AppOpsManager.MODE_ERRORED);
        assertFalse(fetcher.CheckForWritePermission());
        setWriteSettings(activity, AppOpsManager.MODE_ALLOWED);
        assertTrue(fetcher.CheckForWritePermission());
        fetcher.RequestWritePermission();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals(List.of("accept"), UnityPlayer.messages);
    }

    @Test
    public void writeSettingsScreenIsReportedOnResumeOnce() {
        setWriteSettings(activity, AppOpsManager.MODE_ERRORED);
        fetcher.RequestWritePermission();
        Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
        assertEquals("package:" + activity.getPackageName(), screen.getDataString());
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(UnityPlayer.messages.isEmpty());
        setWriteSettings(activity, AppOpsManager.MODE_ALLOWED);
        // Two pause and resume cycles still give one "accept", so the result is reported only on
        // the first resume after the settings screen.
        game.pause().resume();
        game.pause().resume();
        assertEquals(List.of("accept"), UnityPlayer.messages);
    }
}
