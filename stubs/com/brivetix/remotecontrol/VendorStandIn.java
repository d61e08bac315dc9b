/*
 * STAND-IN, not the vendor's code: a small replacement for the vendor's remote-control service,
 * its relay and a remote PC, for the tests and the start command. One HTTPS server on port 443 of
 * 127.0.0.1 (okhttp's MockWebServer), reached under the app's own host names through the test
 * JVM's hosts file (stubs/hosts) and trust store (made by the build). State lives in memory and is
 * set by a test's own calls. Licence activation always refuses: it grants no licence.
 */
package com.brivetix.remotecontrol;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

public final class VendorStandIn extends ExternalResource {
    static final String REFUSED = "This licence can't be activated here.";

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Pc> pcs = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> pairings = new HashMap<>();
    private final Map<String, SaveRequest> saveRequests = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private JSONObject updateManifest;
    private byte[] updatePackage;
    /** Every packet that a viewer sent to the remote PC, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    /** The remote PC's side of the current relay connection. */
    public volatile WebSocket relay;
    public volatile boolean acknowledgeClipboard = true;
    /** While set, the relay refuses new connections. */
    public volatile boolean relayDown;
    private int generation;
    private int displayCount = 1;

    private static final class Device {
        String token, licenseId, holder;
        long validUntil;
        final List<JSONObject> saved = new ArrayList<>();
    }

    private static final class Pc {
        String password, name;
        boolean canSave = true;
    }

    private static final class SaveRequest {
        String status = "pending", deviceId, pcId, name;
    }

    private static final class Session {
        String id, ticket, pcId;
        boolean ended;
    }

