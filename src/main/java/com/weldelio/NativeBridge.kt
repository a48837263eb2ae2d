/*
 * Binds to the native call library through an object that loads the library on first use.
 */
package com.weldelio

internal object NativeBridge {
    init {
        // A missing library makes this throw, so the first call to any member fails.
        System.loadLibrary("owned_rtc_jni")
    }

    @JvmStatic external fun diagnostics(): String
    /**
     * Other calls take the handle returned here until close is called with it.
     */
    @JvmStatic external fun create(): Long
    @JvmStatic external fun connect(handle: Long, url: String, token: String, options: String): String?
    @JvmStatic external fun write(handle: Long, pcm: ShortArray): Int
    @JvmStatic external fun read(handle: Long, pcm: ShortArray): Int
    @JvmStatic external fun mute(handle: Long, muted: Boolean)
    @JvmStatic external fun reconnect(handle: Long)
    @JvmStatic external fun poll(handle: Long): String?
    @JvmStatic external fun stats(handle: Long): String
    @JvmStatic external fun close(handle: Long)
}
