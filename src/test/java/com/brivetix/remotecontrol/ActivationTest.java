package com.brivetix.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.zxing.client.android.Intents;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

/** Jobs 2, 3 and 4: the three ways to activate; the licence stand-in refuses each. */
public class ActivationTest extends AppTest {
    static final String LINK = "https://remote-control-host.example/activate?token=Temp-123_x";

    @Test public void scannedCodeIsRedeemedAndTheRefusalShown() throws Exception {
        start();
        click("Activate my licence");
        choose(0);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "just text"));
        assertTrue(screen().contains("This is not a valid ZENTRIX activation link."));
        click("Activate my licence");
        choose(0);
        scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, LINK));
        awaitText(VendorStandIn.REFUSED);
        assertTrue(screen().contains("Activate my licence"));
    }

    @Test public void pastedLinkIsRedeemedAndTheRefusalShown() throws Exception {
        start();
        click("Activate my licence");
        choose(1);
        for (android.view.View view : views()) if (view instanceof EditText) ((EditText) view).setText(LINK);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitText(VendorStandIn.REFUSED);
    }

    @Test public void customerAccountOpensTheBrowserPollsAndShowsTheRefusal() throws Exception {
        start();
        click("Activate my licence");
        choose(2);
        awaitText("Confirm this code in your browser: ");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        String prefix = "https://remote-control-host.vendor.example/backoffice/remote-control/authorize/";
        assertTrue(browser.getDataString(), browser.getDataString().matches(prefix + "[a-f0-9]{32}"));
        assertTrue(screen().contains(browser.getDataString().substring(prefix.length())));
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(browser.getDataString()).build()).execute()) {
            assertEquals(403, page.code());
        }
        awaitText(VendorStandIn.REFUSED);
    }
}
