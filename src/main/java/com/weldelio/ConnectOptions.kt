/*
 * Holds the settings for a connection, with a default for each one.
 */
package com.weldelio

data class ConnectOptions(
    val transport: String = "auto",
    val maxBitrate: Int = 32_000,
    val audioDevice: Boolean = true,
    val foregroundService: Boolean = true,
    val fallbackUrls: List<String> = emptyList(),
    val audioProcessing: AudioProcessingOptions =
        if (audioDevice) AudioProcessingOptions() else AudioProcessingOptions(NoiseSuppression.OFF, false),
)
