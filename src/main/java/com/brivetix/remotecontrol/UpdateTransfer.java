/*
 * Downloads an update through a Source: it clears leftovers, fetches the manifest, returns null
 * when the remote version is not newer, and otherwise transfers it. Target enforces the manifest
 * rules: a size from 1 to 200,000,000 bytes, a 64-character hex hash and a four-part numeric
 * version.
 */
package com.brivetix.remotecontrol;

import java.io.IOException;

final class UpdateTransfer {
    interface Source {
        Target refresh() throws Exception;
        boolean newer(Target target);
        void transfer(Target target) throws Exception;
        void discard() throws IOException;
    }

    static final class Target {
        final String version;
        final long size;
        final String hash;
        Target(String version, long size, String hash) throws IOException {
            // The version must have exactly four dot-separated parts of 1 to 9 digits each, for
            // example 1.20.3.400.
            if (size < 1 || size > 200_000_000L || hash == null || !hash.matches("[a-fA-F0-9]{64}")
                    || version == null || !version.matches("[0-9]{1,9}(\\.[0-9]{1,9}){3}"))
                throw new IOException("Invalid update manifest.");
            this.version = version;
            this.size = size;
            this.hash = hash;
        }
    }

    // A failed transfer discards the partial file and is retried once with a freshly refreshed manifest.
    static Target download(Source source) throws Exception {
        // At most two passes. Each pass starts with discard() and a fresh refresh(), so the retry
        // uses a new manifest.
        for (int refreshed = 0; refreshed < 2; refreshed++) {
            source.discard();
            Target remote = source.refresh();
            if (!source.newer(remote)) return null;
            try {
                source.transfer(remote);
                return remote;
            } catch (IOException retryable) {
                source.discard();
                if (refreshed == 1) throw retryable;
            }
        }
        throw new IOException("Update could not be verified.");
    }
}
