/*
 * Builds a five-row on-screen keyboard and turns taps into Output calls carrying an action code
 * and a character or Windows virtual-key code. Ctrl, Alt, Win and Shift are toggles: without Ctrl,
 * Alt or Win a character goes out as one action-7 call, shifted when Shift is on, while with any
 * of them held the key is sent as modifier presses wrapped around it. Each send clears the
 * modifiers it used and refreshes the modifier highlights and the character labels. Taps are
 * ignored until setInputEnabled(true).
 */
package com.brivetix.remotecontrol;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/** Compact Windows-oriented keyboard; ordinary text uses Unicode, shortcuts use Windows VK. */
public final class RemoteKeyboard extends LinearLayout {
    public interface Output { void key(int action, int vk); }

    private final Output output;
    /**
     * Character buttons mapped to their unshifted text, kept so Shift can relabel them; insertion
     * order follows the rows.
     */
    private final Map<Button, String> letters = new LinkedHashMap<>();
    private boolean shift, ctrl, alt, win, inputEnabled;
    private Button shiftKey, ctrlKey, altKey, winKey;

    public RemoteKeyboard(Context context, Output output) {
        super(context);
        this.output = output;
        setOrientation(VERTICAL);
        setBackgroundColor(0xffe9edf3);
        setPadding(2, 2, 2, 2);
        setTag("remote-keyboard");
        // Key height is decided in onMeasure so portrait and landscape keep
        // an actual five-row layout instead of stretching rows edge to edge.
        LinearLayout r0 = row(); special(r0,"Esc",27,1); characters(r0,"1234567890"); special(r0,"⌫",8,1.3f);
        LinearLayout r1 = row(); special(r1,"Tab",9,1.3f); characters(r1,"qwertyuiop");
        LinearLayout r2 = row(); characters(r2,"asdfghjkl"); special(r2,"Enter",13,1.6f);
        LinearLayout r3 = row(); shiftKey=key(r3,"Shift",1.5f,()->{shift=!shift;updateModifiers();});
        characters(r3,"zxcvbnm,.");
        special(r3,"↑",38,1);
        LinearLayout r4 = row(); ctrlKey=key(r4,"Ctrl",1,()->{ctrl=!ctrl;updateModifiers();});
        altKey=key(r4,"Alt",1,()->{alt=!alt;updateModifiers();});
        winKey=key(r4,"Win",1,()->{win=!win;updateModifiers();});
        key(r4,"Space",3,()->type(' '));
        special(r4,"←",37,1); special(r4,"↓",40,1); special(r4,"→",39,1); special(r4,"Del",46,1);
        // Must come last: reset calls updateModifiers, which needs all four modifier buttons to
        // exist.
        setInputEnabled(false);
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onMeasure(int width, int height) {
        int available = MeasureSpec.getSize(height), rowHeight = dp(42);
        // Rows get 48% of the offered height split over five rows, clamped to 26–42 dp. At density
        // 2, 400 px gives 38 px, raised to 52; 1000 px gives 96, capped at 84. An unspecified
        // height keeps 42 dp.
        if (available > 0) rowHeight = Math.min(rowHeight, Math.max(dp(26), Math.round(available * .48f / 5f)));
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout row = (LinearLayout) getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
                row.getChildAt(j).getLayoutParams().height = rowHeight;
        }
        // Heights are written into the children's layout params first so this same measure pass
        // uses them.
        super.onMeasure(width, height);
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private Button key(LinearLayout row, String label, float weight, Runnable action) {
        Button key = new Button(getContext());
        key.setText(label); key.setAllCaps(false); key.setTextSize(label.length() > 1 ? 11 : 14);
        key.setIncludeFontPadding(false);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.WHITE);
        normal.setCornerRadius(dp(3));
        key.setBackground(new RippleDrawable(ColorStateList.valueOf(0xffc8d7ea),
                normal, null));
        key.setTextColor(0xff172033);
        key.setPadding(0, 0, 0, 0);
        key.setMinWidth(0); key.setMinimumWidth(0); key.setMinHeight(0); key.setMinimumHeight(0);
        key.setGravity(Gravity.CENTER);
        key.setContentDescription(label);
        // Buttons of a disabled keyboard can still deliver clicks here, so the flag drops them.
        key.setOnClickListener(v -> { if (inputEnabled) action.run(); });
        // Zero width with a weight shares the row width by weight; the 42 dp height is overwritten
        // in onMeasure.
        LayoutParams lp = new LayoutParams(0, dp(42), weight);
        lp.setMargins(1, 1, 1, 1);
        row.addView(key, lp);
        return key;
    }

