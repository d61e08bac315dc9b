package com.brivetix.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 17: the home screen, and the menu's Buy a licence, About and Component licences. */
public class HomeTest extends AppTest {
    View find(String text) {
        for (View view : views()) if (view instanceof Button && text.equals(((Button) view).getText().toString())) return view;
        throw new AssertionError(text);
    }

    @Test public void homeScreenBeforeActivation() {
        start();
        String screen = screen();
        for (String shown : new String[] {"ZENTRIX\n  Remote Control", "Activate your Remote Control licence",
                "Activate my licence", "Saved computers", "Version 1.0.0.0"}) assertTrue(screen, screen.contains(shown));
        assertEquals(7, screen.split("Empty slot").length);
        assertFalse(find("Connect to a computer").isEnabled());
        ImageView logo = null;
        for (View view : views()) if (view instanceof ImageView) logo = (ImageView) view;
        assertEquals(R.drawable.ic_launcher, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test public void unreadableStoredIdentityAsksForActivationAgain() {
        RuntimeEnvironment.getApplication().getSharedPreferences("identity", Context.MODE_PRIVATE).edit()
                .putString("deviceId", DEVICE).commit();
        start();
        assertTrue(screen().contains("Activate your licence again to restore this device's connection."));
        assertFalse(find("Connect to a computer").isEnabled());
    }

    @Test public void menuBuysShowsAboutAndComponentLicences() {
        start();
        click("⋮");
        choose(2);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://remote-control.vendor.example", browser.getDataString());
        click("⋮");
        choose(4);
        assertTrue(screen().contains("Version 1.0.0.0\nControls computers only."));
        click("⋮");
        choose(3);
        String licences = screen();
        assertTrue(licences.contains("ZXing Android Embedded 4.3.0"));
        assertTrue(licences.contains("TERMS AND CONDITIONS FOR USE, REPRODUCTION, AND DISTRIBUTION"));
    }
}
