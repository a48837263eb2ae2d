/*
 * Checks that AudioMeter reports rms and peak only once the 50th frame of 960 samples completes a
 * window, and keeps those values while the next window is still filling.
 */
package com.weldelio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioMeterTest {
    @Test fun rmsAndPeakHoldTheLastFullWindow() {
        val meter = AudioMeter()
        repeat(49) { meter.add(ShortArray(960) { if (it % 2 == 0) 300 else -300 }) }
        assertEquals(0.0, meter.rms, 0.0)
        assertEquals(0, meter.peak)
        // The peak is the magnitude of -1000. The rms stays within 1.0 of 300 because one sample
        // in the whole window barely moves it.
        meter.add(ShortArray(960) { if (it == 0) (-1000).toShort() else 300 })
        assertEquals(50L, meter.frames)
        assertEquals(1000, meter.peak)
        assertEquals(300.0, meter.rms, 1.0)
        meter.add(ShortArray(960))
        assertEquals(51L, meter.frames)
        assertEquals(1000, meter.peak)
    }
}
