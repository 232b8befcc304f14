package com.garlavo.media.core;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Video Source Decoder.
 */
@TargetApi(16)
public class NeuVideoDecoder {
    /**
     * Log tag shared by this decoder's messages.
     */
    public static final String TAG = "NeuVideoDecoder";

    /**
     * Number of reads after the EOS flag is written before the stream is treated as ended even if
     * the codec never reports EOS.
     */
    public static final int RETRY_COUNT = 100;

    private MediaCodec mCodec = null;
    private MediaFormat mMediaFormat = new MediaFormat();
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private long mBaseTimestamp = -1;
    private long mTimestamp = 0;
    private long mWriteCount = 0;
    private long mReadCount = 0;
    private boolean mIsWriteEnd = false;
    private boolean mIsEnd = false;
    private int mRetryCount = 0;

    private byte[] mVPS = null;
    private byte[] mCSD0 = null;
    private byte[] mCSD1 = null;

    /**
     * Set Video Parameter Set for H.265
     * @param buffer    H.265 VPS buffer
     * @param offset    VPS offset in Buffer
     * @param size      VPS size in Buffer
     */
    public void setVPS(byte[] buffer, int offset, int size) {
        if (buffer != null) {
            // The range is copied, so the caller may reuse its buffer after this returns.
            mVPS = new byte[size];
            System.arraycopy(buffer, offset, mVPS, 0, size);
        } else {
            mVPS = null;
        }
    }

    /**
     * Set Sequence Parameter Set
     * @param buffer    Sequence Parameter Set buffer
     * @param offset    offset in Buffer
     * @param size      size in Buffer
     */
    public void setCSD0(byte[] buffer, int offset, int size) {
        if (buffer != null) {
            mCSD0 = new byte[size];
            System.arraycopy(buffer, offset, mCSD0, 0, size);
        } else {
            mCSD0 = null;
        }
    }

    /**
     * Set Picture Parameter Set
     * @param buffer    Picture Parameter Set buffer
     * @param offset    offset in Buffer
     * @param size      size in Buffer
     */
    public void setCSD1(byte[] buffer, int offset, int size) {
        if (buffer != null) {
            mCSD1 = new byte[size];
            System.arraycopy(buffer, offset, mCSD1, 0, size);
        } else {
            mCSD1 = null;
        }
    }

