/*
 * Builds little-endian control messages as byte arrays and checks incoming video packets,
 * splitting their payload into NAL units that begin with 00 00 01 or 00 00 00 01 start codes. The
 * coordinate helper scales a float position into the 0..65535 range that input accepts.
 */
package com.brivetix.remotecontrol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Wire {
    public static final int MAX_MESSAGE = 4194304;
    public static final int MAX_CONTROL = 65536;

    private Wire() {
    }

    public static int integer(byte[] bytes, int offset) {
        // Throws if fewer than four bytes remain after offset.
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static byte[] input(int action, int x, int y, int pointer, int display) {
        if (action < 0 || action > 7 || x < 0 || x > 65535 || y < 0 || y > 65535) {
            throw new IllegalArgumentException("Invalid input");
        }
        // A display prefix is only sent when a display is given.
        ByteBuffer buffer = ByteBuffer.allocate(display > 0 ? 19 : 14).order(ByteOrder.LITTLE_ENDIAN);
        if (display > 0) {
            buffer.put((byte) 11).putInt(display);
        }
        // Layout is type 2, action, then x, y and pointer as ints, giving 14 bytes, or 19 after
        // the five-byte display prefix.
        return buffer.put((byte) 2).put((byte) action).putInt(x).putInt(y).putInt(pointer).array();
    }

    public static byte[] selectDisplay(int generation, int index) {
        if (generation < 1 || index < 0 || index > 31) throw new IllegalArgumentException();
        return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 10).putInt(generation).putInt(index).array();
    }

    public static byte[] text(int type, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Keeps the type byte plus text within 65536 bytes.
        if (bytes.length >= MAX_CONTROL) throw new IllegalArgumentException("Text is too long.");
        byte[] out = new byte[bytes.length + 1];
        out[0] = (byte) type;
        System.arraycopy(bytes, 0, out, 1, bytes.length);
        return out;
    }

    public static void validateVideo(byte[] p) throws IOException {
        // The 9-byte header holds type 1, then width and height; at least one payload byte must
        // follow.
        if (p.length < 10 || p.length > MAX_MESSAGE || p[0] != 1) throw new IOException("Invalid video packet.");
        int width = integer(p, 1), height = integer(p, 5);
        // Both sides must be even and the area capped, so 4096x2160 (8,847,360) passes but
        // 4096x4096 fails.
        if (width < 2 || height < 2 || width > 4096 || height > 4096 ||
                (long) width * height > 9_000_000L || (width & 1) != 0 || (height & 1) != 0) {
            throw new IOException("Unsupported video dimensions.");
        }
    }

    public static List<byte[]> nals(byte[] b, int offset) {
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        // Stopping four bytes short keeps b[i + 3] in bounds.
        for (int i = offset; i < b.length - 3; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && (b[i + 2] == 1 || (b[i + 2] == 0 && b[i + 3] == 1))) {
                // Each unit keeps its own start code; bytes before the first one are dropped.
                if (start >= 0) out.add(Arrays.copyOfRange(b, start, i));
                start = i;
                // Minus one because the loop increment adds the last step.
                i += (b[i + 2] == 1 ? 3 : 4) - 1;
            }
        }
        if (start >= 0) out.add(Arrays.copyOfRange(b, start, b.length));
        return out;
    }

    public static int nalType(byte[] nal) {
        if (nal.length <= 4) return -1;
        int headerOffset = nal[2] == 1 ? 3 : 4; // 00 00 01 or 00 00 00 01
        // The low five bits give the type, so header 0x65 yields 5.
        return nal[headerOffset] & 0x1f;
    }

    public static int coordinate(float value, float origin, float extent) {
        // Extents below 1 count as 1; value 150, origin 50, extent 200 gives 32768.
        return Math.max(0, Math.min(65535, Math.round((value - origin) * 65535f / Math.max(1f, extent))));
    }
}
