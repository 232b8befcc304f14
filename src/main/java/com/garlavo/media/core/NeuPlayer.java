/*
 * Holds only the listener interface through which the player delivers a segment's unknown playlist
 * tags and its raw ID3 payloads.
 */
package com.garlavo.media.core;

/**
 * Player. The player itself is not part of this library; it hands its listeners in.
 */
public class NeuPlayer {
    /**
     * Receives a segment's unknown playlist tags and the stream's ID3 data.
     */
    public interface OnDoubleClickManagerListener {
        void onUnknownTag(DataType.UnKnownTag tags);

        /**
         * sequenceIndex ties the payload to the segment whose tags came through onUnknownTag.
         */
        void onID3DataStream(byte[] userData, int length, long sequenceIndex);
    }
}
