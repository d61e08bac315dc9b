/*
 * Runs one viewer session against a relay over a WebSocket and recovers from drops within a fixed
 * time budget. After connecting, it sends a JSON handshake with a ticket, then waits for a single
 * byte 7 before it counts as ready and passes binary packets to the listener. A failure, a close
 * or a 7-second wait without confirmation triggers lost(), which schedules resume(). resume() asks
 * the API for a fresh ticket and reopens. connectionGeneration lets callbacks from older sockets
 * be ignored. finish() runs only once: it closes the socket, stops the executors, notifies the
 * listener and reports the end to the API.
 */
package com.brivetix.remotecontrol;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

final class RemoteSession implements AutoCloseable {
    /**
     * ready() fires after each confirmed connection. reconnecting() fires once per outage. ended()
     * fires once, whatever the cause.
     */
    interface Listener {
        void ready();
        void packet(byte[] packet) throws Exception;
        void reconnecting();
        void ended(String message);
    }

    final String id;
    final String name;
    final int protocol;
    final boolean canSave;

    private final RemoteApi api;
    private final Listener listener;
    private final String relay;
    private final OkHttpClient http;
    private final ScheduledExecutorService recovery;
    /**
     * Guards against a second resume chain being scheduled while one is already pending.
     */
    private final AtomicBoolean recovering = new AtomicBoolean(false);
    private final AtomicBoolean ended = new AtomicBoolean(false);
    private volatile WebSocket socket;
    private volatile boolean ready;
    /**
     * System.nanoTime() of the first loss in the current outage, with 0 meaning no outage.
     * Confirmation resets it, so the 18-second budget starts over on the next outage.
     */
    private volatile long failureStarted;
    /**
     * Incremented by open(), resume() and finish(). Each listener and watchdog captures its own
     * value and does nothing once the counter has moved on.
     */
    private volatile int connectionGeneration;
    private final PointerSender pointer;

    RemoteSession(RemoteApi api, JSONObject descriptor, Listener listener, OkHttpClient http) throws Exception {
        // One thread runs pointer ticks, handshake watchdogs and resume attempts, so these never
        // overlap each other.
        recovery = Executors.newSingleThreadScheduledExecutor();
        pointer = new PointerSender(new PointerSender.Transport() {
            @Override public boolean send(byte[] packet) { return sendNow(packet); }
            // Any bytes still queued on the socket count as congestion, as does having no
            // confirmed connection.
            @Override public boolean congested() {
                WebSocket current = socket;
                return !connected() || current == null || current.queueSize() > 0;
            }
        });
        this.api = api;
        this.listener = listener;
        this.http = http;
        id = descriptor.getString("sessionId");
        name = descriptor.optString("targetName", "Remote PC");
        protocol = descriptor.getInt("protocol");
        canSave = descriptor.optBoolean("canSaveAccess");
        // The id must be exactly 32 lowercase hex characters and the protocol exactly 5; otherwise
        // the constructor throws before the relay address is resolved.
        if (!id.matches("[a-f0-9]{32}") || protocol != 5) {
            throw new IOException("Update the remote PC before connecting from mobile.");
        }
        relay = RemoteApi.relayAddress(descriptor.getString("relayUrl"));
        // Pointer ticks run every 34 ms, about 29 per second, for the life of the executor.
        recovery.scheduleWithFixedDelay(pointer::tick, 34, 34, TimeUnit.MILLISECONDS);
    }
    RemoteSession(RemoteApi api, JSONObject descriptor, Listener listener) throws Exception {
        // Pings every 3 s detect dead links. A read timeout of 0 lets an idle stream stay open.
        // Connection retries are turned off because recovery is handled by lost() and resume().
        this(api, descriptor, listener, new OkHttpClient.Builder().pingInterval(3, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false).build());
    }

    void start(String firstTicket) { open(firstTicket); }
    boolean connected() { return ready && !ended.get(); }