    @Override protected void before() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/standin/server.p12")) {
            keys.load(input, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                synchronized (VendorStandIn.this) {
                    try {
                        return answer(request);
                    } catch (Exception error) {
                        return json(400, RemoteApi.object("error", "Bad request."));
                    }
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @Override protected void after() {
        try { server.shutdown(); } catch (IOException ignored) { }
    }

    // ---- A test's own calls ----

    public synchronized void device(String id, String token, String licenseId, String holder, long validUntil) {
        Device device = new Device();
        device.token = token; device.licenseId = licenseId; device.holder = holder; device.validUntil = validUntil;
        devices.put(id, device);
    }

    public synchronized void pc(String id, String password, String name, boolean canSave) {
        Pc pc = new Pc();
        pc.password = password; pc.name = name; pc.canSave = canSave;
        pcs.put(id, pc);
    }

    public synchronized void savedComputer(String deviceId, String id, int slot, String name, String pcId,
                                           String availability, boolean automatic) {
        devices.get(deviceId).saved.add(RemoteApi.object("id", id, "slot", slot, "name", name, "deviceId", pcId,
                "availability", availability, "automatic", automatic));
    }

    /** The remote PC answers a pending save request (approved adds the computer to the device); false if none. */
    public synchronized boolean answerSave(boolean approve) {
        boolean answered = false;
        for (SaveRequest request : saveRequests.values()) {
            if (!"pending".equals(request.status)) continue;
            request.status = approve ? "approved" : "declined";
            answered = true;
            Device device = devices.get(request.deviceId);
            if (approve) savedComputer(request.deviceId, hex(8), device.saved.size() + 1, request.name, request.pcId,
                    "ready", true);
        }
        return answered;
    }

    /** The manifest describes the given package; the server sends the served bytes. */
    public synchronized void publishUpdate(String version, byte[] described, byte[] served) throws Exception {
        updateManifest = RemoteApi.object("version", version, "size", described.length, "sha256", hex(sha256(described)));
        updatePackage = served;
    }

    public synchronized int openSessions() {
        int open = 0;
        for (Session session : sessions.values()) if (!session.ended) open++;
        return open;
    }

    public synchronized void forgetSessions() { sessions.clear(); }

    public void sendClipboard(String text) { relay.send(ByteString.of(Wire.text(4, text))); }
    public void endSession() { relay.send(ByteString.of((byte) 3)); }
    public void dropConnection() { relay.close(1001, "Relay restarting"); }

    public void displays(int count) {
        displayCount = count;
        sendDisplays(relay);
    }

    /** One H.264 access unit with SPS, PPS and an IDR slice, in a type 1 packet. */
    public void video() {
        byte[] units = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0x95, (byte) 0xa8, 0x28,
                0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80,
                0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, (byte) 0xa0};
        ByteBuffer packet = ByteBuffer.allocate(9 + units.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 1).putInt(1280).putInt(720).put(units);
        relay.send(ByteString.of(packet.array()));
    }

    // ---- The service ----

    private MockResponse answer(RecordedRequest request) throws Exception {
        String path = request.getPath();
        if (path.startsWith("/backoffice/remote-control/authorize/")) {
            // The customer's browser page: it grants nothing, and the pairing is refused.
            String id = path.substring(path.lastIndexOf('/') + 1);
            if (pairings.containsKey(id)) pairings.put(id, "refused");
            return new MockResponse().setResponseCode(403).setBody(REFUSED);
        }
        if (path.equals("/remote-control/mobile/android.json")) {
            return updateManifest == null ? new MockResponse().setResponseCode(404) : json(200, updateManifest);
        }
        if (path.equals("/remote-control/mobile/android.apk")) {
            return updatePackage == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setBody(new Buffer().write(updatePackage));
        }
        if (path.startsWith("/relay/")) return relayDown ? new MockResponse().setResponseCode(503) : relay(path.substring(7));
        if (!path.startsWith("/remote-control/api/") || !"POST".equals(request.getMethod())) {
            return new MockResponse().setResponseCode(404);
        }
        if (!"5".equals(request.getHeader("X-Remote-Protocol"))) return json(400, RemoteApi.object("error", "Protocol 5 only."));
        String endpoint = path.substring(20);
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        switch (endpoint) {
            case "activation/redeem":
            case "devices":
                return json(403, RemoteApi.object("error", REFUSED));
            case "pairing": {
                String id = hex(16);
                pairings.put(id, "pending");
                return json(200, RemoteApi.object("id", id, "pollSecret", hex(16)));
            }
            case "pairing/exchange":
                if ("pending".equals(pairings.get(body.getString("id")))) return json(200, RemoteApi.object("status", "pending"));
                return json(403, RemoteApi.object("error", REFUSED));
            default:
        }
        String deviceId = request.getHeader("X-Device-Id");
        Device device = devices.get(deviceId);
        if (device == null || !device.token.equals(request.getHeader("X-Device-Token"))) {
            return json(401, RemoteApi.object("error", "This device is not activated."));
        }
        switch (endpoint) {
            case "state":
                return json(200, RemoteApi.object("license", RemoteApi.object("holderName", device.holder,
                        "validUntil", device.validUntil, "id", device.licenseId)));
            case "computers/list":
                return json(200, RemoteApi.object("computers", new JSONArray(device.saved)));
            case "activation/revoke":
                devices.remove(deviceId);
                return json(200, new JSONObject());
            case "sessions":
                return createSession(body, device);
            case "sessions/resume": {
                Session session = sessions.get(body.getString("id"));
                if (session == null || session.ended) return json(404, RemoteApi.object("error", "The session has ended."));
                session.ticket = hex(16);
                return json(200, RemoteApi.object("ticket", session.ticket));
            }
            case "sessions/end": {
                Session session = sessions.get(body.getString("id"));
                if (session != null) session.ended = true;
                return json(200, new JSONObject());
            }
            case "saved-access/request": {
                Session session = sessions.get(body.getString("sessionId"));
                if (session == null || session.ended || !pcs.get(session.pcId).canSave) {
                    return json(403, RemoteApi.object("error", "This session can't save the computer."));
                }
                SaveRequest saveRequest = new SaveRequest();
                saveRequest.deviceId = deviceId; saveRequest.pcId = session.pcId; saveRequest.name = body.getString("name");
                String id = hex(16);
                saveRequests.put(id, saveRequest);
                return json(200, RemoteApi.object("id", id));
            }
            case "saved-access/status": {
                SaveRequest saveRequest = saveRequests.get(body.getString("id"));
                if (saveRequest == null) return json(404, RemoteApi.object("error", "Unknown request."));
                return json(200, RemoteApi.object("status", saveRequest.status));
            }
            default:
                return json(404, RemoteApi.object("error", "Unknown endpoint."));
        }
    }

    private MockResponse createSession(JSONObject body, Device device) throws Exception {
        String pcId;
        if (body.has("savedComputerId")) {
            pcId = null;
            for (JSONObject saved : device.saved) {
                if (saved.getString("id").equals(body.getString("savedComputerId"))) pcId = saved.getString("deviceId");
            }
            if (pcId == null) return json(404, RemoteApi.object("error", "This saved computer is unknown."));
        } else {
            pcId = body.getString("targetId");
            Pc pc = pcs.get(pcId);
            if (pc == null) return json(404, RemoteApi.object("error", "No remote PC has this ID."));
            if (!pc.password.equals(body.getString("password"))) {
                return json(403, RemoteApi.object("error", "The remote PC refused the password."));
            }
        }
        Pc pc = pcs.get(pcId);
        Session session = new Session();
        session.id = hex(16); session.ticket = hex(16); session.pcId = pcId;
        sessions.put(session.id, session);
        return json(200, RemoteApi.object("sessionId", session.id, "ticket", session.ticket,
                "relayUrl", "wss://remote-control-host.example/relay/" + session.id, "protocol", 5,
                "targetName", pc.name, "canSaveAccess", pc.canSave, "screenInput", true));
    }

    // ---- The relay and the remote PC ----

    private MockResponse relay(String sessionId) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private boolean confirmed;

            @Override public void onMessage(WebSocket socket, ByteString data) {
                byte[] packet = data.toByteArray();
                if (!confirmed) {
                    synchronized (VendorStandIn.this) {
                        try {
                            JSONObject hello = new JSONObject(data.utf8());
                            Session session = sessions.get(sessionId);
                            if (session == null || session.ended || !"viewer".equals(hello.getString("role"))
                                    || !sessionId.equals(hello.getString("sessionId"))
                                    || !session.ticket.equals(hello.getString("ticket"))) {
                                socket.close(1008, "Refused");
                                return;
                            }
                        } catch (Exception error) {
                            socket.close(1008, "Refused");
                            return;
                        }
                    }
                    confirmed = true;
                    relay = socket;
                    socket.send(ByteString.of((byte) 7));
                    sendDisplays(socket);
                    capabilities(socket, false);
                    video();
                    return;
                }
                received.add(packet);
                if (packet[0] == 14 && packet.length == 2) capabilities(socket, packet[1] == 1);
                if (packet[0] == 4 && acknowledgeClipboard) {
                    byte[] reply = new byte[33];
                    reply[0] = 8;
                    System.arraycopy(sha256(java.util.Arrays.copyOfRange(packet, 1, packet.length)), 0, reply, 1, 32);
                    socket.send(ByteString.of(reply));
                }
                if (packet[0] == 3) {
                    synchronized (VendorStandIn.this) {
                        Session session = sessions.get(sessionId);
                        if (session != null) session.ended = true;
                    }
                }
            }

            @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }
            @Override public void onFailure(WebSocket socket, Throwable error, Response response) { }
        });
    }

    private void sendDisplays(WebSocket socket) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < displayCount; i++) list.put(RemoteApi.object("Width", 1920, "Height", 1080));
        socket.send(ByteString.of(Wire.text(9, RemoteApi.object("Generation", ++generation, "Displays", list).toString())));
    }

    private static void capabilities(WebSocket socket, boolean control) {
        socket.send(ByteString.of(Wire.text(15, RemoteApi.object("CanControl", control).toString())));
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value);
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    static byte[] sha256(byte[] value) {
        try { return MessageDigest.getInstance("SHA-256").digest(value); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }
}
