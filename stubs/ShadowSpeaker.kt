/*
 * Stand-in for the phone's speaker under Robolectric, whose AudioTrack shadow has no
 * native_write_short: AudioTrack.write(short[], ...) would return 0 there. This shadow takes the
 * samples and, for a blocking write, takes as long as a 48 kHz mono speaker would to play them.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package com.weldelio

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowSpeaker : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        if (isBlocking) Thread.sleep(sizeInShorts * 1000L / 48_000)
        return sizeInShorts
    }
}
