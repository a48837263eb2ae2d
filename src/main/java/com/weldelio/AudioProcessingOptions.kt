/*
 * Holds the audio processing choices that AudioDevice reads when it starts.
 */
package com.weldelio

data class AudioProcessingOptions(
  val noiseSuppression: NoiseSuppression = NoiseSuppression.BALANCED,
  val levelControl: Boolean = true,
  val echoCancellation: Boolean = true
)
