/*
 * Drives NeuVideoDecoder against Robolectric's MediaCodec shadow, whose registered codec copies
 * each input buffer to an output and records the MediaFormat it was configured with. The tests
 * check the codec-specific data passed at start, that queued frames come back in order with the
 * caller's timestamps, how writeEnd behaves with no free input buffer, and how H.265 parameter
 * sets are joined. Each test calls start, then write, then writeEnd, then read and render until
 * isEnd, then stop.
 */
package com.garlavo.media.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class NeuVideoDecoderTest {
    private static final byte[] VPS = {0, 0, 0, 1, 0x40, 0x01};
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce};

    private final NeuVideoDecoder decoder = new NeuVideoDecoder();
    /**
     * Set in onConfigured, so it holds the format from the most recent start.
     */
    private MediaFormat configured;

    /**
     * Runs before each test; registering both MIME types lets the same copying codec serve H.264
     * and H.265 starts.
     */
    @Before
    public void addDecoders() {
        // Robolectric's codec copies each input buffer to an output buffer. This one also reports
        // a crop of 1280x720 in the output format.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configured = format;
                // Crop bounds are inclusive, so 0..1279 and 0..719 give 1280x720, the size the
                // first test expects after decoding.
                format.setInteger("crop-left", 0);
                format.setInteger("crop-right", 1279);
                format.setInteger("crop-top", 0);
                format.setInteger("crop-bottom", 719);
            }
        });
        ShadowMediaCodec.addDecoder("video/avc", config);
        ShadowMediaCodec.addDecoder("video/hevc", config);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // duplicate() copies the bytes out without moving the original buffer's position.
        buffer.duplicate().get(bytes);
        return bytes;
    }

    @Test
    public void decodesFramesWithCallersTimestamps() {
        decoder.setCSD0(SPS, 0, SPS.length);
        decoder.setCSD1(PPS, 0, PPS.length);
        // The height 736 differs from the 720 crop, so the later size checks show that the size
        // comes from the output format, not from the start arguments.
        assertTrue(decoder.start("video/avc", 1280, 736, null));
        assertArrayEquals(SPS, bytes(configured.getByteBuffer("csd-0")));
        assertArrayEquals(PPS, bytes(configured.getByteBuffer("csd-1")));

        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        // Queues three frames, at 5000000, 5033000 and 5066000 microseconds.
        for (long timestamp = 5000000; timestamp <= 5066000; timestamp += 33000) {
            assertTrue(decoder.write(timestamp, frame, frame.length) >= 0);
        }
        assertTrue(decoder.writeEnd() >= 0);
        // Width is still 0 before any output is read, so the 1280 given to start is not reported
        // as the video size.
        assertEquals(0, decoder.getVideoWidth());

        List<Long> timestamps = new ArrayList<Long>();
        // RETRY_COUNT bounds the loop, so a decoder that never reaches end fails the assertion
        // below instead of hanging.
        for (int i = 0; i < NeuVideoDecoder.RETRY_COUNT && !decoder.isEnd(); i++) {
            int index = decoder.read();
            // read can return an index together with end set; that buffer is not counted as a
            // frame but is still passed to render.
            if (index >= 0 && !decoder.isEnd()) {
                timestamps.add(decoder.getTimestamp());
            }
            // Every result, including negative ones, goes to render, so this loop relies on render
            // accepting them.
            decoder.render(index, true);
        }
        assertTrue(decoder.isEnd());
        assertEquals(Arrays.asList(5000000L, 5033000L, 5066000L), timestamps);
        assertEquals(1280, decoder.getVideoWidth());
        assertEquals(720, decoder.getVideoHeight());
        decoder.stop();
    }

    @Test
    public void writeEndGivesMinusOneBeforeAnyWriteOrWhenFull() {
        assertTrue(decoder.start("video/avc", 1280, 720, null));
        // Right after start nothing has been written, so both writeEnd and read give -1.
        assertEquals(-1, decoder.writeEnd());
        assertEquals(-1, decoder.read());

        // With every input buffer taken, EOS cannot be queued yet; it can once a frame is read.
        byte[] frame = {0, 0, 0, 1, 0x65, 1};
        // Fills input buffers until write gives a negative result because none is free.
        while (decoder.write(0, frame, frame.length) >= 0) {
        }
        assertEquals(-1, decoder.writeEnd());
        // The first read gives the format change, the second a frame.
        decoder.read();
        // Releasing the frame with render(..., false) is what lets the following writeEnd succeed.
        decoder.render(decoder.read(), false);
        assertTrue(decoder.writeEnd() >= 0);
        decoder.stop();
    }

    @Test
    public void h265StartJoinsParameterSetsIntoCsd0() {
        decoder.setVPS(VPS, 0, VPS.length);
        decoder.setCSD0(SPS, 0, SPS.length);
        decoder.setCSD1(PPS, 0, PPS.length);
        assertTrue(decoder.start("video/hevc", 1280, 720, null));
        // csd-0 is VPS, SPS and PPS joined in that order: 6 + 6 + 6 = 18 bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x40, 0x01, 0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, (byte) 0xce},
                bytes(configured.getByteBuffer("csd-0")));
        assertFalse(configured.containsKey("csd-1"));
        decoder.stop();

        // The decoder is reused after stop; once CSD1 is cleared, an H.265 start returns false.
        decoder.setCSD1(null, 0, 0);
        assertFalse(decoder.start("video/hevc", 1280, 720, null));
    }
}