    private void open(String ticket) {
        if (ended.get()) return;
        // Nothing may be sent until the new socket is confirmed, and pointer state from the old
        // link is dropped.
        ready = false;
        pointer.clear();
        final int generation = ++connectionGeneration;
        socket = http.newWebSocket(new Request.Builder().url(relay).build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                // A socket from an older generation, or one opened after the session ended, is
                // dropped.
                if (ended.get() || generation != connectionGeneration) { webSocket.cancel(); return; }
                // The handshake is a binary frame carrying UTF-8 JSON, and its protocol field is
                // 2.
                webSocket.send(ByteString.encodeUtf8(RemoteApi.object(
                        "crmOrigin", api.origin, "sessionId", id, "role", "viewer",
                        "ticket", ticket, "protocol", 2).toString()));
            }

            @Override public void onMessage(WebSocket webSocket, ByteString data) {
                if (ended.get() || generation != connectionGeneration) return;
                try {
                    // Empty frames and frames over Wire.MAX_MESSAGE are rejected, which ends the
                    // session through the catch below.
                    if (data.size() < 1 || data.size() > Wire.MAX_MESSAGE) throw new IOException("Invalid remote packet.");
                    byte[] packet = data.toByteArray();
                    if (!ready) {
                        // The first frame after the handshake must be exactly one byte with value
                        // 7.
                        if (packet.length != 1 || packet[0] != 7) throw new IOException("The relay could not confirm the session.");
                        ready = true; failureStarted = 0; recovering.set(false); listener.ready(); return;
                    }
                    // A leading byte 3 from the peer ends the session normally.
                    if (packet[0] == 3) { finish("The remote session ended."); return; }
                    listener.packet(packet);
                } catch (Exception ex) {
                    // Any exception, including one thrown by listener.packet, ends the session.
                    finish("The remote PC sent an unsupported response. Please update both applications.");
                }
            }
            // Text frames are not part of this protocol, so any text frame ends the session.
            @Override public void onMessage(WebSocket webSocket, String text) {
                finish("Invalid remote relay response.");
            }
            @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                lost(generation);
            }
            @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                // Echoes the peer's close code, then treats the close like any other loss.
                webSocket.close(code, null);
                lost(generation);
            }
        });
        // Handshake watchdog: if this generation is still unconfirmed after 7 s, the socket is
        // cancelled and recovery starts.
        schedule(() -> {
            if (!ready && !ended.get() && generation == connectionGeneration) {
                WebSocket current = socket;
                if (current != null) current.cancel();
                lost(generation);
            }
        }, 7_000);
    }

    private void lost(int generation) {
        if (ended.get() || generation != connectionGeneration) return;
        ready = false;
        pointer.clear();
        // Only the first loss of an outage records the start time and tells the listener.
        if (failureStarted == 0) { failureStarted = System.nanoTime(); listener.reconnecting(); }
        // A 500 ms pause before the first resume attempt.
        if (recovering.compareAndSet(false, true)) schedule(this::resume, 500);
    }

    private void resume() {
        if (ended.get()) return;
        if (System.nanoTime() - failureStarted > TimeUnit.SECONDS.toNanos(18)) {
            finish("Connection lost. Please reconnect when the network is available."); return;
        }
        try {
            // Each resume call gets the time left in the 18 s budget, clamped to between 1 and
            // 5000 ms. For example, 12.5 s elapsed leaves 5500 ms, which is clamped to 5000; 17.9
            // s elapsed gives 100 ms.
            long remaining = 18_000 - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - failureStarted);
            JSONObject response = api.post("sessions/resume", RemoteApi.object("id", id, "role", "viewer"),
                    Math.max(1, Math.min(5_000, remaining)));
            if (ended.get()) return;
            WebSocket previous = socket;
            // The generation is bumped before the cancel, so the old socket's onFailure or
            // onClosing is ignored by lost(). open() then bumps it again for the new socket.
            connectionGeneration++;
            if (previous != null) previous.cancel();
            // Cleared before open() so that a loss of the new socket can schedule a fresh resume.
            recovering.set(false);
            open(response.getString("ticket"));
        } catch (Exception ex) {
            // Transient errors retry every 700 ms until the 18 s check in resume() ends the
            // session. Any other error ends it at once.
            if (!RemoteApi.transientFailure(ex)) finish("The remote session is no longer available.");
            else schedule(this::resume, 700);
        }
    }

    /**
     * Packets go through the pointer sender, which reaches the socket through sendNow() via its
     * transport.
     */
    boolean send(byte[] packet) { if (!connected()) return false; return pointer.send(packet); }
    void clearPointer() { pointer.clear(); }
    private boolean sendNow(byte[] packet) {
        WebSocket current = socket;
        if (!connected() || current == null) return false;
        // The packet is refused rather than queued once more than 256 KiB (262,144 bytes) is
        // already waiting on the socket.
        if (current.queueSize() > 256 * 1024) return false;
        return current.send(ByteString.of(packet));
    }

    private void schedule(Runnable work, long delayMilliseconds) {
        // After finish() shuts the executor down, the RejectedExecutionException is swallowed, so
        // late scheduling is a no-op.
        if (!ended.get()) try { recovery.schedule(work, delayMilliseconds, TimeUnit.MILLISECONDS); }
            catch (RejectedExecutionException ignored) { }
    }

    private void finish(String message) {
        // Only the first caller gets past this point; later calls return at once.
        if (!ended.compareAndSet(false, true)) return;
        ready = false;
        connectionGeneration++;
        pointer.clear();
        WebSocket current = socket;
        // A close, not a cancel, so that an end byte already queued by close() still goes out.
        if (current != null) current.close(1000, null);
        // shutdownNow() cancels pending watchdogs, resume attempts and pointer ticks.
        recovery.shutdownNow();
        // The dispatcher belongs to the OkHttpClient passed in, so that client cannot run new
        // asynchronous calls after this.
        http.dispatcher().executorService().shutdown();
        listener.ended(message);
        // The end report runs on its own thread so that finish() never waits on the network. Its
        // errors are ignored.
        new Thread(() -> {
            try { api.post("sessions/end", RemoteApi.object("id", id)); } catch (Exception ignored) { }
        }, "Remote-session-end").start();
    }

    /**
     * The end byte is sent first and only if still connected, then finish() closes the socket.
     */
    @Override public void close() { send(new byte[] { 3 }); finish("Session closed."); }
}
