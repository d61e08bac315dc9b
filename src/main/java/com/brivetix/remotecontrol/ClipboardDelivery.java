package com.brivetix.remotecontrol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Phone clipboard text waiting for the PC's acknowledgement, and the texts that must not be sent
 * again.
 */
final class ClipboardDelivery {
    private String delivered, accepted;
    /** Wire.text(4, text): the type byte, then the text's UTF-8 bytes. */
    private byte[] pending;

    void observe(String text) {
        if (text.equals(accepted) || text.equals(delivered)) return;
        pending = Wire.text(4, text);
    }

    byte[] pending() {
        return pending;
    }

    /** The digest is the SHA-256 of the pending text's UTF-8 bytes. */
    void acknowledge(byte[] digest) {
        if (pending == null) return;
        try {
            byte[] expected = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(pending, 1, pending.length));
            if (!Arrays.equals(expected, digest)) return;
        } catch (NoSuchAlgorithmException e) {
            return;
        }
        delivered = new String(pending, 1, pending.length - 1, StandardCharsets.UTF_8);
        pending = null;
    }

    void accept(String text) {
        accepted = text;
        pending = null;
    }

    void reset() {
        delivered = accepted = null;
        pending = null;
    }
}
