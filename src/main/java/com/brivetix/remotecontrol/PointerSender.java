package com.brivetix.remotecontrol;

/**
 * Coalesces pointer moves: only the newest held move is sent, on a tick while the transport is not
 * congested, or at once before any other packet.
 */
final class PointerSender {
    interface Transport {
        boolean send(byte[] packet);
        boolean congested();
    }

    private final Transport transport;
    private byte[] held;

    PointerSender(Transport transport) {
        this.transport = transport;
    }

    synchronized boolean send(byte[] packet) {
        if (move(packet)) {
            held = packet;
            return true;
        }
        flush();
        return transport.send(packet);
    }

    synchronized void tick() {
        if (held != null && !transport.congested()) flush();
    }

    synchronized void clear() {
        held = null;
    }

    private void flush() {
        byte[] move = held;
        held = null;
        if (move != null) transport.send(move);
    }

    /** A Wire.input packet with action 0, with or without the display prefix. */
    private static boolean move(byte[] packet) {
        int start = packet.length == 19 && packet[0] == 11 ? 5 : 0;
        return packet.length == start + 14 && packet[start] == 2 && packet[start + 1] == 0;
    }
}
