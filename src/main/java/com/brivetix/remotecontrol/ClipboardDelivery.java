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
    private String pendingText, delivered, accepted;
    private byte[] pending;

    void observe(String text) {
        if (text.equals(accepted) || text.equals(delivered)) return;
        pending = Wire.text(4, text);
        pendingText = text;
    }

    byte[] pending() {
        return pending;
    }

    /** The digest is the SHA-256 of the pending text's UTF-8 bytes. */
    void acknowledge(byte[] digest) {
        if (pendingText == null) return;
        try {
            byte[] expected = MessageDigest.getInstance("SHA-256").digest(pendingText.getBytes(StandardCharsets.UTF_8));
            if (!Arrays.equals(expected, digest)) return;
        } catch (NoSuchAlgorithmException e) {
            return;
        }
        delivered = pendingText;
        pendingText = null;
        pending = null;
    }

    void accept(String text) {
        accepted = text;
        pendingText = null;
        pending = null;
    }

    void reset() {
        pendingText = delivered = accepted = null;
        pending = null;
    }
}
