/*
 * Checks RealPlayerPosition, which turns reported player positions into a real position that keeps
 * advancing with wall-clock time when the report jumps. Small forward moves pass through
 * unchanged. On a jump, the last real position plus the elapsed time is returned instead, and
 * later reports keep the same offset.
 */
package com.garlavo.media.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealPlayerPositionTest {
    private final RealPlayerPosition position = new RealPlayerPosition();

    @Test
    public void carriesPositionOnAcrossJump() throws InterruptedException {
        assertEquals(10000, position.getPlayerPosition(10000));
        // before and after bracket the 11000 call, and jumpStart and jumpEnd bracket the 60000
        // call, so the elapsed time counted by the class lies between jumpStart - after and
        // jumpEnd - before.
        long before = System.currentTimeMillis();
        assertEquals(11000, position.getPlayerPosition(11000));
        long after = System.currentTimeMillis();
        Thread.sleep(100);
        long jumpStart = System.currentTimeMillis();
        long real = position.getPlayerPosition(60000);
        long jumpEnd = System.currentTimeMillis();
        // The real position goes on from 11000 by the wall-clock time between the two calls.
        assertTrue(real >= 11000 + jumpStart - after && real <= 11000 + jumpEnd - before);
        // The offset real - 60000 is kept after the jump, so a 500 advance in the report adds
        // exactly 500 to the real position.
        assertEquals(real + 500, position.getPlayerPosition(60500));

        // A jump from position 0 carries on from 0 too.
        position.reset();
        position.getPlayerPosition(0);
        // With no sleep, a jump from 0 to 60000 gives only the few milliseconds elapsed, well
        // under 1000.
        assertTrue(position.getPlayerPosition(60000) < 1000);
    }

    @Test
    public void smallMovesAndNegativePositionsAreNoJump() {
        position.getPlayerPosition(10000);
        // A forward move of 1999 is not treated as a jump.
        assertEquals(11999, position.getPlayerPosition(11999));
        // -1 is returned as given, and it does not become the last position: the next call
        // measures 9999 against 11999, a 2000 step back.
        assertEquals(-1, position.getPlayerPosition(-1));
        // 2000 back from the last position is a jump: the real position does not go back.
        long real = position.getPlayerPosition(9999);
        // The real position continues from 11999 by the short elapsed time, so it falls in [11999,
        // 12999).
        assertTrue(real >= 11999 && real < 12999);
        // The offset from the jump holds again: a report 1000 later gives real + 1000.
        assertEquals(real + 1000, position.getPlayerPosition(10999));
    }
}
