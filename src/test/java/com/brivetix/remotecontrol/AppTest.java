package com.brivetix.remotecontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Runs RemoteActivity against the vendor stand-in, and reads and clicks its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String DEVICE = "device-1", TOKEN = "token-1";

    @Rule public final VendorStandIn vendor = new VendorStandIn();
    RemoteActivity activity;
    ActivityController<RemoteActivity> controller;

    /** Registers this device with the stand-in and stores its identity, as an activation would. */
    RemoteActivity activated() {
        register();
        return start();
    }

    void register() {
        vendor.device(DEVICE, TOKEN, "LIC-7", "Ada Lovelace", 1893456000L);
        RemoteApi api = new RemoteApi();
        api.deviceId = DEVICE; api.deviceToken = TOKEN; api.licenseId = "LIC-7";
        new IdentityStore(RuntimeEnvironment.getApplication()).save(api);
    }

    RemoteActivity start() {
        // As on a device, the shown activity's window has the focus.
        controller = Robolectric.buildActivity(RemoteActivity.class).setup().windowFocusChanged(true);
        return activity = controller.get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Timed out");
    }

    void awaitText(String text) throws InterruptedException {
        await(() -> screen().contains(text));
    }

    /** The texts of the activity and of the dialog on top, one a line. */
    String screen() {
        StringBuilder out = new StringBuilder();
        for (View view : views()) if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    List<View> views() {
        List<View> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Chooses an item of the list dialog on top. */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the dialog on top. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the last shown view whose text starts with the given one. */
    void click(String text) {
        View found = null;
        for (View view : views()) if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) found = view;
        if (found == null) fail("No " + text + " in\n" + screen());
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How often the remote PC received the packet. */
    int count(byte[] packet) {
        int count = 0;
        synchronized (vendor.received) {
            for (byte[] value : vendor.received) if (Arrays.equals(value, packet)) count++;
        }
        return count;
    }

    void awaitPacket(byte[] packet) throws Exception {
        await(() -> count(packet) > 0);
    }

    void menu(String title) {
        click("⋮");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().equals(title)) popup.getMenu().performIdentifierAction(item.getItemId(), 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