    private void characters(LinearLayout row, String chars) {
        for (char c : chars.toCharArray()) {
            Button key = key(row, String.valueOf(c), 1, () -> type(c));
            letters.put(key, String.valueOf(c));
        }
    }

    private void special(LinearLayout row, String label, int vk, float weight) {
        key(row, label, weight, () -> press(vk));
    }

    private char shifted(char c) {
        int i = "1234567890,.".indexOf(c);
        // Digits, comma and period map by position to the US shifted symbols, e.g. '1' to '!' and
        // ',' to '<'; any other character is only upper-cased.
        if (i >= 0) return "!@#$%^&*()<>".charAt(i);
        return Character.toUpperCase(c);
    }

    private void type(char c) {
        if (ctrl || alt || win) {
            // With Ctrl, Alt or Win held the character becomes a key press: comma and period get
            // their own codes, space 32, and letters and digits their upper-case character code,
            // so Ctrl with 'c' sends 67.
            press(c == ',' ? 188 : c == '.' ? 190 : c == ' ' ? 32 : Character.toUpperCase(c));
        } else {
            output.key(7, shift ? shifted(c) : c);
            // Shift clears after one character, while Ctrl, Alt and Win stay set until press runs.
            if (shift) { shift=false; updateModifiers(); }
        }
    }

    private void press(int vk) {
        // Ctrl, Alt, left Win and Shift virtual-key codes.
        int[] mods = { ctrl ? 17 : 0, alt ? 18 : 0,
                win ? 91 : 0, shift ? 16 : 0 };
        // Modifiers go down with action 4 in the order Ctrl, Alt, Win, Shift, the key gets 4 then
        // 5, and each held modifier gets 5 in reverse order. Example: Ctrl+Shift+Tab sends 4/17,
        // 4/16, 4/9, 5/9, 5/16, 5/17.
        for (int m: mods) if (m != 0) output.key(4, m);
        output.key(4, vk); output.key(5, vk);
        for (int i = mods.length - 1; i >= 0; i--) if (mods[i] != 0) output.key(5, mods[i]);
        // Clearing every modifier after each press makes a combination apply to one key only.
        win=false; alt=false; ctrl=false; shift=false; updateModifiers();
    }

    private void updateModifiers() {
        shiftKey.setSelected(shift); ctrlKey.setSelected(ctrl); altKey.setSelected(alt); winKey.setSelected(win);
        shiftKey.setTextColor(shift ? 0xff236ec4 : 0xff172033);
        ctrlKey.setTextColor(ctrl ? 0xff236ec4 : 0xff172033);
        altKey.setTextColor(alt ? 0xff236ec4 : 0xff172033);
        winKey.setTextColor(win ? 0xff236ec4 : 0xff172033);
        for (Map.Entry<Button,String> e : letters.entrySet())
            e.getKey().setText(shift ? String.valueOf(shifted(e.getValue().charAt(0))) : e.getValue());
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        // Disabling also drops pending modifiers so they cannot apply to the first key after
        // re-enabling.
        if (!enabled) reset();
        for (int i=0;i<getChildCount();i++) {
            LinearLayout row = (LinearLayout) getChildAt(i);
            for (int j=0;j<row.getChildCount();j++) row.getChildAt(j).setEnabled(enabled);
        }
    }
    public void reset() { shift=false; ctrl=false; alt=false; win=false; updateModifiers(); }
}
