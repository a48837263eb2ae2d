/*
 * Covers checks that connect makes before any native call. Each one throws IllegalStateException,
 * and a failed connect leaves the Room disconnected and unusable for another attempt.
 */
package com.weldelio

import android.security.NetworkSecurityPolicy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The checks that connect makes before any native call. */
@RunWith(RobolectricTestRunner::class)
class ConnectChecksTest {
    /**
     * Returns only the exception message, so each test compares the exact text.
     */
    private fun connectFails(room: Room, url: String, options: ConnectOptions = ConnectOptions()): String? =
        assertThrows(IllegalStateException::class.java) { runBlocking { room.connect(url, "alice", options) } }.message

    @Test fun withoutRecordAudioPermissionConnectFailsAndTheRoomIsSpent() {
        val room = Room(RuntimeEnvironment.getApplication())
        assertEquals("RECORD_AUDIO permission is required", connectFails(room, "wss://calls.example/room"))
        assertEquals("disconnected", room.connectionState.value)
        // Even a connect refused before reaching the native core spends the Room.
        assertEquals("Create a new Room for each call", connectFails(room, "wss://calls.example/room"))
    }

    @Test fun cleartextUrlsAreRefusedWhenThePolicyForbidsThem() {
        val policy = NetworkSecurityPolicy.getInstance()
        // The policy is process-wide, so it is restored in finally to keep other tests from seeing
        // cleartext refused.
        policy.setCleartextTrafficPermitted(false)
        try {
            val app = RuntimeEnvironment.getApplication()
            assertEquals("Cleartext signaling is disabled; use HTTPS", connectFails(Room(app), "http://calls.example/room"))
            // Fallback addresses are checked too, so a cleartext fallback is refused even when the
            // primary address is wss.
            assertEquals("Cleartext signaling is disabled; use HTTPS",
                connectFails(Room(app), "wss://calls.example/room", ConnectOptions(fallbackUrls = listOf("http://calls.example/room"))))
        } finally {
            policy.setCleartextTrafficPermitted(true)
        }
    }
}
