/*
 * Runs whole remote sessions through the UI against VendorStandIn's HTTPS service and relay.
 * openSession connects through an automatic saved tile, and takeControl asks for input rights. The
 * tests then compare the packets in vendor.received with those built by Wire. Timed behaviour is
 * driven by advancing Robolectric's main looper by hand, as idleOneSecond does inside await polls,
 * so that delayed work posted there runs.
 */
package com.brivetix.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 14: the remote session, against the stand-in's relay and remote PC. */
public class SessionTest extends AppTest {
    static final String PC = "0123456789abcdef";
    /**
     * The session's view, found by openSession; touch and the gesture tests dispatch into it, so
     * openSession must run first.
     */
    RemoteScreen screen;

    /**
     * Connects to PC through its automatic saved tile, and canSave decides whether VendorStandIn
     * lets the session save the computer. The two awaited packets are the first ones the app sends
     * once the relay accepts it: {5, 2} and {6, 1}, as the video test asserts.
     */
    void openSession(boolean canSave) throws Exception {
        register();
        vendor.pc(PC, "secret", "Office PC", canSave);
        vendor.savedComputer(DEVICE, "s1", 1, "Office PC", PC, "ready", true);
        start();
        awaitText("Office PC\n• Ready");
        click("Office PC");
        await(() -> vendor.received.size() >= 2);
        for (View view : views()) if (view instanceof RemoteScreen) screen = (RemoteScreen) view;
        // Hands the view a SurfaceTexture by calling its callback directly, with the view's own
        // size.
        screen.onSurfaceTextureAvailable(new SurfaceTexture(0), screen.getWidth(), screen.getHeight());
    }

    /**
     * Waits for the whole control exchange. VendorStandIn answers the two-byte {14, 1} with
     * CanControl true, and the app then sends a type 6 input packet and {6, 1} again as its latest
     * packet. Callers count packets only after this returns, so these packets stay out of their
     * expectations.
     */
    void takeControl() throws Exception {
        menu("Take control");
        awaitPacket(new byte[] {14, 1});
        awaitPacket(Wire.input(6, 0, 0, 0, 0));
        await(() -> Arrays.equals(new byte[] {6, 1}, vendor.received.get(vendor.received.size() - 1)));
    }

