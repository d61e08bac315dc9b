/*
 * Copies an update package from a stream to its destination, hashing with SHA-256 along the way,
 * and throws IOException if the stated size or hash does not match the data.
 */
package com.brivetix.remotecontrol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class UpdatePackageVerifier {
    static void copyVerified(InputStream source, OutputStream destination, long expectedSize, String expectedSha256)
            throws IOException, NoSuchAlgorithmException {
        // Sizes up to 200,000,000 bytes are accepted, and the hash must be 64 hex characters in
        // either case.
        if (expectedSize < 1 || expectedSize > 200_000_000L || expectedSha256 == null || !expectedSha256.matches("[a-fA-F0-9]{64}"))
            throw new IOException("Invalid update manifest.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65_536];
        long total = 0;
        int read;
        while ((read = source.read(buffer)) != -1) {
            total += read;
            // Stops as soon as the stream runs past the stated size. Bytes already written stay in
            // the destination, so the caller must discard it on any exception.
            if (total > expectedSize) throw new IOException("Invalid update size.");
            digest.update(buffer, 0, read);
            destination.write(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        // Builds the digest as lowercase hex. The comparison below ignores case.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
        // The size check also catches a stream that ends early.
        if (total != expectedSize || !expectedSha256.equalsIgnoreCase(actual.toString()))
            throw new IOException("Update checksum mismatch.");
    }
}
