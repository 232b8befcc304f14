package com.garlavo.media.core;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The library's example: one short run of each job under Robolectric. It prints and asserts nothing.
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;

        // The tracker: a local HTTP server that prints each path it receives.
        CountDownLatch posts = new CountDownLatch(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("tracker received " + exchange.getRequestURI().getPath());
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            posts.countDown();
        });
        server.start();
        String tracker = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // The player's part: one ad segment's tags, then a start and a keep cue (10 of 30 played).
        DoubleClickManager manager = new DoubleClickManager();
        NeuPlayer.OnDoubleClickManagerListener listener = manager;
        manager.start();
        DataType.UnKnownTag tags = new DataType.UnKnownTag();
        tags.sequenceIndex = 1;
        tags.tags.add("#EXT-X-CST-AD-ID:1001");
        for (String stage : new String[] {"Impression", "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            tags.tags.add("#EXT-X-CST-TRACK:" + stage + "=" + tracker + stage);
        }
        listener.onUnknownTag(tags);
        String[] cues = {"<dict><key>cueType</key><string>start</string></dict>",
                "<dict><key>cueType</key><string>keep</string><key>timeLeft</key><integer>20</integer>"
                        + "<key>duration</key><integer>30</integer></dict>"};
        for (String cue : cues) {
            byte[] id3 = ("ID3\u0004PRIV<?xml version=\"1.0\"?><plist version=\"1.0\"><array>" + cue + "</array></plist>")
                    .getBytes(StandardCharsets.UTF_8);
            listener.onID3DataStream(id3, id3.length, 1);
        }
        posts.await(5, TimeUnit.SECONDS);
        manager.stop();
        server.stop(0);

        // Robolectric's MediaCodec stands in for the device's decoder: it copies each frame through.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        NeuVideoDecoder decoder = new NeuVideoDecoder();
        decoder.setCSD0(new byte[] {0, 0, 0, 1, 0x67, 0x42}, 0, 6);
        decoder.setCSD1(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce}, 0, 6);
        decoder.start("video/avc", 640, 360, null);
        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        for (int i = 0; i < 3; i++) {
            decoder.write(1000000 + i * 33333, frame, frame.length);
        }
        decoder.writeEnd();
        while (!decoder.isEnd()) {
            int index = decoder.read();
            if (index >= 0 && !decoder.isEnd()) {
                System.out.println("frame at " + decoder.getTimestamp() + " us, " + decoder.getVideoWidth() + "x" + decoder.getVideoHeight());
            }
            decoder.render(index, true);
        }
        decoder.stop();

        // The player's position jumps from 11000 to 60000; the real position runs on.
        RealPlayerPosition position = new RealPlayerPosition();
        for (long playerPosition : new long[] {10000, 11000, 60000, 61000}) {
            Thread.sleep(500);
            System.out.println("player position " + playerPosition + ", real position " + position.getPlayerPosition(playerPosition));
        }
    }
}
