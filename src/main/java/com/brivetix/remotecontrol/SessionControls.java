/*
 * Builds the in-session toolbar: a title that takes the spare width, up to three screen buttons,
 * keyboard and drag toggles, and a popup menu, all forwarding to Actions. When input is not
 * allowed, the keyboard and drag buttons are hidden and the menu leaves out Clipboard, Type text
 * and the control item. The owner calls setDisplays() whenever the screen list changes and
 * setControlling() when control is gained or lost. Drag mode is only available while controlling.
 */
package com.brivetix.remotecontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionControls extends LinearLayout {
    /**
     * drag() has an empty default. key() is handed to RemoteKeyboard as its key callback.
     */
    public interface Actions {
        void clipboard();
        void typeText();
        void save();
        void control();
        void end();
        void quality();
        void screen(int screen);
        default void drag(boolean active) { }
        void key(int action, int vk);
    }

    /**
     * Created here but never added to this layout, so the owner must place it in its own view
     * tree.
     */
    public final RemoteKeyboard keyboard;
    private final Actions actions;
    private final boolean inputAllowed;
    private final boolean canSave;
    private final LinearLayout screens;
    private final Button keyboardButton;
    private final Button dragButton;
    /**
     * Only true while inputAllowed is also true; see setControlling().
     */
    private boolean controlling;
    private boolean dragging;
    /**
     * The most recent list from setDisplays(), which screenDialog() reads when it builds its
     * labels.
     */
    private JSONArray displays = new JSONArray();

    public SessionControls(Context context, String title, boolean inputAllowed, boolean canSave, Actions actions) {
        super(context);
        this.actions = actions;
        this.inputAllowed = inputAllowed;
        this.canSave = canSave;
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(8), dp(4), dp(8), dp(4)); setBaselineAligned(false);
        setTag("session-toolbar");

        TextView label = new TextView(context); label.setText(title); label.setTextSize(16f);
        label.setTextColor(Color.WHITE); label.setSingleLine(); label.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the title all space the buttons leave, and long titles end
        // in an ellipsis.
        addView(label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        screens = new LinearLayout(context); screens.setBaselineAligned(false); addView(screens);
        keyboard = new RemoteKeyboard(context, actions::key); keyboard.setVisibility(GONE);
        keyboardButton = button("⌨", "Keyboard", () -> {
            // reset() runs on both show and hide, so each toggle starts the keyboard from a clean
            // state.
            boolean show = keyboard.getVisibility() != VISIBLE; keyboard.reset();
            keyboard.setVisibility(show ? VISIBLE : GONE); keyboardButtonState(show);
        });
        keyboardButton.setVisibility(inputAllowed ? VISIBLE : GONE);
        addView(keyboardButton);
        dragButton = button("Drag", "Drag windows and select text",
                () -> setDragging(!dragging));
        dragButton.setVisibility(inputAllowed ? VISIBLE : GONE);
        // Stays disabled until setControlling(true) enables it.
        dragButton.setEnabled(false);
        addView(dragButton);
        // Created with an empty action so the listener can refer to the button as its anchor. A
        // new menu is built on each tap, so its labels match the current state.
        Button menu = button("⋮", "Session menu", () -> { });
        menu.setOnClickListener(v -> menu(menu).show());
        addView(menu);
    }

    /**
     * For example, at density 2.75, dp(40) gives 110 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private Button button(String text, String description, Runnable action) {
        Button button = new Button(getContext()); button.setText(text); button.setTextSize(16); button.setAllCaps(false);
        button.setTextColor(Color.WHITE); button.setBackgroundColor(Color.TRANSPARENT); button.setMinWidth(0);
        button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(0, 0, 0, 0);
        button.setIncludeFontPadding(false); button.setGravity(Gravity.CENTER); button.setContentDescription(description);
        // Every button is a fixed 40 by 44 dp touch target.
        button.setLayoutParams(new LayoutParams(dp(40), dp(44))); button.setOnClickListener(v -> action.run()); return button;
    }
    private void keyboardButtonState(boolean visible) {
        keyboardButton.setTextColor(visible ? 0xFF7DBBFF : Color.WHITE);
        keyboardButton.setContentDescription(visible ? "Hide keyboard" : "Keyboard");
    }

    public void setDisplays(JSONArray list) {
        // With zero or one display the row is hidden. With 2 or 3 displays there is one button
        // each. With 5 displays the buttons are "1", "2" and "3+", and the third opens a dialog
        // listing all five.
        displays = list; screens.removeAllViews(); screens.setVisibility(list.length() > 1 ? VISIBLE : GONE);
        int visible = list.length() > 1 ? Math.min(3, list.length()) : 0;
        for (int i = 0; i < visible; i++) {
            // Only the third button can become the overflow button, and only when there are more
            // than three screens.
            final boolean overflow = i == 2 && list.length() > 3;
            final int index = i;
            Button screen = button(overflow ? "3+" : String.valueOf(i + 1),
                    overflow ? "Choose screen" : "Screen " + (i + 1),
                    () -> { if (overflow) screenDialog().show(); else actions.screen(index); });
            screens.addView(screen);
        }
    }

    AlertDialog screenDialog() {
        String[] labels = new String[displays.length()];
        for (int i = 0; i < labels.length; i++) {
            // An entry that is not an object is labelled only "Screen n". A missing Width or
            // Height shows as 0.
            JSONObject screen = displays.optJSONObject(i); labels[i] = "Screen " + (i + 1)
                    + (screen == null ? "" : " - " + screen.optInt("Width") + " x " + screen.optInt("Height"));
        }
        return new AlertDialog.Builder(getContext()).setTitle("Remote screens")
                .setItems(labels, (dialog, which) -> actions.screen(which)).create();
    }

    private void setDragging(boolean active) {
        dragging = active; dragButton.setTextColor(active ? 0xFF7DBBFF : Color.WHITE);
        dragButton.setContentDescription(active ? "Drag mode on - touch, move, then lift to release"
                : "Drag windows and select text"); actions.drag(active);
        if (active) Toast.makeText(getContext(),
                "Touch the window title bar, move your finger, then lift to release. Tap Drag again for normal clicks.",
                Toast.LENGTH_LONG).show();
    }

    public void setControlling(boolean value) {
        // The keyboard and the drag button follow the effective control state, not the raw value.
        controlling = value && inputAllowed; keyboard.setInputEnabled(controlling); dragButton.setEnabled(controlling);
        // Losing control also leaves drag mode, which reports drag(false) to Actions.
        if (!controlling && dragging) setDragging(false);
    }

    public PopupMenu menu(View anchor) {
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        // Group dividers exist only from API 28 on, so older devices show one flat list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) popup.getMenu().setGroupDividerEnabled(true);
        item(popup, 1, "Quality", actions::quality);
        if (inputAllowed) { item(popup, 1, "Clipboard", actions::clipboard); item(popup, 1, "Type text...", actions::typeText); }
        if (canSave) item(popup, 1, "Save PC", actions::save);
        // The label is chosen when the menu is built, from the current control state.
        if (inputAllowed) item(popup, 2, controlling ? "Release control" : "Take control", actions::control);
        item(popup, 3, "End", actions::end); return popup;
    }
    private void item(PopupMenu menu, int group, String title, Runnable action) {
        // The item id is the count so far plus one, and the order equals the group, so items sort
        // by group and keep insertion order within a group.
        menu.getMenu().add(group, menu.getMenu().size() + 1, group, title)
                .setOnMenuItemClickListener(menuItem -> { action.run(); return true; });
    }
    /**
     * Returns the toolbar to not controlling, with the keyboard hidden and its button
     * unhighlighted.
     */
    public void reset() { setControlling(false); keyboard.setVisibility(GONE); keyboardButtonState(false); }
}
