package com.brivetix.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import org.junit.Test;

/** Job 6: connecting by ID and password. */
public class ConnectTest extends AppTest {
    void connect(String id, String password) {
        for (View view : views()) {
            if (view instanceof AutoCompleteTextView) ((EditText) view).setText(id);
            else if (view instanceof EditText) ((EditText) view).setText(password);
        }
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test public void dialogChecksItsFieldsOpensTheSessionAndRemembersTheId() throws Exception {
        vendor.pc("0123456789abcdef", "secret", "Office PC", true);
        activated();
        click("Connect to a computer");
        connect("", "secret");
        assertTrue(screen().contains("Enter the ID displayed on the remote PC."));
        connect("0123-4567", "secret");
        assertTrue(screen().contains("Enter the ID displayed on the remote PC."));
        connect(" 0123456789ABCDEF ", "");
        assertTrue(screen().contains("Enter the remote PC password."));
        connect("0123456789abcdef", "wrong");
        awaitText("The remote PC refused the password.");
        connect("0123456789abcdef", "secret");
        await(() -> vendor.received.size() >= 2);
        assertArrayEquals(new byte[] {5, 2}, vendor.received.get(0));
        assertArrayEquals(new byte[] {6, 1}, vendor.received.get(1));
        assertTrue(screen().contains("Office PC"));
        controller.pause().stop();
        start();
        click("Connect to a computer");
        AutoCompleteTextView id = null;
        for (View view : views()) if (view instanceof AutoCompleteTextView) id = (AutoCompleteTextView) view;
        assertEquals("0123456789abcdef", id.getAdapter().getItem(0));
    }
}
