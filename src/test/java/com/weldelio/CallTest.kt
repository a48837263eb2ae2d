/*
 * Runs two participants against one address in the same process and checks what each sees: events,
 * PCM, mute, stats, reconnection, identity clashes and native cleanup. Caller records a Room's
 * events from construction onward. call() gives each test a fresh address and always disconnects
 * both participants afterwards. await polls a condition, because events and native state change on
 * other threads. frame builds the 960-sample buffers that writePCM and readPCM exchange.
 */
package com.weldelio

import android.net.ConnectivityManager
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** A participant whose events are recorded from before it connects. */
class Caller(val identity: String, val options: ConnectOptions = ConnectOptions(audioDevice = false)) {
    /**
     * Each Caller owns one Room, and a Room serves only one call (see
     * disconnectIsIdempotentAndTheRoomServesOneCall).
     */
    val room = Room(RuntimeEnvironment.getApplication())
    val events: MutableList<RoomEvent> = Collections.synchronizedList(mutableListOf())
    /**
     * Dispatchers.Unconfined starts collect at once on the calling thread, so the subscription
     * exists before connect and no early event is missed.
     */
    init { CoroutineScope(Dispatchers.Unconfined).launch { room.events.collect { events.add(it) } } }
    /**
     * runBlocking lets plain test code call the suspending connect; a failure surfaces here as the
     * IllegalStateException the tests assert on.
     */
    fun connect(url: String) = runBlocking { room.connect(url, identity, options) }
    fun disconnect() = runBlocking { room.disconnect() }
    /**
     * The list is copied before the check so that the test reads a snapshot while the collector
     * keeps appending.
     */
    fun awaitEvent(event: RoomEvent) = await("$identity never saw $event in $events") { event in events.toList() }
}

/**
 * Polls every 10 ms for up to 5 s and then fails through check with the given message; a condition
 * that already holds returns without sleeping.
 */
fun await(message: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) { check(System.currentTimeMillis() < end) { message }; Thread.sleep(10) }
}

/**
 * The counter is shared by every test in the process, so the first address ends in room-1, the
 * next in room-2, and so on.
 */
private val calls = AtomicInteger()
/** Each test calls its own address, since the stand-in's rooms live as long as the process. */
fun newCallUrl() = "wss://calls.example/room-${calls.incrementAndGet()}"

/** Connects both to a new address, runs the test and leaves, so that no room outlives its test. */
fun call(alice: Caller = Caller("alice"), bob: Caller = Caller("bob"), test: (Caller, Caller) -> Unit) {
    // The address is made inside try, so the finally block still disconnects both participants if
    // a connect or the test throws. Tests that already disconnected someone rely on a second
    // disconnect being accepted.
    try {
        val url = newCallUrl()
        alice.connect(url)
        bob.connect(url)
        test(alice, bob)
    } finally {
        alice.disconnect()
        bob.disconnect()
    }
}

/**
 * Alternates +level and -level, so frame(1000) is 1000, -1000, 1000, … for 960 samples; that
 * length is what writePCM accepts (480 is refused below).
 */
fun frame(level: Int) = ShortArray(960) { if (it % 2 == 0) level.toShort() else (-level).toShort() }

