/*
 * Robolectric tests of the permissions module's checkPermissions. An unknown type name, or a group
 * whose permissions are already granted, answers at once. Other groups start a runtime request
 * with code 200, and the result fed back through onRequestPermissionsResult decides the answer. A
 * refusal also shows an alert whose positive button opens this app's details page in system
 * settings.
 */
package com.fendetra.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import vip.qiaoyun.v5.app.ModuleHost;
import vip.qiaoyun.v5.app.ModuleHost.Callback;

@RunWith(RobolectricTestRunner.class)
public class PermissionsModuleTest {
    private final ModuleHost host = new ModuleHost();
    private final Callback answer = new Callback();

    private PermissionsRequest askAudio() throws Exception {
        host.call("permissions", "checkPermissions", "audio", answer);
        // No answer may arrive before the permission result is delivered.
        assertTrue(answer.answers.isEmpty());
        PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[] {"android.permission.RECORD_AUDIO"}, request.requestedPermissions);
        // This clears the queue of started activities, so the later getNextStartedActivity can
        // only return what the dialog button starts.
        shadowOf(host.activity).clearNextStartedActivities();
        return request;
    }

    @Test
    public void unknownTypeAndGrantedGroupAnswerAtOnce() throws Exception {
        host.call("permissions", "checkPermissions", "teleport", answer);
        assertEquals(false, answer.next());
        // Both location permissions are granted in advance, so the "location" group needs no
        // request and answers true at once.
        shadowOf(host.activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        host.call("permissions", "checkPermissions", "location", answer);
        assertEquals(true, answer.next());
        shadowOf(host.activity.getApplication()).grantPermissions("android.permission.RECEIVE_WAP_PUSH");
        host.call("permissions", "checkPermissions", "push", answer);
        assertEquals(true, answer.next());
    }

    @Test
    public void grantedAnswerGivesTrue() throws Exception {
        PermissionsRequest request = askAudio();
        // The result reaches the module the way Android would deliver it: same code, same names,
        // and one grant per name.
        host.instance.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(true, answer.next());
        // A grant shows no dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedOrCancelledAnswerGivesFalseAndOffersTheSettingsPage() throws Exception {
        PermissionsRequest request = askAudio();
        // An empty result array, which Android sends when the request is cancelled, counts as a
        // refusal just like PERMISSION_DENIED does.
        host.instance.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertEquals(false, answer.next());
        request = askAudio();
        host.instance.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(false, answer.next());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未获得授权使用麦克风", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the button click run before the test reads which activity was
        // started.
        ModuleHost.idle(0);
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package through a package: URI.
        assertEquals("package:vip.qiaoyun.v5.app", settings.getDataString());
    }
}
