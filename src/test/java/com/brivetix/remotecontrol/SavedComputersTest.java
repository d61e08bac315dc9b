/*
 * Checks the home screen's saved-computer tiles against VendorStandIn. The tests register saved
 * computers for DEVICE, refresh with ↻ and read the tile text. A tile that is not automatic opens
 * the connect dialog prefilled with its PC id, while an automatic tile starts a session directly.
 */
package com.brivetix.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 5 and 7: the saved computers' tiles, and connecting to one of them. */
public class SavedComputersTest extends AppTest {
    static final String PC = "0123456789abcdef";

    @Test public void tilesAndHolderComeFromTheServiceAndRefresh() throws Exception {
        activated();
        awaitText("Ada Lovelace");
        vendor.pc(PC, "secret", "Office PC", true);
        vendor.savedComputer(DEVICE, "s1", 1, "Office PC", PC, "ready", true);
        vendor.savedComputer(DEVICE, "s2", 4, "Lab", PC, "offline", false);
        // The computers are added after activation, so only ↻ brings them onto the screen.
        click("↻");
        awaitText("Office PC\n• Ready");
        awaitText("Lab\n• Offline");
        // String.split gives one more piece than there are Empty slot labels, unless the screen
        // text ends with one.
        assertEquals(5, screen().split("Empty slot").length);
    }

    @Test public void automaticTileConnectsAndAnotherOpensTheDialogWithItsId() throws Exception {
        vendor.pc(PC, "secret", "Office PC", true);
        activated();
        vendor.savedComputer(DEVICE, "s1", 1, "Office PC", PC, "ready", true);
        vendor.savedComputer(DEVICE, "s2", 2, "Lab", PC, "busy", false);
        click("↻");
        awaitText("Lab\n• Busy");
        click("Lab");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connect to a computer", shadowOf(dialog).getTitle());
        // Every AutoCompleteTextView on screen must hold the saved computer's PC id, so the dialog
        // opens filled in rather than blank.
        for (android.view.View view : views()) if (view instanceof AutoCompleteTextView) assertEquals(PC, ((AutoCompleteTextView) view).getText().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // After the dialog is cancelled, the automatic tile connects without a dialog, and two
        // packets in vendor.received show that the relay link is up.
        click("Office PC");
        await(() -> vendor.received.size() >= 2);
        awaitText("Connecting to the remote screen");
    }
}
