/*
 * Checks the protocol helpers with hand-made bytes and values. It covers the little-endian Cursor
 * and u16 reads, the speed dial's step rule in metric and imperial units, and the control-point
 * frame for each pad command. It also checks SessionTracker's end and expire, which close a walk
 * from the fields openWalk sets.
 */
package org.garvitec.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    @Test
    fun cursorReadsLittleEndianAndStopsAtTheEnd() {
        val cursor = UrevoDriver.Cursor(byteArrayOf(0x34, 0x12, 0x03, 0x02, 0x01, 0xff.toByte()))
        assertEquals(0x1234, cursor.u(2))
        assertEquals(0x010203, cursor.u(3))
        // Only the 0xff byte is left, so a two-byte read gives null, and the next assertion
        // expects that byte to still be there for skip.
        assertNull(cursor.u(2))
        assertTrue(cursor.skip(1))
        assertFalse(cursor.skip(1))
        assertEquals(0xfffe, UrevoDriver.u16(1, byteArrayOf(0, 0xfe.toByte(), 0xff.toByte())))
    }

    @Test
    fun speedStepsATenthOfTheShownUnitWithinTheDial() {
        assertEquals(3.1, Estimators.step(3.0, 1, false), 1e-9)
        assertEquals(2.9, Estimators.step(3.0, -1, false), 1e-9)
        // 2.0 mph is 3.218688 km/h; one step up is 2.1 mph.
        assertEquals(2.1 * 1.609344, Estimators.step(3.218688, 1, true), 1e-9)
        // 0.9656064 km/h is 0.6 mph and 6.437376 km/h is 4.0 mph; a step past either end returns
        // the same speed in both unit modes.
        assertEquals(0.9656064, Estimators.step(0.9656064, -1, false), 1e-9)
        assertEquals(0.9656064, Estimators.step(0.9656064, -1, true), 1e-9)
        assertEquals(6.437376, Estimators.step(6.437376, 1, false), 1e-9)
        assertEquals(6.437376, Estimators.step(6.437376, 1, true), 1e-9)
    }

    @Test
    fun controlPointFrames() {
        assertArrayEquals(byteArrayOf(0), FtmsControl.requestControl())
        assertArrayEquals(byteArrayOf(7), FtmsControl.command(PadCommand.START))
        assertArrayEquals(byteArrayOf(7), FtmsControl.command(PadCommand.RESUME))
        assertArrayEquals(byteArrayOf(8, 2), FtmsControl.command(PadCommand.PAUSE))
        assertArrayEquals(byteArrayOf(8, 1), FtmsControl.command(PadCommand.STOP))
        // 3.5 km/h is 350 hundredths, 0x015e, sent low byte first after the 2.
        assertArrayEquals(byteArrayOf(2, 0x5e, 0x01), FtmsControl.targetSpeed(3.5))
    }

    private fun openWalk() = SessionTracker().apply {
        startMs = 1_000L
        wallStartMs = 50_000L
        activeMs = 61_900L
        integratedM = 80.0
        base = SessionTracker.Totals(10.0, 100, 5.0)
        latest = SessionTracker.Totals(95.0, 220, 4.0)
    }

    @Test
    fun endClosesTheWalkWithThePadsRise() {
        val tracker = openWalk()
        // The end of 110,000 is the wall start 50,000 plus 61,000 − 1,000, and 61 s is 61,900 ms
        // cut down. 85.0 and 120 are latest minus base; the last total fell from 5.0 to 4.0 and
        // gives null.
        assertEquals(SessionSummary(50_000L, 110_000L, 61L, 80.0, 85.0, 120, null), tracker.end(61_000L))
        assertNull(tracker.startMs)
    }

    @Test
    fun expireEndsAWalkQuietTooLongWhenItWentQuiet() {
        val tracker = openWalk()
        tracker.pausedSince = 10_000L
        assertNull(tracker.expire(10_000L + tracker.expireMs, false))
        assertNull(tracker.expire(10_000L + tracker.expireMs - 1, true))
        // The end is the quiet moment in wall time: 50,000 + (10,000 − 1,000) = 59,000.
        assertEquals(59_000L, tracker.expire(10_000L + tracker.expireMs, true)!!.endMs)
        val lost = openWalk().apply { disconnectedAt = 20_000L }
        assertEquals(69_000L, lost.expire(20_000L + lost.expireMs, false)!!.endMs)
        // The expire before this one closed the walk, so nothing is left to end.
        assertNull(lost.expire(20_000L + lost.expireMs, false))
    }
}
