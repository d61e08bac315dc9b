/*
 * Checks the ⋮ menu against VendorStandIn. Item 0 shows the licence details and signs this device
 * out. Item 1 checks for updates, where the downloaded package must match the manifest before the
 * installer intent with the APK type is started.
 */
package com.brivetix.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 and 16: activation details with sign out, and updates. */
public class SettingsTest extends AppTest {
    @Test public void detailsAndSignOutRevokeThisDevice() throws Exception {
        activated();
        awaitText("Ada Lovelace");
        click("⋮");
        choose(0);
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.startsWith("Ada Lovelace\nLicence number: LIC-7\nThis device: "));
        assertTrue(details, details.contains("\nUntil "));
        // The first positive answer is on the details dialog and the second on the dialog it
        // opens; VendorStandIn then removes the device.
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitText("Activation revoked for this device.");
        assertTrue(screen().contains("Activate my licence"));
        // After a restart the app shows the first-activation screen, not the activate-again
        // variant, so signing out left no activation behind.
        controller.pause().stop().destroy();
        start();
        assertTrue(screen().contains("Activate your Remote Control licence"));
        assertFalse(screen().contains("Activate your licence again"));
    }

    Intent installer() throws Exception {
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] found = new Intent[1];
        await(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", found[0].getType());
        return found[0];
    }

    @Test public void updatesAreVerifiedBeforeTheInstallerOpens() throws Exception {
        byte[] newer = "newer package".getBytes();
        vendor.publishUpdate("1.0.0.0", newer, newer);
        start();
        click("Version 1.0.0.0");
        await(() -> "This is the latest version.".equals(ShadowToast.getTextOfLatestToast()));
        // The manifest describes newer, but the server sends other bytes, so verification fails
        // and nothing is installed.
        vendor.publishUpdate("1.0.0.1", newer, "tampered".getBytes());
        click("⋮");
        choose(1);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("The update could not be downloaded or verified."));
        vendor.publishUpdate("1.0.0.1", newer, newer);
        click("⋮");
        choose(1);
        installer();
        assertArrayEquals(newer, Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath()));
        // Resuming with the verified package in the cache starts the installer again.
        controller.pause().resume();
        installer();
    }
}
