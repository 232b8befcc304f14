package com.garlavo.media.core;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoubleClickManagerTest {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final DoubleClickManager manager = new DoubleClickManager();
    private final NeuPlayer.OnDoubleClickManagerListener listener = manager;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // The tracker: records each path, and answers 404 for paths under /missing.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            received.add(path);
        });
        server.start();
        manager.start();
    }

    @After
    public void tearDown() {
        manager.stop();
        server.stop(0);
    }

    private String track(String stage, String path) {
        return "#EXT-X-CST-TRACK: " + stage + "= http://127.0.0.1:" + server.getAddress().getPort() + path + " ";
    }

    private void segment(long sequenceIndex, String... tags) {
        DataType.UnKnownTag unKnownTag = new DataType.UnKnownTag();
        unKnownTag.sequenceIndex = sequenceIndex;
        unKnownTag.tags.addAll(Arrays.asList(tags));
        listener.onUnknownTag(unKnownTag);
    }

    private void segmentWithAllStages(long sequenceIndex) {
        segment(sequenceIndex, track("Impression", "/impression"), track("creativeView", "/creativeView"),
                track("start", "/start"), track("firstQuartile", "/firstQuartile"), track("midpoint", "/midpoint"),
                track("thirdQuartile", "/thirdQuartile"), track("complete", "/complete"));
    }

    /** Hands an ID3 payload to the listener: a frame header, a plist array of cue dicts, then trailing bytes. */
    private void cue(long sequenceIndex, String... dicts) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><array>" + String.join("", dicts) + "</array></plist>";
        byte[] payload = ("ID3\u0004\u0000\u0000\u0000\u0000PRIV" + xml + "\u0000\u0000").getBytes(StandardCharsets.UTF_8);
        listener.onID3DataStream(payload, payload.length, sequenceIndex);
    }

    private static String cueType(String type) {
        return "<dict><key>cueType</key><string>" + type + "</string></dict>";
    }

    private static String keep(int timeLeft, int duration) {
        return "<dict><key>cueType</key><string>keep</string><key>timeLeft</key><integer>" + timeLeft
                + "</integer><key>duration</key><integer>" + duration + "</integer></dict>";
    }

    private void assertPosted(String... paths) throws InterruptedException {
        for (String path : paths) {
            assertEquals(path, received.poll(5, SECONDS));
        }
    }

    @Test
    public void segmentTagsBecomeTrackingCommand() throws Exception {
        segment(5, "#EXT-X-CST-AD-ID: 42", track("Impression", "/impression"), track("start", "/start1"),
                "#EXT-X-DISCONTINUITY", track("start", "/start2"), track("creativeView", "/creativeView"),
                track("unknownStage", "/unknown"));
        cue(6, cueType("start"));
        assertPosted("/impression", "/creativeView", "/start1", "/start2");
    }

    @Test
    public void cuesPostEveryDueStageOnce() throws Exception {
        segmentWithAllStages(5);
        // The first cue is at the midpoint (18 of 30 played): the earlier stages are due too.
        cue(6, keep(12, 30));
        assertPosted("/impression", "/creativeView", "/start", "/firstQuartile", "/midpoint");
        cue(7, keep(12, 30));
        cue(8, cueType("other"), cueType("STOP"));
        cue(9, cueType("stop"));
        segment(10, track("start", "/next"));
        cue(10, cueType("start"));
        assertPosted("/thirdQuartile", "/complete", "/next");
    }

    @Test
    public void failedPostDoesNotStopLaterPosts() throws Exception {
        segment(5, track("complete", "/missing"));
        cue(5, cueType("stop"));
        segment(7, track("start", "/next"));
        cue(7, cueType("start"));
        assertPosted("/missing", "/next");
    }

    @Test
    public void loneAdIdQueuesNothing() throws Exception {
        segment(3, track("start", "/start3"));
        segment(5, "#EXT-X-CST-AD-ID: 42");
        cue(5, cueType("start"));
        assertPosted("/start3");
    }

    @Test
    public void queueIsClearedPastTwentyCommands() throws Exception {
        for (int i = 1; i <= 22; i++) {
            segment(i, track("start", "/start" + i));
        }
        cue(21, cueType("start"));
        segment(30, track("start", "/after"));
        cue(30, cueType("start"));
        assertPosted("/after");
    }

    @Test
    public void payloadWithoutQuartileCuePostsNothing() throws Exception {
        segmentWithAllStages(1);
        byte[] noPlist = "ID3\u0004PRIV no plist here".getBytes(StandardCharsets.UTF_8);
        listener.onID3DataStream(noPlist, noPlist.length, 1);
        cue(1, keep(12, 0));
        cue(1, keep(25, 30));
        cue(1, "<dict><key>timeLeft</key><integer>1</integer></dict>", cueType("start"));
        segment(2, track("start", "/after"));
        cue(2, cueType("start"));
        assertPosted("/after");
    }
}
