/*
 * Runs one voice call over a native room handle, turning the native core's JSON messages into
 * Kotlin flows and Android audio, network and service state. connect claims the room once, checks
 * the URLs and permission, creates the handle and passes JSON options that include the system CA
 * roots. When asked, it then takes the audio mode, audio focus, a foreground service and an
 * AudioDevice, registers a default-network callback and launches a poll loop that maps native
 * messages to events and connection state. The handle in an AtomicLong is the shared liveness
 * signal: disconnect zeroes it first, which stops both the poll loop and any connect still in
 * progress. It then undoes the rest under the same mutex that connect holds.
 */
package com.weldelio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.NetworkSecurityPolicy
import android.util.Base64
import java.io.Closeable
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Use one Room per call.
This class hides the connection handle behind ordinary Kotlin suspend
functions and events.

```kotlin
val room = Room(context)
room.connect(url, token, ConnectOptions())
room.events.collect { event -> }
room.disconnect()
```
*/
class Room(context: Context) : Closeable {
    /**
     * Holding the application context rather than the caller's keeps the room from pinning a
     * shorter-lived context for the whole call.
     */
    private val app = context.applicationContext
    /**
     * With a SupervisorJob, a failing child such as a launched mute does not cancel the poll loop.
     * disconnect cancels this scope at its end, so later launches here do not run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises the whole of connect's setup, including the native connect call, against
     * disconnect's teardown.
     */
    private val lock = Mutex()
    /**
     * Zero means no native room. disconnect swaps it to zero without the mutex, so it can
     * interrupt a connect that is still holding the lock.
     */
    internal val handle = AtomicLong()
    /**
     * Set by the first connect and by disconnect, so a room that was connected or disconnected
     * never connects again.
     */
    private var used = false
    /**
     * Read without a lock by getStats. Written only under audioFocusLock, so the focus listener
     * and teardown agree on which device to touch.
     */
    @Volatile private var audio: AudioDevice? = null
    /**
     * Guards the focusGranted and audio pair, so a focus change can't reach a device that teardown
     * has already taken.
     */
    private val audioFocusLock = Any()
    private var poll: Job? = null
    private var network: ConnectivityManager.NetworkCallback? = null
    private var focus: AudioFocusRequest? = null
    /**
     * Restored in disconnect only while ownsAudioMode is true.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    @Volatile private var ownsAudioMode = false
    private var service = false
    @Volatile internal var microphoneEnabled = true
    /**
     * Starts true, so when no focus is requested the effective mute depends on the microphone flag
     * alone.
     */
    @Volatile internal var focusGranted = true
    /**
     * tryEmit fills up to 32 buffered slots for slow collectors and returns false when they are
     * full, which drops the event. With no collector and no replay, events are dropped too.
     */
    private val _events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 32)
    private val _state = MutableStateFlow("disconnected")
    val events = _events.asSharedFlow()
    val connectionState = _state.asStateFlow()
    // Local microphone control.
    inner class LocalParticipant {
        // Stores the wish and then pushes the combined mute, so a focus loss still keeps the
        // microphone muted.
        fun setMicrophoneEnabled(enabled: Boolean) {
            microphoneEnabled = enabled; updateMute()
        }
    }
    val localParticipant = LocalParticipant()
    /**
     * Sends mute = !microphoneEnabled || !focusGranted. For example, enabled is true and focus is
     * lost, so mute is true. This does nothing before connect or after disconnect, and runs on the
     * IO scope so the main-thread focus listener never blocks on the native call.
     */
    private fun updateMute() { val h = handle.get(); if (h != 0L) scope.launch { NativeBridge.mute(h, !microphoneEnabled || !focusGranted) } }
    /**
     * Non-suspending, so listeners, the poll loop and the AudioDevice callback can emit from any
     * thread.
     */
    internal fun event(e: RoomEvent) { _events.tryEmit(e) }

    /** Native diagnostics from the bundled library.

```kotlin
val diagnostics = Room.nativeDiagnostics
```
*/
    companion object {
        /**
         * A getter, so each read calls the bridge again and parses a fresh JSON string.
         */
        val nativeDiagnostics get() = JSONObject(NativeBridge.diagnostics())
    }

    /** Validates the cleartext signaling policy before dialing.
The native core owns the WebRTC connection and sends UI events here.

```kotlin
room.connect(url, token, ConnectOptions())
```
*/
    @SuppressLint("MissingPermission")
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) = withContext(Dispatchers.IO) {
        // Any failure after this connect claims the room runs disconnect before rethrowing, so a
        // partly built call (handle, audio mode, focus, service) is torn down; a refused connect on
        // a used room leaves that room's call alone. The catch sits outside withLock, so disconnect
        // can take the lock.
        var claimed = false
        // claimed becomes true only in the call that sets used, so a refused second connect never
        // tears down the first one's call.
        try { lock.withLock {
            check(!used) { "Create a new Room for each call" }; used = true; claimed = true
            (listOf(url) + options.fallbackUrls).forEach { val u = URI(it); check(u.scheme != "http" || NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(u.host)) { "Cleartext signaling is disabled; use HTTPS" } }
            // Checked only when the room will record audio itself.
            check(!options.audioDevice || app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) { "RECORD_AUDIO permission is required" }
            // The handle is published before the native connect, so a concurrent disconnect can
            // close it mid-dial.
            val h = NativeBridge.create(); check(h != 0L) { "Cannot allocate native room" }; handle.set(h); _state.value = "connecting"
            val ap = JSONObject().put("noiseSuppression", options.audioProcessing.noiseSuppression.nativeMode).put("levelControl", options.audioProcessing.levelControl)
            // The fallback URLs already passed the cleartext check above. Root CAs go along as one
            // PEM string.
            val o = JSONObject().put("audioProcessing", ap).put("fallbackUrls", JSONArray(options.fallbackUrls)).put("transport", options.transport).put("maxBitrate", options.maxBitrate).put("rootCAPem", androidRoots()).toString()
            // The bridge returns null on success and an error text otherwise, and that text
            // becomes the exception message.
            val err = NativeBridge.connect(h, url, token, o); check(err == null) { err!! }
            // A disconnect during the native call wins over this connect.
            check(handle.get() == h) { "Connect cancelled" }
            if (options.audioDevice) {
                // Saves the current mode before switching to MODE_IN_COMMUNICATION, and sets
                // ownsAudioMode so disconnect and the speaker routing know this room changed it.
                val m = app.getSystemService(AudioManager::class.java); previousMode = m.mode; m.mode = AudioManager.MODE_IN_COMMUNICATION; ownsAudioMode = true
                focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener({
                    // Only a full gain counts as focused. Transient loss and duck both disable
                    // playback and, through updateMute, mute the microphone.
                    val nowFocused = it == AudioManager.AUDIOFOCUS_GAIN
                    synchronized(audioFocusLock) {
                        focusGranted = nowFocused
                        audio?.setPlaybackEnabled(nowFocused)
                    }
                    updateMute()
                }, Handler(Looper.getMainLooper())).build()
                // A denial throws, and the catch runs disconnect, which restores the mode already
                // changed.
                check(m.requestAudioFocus(focus!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { "Audio focus unavailable" }
                // service records the start so disconnect stops it. activeRoom lets the service
                // reach this room.
                if (options.foregroundService) { CallService.activeRoom = this@Room; app.startForegroundService(Intent(app, CallService::class.java)); service = true }
                // A device failure emits an Error event and then disconnects asynchronously
                // through close.
                val d = AudioDevice(h, options.audioProcessing) { event(RoomEvent.Error(it)); close() }.also { it.start() }
                // Focus may have changed while the device was starting,
                // so the current focus state is applied here.
                synchronized(audioFocusLock) { audio = d; d.setPlaybackEnabled(focusGranted) }
            }
            // Applies the stored microphone and focus state now that the handle exists, with or
            // without an audio device.
            updateMute()
            val cm = app.getSystemService(ConnectivityManager::class.java); val callback = object : ConnectivityManager.NetworkCallback() {
                // Reconnects only when the default network actually changes
                // or the current one is lost.
                private var current: Network? = cm.activeNetwork
                // The first network after a loss only records itself. A switch from one network to
                // another, for example Wi-Fi to cellular, reconnects.
                override fun onAvailable(n: Network) { if (current != null && current != n) NativeBridge.reconnect(h); current = n }
                // Losing a network that is not the current default is ignored.
                override fun onLost(n: Network) { if (current == n) { current = null; NativeBridge.reconnect(h) } }
            }
            cm.registerDefaultNetworkCallback(callback); network = callback
            // Exits when disconnect zeroes or replaces the handle, or when the scope is cancelled.
            poll = scope.launch { while (isActive && handle.get() == h) {
                val raw = NativeBridge.poll(h) ?: continue
                // Unknown types are ignored. A native disconnected state calls close and leaves
                // the loop, so the disconnect launched by close can join this job without waiting
                // on itself.
                val m = JSONObject(raw); when (m.optString("type") ?: continue) {
                    "participant_joined" -> event(RoomEvent.ParticipantConnected(m.optString("identity")))
                    "participant_left" -> event(RoomEvent.ParticipantDisconnected(m.optString("identity")))
                    "muted" -> event(RoomEvent.ParticipantMuted(m.optString("identity"), m.optBoolean("muted")))
                    "quality" -> event(RoomEvent.QualityChanged(m.optInt("bitrate")))
                    "error" -> event(RoomEvent.Error(m.optString("error")))
                    "connectionStateChanged" -> { val state = m.getString("state"); _state.value = state; event(RoomEvent.ConnectionStateChanged(state)); if (state == "disconnected") { close(); break } }
                }
            } }
            // Reached only after every step above succeeded.
            _state.value = "connected"
        } } catch (e: Exception) { if (claimed) withContext(NonCancellable) { disconnect() }; throw e }
    }

    /** Routes call audio to the speaker or the earpiece.

```kotlin
room.setSpeakerphoneEnabled(true)
```
*/
    fun setSpeakerphoneEnabled(enabled: Boolean) {
        // Routing is allowed only while this room holds the communication audio mode.
        check(ownsAudioMode) { "This room does not own an audio device" }
        val m = app.getSystemService(AudioManager::class.java)
        // On S and later, a missing device type leaves the route unchanged without error. Older
        // versions use the speakerphone flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val t = if (enabled) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            m.availableCommunicationDevices.firstOrNull { it.type == t }?.let { check(m.setCommunicationDevice(it)) { "Audio route unavailable" } }
        } else {
            @Suppress("DEPRECATION") m.isSpeakerphoneOn = enabled
        }
    }

    /**
     * True only when the native write reports exactly 960.
     */
    fun writePCM(frame: ShortArray): Boolean = NativeBridge.write(handle.get(), frame) == 960

    /** Copies remote PCM into the supplied buffer.

```kotlin
ok = room.readPCM(buffer)
```
*/
    fun readPCM(frame: ShortArray): Boolean = NativeBridge.read(handle.get(), frame) == 960

    /** Native, audio-device, and lifecycle state for diagnostics.

```kotlin
stats = room.getStats()
```
*/
    fun getStats(): JSONObject = JSONObject(NativeBridge.stats(handle.get())).also { json ->
        audio?.let { device ->
            json.put("AudioDevice", device.processingStats()
                .put("focusGranted", focusGranted)
                .put("microphoneEnabled", microphoneEnabled)
                .put("effectiveMicrophoneEnabled", microphoneEnabled && focusGranted)
                .also { diagnostics ->
                    runCatching {
                        // Wrapped in runCatching so an AudioManager failure leaves getStats
                        // working, keeping any keys already put.
                        val manager = app.getSystemService(AudioManager::class.java)
                        diagnostics.put("systemMicrophoneMuted", manager.isMicrophoneMute)
                            .put("audioMode", manager.mode)
                            .put("callVolume", manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
                            .put("callVolumeMax", manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL))
                        // The communication route exists only on S and later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) diagnostics.put(
                            "communicationRoute",
                            audioRouteName(manager.communicationDevice)
                        )
                    }
                })
        }
    }

    /** Asks the native core to reconnect.

```kotlin
room.reconnect()
```
*/
    fun reconnect() { NativeBridge.reconnect(handle.get()) }

    /** Stops polling, media devices, services, and native handles idempotently.

Polling is joined before the rest of the teardown runs.

```kotlin
room.disconnect()
```
*/
    suspend fun disconnect() = withContext(Dispatchers.IO + NonCancellable) {
        // getAndSet makes the native close happen once, even when disconnect and close race.
        val h = handle.getAndSet(0); if (h != 0L) NativeBridge.close(h)
        // Waits for an in-progress connect, which fails its handle check and rethrows, before
        // undoing its state.
        lock.withLock {
            // Joining the poll job ensures no event or state change comes from it after teardown.
            used = true; poll?.cancelAndJoin(); poll = null
            // Unregister errors are swallowed so the rest of the teardown still runs.
            network?.let { runCatching { app.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } }; network = null
            // Swaps the device out under the focus lock, so the listener can no longer reach it.
            val deviceToStop = synchronized(audioFocusLock) { audio.also { audio = null } }
            deviceToStop?.close()
            // Focus is abandoned in all cases. The mode and communication device are restored only
            // if this room changed them.
            app.getSystemService(AudioManager::class.java).run { focus?.let(::abandonAudioFocusRequest); if (ownsAudioMode) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) clearCommunicationDevice(); mode = previousMode; ownsAudioMode = false } }; focus = null
            // Clears the service's room only if it is still this one.
            if (CallService.activeRoom == this@Room) CallService.activeRoom = null
            if (service) { app.stopService(Intent(app, CallService::class.java)); service = false }
            // Cancelling the scope makes later close or updateMute launches do nothing.
            _state.value = "disconnected"; scope.cancel()
        }
    }
    /**
     * Non-suspending, for Closeable and for callbacks. After a disconnect the scope is cancelled,
     * so this has no effect.
     */
    override fun close() { scope.launch { disconnect() } }

    /**
     * Builds one PEM text with one certificate block per CA, joined by newlines.
     */
    private fun androidRoots(): String {
        // A null KeyStore makes the factory use the platform's default trusted CAs.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); factory.init(null as KeyStore?)
        // Passes every CA trusted by the system trust managers to the native
        // core as PEM.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.asIterable() }
            .joinToString("\n") { "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(it.encoded, Base64.NO_WRAP) + "\n-----END CERTIFICATE-----" }
    }
}
