/*
 * Exercises calls in which alice owns the phone's audio device and bob exchanges raw PCM.
 * feedMicrophone drives the recording shadow with a tone. The tests then inspect the AudioManager
 * shadow and the AudioDevice section of alice's stats for the audio mode, audio focus, routing,
 * playout, device ownership, the foreground service and platform effects.
 */
package com.weldelio

import android.Manifest
import android.app.Notification
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import java.util.UUID
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioRecord

/** Feeds the phone's microphone a 600 Hz tone of the given amplitude, at a microphone's pace. */
fun feedMicrophone(amplitude: Int) {
    // The sample counter survives across reads, so the tone's phase stays continuous from one
    // buffer to the next.
    var sample = 0L
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // Each sample is amplitude × sin(2π·600·n/48000), so amplitude 10_000 peaks near
            // 10_000; that is why the tests wait for more than 9_000.
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (amplitude * sin(2 * PI * 600 * sample++ / 48_000)).roundToInt().toShort()
            // A blocking read sleeps as long as the samples would last at 48 kHz, for example 960
            // samples for 20 ms, so capture runs at real pace.
            if (isBlocking) Thread.sleep(sizeInShorts * 1000L / 48_000)
            return sizeInShorts
        }
    })
}

/** Calls in which alice uses the phone's audio device and bob moves his own PCM. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)
    /**
     * Default ConnectOptions keeps the audio device, unlike Caller's default.
     */
    private fun phone() = Caller("alice", ConnectOptions())
    private fun device(caller: Caller) = caller.room.getStats().getJSONObject("AudioDevice")

    /**
     * Every test starts with the microphone permission granted and a 10_000 tone feeding the
     * capture side.
     */
    @Before fun grantTheMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedMicrophone(10_000)
    }

    @Test fun soundGoesBothWaysAndTheCallAudioModeIsRestored() {
        call(phone()) { alice, bob ->
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
            val heard = ShortArray(960)
            // Polled because bob can read silence before the captured tone has travelled through.
            await("the tone reaches bob") { bob.room.readPCM(heard) && heard.max() > 9_000 }
            // Bob writes on every poll until alice's playout reports his 3000-level peak.
            await("bob is played") { bob.room.writePCM(frame(3000)); device(alice).getInt("playoutPeak") == 3000 }
            assertTrue(device(alice).getLong("playoutFrames") >= 50)
        }
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertNotNull(shadowOf(audio).lastAbandonedAudioFocusRequest)
    }

    @Test fun losingAudioFocusMutesAndSilencesUntilItIsRegained() = call(phone()) { alice, bob ->
        val listener = shadowOf(audio).lastAudioFocusRequest.listener
        // A transient loss mutes alice's microphone, which bob sees, and stops playback until
        // focus is gained again.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        bob.awaitEvent(RoomEvent.ParticipantMuted("alice", true))
        assertFalse(device(alice).getBoolean("playbackEnabled"))
        assertFalse(device(alice).getBoolean("focusGranted"))
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        bob.awaitEvent(RoomEvent.ParticipantMuted("alice", false))
        assertTrue(device(alice).getBoolean("playbackEnabled"))
        assertTrue(device(alice).getBoolean("focusGranted"))
    }

    @Test fun speakerphonePicksTheRouteOnlyForTheDeviceOwner() {
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
        // Both the earpiece and the speaker are offered, so turning speakerphone off has an
        // earpiece to route to.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker))
        call(phone()) { alice, bob ->
            alice.room.setSpeakerphoneEnabled(true)
            assertEquals("speaker", device(alice).getString("communicationRoute"))
            alice.room.setSpeakerphoneEnabled(false)
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice?.type)
            // bob connected without an audio device, so he has no route to change.
            val error = assertThrows(IllegalStateException::class.java) { bob.room.setSpeakerphoneEnabled(true) }
            assertEquals("This room does not own an audio device", error.message)
        }
    }

    @Test fun aSecondRoomCannotTakeTheAudioDevice() = call(phone()) { alice, _ ->
        val carol = Caller("carol", ConnectOptions())
        // Only one room at a time may own the audio device; carol's refused connect leaves her
        // disconnected and alice's playout still advancing.
        val error = assertThrows(IllegalStateException::class.java) { carol.connect(newCallUrl()) }
        assertEquals("Another room owns the audio device", error.message)
        assertEquals("disconnected", carol.room.connectionState.value)
        val played = device(alice).getLong("playoutFrames")
        await("alice still plays") { device(alice).getLong("playoutFrames") > played }
    }

    @Test fun theNotificationsEndCallActionEndsTheCall() = call(phone()) { alice, _ ->
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Voice call active", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val endCall = notification.actions.single()
        assertEquals("End call", endCall.title.toString())
        // Delivering the action's saved intent as a second start command ends the call and stops
        // the service.
        service.withIntent(shadowOf(endCall.actionIntent).savedIntent).startCommand(0, 2)
        await("the call ends") { alice.room.connectionState.value == "disconnected" }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun processingOptionsReachThePlatformEffects() {
        // Registers AEC and NS pre-processing descriptors so that the platform reports both
        // effects as available.
        for (type in listOf(AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS))
            ShadowAudioEffect.addEffect(AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "$type", "test"))
        val options = ConnectOptions(audioProcessing = AudioProcessingOptions(NoiseSuppression.PLATFORM, echoCancellation = false))
        call(Caller("alice", options)) { alice, _ ->
            assertTrue(device(alice).getBoolean("platformNS"))
            assertFalse(device(alice).getBoolean("platformAEC"))
            // When the platform does noise suppression, the native core reports its own
            // suppression as "off".
            assertEquals("off", alice.room.getStats().getString("noiseSuppression"))
        }
    }
}
