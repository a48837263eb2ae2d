package com.weldelio

import android.Manifest
import android.app.Notification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example: an app's part in a call between two participants in one process, one on the
 * phone's microphone and speaker, the other moving its own PCM. Not part of the test run:
 * mvn -B test -Dtest=CallExample
 */
@RunWith(RobolectricTestRunner::class)
class CallExample {
    @Test fun call() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedMicrophone(10_000)
        val phone = Room(app)
        val bot = Room(app)
        val printer = CoroutineScope(Dispatchers.Unconfined)
        printer.launch { phone.events.collect { println("phone: $it") } }
        printer.launch { bot.events.collect { println("bot: $it") } }

        phone.connect("wss://calls.example/demo", "phone", ConnectOptions())
        bot.connect("wss://calls.example/demo", "bot", ConnectOptions(audioDevice = false))
        // The system starts the service that Room asked for.
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        println("notification: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}, action ${notification.actions[0].title}")

        var heardPeak = 0
        val heard = ShortArray(960)
        repeat(75) {
            bot.writePCM(frame(3000))
            if (bot.readPCM(heard)) heardPeak = maxOf(heardPeak, heard.max().toInt())
            delay(20)
        }
        println("bot heard the phone's microphone at peak $heardPeak")
        phone.localParticipant.setMicrophoneEnabled(false)
        delay(200)
        phone.localParticipant.setMicrophoneEnabled(true)
        delay(200)
        println("phone stats: ${phone.getStats().toString(2)}")
        println("bot stats: ${bot.getStats().toString(2)}")

        // The user ends the call from the notification.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        while (phone.connectionState.value != "disconnected") delay(20)
        bot.disconnect()
        println("final states: phone ${phone.connectionState.value}, bot ${bot.connectionState.value}")
        println("native diagnostics: ${Room.nativeDiagnostics}")
        printer.cancel()
    }
}
