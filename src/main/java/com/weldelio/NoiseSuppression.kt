/*
 * Maps each noise suppression level to a native mode string, and both PLATFORM and OFF send "off".
 */
package com.weldelio

enum class NoiseSuppression(internal val nativeMode: String) {
    OFF("off"),
    PLATFORM("off"),
    BALANCED("balanced"),
    STRONG("strong"),
}