    /**
     * Dispatches a one-pointer event at view coordinates x and y and recycles it; the view handles
     * it within this call.
     */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        screen.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test public void videoReachesTheDecoderAndScreensCanBeChosen() throws Exception {
        // Registers an AVC decoder that copies each input buffer to its output, so the session's
        // decoder can take the H.264 packet sent by vendor.video().
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(Wire.MAX_MESSAGE, Wire.MAX_MESSAGE, (in, out) -> out.put(in)));
        openSession(true);
        assertArrayEquals(new byte[] {5, 2}, vendor.received.get(0));
        assertArrayEquals(new byte[] {6, 1}, vendor.received.get(1));
        vendor.video();
        await(() -> !screen().contains("Connecting to the remote screen"));
        vendor.displays(2);
        awaitText("2");
        click("2");
        // The first argument follows VendorStandIn's Generation counter: 1 on connect and 2 after
        // displays(2). The second argument is the screen index, which is 1 for the button labelled
        // 2.
        awaitPacket(Wire.selectDisplay(2, 1));
        vendor.displays(5);
        awaitText("3+");
        click("3+");
        choose(4);
        // displays(5) raises Generation to 3, and item 4 of the 3+ list is the fifth screen.
        awaitPacket(Wire.selectDisplay(3, 4));
    }

    /**
     * Builds a two-pointer event with ids 0 and 1 at the same x and at heights y0 and y1, for the
     * scroll and pinch gestures.
     */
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
        // The centre of the view; the tap below expects it as 32768 on both axes.
        float x = screen.getWidth() / 2f, y = screen.getHeight() / 2f;
        // A tap before takeControl must send nothing, which the zero count below checks.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        takeControl();
        int before = vendor.received.size();
        assertEquals(1, count(Wire.input(6, 0, 0, 0, 0)));
        assertEquals(0, count(Wire.input(1, 0, 0, 1, 1)));
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        await(() -> vendor.received.size() >= before + 3);
        // A tap becomes three packets: a move to the touch point, then types 1 and 2.
        assertArrayEquals(Wire.input(0, 32768, 32768, 0, 1), vendor.received.get(before));
        assertArrayEquals(Wire.input(1, 0, 0, 1, 1), vendor.received.get(before + 1));
        assertArrayEquals(Wire.input(2, 0, 0, 1, 1), vendor.received.get(before + 2));
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Holding the touch for one simulated second gives a type 1 packet with 2 in place of the
        // tap's 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitPacket(Wire.input(1, 0, 0, 2, 1));
        touch(MotionEvent.ACTION_UP, x, y);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 40, y);
        touch(MotionEvent.ACTION_MOVE, x + 80, y);
        touch(MotionEvent.ACTION_UP, x + 80, y);
        // The drag moves the remote pointer to where the finger lifts, so right is x + 80 mapped
        // across the view's width.
        int right = Wire.coordinate(x + 80, 0, screen.getWidth());
        awaitPacket(Wire.input(0, right, 32768, 0, 1));
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A second finger lands 60 px below the first, then both move up 40 px together, and the
        // test expects one type 3 packet carrying -120.
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, y + 60));
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x, y - 40, y + 20));
        awaitPacket(Wire.input(3, 0, 0, -120, 1));
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_CANCEL, x, y - 40, y + 20));
        // The fingers start 40 px apart and spread to 180 px and then 300 px about the same
        // centre, which zooms the view in.
        touch(MotionEvent.ACTION_DOWN, x, y - 20);
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 20, y + 20));
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x, y - 90, y + 90));
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x, y - 150, y + 150));
        screen.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_CANCEL, x, y - 150, y + 150));
        int taps = count(Wire.input(2, 0, 0, 1, 1));
        touch(MotionEvent.ACTION_DOWN, x + 40, y);
        touch(MotionEvent.ACTION_UP, x + 40, y);
        // The tap ends with the lift position, a move.
        await(() -> count(Wire.input(2, 0, 0, 1, 1)) == taps + 1 && vendor.received.get(vendor.received.size() - 1)[6] == 0);
        // After zooming in, 40 px right of centre must map between the centre, 32768, and where it
        // mapped before the zoom.
        int zoomed = Wire.integer(vendor.received.get(vendor.received.size() - 1), 7);
        assertTrue(zoomed + " after zooming", zoomed > 32768 && zoomed < Wire.coordinate(x + 40, 0, screen.getWidth()));
        int sharingOff = count(new byte[] {6, 0});
        // In Drag mode the same drag still ends in exactly one more type 2 packet.
        click("Drag");
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 80, y);
        touch(MotionEvent.ACTION_UP, x + 80, y);
        await(() -> count(Wire.input(2, 0, 0, 1, 1)) == taps + 2);
        menu("Release control");
        awaitPacket(new byte[] {14, 0});
        await(() -> count(new byte[] {6, 0}) == sharingOff + 1);
        // Once control is released, taps send nothing: the packet count is unchanged 200 ms later.
        int released = vendor.received.size();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        Thread.sleep(200);
        assertEquals(released, vendor.received.size());
    }

    /**
     * Advances the main looper one simulated second and returns true. It can therefore lead an
     * await condition, pushing delayed work forward on each poll.
     */
    static boolean idleOneSecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return true;
    }

    /**
     * A key packet, where type is the action: the keyboard tests use 4 before the key, 5 after it
     * and 7 for a typed character.
     */
    static byte[] key(int type, int key) {
        return Wire.input(type, 0, 0, key, 1);
    }

    /**
     * Opens the Type text dialog and fills every EditText on screen; the caller confirms the
     * dialog later.
     */
    void typeText(String text) {
        menu("Type text...");
        for (View view : views()) if (view instanceof EditText) ((EditText) view).setText(text);
    }

    @Test public void keyboardAndTypedTextReachThePc() throws Exception {
        openSession(true);
        takeControl();
        click("⌨");
        int start = vendor.received.size();
        // Ctrl latches onto c, and Tab goes out at once. The typed text goes only when the dialog
        // is confirmed, so h and é come last in the expected list.
        click("Ctrl");
        click("c");
        typeText("hé");
        click("Tab");
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitPacket(key(7, 'é'));
        assertEquals(Arrays.deepToString(new byte[][] {key(4, 17), key(4, 67), key(5, 67), key(5, 17), key(4, 9), key(5, 9), key(7, 'h'), key(7, 'é')}),
                Arrays.deepToString(vendor.received.subList(start, vendor.received.size()).toArray()));
        // 4097 characters are refused with a message instead of being sent.
        typeText("x".repeat(4097));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen().contains("Send text in smaller parts."));
    }

    @Test public void qualityChoiceReachesThePc() throws Exception {
        openSession(true);
        menu("Quality");
        choose(3);
        // Choice 3 goes out as {5, 3}, the same packet type as the {5, 2} sent on connect.
        awaitPacket(new byte[] {5, 3});
    }

    @Test public void clipboardTravelsBothWaysUntilAcknowledged() throws Exception {
        openSession(true);
        takeControl();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        byte[] phone = Wire.text(4, "phone text");
        // While acknowledgements are off, the app keeps resending the phone's clip.
        vendor.acknowledgeClipboard = false;
        clipboard.setPrimaryClip(ClipData.newPlainText("", "phone text"));
        awaitPacket(phone);
        // 1999 simulated ms plus 300 real ms still leave one copy, and the second copy appears
        // only after another simulated second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        Thread.sleep(300);
        assertEquals(1, count(phone));
        await(() -> idleOneSecond() && count(phone) == 2);
        // The third copy gets VendorStandIn's SHA-256 reply, after which four more simulated
        // seconds bring no further copy.
        vendor.acknowledgeClipboard = true;
        await(() -> idleOneSecond() && count(phone) == 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(3, count(phone));
        menu("Clipboard");
        // Clipboard item 1 sends the clip once more and, 250 ms later, a key packet for code 86.
        choose(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        awaitPacket(key(4, 86));
        assertEquals(4, count(phone));
        menu("Clipboard");
        choose(2);
        awaitPacket(key(5, 67));
        // Text from the PC lands on the phone's clipboard. The app answers with type 8 and the
        // SHA-256 of the UTF-8 text, the same reply VendorStandIn sends for the phone's clips.
        vendor.sendClipboard("pc text");
        await(() -> "pc text".equals(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText())));
        byte[] acknowledgement = new byte[33];
        acknowledgement[0] = 8;
        System.arraycopy(VendorStandIn.sha256("pc text".getBytes(StandardCharsets.UTF_8)), 0, acknowledgement, 1, 32);
        awaitPacket(acknowledgement);
        int sharingOff = count(new byte[] {6, 0});
        menu("Clipboard");
        // Item 3 turns sharing off, which shows as one more {6, 0}.
        choose(3);
        await(() -> count(new byte[] {6, 0}) == sharingOff + 1);
    }

    /**
     * answerSave is polled because it returns false until the app's request is pending at
     * VendorStandIn. After approval the new saved computer is a second Office PC tile, so the
     * split gives three pieces.
     */
    @Test public void savePcAsksTheRemotePcAndShowsItsAnswer() throws Exception {
        openSession(true);
        menu("Save PC");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Confirm the request locally on the remote PC.", ShadowToast.getTextOfLatestToast());
        await(() -> vendor.answerSave(false));
        await(() -> "The host did not approve permanent access.".equals(ShadowToast.getTextOfLatestToast()));
        menu("Save PC");
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> vendor.answerSave(true));
        await(() -> "Computer saved and synced.".equals(ShadowToast.getTextOfLatestToast()));
        menu("End");
        await(() -> screen().split("Office PC\n• Ready").length == 3);
    }

    @Test public void sessionThatCanNotSaveExplainsWhy() throws Exception {
        // With canSave false, Save PC shows an explanation instead of asking.
        openSession(false);
        menu("Save PC");
        assertEquals("Permanent access requires the full console on the receiving PC.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Each connection to the relay sends {5, 2}, so count(ready) counts connections: the reconnect
     * after a drop, then one per tile click. The session ends in turn by End, by back with
     * confirmation, and from the PC. After forgetSessions, VendorStandIn's sessions/resume answers
     * 404, and the app reports the session as no longer available.
     */
    @Test public void endReconnectAndLoss() throws Exception {
        openSession(true);
        byte[] ready = {5, 2};
        vendor.relayDown = true;
        vendor.dropConnection();
        // relayDown makes the relay answer 503, so the app keeps waiting, and each poll gives its
        // retries one more simulated second.
        await(() -> idleOneSecond() && screen().contains("Waiting for connection…"));
        vendor.relayDown = false;
        await(() -> count(ready) == 2);
        menu("End");
        awaitPacket(new byte[] {3});
        await(() -> vendor.openSessions() == 0);
        awaitText("Office PC\n• Ready");
        click("Office PC");
        await(() -> count(ready) == 3);
        // Back asks for confirmation, and the positive answer ends the session just as End does.
        activity.getOnBackPressedDispatcher().onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> vendor.openSessions() == 0);
        awaitText("Office PC\n• Ready");
        click("Office PC");
        await(() -> count(ready) == 4);
        vendor.endSession();
        awaitText("The remote session ended.");
        menu("End");
        awaitText("Office PC\n• Ready");
        click("Office PC");
        await(() -> count(ready) == 5);
        vendor.forgetSessions();
        vendor.dropConnection();
        awaitText("The remote session is no longer available.");
    }
}
