package com.brivetix.remotecontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 18: a paired screen, whose session is opened, resumed and ended through a transport. */
public class PairedScreenTest extends AppTest {
    static final List<String> endpoints = Collections.synchronizedList(new ArrayList<>());
    static RemoteApi device;

    public static class PairedActivity extends RemoteActivity {
        @Override protected RemoteApi createApi() {
            return new RemoteApi((endpoint, request, timeout) -> {
                endpoints.add(endpoint);
                return device.post(endpoint, request, timeout);
            });
        }

        @Override protected boolean pairedScreen() { return true; }

        @Override protected JSONObject openPairedScreen() throws Exception {
            return device.post("sessions", RemoteApi.object("targetId", SessionTest.PC, "password", "secret"));
        }
    }

    @Test public void oneSessionWithoutHomeThroughTheTransport() throws Exception {
        register();
        vendor.pc(SessionTest.PC, "secret", "Office PC", true);
        device = new RemoteApi();
        device.deviceId = DEVICE;
        device.deviceToken = TOKEN;
        activity = Robolectric.buildActivity(PairedActivity.class).setup().get();
        awaitPacket(new byte[] {6, 0});
        assertFalse(screen().contains("Saved computers"));
        vendor.dropConnection();
        await(() -> endpoints.contains("sessions/resume") && count(new byte[] {5, 2}) == 2);
        menu("End");
        await(() -> endpoints.contains("sessions/end") && vendor.openSessions() == 0);
        assertTrue(activity.isFinishing());
    }
}
