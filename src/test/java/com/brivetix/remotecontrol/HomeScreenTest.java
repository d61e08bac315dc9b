package com.brivetix.remotecontrol;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test public void home() {
        RemoteActivity activity = Robolectric.setupActivity(RemoteActivity.class);
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        System.out.println(out);
        assertTrue(out.toString().contains("Version 1.0.0.0"));
    }
}
