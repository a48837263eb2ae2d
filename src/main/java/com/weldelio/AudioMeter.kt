/*
 * Accumulates energy and peak over blocks of 16-bit samples and, every 50th block, publishes the
 * window's RMS and peak, then resets the window; published values are volatile for readers on
 * other threads.
 */
package com.weldelio

import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.sqrt

class AudioMeter {
  @Volatile var frames = 0L
    private set
  @Volatile var rms = 0.0
    private set
  @Volatile var peak = 0
    private set
  @Volatile var lastFrameMS = 0L
    private set
  private var energy = 0.0
  private var windowPeak = 0
  private var samples = 0

  fun add(pcm: ShortArray) {
    for (value in pcm) {
      val sample = value.toInt()
      energy += sample.toDouble() * sample
      windowPeak = maxOf(windowPeak, abs(sample))
    }
    samples += pcm.size
    frames += 1
    lastFrameMS = SystemClock.elapsedRealtime()
    if (frames % 50L == 0L) {
      rms = sqrt(energy / samples.toDouble())
      peak = windowPeak
      energy = 0.0
      samples = 0
      windowPeak = 0
    }
  }
}
