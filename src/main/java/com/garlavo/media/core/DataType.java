/*
 * Plain data holders that the player fills and hands to its listeners: one holds a segment's
 * unrecognised playlist tag lines, the other holds one ad segment's tracker URLs, grouped by
 * playback stage, with a sent flag for some stages. Both carry sequenceIndex, which stays -1 until
 * it is set.
 */
package com.garlavo.media.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Types shared by the player and its listeners.
 */
public class DataType {
    /**
     * Playlist tag lines the player does not know, with the sequenceIndex of their segment.
     */
    public static class UnKnownTag {
        public long sequenceIndex = -1;
        public List<String> tags = new ArrayList<String>();
    }

    /**
     * Tracker URLs of one ad segment, by stage, and whether each stage has been sent.
     */
    public static class DoubleClickCMD {
        public long sequenceIndex = -1;
        /**
         * Stays -1 until an ad ID has been assigned.
         */
        public long adID = -1;
        /**
         * Each stage list can hold several URLs.
         */
        public List<String> impression = new ArrayList<String>();
        public List<String> creativeView = new ArrayList<String>();
        public List<String> start = new ArrayList<String>();
        public List<String> firstQuartile = new ArrayList<String>();
        public List<String> midpoint = new ArrayList<String>();
        public List<String> thirdQuartile = new ArrayList<String>();
        public List<String> complete = new ArrayList<String>();
        /**
         * Only start through complete have sent flags; impression and creativeView have none.
         */
        public boolean isStartSend = false;
        public boolean isFirstQuartileSend = false;
        public boolean isMidPointSend = false;
        public boolean isThirdQSend = false;
        public boolean isCompleteSend = false;
    }
}
