/*
 * Checks that PermissionActivity requests only the entries of APP_PERMISSIONS not yet granted and
 * holds the listener back while that request is unanswered. Once every entry is granted,
 * checkPermission reports them all through granted().
 */
package com.zalmevo.tbs.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.zalmevo.tbs.permission.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import com.zalmevo.tbs.host.HostRunner;

@RunWith(HostRunner.class)
public class PermissionActivityTest {

    @Test
    public void asksOnlyForTheMissingPermissionsAndGrantsAtOnceWhenNoneIsMissing() {
        PermissionActivity activity = Robolectric.setupActivity(PermissionActivity.class);
        // This collects what granted() receives, so the last assertion expects it to equal
        // APP_PERMISSIONS element for element and in order.
        List<String> granted = new ArrayList<>();
        PermissionActivity.MultiPermissionListener listener = new PermissionActivity.MultiPermissionListener() {
            @Override
            public void granted(String[] permission) {
                granted.addAll(List.of(permission));
            }

            @Override
            public void denied(String[] permission) {
            }
        };
        // Only phone state is granted here, which leaves POST_NOTIFICATIONS as the sole missing
        // entry.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        assertFalse(activity.isPermissionsGranted(AppConstants.APP_PERMISSIONS));
        activity.checkPermission(AppConstants.APP_PERMISSIONS, "", listener);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The request gets no answer, so the listener has not been called yet.
        assertTrue(granted.isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.checkPermission(AppConstants.APP_PERMISSIONS, "", listener);
        assertEquals(AppConstants.APP_PERMISSIONS, granted);
    }
}
