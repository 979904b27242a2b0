/*
 * Checks AppUtilsKt.compareAppVersion against a faked installed version: newer() writes the
 * version name into Robolectric's package manager, then asks whether the given latest version is
 * newer. The cases pin down a part-by-part numeric comparison that still works when the two
 * versions have different numbers of parts.
 */
package com.zalmevo.tbs.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.zalmevo.tbs.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** AppUtilsKt.compareAppVersion: is the config's latest version newer than the installed one? */
@RunWith(HostRunner.class)
public class AppVersionTest {

    private static boolean newer(String installed, String latest) {
        Application app = RuntimeEnvironment.getApplication();
        // Each call overwrites the shadow's version name first, so every assertion sees only its
        // own installed version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = installed;
        return AppUtilsKt.compareAppVersion(app, latest);
    }

    @Test
    public void eachPartCountsBeforeTheNextAsANumber() {
        assertTrue(newer("1.0.0", "2.0.0"));
        assertTrue(newer("1.0.9", "1.1.0"));
        // As strings "9" sorts after "10", so true here shows the parts are compared as numbers.
        assertTrue(newer("1.2.9", "1.2.10"));
        assertFalse(newer("1.2.10", "1.2.9"));
        assertFalse(newer("2.0.0", "1.9.9"));
        assertFalse(newer("1.1.0", "1.0.5"));
    }

    @Test
    public void sameOrUnknownLatestIsNoUpdate() {
        assertFalse(newer("1.0.0", "1.0.0"));
        // An empty latest version gives no update rather than an error.
        assertFalse(newer("1.0.0", ""));
        // "1.1" has fewer parts than "1.0.0" and is still newer, because its second part, 1, beats
        // 0.
        assertTrue(newer("1.0.0", "1.1"));
    }

    @Test
    public void aFourthPartOrAShorterInstalledVersionStillCompares() {
        assertTrue(newer("1.0.0", "1.1.0.2"));
        assertTrue(newer("1.2", "1.2.1"));
    }
}