/** Two participants in one process, moving their own PCM through the native core. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    @Test fun joinAndLeaveAreSeenByTheOther() = call { alice, bob ->
        assertEquals("connected", alice.room.connectionState.value)
        // The 32_000 here matches the maxBitrate reported in stats.
        alice.awaitEvent(RoomEvent.QualityChanged(32_000))
        alice.awaitEvent(RoomEvent.ParticipantConnected("bob"))
        bob.awaitEvent(RoomEvent.ParticipantConnected("alice"))
        bob.disconnect()
        alice.awaitEvent(RoomEvent.ParticipantDisconnected("bob"))
    }

    @Test fun pcmTravelsBothWaysInWholeFrames() = call { alice, bob ->
        val heard = ShortArray(960)
        assertTrue(alice.room.writePCM(frame(1000)))
        assertTrue(bob.room.readPCM(heard))
        // The samples arrive unchanged, in whole frames.
        assertEquals(frame(1000).toList(), heard.toList())
        assertTrue(bob.room.writePCM(frame(2000)))
        assertTrue(alice.room.readPCM(heard))
        assertEquals(frame(2000).toList(), heard.toList())
        // With nothing queued, readPCM still succeeds and fills the buffer with silence.
        assertTrue(alice.room.readPCM(heard))
        assertEquals(ShortArray(960).toList(), heard.toList())
        assertFalse(alice.room.writePCM(ShortArray(480)))
    }

    @Test fun muteIsSeenByTheOtherAndSendsSilence() = call { alice, bob ->
        val heard = ShortArray(960)
        // While muted, writePCM still returns true, but the other side reads zeros.
        alice.room.localParticipant.setMicrophoneEnabled(false)
        bob.awaitEvent(RoomEvent.ParticipantMuted("alice", true))
        assertTrue(alice.room.writePCM(frame(1000)))
        assertTrue(bob.room.readPCM(heard))
        assertEquals(ShortArray(960).toList(), heard.toList())
        alice.room.localParticipant.setMicrophoneEnabled(true)
        bob.awaitEvent(RoomEvent.ParticipantMuted("alice", false))
        assertTrue(alice.room.writePCM(frame(1000)))
        assertTrue(bob.room.readPCM(heard))
        // Only the first sample is checked, which is enough to tell the tone from silence.
        assertEquals(1000.toShort(), heard[0])
    }

    @Test fun statsComeFromTheNativeCore() = call { alice, bob ->
        alice.room.writePCM(frame(1000))
        bob.room.readPCM(ShortArray(960))
        val stats = alice.room.getStats()
        assertEquals("connected", stats.getString("state"))
        assertEquals("alice", stats.getString("identity"))
        assertEquals(1, stats.getInt("participants"))
        assertEquals(1, stats.getInt("framesSent"))
        assertEquals(32_000, stats.getInt("maxBitrate"))
        assertTrue(stats.getInt("rootCertificates") > 0)
        // A Caller defaults to audioDevice = false, so the stats carry no AudioDevice section.
        assertFalse(stats.has("AudioDevice"))
        assertEquals(1, bob.room.getStats().getInt("framesReceived"))
    }

    @Test fun reconnectOnRequestAndOnDefaultNetworkSwitch() {
        val alice = Caller("alice")
        try {
            alice.connect(newCallUrl())
            alice.room.reconnect()
            alice.awaitEvent(RoomEvent.ConnectionStateChanged("reconnecting"))
            // Counting "connected" events, first up to 1 and then up to 2, tells the
            // network-driven reconnection apart from the requested one.
            await("connected again") { alice.events.count { it == RoomEvent.ConnectionStateChanged("connected") } == 1 }
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            // Room registered exactly one network callback; calling onAvailable with a new network
            // acts as a switch of the default network.
            shadowOf(cm).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(4242))
            await("reconnected on the network switch") { alice.events.count { it == RoomEvent.ConnectionStateChanged("connected") } == 2 }
            // Two reconnects are counted: the one requested above and the one after the network
            // switch.
            assertEquals(2, alice.room.getStats().getInt("reconnects"))
            assertEquals("connected", alice.room.connectionState.value)
        } finally {
            alice.disconnect()
        }
    }

    @Test fun disconnectIsIdempotentAndTheRoomServesOneCall() = call { alice, _ ->
        alice.disconnect()
        alice.disconnect()
        assertEquals("disconnected", alice.room.connectionState.value)
        assertFalse(alice.room.writePCM(frame(1000)))
        // A Room is single-use, so connecting again after disconnect throws instead of starting a
        // second call.
        val error = assertThrows(IllegalStateException::class.java) { alice.connect(newCallUrl()) }
        assertEquals("Create a new Room for each call", error.message)
    }

    /**
     * bob joins as "alice", so the first connection receives an error and is ended.
     */
    @Test fun aSecondJoinUnderTheSameIdentityEndsTheFirst() = call(bob = Caller("alice")) { first, _ ->
        first.awaitEvent(RoomEvent.Error("Another connection joined with this identity"))
        first.awaitEvent(RoomEvent.ConnectionStateChanged("disconnected"))
        // A handle of 0 shows that the native room has been released, not just marked
        // disconnected.
        await("the first room ends") { first.room.connectionState.value == "disconnected" && first.room.handle.get() == 0L }
    }

    @Test fun aNativeConnectErrorIsThrownAndTheRoomTornDown() {
        // An empty identity makes the native connect fail with "Empty token". The room is then
        // torn down and its handle cleared.
        val nobody = Caller("")
        val error = assertThrows(IllegalStateException::class.java) { nobody.connect(newCallUrl()) }
        assertEquals("Empty token", error.message)
        assertEquals("disconnected", nobody.room.connectionState.value)
        assertEquals(0L, nobody.room.handle.get())
    }

    @Test fun nativeDiagnosticsCountWhatIsLive() {
        val before = Room.nativeDiagnostics
        call { _, _ ->
            val during = Room.nativeDiagnostics
            assertEquals("stand-in", during.getString("core"))
            // Both callers share one address, so the call adds one room and two participants to
            // the process-wide counts.
            assertEquals(before.getInt("rooms") + 1, during.getInt("rooms"))
            assertEquals(before.getInt("participants") + 2, during.getInt("participants"))
        }
        // After call() disconnects both, the participant count returns to its starting value.
        assertEquals(before.getInt("participants"), Room.nativeDiagnostics.getInt("participants"))
    }

    @Test fun noiseSuppressionReachesTheNativeCore() {
        fun heardFrom(mode: NoiseSuppression): Short {
            val heard = ShortArray(960)
            // The filled array is written into from inside call() and read after the room has been
            // left.
            call(alice = Caller("alice", ConnectOptions(audioDevice = false, audioProcessing = AudioProcessingOptions(mode, false)))) { alice, bob ->
                alice.room.writePCM(frame(200))
                bob.room.readPCM(heard)
            }
            return heard[0]
        }
        assertEquals(200.toShort(), heardFrom(NoiseSuppression.OFF))
        // With BALANCED suppression, a quiet 200-level frame arrives as silence; with OFF it
        // passes unchanged.
        assertEquals(0.toShort(), heardFrom(NoiseSuppression.BALANCED))
    }
}