    /**
     * Start Decoder.
     * @param mimeType  mime-type of Video Source
     * @param width     Video Width
     * @param height    Video Height
     * @param surface   Decoder Output Surface
     * @return          true if Decoder Start Success, or false if Failure
     */
    public boolean start(String mimeType, int width, int height, Surface surface) {
        // Restarting clears all stream state, so the first write after start sets a new base
        // timestamp.
        mBaseTimestamp = -1;
        mTimestamp = 0;
        mWriteCount = 0;
        mReadCount = 0;
        mIsWriteEnd = false;
        mIsEnd = false;
        mRetryCount = 0;
        try {
            mCodec = MediaCodec.createDecoderByType(mimeType);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
            if (mVPS == null) {
                if (mCSD0 != null) {
                    mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(mCSD0));
                }
                if (mCSD1 != null) {
                    mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(mCSD1));
                }
            } else {// for H265
                // When a VPS is set, CSD0 and CSD1 must also be set, otherwise start returns
                // false.
                int vps = mVPS.length;
                int sps = mCSD0.length;
                int pps = mCSD1.length;
                // For H.265, VPS, SPS and PPS are joined in that order into a single csd-0 buffer,
                // and no csd-1 is set.
                byte[] csd0 = new byte[vps + sps + pps];
                int offset = 0;
                System.arraycopy(mVPS, 0, csd0, offset, vps);
                offset += vps;
                System.arraycopy(mCSD0, 0, csd0, offset, sps);
                offset += sps;
                System.arraycopy(mCSD1, 0, csd0, offset, pps);
                mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
            }
            mCodec.configure(mediaFormat, surface, null, 0);
            mCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (mCodec != null) {
                mCodec.release();
            }
            mCodec = null;
        }
        return (mCodec != null);
    }

    /**
     * Stop Decoder.
     */
    public void stop() {
        if(mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
        mBaseTimestamp = -1;
        mTimestamp = 0;
        mWriteCount = 0;
        mReadCount = 0;
        mIsWriteEnd = false;
        mIsEnd = false;
        Log.d(TAG, "stop");
    }

    /**
     * Get Input Buffer Index.
     * @return      Input Buffer Index
     */
    protected int dequeueInputBuffer() {
        try {
            // Waits at most 1000 microseconds; any exception is reported as -1, the same as no
            // free buffer.
            return mCodec.dequeueInputBuffer(1000);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Write Video Source Data to Decoder.
     * @param timestamp timestamp of Video Data
     * @param buffer    Video Data.
     *                  Note: If buffer == null or size <= 0, decoder only set EOS flag.
     * @param size      Video Data size in Buffer
     * @return         Return Decoder Index, or -1.
     *					If Decoder Input Buffer is full, or the data cannot be queued, return -1.
     */
    public int write(long timestamp, byte[] buffer, int size) {
        if (mCodec == null) {
            return -1;
        }
        int inputIndex = dequeueInputBuffer();
        if (inputIndex < 0) {
            return -1;
        }
        if (buffer == null || size <= 0) {
            // An empty buffer with only the EOS flag; it does not count toward mWriteCount.
            mCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
            ByteBuffer inputBuffer = inputBuffers[inputIndex];
            inputBuffer.clear();
            inputBuffer.put(buffer, 0, size);
            try {
                // Timestamps are queued relative to the first data frame, e.g. first 5000000 and
                // next 5033000 are queued as 0 and 33000.
                if (mBaseTimestamp == -1) {
                    mBaseTimestamp = timestamp;
                }
                mCodec.queueInputBuffer(inputIndex, 0, size, timestamp - mBaseTimestamp, 0);
            } catch (Exception e) {
                return -1;
            }
            mWriteCount++;
        }
        return inputIndex;
    }

    /**
     * Set EOS flag to Decoder, if EOS flag has been set, do nothing.
     * @return
     *          Return Decoder Index.<br/>
     *          If Decoder is Full, EOS flag has been set, or no frame data
     *          wrote to decoder, return_value is -1.
     */
    public int writeEnd() {
        // EOS is only sent after at least one data frame, and at most once per start.
        if (mWriteCount <= 0) {
            return -1;
        }
        if (mIsWriteEnd) {
            return -1;
        }
        // Set only once EOS is queued, so a call with no free input buffer can be retried.
        int inputIndex = write(-1, null, 0);
        if (inputIndex >= 0) {
            mIsWriteEnd = true;
            mRetryCount = 0;
        }
        return inputIndex;
    }

    /**
     * End Flag.
     * @return  if flag is End, it is true.
     */
    public boolean isEnd() {
        return mIsEnd;
    }

    /**
     * Get Video Width.
     * @return Video Width, if error, return_value 0;
     */
    public int getVideoWidth() {
        int width = 0;
        if (mMediaFormat.containsKey("crop-right") && mMediaFormat.containsKey("crop-left")) {
            // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give a width of 1920.
            width = mMediaFormat.getInteger("crop-right") - mMediaFormat.getInteger("crop-left") + 1;
        } else if (mMediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
            width = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        }
        return width;
    }

    /**
     * Get Video Height.
     * @return Video Height, if error, return_value 0;
     */
    public int getVideoHeight() {
        int height = 0;
        if (mMediaFormat.containsKey("crop-bottom") && mMediaFormat.containsKey("crop-top")) {
            // Crop bounds are inclusive, so crop-top 0 and crop-bottom 1079 give a height of 1080.
            height = mMediaFormat.getInteger("crop-bottom") - mMediaFormat.getInteger("crop-top") + 1;
        } else if (mMediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
            height = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        }
        return height;
    }

    /**
     * Read Video Frame Data, should Render it to Surface.
     * @return  Return Decoder Index, or -1.
     */
    public int read() {
        if (mCodec == null) {
            return -1;
        }
        // Nothing can be decoded before the first data frame is written.
        if (mWriteCount <= 0) {
            return -1;
        }
        int outputIndex = -1;
        try {
            outputIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 1000);
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mIsEnd = true;
            }
        } catch (Exception e) {
        }
        // Every read after writeEnd counts, whether or not a frame came out.
        if (mIsWriteEnd) {
            mRetryCount++;
        }
        // Gives up waiting for the codec's EOS after more than RETRY_COUNT reads, so isEnd
        // cannot stay false forever.
        if (mIsWriteEnd && !mIsEnd && mRetryCount > RETRY_COUNT) {
            Log.d(TAG, String.format("Retry count > %d, set EOS flag.", RETRY_COUNT));
            mIsEnd = true;
        }
        // Negative indexes include "try again later" and format-changed codes; none of them carry
        // a frame.
        if (outputIndex < 0) {
            return -1;
        }
        // Adds back the base removed in write, so the timestamp is on the caller's original scale.
        mTimestamp = mBufferInfo.presentationTimeUs + mBaseTimestamp;
        // Refreshed on every frame so the width and height getters follow format changes.
        mMediaFormat = mCodec.getOutputFormat();
        mReadCount++;
        return outputIndex;
    }

    /**
     * Get Read(Render to Surface) Buffer Timestamp.
     * @return Buffer Timestamp
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Render Video Frame Data to Surface.
     * @param index     Video Frame Data Index.
     * @param isRender  true, Render Video Frame Data to Surface.
     *                  false, do not Render Video Frame Data to Surface.
     */
    public void render(int index, boolean isRender) {
        // Each index returned by read must be passed here to give the buffer back to the codec;
        // negative indexes are ignored.
        if (mCodec != null && index >= 0) {
            mCodec.releaseOutputBuffer(index, isRender);
        }
    }
}
