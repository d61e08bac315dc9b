package com.brivetix.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 8 to 14: the remote session, against the stand-in's relay and remote PC. */
public class SessionTest extends AppTest {
    static final String PC = "0123456789abcdef";
    RemoteScreen screen;

    void openSession(boolean canSave) throws Exception {
        register();
        vendor.pc(PC, "secret", "Office PC", canSave);
        vendor.savedComputer(DEVICE, "s1", 1, "Office PC", PC, "ready", true);
        start();
        awaitText("Office PC\n• Ready");
        click("Office PC");
        await(() -> vendor.received.size() >= 2);
        for (View view : views()) if (view instanceof RemoteScreen) screen = (RemoteScreen) view;
        screen.onSurfaceTextureAvailable(new SurfaceTexture(0), screen.getWidth(), screen.getHeight());
    }

    boolean received(byte[] packet) {
        synchronized (vendor.received) {
            for (byte[] value : vendor.received) if (Arrays.equals(value, packet)) return true;
        }
        return false;
    }

    void awaitPacket(byte[] packet) throws Exception {
        await(() -> received(packet));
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

    void takeControl() throws Exception {
        menu("Take control");
        awaitPacket(new byte[] {14, 1});
        awaitPacket(Wire.input(6, 0, 0, 0, 0));
        await(() -> Arrays.equals(new byte[] {6, 1}, vendor.received.get(vendor.received.size() - 1)));
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        screen.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test public void videoReachesTheDecoderAndScreensCanBeChosen() throws Exception {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4194304, 4194304, (in, out) -> out.put(in)));
        openSession(true);
        assertArrayEquals(new byte[] {5, 2}, vendor.received.get(0));
        assertArrayEquals(new byte[] {6, 1}, vendor.received.get(1));
        vendor.video();
        await(() -> !screen().contains("Connecting to the remote screen"));
        vendor.displays(2);
        awaitText("2");
        click("2");
        awaitPacket(Wire.selectDisplay(2, 1));
        vendor.displays(5);
        awaitText("3+");
        click("3+");
        choose(4);
        awaitPacket(Wire.selectDisplay(3, 4));
    }

    MotionEvent twoFingers(int action, float x, float y0, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        coords[0].x = coords[1].x = x;
        coords[0].y = y0;
        coords[1].y = y1;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void controlGrantsInputAndTouchesBecomePointerPackets() throws Exception {
        openSession(true);
        float x = screen.getWidth() / 2f, y = screen.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        takeControl();
        int before = vendor.received.size();
        assertTrue(received(Wire.input(6, 0, 0, 0, 0)));
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        int tapped = before;
        await(() -> vendor.received.size() >= tapped + 3);
        assertArrayEquals(Wire.input(0, 32768, 32768, 0, 1), vendor.received.get(before));
        assertArrayEquals(Wire.input(1, 0, 0, 1, 1), vendor.received.get(before + 1));
        assertArrayEquals(Wire.input(2, 0, 0, 1, 1), vendor.received.get(before + 2));
        touch(MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitPacket(Wire.input(1, 0, 0, 2, 1));
        touch(MotionEvent.ACTION_UP, x, y);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 40, y);
        touch(MotionEvent.ACTION_MOVE, x + 80, y);
        touch(MotionEvent.ACTION_UP, x + 80, y);
        int right = Wire.coordinate(x + 80, 0, screen.getWidth());
        awaitPacket(Wire.input(0, right, 32768, 0, 1));
        touch(MotionEvent.ACTION_DOWN, x, y);
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, y + 60));
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x, y - 40, y + 20));
        awaitPacket(Wire.input(3, 0, 0, -120, 1));
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_CANCEL, x, y - 40, y + 20));
        touch(MotionEvent.ACTION_DOWN, x, y - 20);
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 20, y + 20));
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x, y - 90, y + 90));
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x, y - 150, y + 150));
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_CANCEL, x, y - 150, y + 150));
        before = vendor.received.size();
        touch(MotionEvent.ACTION_DOWN, x + 40, y);
        touch(MotionEvent.ACTION_UP, x + 40, y);
        int moved = before;
        await(() -> vendor.received.size() >= moved + 3);
        int zoomed = Wire.integer(vendor.received.get(before), 7);
        assertTrue(zoomed + " after zooming", zoomed > 32768 && zoomed < Wire.coordinate(x + 40, 0, screen.getWidth()));
        click("Drag");
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 80, y);
        touch(MotionEvent.ACTION_UP, x + 80, y);
        awaitPacket(Wire.input(2, 0, 0, 1, 1));
        menu("Release control");
        awaitPacket(new byte[] {14, 0});
        await(() -> received(new byte[] {6, 0}));
        before = vendor.received.size();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        Thread.sleep(200);
        assertEquals(before, vendor.received.size());
    }
}
