package com.garlavo.media.core;

/**
 * Real Player Current Position Calculation.
 */
public class RealPlayerPosition {
    private final String TAG = "RealPosition";

    private long mLastPosition = -1;
    private long mLastRealPosition = -1;
    private long mBasePosition = 0;
    private long mFirstPosition = 0;
    private long mLastTime = -1;

    /**
     * Reset Data.
     */
    public void reset() {
        mLastPosition = -1;
        mLastRealPosition = -1;
        mBasePosition = 0;
        mFirstPosition = 0;
        mLastTime = -1;
    }

    /**
     * Get Real Play Position, continuing from the last real position when the player position jumps.
     * @param position  Player Current Position.
     * @return real Player Position, or -1 if position is negative.
     */
    public long getPlayerPosition(long position) {
        long realPosition;
        if (position < 0) {
            realPosition = -1;
        } else {
            realPosition = position - mFirstPosition + mBasePosition;
            long curTime = Util.currentMilliseconds();
            // A jump of 2000 or more from the last position in either direction starts a new
            // segment. The real position then carries on from the last real position plus the
            // wall-clock time since the last call. For example, last real 10000, new position
            // 60000, 500 ms later gives 10500.
            if (mLastPosition >= 0 && (position <= mLastPosition-2000 || position >= mLastPosition+2000)) {
                mFirstPosition = position;
                mBasePosition = mLastRealPosition + (curTime - mLastTime);
                realPosition = position - mFirstPosition + mBasePosition;
                NLog.log(2, TAG + String.format("Position changed - first:%d, base:%d, Real:%d.", mFirstPosition, mBasePosition, realPosition));
            }
            // Updated only for non-negative positions, so a -1 call does not break continuity.
            mLastPosition = position;
            mLastTime = curTime;
            mLastRealPosition = realPosition;
        }
        return realPosition;
    }
}
