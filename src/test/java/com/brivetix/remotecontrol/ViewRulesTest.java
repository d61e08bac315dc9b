/*
 * Builds RemoteKeyboard, SessionControls and AppUpdater directly in Robolectric, with no session
 * running, and records their callbacks in sent as strings. press walks the view tree the way a
 * user would, so it cannot reach buttons inside hidden groups. The tests then compare sent with
 * fixed lists.
 */
package com.brivetix.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules of the session's keyboard and toolbar, and of the updater's version order. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The callback log, holding action:code from the keyboard or screen n from the toolbar.
     */
    final List<String> sent = new ArrayList<>();

    /**
     * Clicks every visible Button whose text equals label, recursing into groups; an invisible
     * view stops the walk for its whole subtree.
     */
    static void press(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) return;
        if (root instanceof Button && label.equals(((Button) root).getText().toString())) root.performClick();
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) press(((ViewGroup) root).getChildAt(i), label);
    }

    @Test public void keyboardLatchesModifiersForOneKey() {
        RemoteKeyboard keyboard = new RemoteKeyboard(context, (action, vk) -> sent.add(action + ":" + vk));
        press(keyboard, "a");
        // Input starts disabled, so the first press sends nothing.
        assertTrue(sent.isEmpty());
        keyboard.setInputEnabled(true);
        press(keyboard, "a");
        press(keyboard, "Shift");
        press(keyboard, "!");
        press(keyboard, "1");
        press(keyboard, "Ctrl");
        press(keyboard, "Shift");
        press(keyboard, "C");
        press(keyboard, "Alt");
        press(keyboard, "Tab");
        press(keyboard, "Win");
        press(keyboard, ",");
        // A typed character goes out as action 7 with its code (a 97, ! 33, 1 49), and a latched
        // Shift adds nothing to it. With Ctrl, Alt or Win latched, a key goes out as 4 and 5 with
        // a key code (C 67, , 188). The modifiers are sent with 4 in pressed order before the key
        // and with 5 in reverse after it.
        assertEquals(List.of("7:97", "7:33", "7:49", "4:17", "4:16", "4:67", "5:67", "5:16", "5:17",
                "4:18", "4:9", "5:9", "5:18", "4:91", "4:188", "5:188", "5:91"), sent);
        press(keyboard, "Ctrl");
        keyboard.setInputEnabled(false);
        // Disabling input drops the latched Ctrl, so x goes out as plain typed text.
        keyboard.setInputEnabled(true);
        press(keyboard, "x");
        assertEquals("7:120", sent.get(sent.size() - 1));
    }

    /**
     * Controls for Office PC whose callbacks do nothing, except screen, which logs the chosen
     * index.
     */
    SessionControls controls(boolean inputAllowed) {
        return new SessionControls(context, "Office PC", inputAllowed, true, new SessionControls.Actions() {
            @Override public void clipboard() { }
            @Override public void typeText() { }
            @Override public void save() { }
            @Override public void control() { }
            @Override public void end() { }
            @Override public void quality() { }
            @Override public void screen(int screen) { sent.add("screen " + screen); }
            @Override public void key(int action, int vk) { }
        });
    }

    static String titles(Menu menu) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) out.append(menu.getItem(i).getTitle()).append(';');
        return out.toString();
    }

    @Test public void toolbarScreensAndMenuFollowTheSession() throws Exception {
        SessionControls controls = controls(true);
        JSONArray five = new JSONArray();
        // Five displays with widths 800 to 804, so the items of the 3+ list can be told apart by
        // their labels.
        for (int i = 0; i < 5; i++) five.put(RemoteApi.object("Width", 800 + i, "Height", 600));
        controls.setDisplays(five);
        press(controls, "2");
        press(controls, "3+");
        // Button 2 chooses index 1, and item 4 of the 3+ list chooses index 4, labelled Screen 5
        // with width 804.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals(List.of("screen 1", "screen 4"), sent);
        assertEquals("Screen 5 - 804 x 600", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(4));
        // With a single display, pressing 1 sends nothing.
        controls.setDisplays(new JSONArray().put(RemoteApi.object("Width", 800, "Height", 600)));
        press(controls, "1");
        assertEquals(2, sent.size());
        // Without control the menu offers Take control, and with control it offers Release
        // control. When input is not allowed, only Quality, Save PC and End appear, even while
        // controlling.
        assertEquals("Quality;Clipboard;Type text...;Save PC;Take control;End;", titles(controls.menu(controls).getMenu()));
        controls.setControlling(true);
        assertEquals("Quality;Clipboard;Type text...;Save PC;Release control;End;", titles(controls.menu(controls).getMenu()));
        SessionControls viewOnly = controls(false);
        viewOnly.setControlling(true);
        assertEquals("Quality;Save PC;End;", titles(viewOnly.menu(viewOnly).getMenu()));
        press(viewOnly.keyboard, "a");
        assertEquals(2, sent.size());
    }

    @Test public void updaterComparesTheFourVersionNumbersInOrder() throws Exception {
        AppUpdater updater = new AppUpdater(Robolectric.buildActivity(RemoteActivity.class).get(), Executors.newSingleThreadExecutor());
        String hash = RulesTest.ABC_SHA;
        assertTrue(updater.newer(new UpdateTransfer.Target("1.0.0.10", 3, hash)));
        assertTrue(updater.newer(new UpdateTransfer.Target("1.1.0.0", 3, hash)));
        assertFalse(updater.newer(new UpdateTransfer.Target("1.0.0.0", 3, hash)));
        assertFalse(updater.newer(new UpdateTransfer.Target("0.9.99.99", 3, hash)));
    }
}
