/*
 * Decodes H.264 video packets onto a Surface on its own worker thread. Callers hand packets to
 * frame(), which validates them and puts them in an 8-slot queue. The worker polls that queue,
 * feeds MediaCodec and renders every output buffer. The codec is created lazily, once a keyframe
 * arrives with SPS and PPS known. It is released and rebuilt after a size change, a new SPS, a new
 * surface or a reset, and the volatile reset flag lets other threads ask for this safely.
 */
package com.brivetix.remotecontrol;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

final class VideoDecoder implements AutoCloseable {
    /**
     * All callbacks run on the worker thread.
     */
    interface Listener { void rendered(); void dimensions(int width, int height); void failed(String message); }

    private final Listener listener;
    private final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(8);
    private final Thread worker;
    private volatile Surface surface;
    private volatile boolean closed;
    private volatile boolean reset;
    /**
     * codec, sps, pps, width and height are touched only by the worker thread.
     */
    private MediaCodec codec;
    private byte[] sps;
    private byte[] pps;
    private int width;
    private int height;

    VideoDecoder(Listener listener) { this.listener = listener; worker = new Thread(this::run, "Remote-video"); worker.start(); }
    /**
     * The codec is bound to the surface at configure time, so a new surface forces it to be
     * rebuilt.
     */
    void surface(Surface value) { surface = value; reset = true; }
    void reset() { reset = true; queue.clear(); }
    void frame(byte[] packet) throws IOException {
        Wire.validateVideo(packet);
        // When the queue is full, the backlog is dropped and the codec reset, so decoding resumes
        // at the next keyframe with this packet first in line.
        if (!queue.offer(packet)) { queue.clear(); reset = true; queue.offer(packet); }
    }

    private void releaseCodec() {
        if (codec == null) return;
        // stop() can throw if the codec never started; release() still runs.
        try { codec.stop(); } catch (IllegalStateException ignored) { }
        codec.release(); codec = null;
    }

    private void run() {
        try {
            while (!closed) {
                // Resets requested from other threads take effect here, between packets.
                if (reset) { releaseCodec(); reset = false; }
                byte[] packet = queue.poll(30, TimeUnit.MILLISECONDS);
                // Packets that arrive while there is no valid surface are dropped.
                if (packet != null && surface != null && surface.isValid()) decode(packet);
                drain();
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            // Any other exception ends the loop. It is reported only if the decoder is not being
            // closed, and the finally block releases the codec.
            if (!closed) listener.failed("Unable to decode this PC's video. Try reconnecting or choose a lower frame rate.");
        } finally { releaseCodec(); }
    }

    private void decode(byte[] packet) throws Exception {
        // Width sits at offset 1, height at offset 5, and NAL data starts at offset 9.
        int nextWidth = Wire.integer(packet, 1), nextHeight = Wire.integer(packet, 5);
        if (width != nextWidth || height != nextHeight) {
            // A size change drops both parameter sets, so the next codec waits for a new SPS, PPS
            // and keyframe.
            releaseCodec(); sps = null; pps = null; width = nextWidth; height = nextHeight; listener.dimensions(width, height);
        }
        boolean keyframe = false;
        for (byte[] nal : Wire.nals(packet, 9)) {
            int type = Wire.nalType(nal);
            // NAL type 7 is SPS, 8 is PPS and 5 is an IDR slice. An SPS that differs from the
            // stored one forces a new codec.
            if (type == 7) { if (sps != null && !Arrays.equals(sps, nal)) releaseCodec(); sps = nal; }
            if (type == 8) pps = nal;
            if (type == 5) keyframe = true;
        }
        if (codec == null) {
            // Without a codec, packets are skipped until a keyframe arrives with both parameter
            // sets known.
            if (!keyframe || sps == null || pps == null) return;
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps)); format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Wire.MAX_MESSAGE);
            // The low-latency key is set only on API 30 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, surface, null, 0); codec.start();
        }
        drain();
        int input = codec.dequeueInputBuffer(10_000);
        // If no input buffer frees up within 10 ms, the codec is dropped, so decoding restarts at
        // the next keyframe.
        if (input < 0) { releaseCodec(); return; }
        ByteBuffer buffer = codec.getInputBuffer(input);
        if (buffer == null || buffer.capacity() < packet.length - 9) throw new IOException("Video frame is too large.");
        buffer.clear(); buffer.put(packet, 9, packet.length - 9);
        // The presentation time is the current monotonic time in microseconds.
        codec.queueInputBuffer(input, 0, packet.length - 9, System.nanoTime() / 1_000, 0);
        drain();
    }

    private void drain() {
        if (codec == null) return;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int output = codec.dequeueOutputBuffer(info, 0);
            if (output < 0) return;
            // true renders each decoded frame straight to the surface, and rendered() fires once
            // per frame.
            codec.releaseOutputBuffer(output, true);
            listener.rendered();
        }
    }

    /**
     * The interrupt wakes the 30 ms poll, and the worker's finally block releases the codec.
     */
    @Override public void close() { closed = true; queue.clear(); worker.interrupt(); }
}
