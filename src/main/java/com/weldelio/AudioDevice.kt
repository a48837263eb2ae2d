/*
 * Opens the microphone and speaker as 48 kHz mono 16-bit PCM, switches the platform voice effects
 * on or off from the options, and runs two urgent-priority threads. One thread pushes 960-sample
 * microphone blocks into NativeBridge.write, and the other pulls blocks from NativeBridge.read and
 * writes them to the speaker. A process-wide owner lets only one instance run between start and
 * close. Both loops end when the running flag drops; close then unblocks and joins them before
 * releasing everything, and processingStats reports meters and route state meanwhile.
 */
package com.weldelio

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Process
import android.os.SystemClock
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The error callback is invoked on the capture and playout threads, not on the caller's thread.
 */
class AudioDevice(
  private val handle: Long,
  private val options: AudioProcessingOptions,
  private val error: (String) -> Unit
) : Closeable {
  /**
   * Cleared first in close, so both worker loops exit and a read or write that fails because the
   * device was stopped is not reported as an error.
   */
  private val running = AtomicBoolean(false)
  @Volatile private var record: AudioRecord? = null
  @Volatile private var track: AudioTrack? = null
  private var aec: AcousticEchoCanceler? = null
  private var noise: NoiseSuppressor? = null
  private var agc: AutomaticGainControl? = null
  /**
   * Each platform flag holds the effect state read back after the setting was attempted, so it is
   * false when the effect is missing, ignored the setting or threw on query.
   */
  @Volatile private var platformAEC = false
  @Volatile private var platformNS = false
  @Volatile private var platformAGC = false
  private var capture: Thread? = null
  private var playout: Thread? = null
  private val captureMeter = AudioMeter()
  private val playoutMeter = AudioMeter()
  @Volatile private var playbackEnabled = true
  /**
   * Only the playout thread increments this, and a failed native read does not stop playback.
   */
  @Volatile private var nativeReadErrors = 0L

  /**
   * True whenever the effect was created, even if enabling it failed; platformAEC tells whether it
   * is actually on.
   */
  val echoCancellationAvailable: Boolean get() = aec != null

  fun start() {
    // The claim is outside the try, so a losing caller throws without running close and leaves the
    // current owner untouched.
    if (!owner.compareAndSet(null, this)) {
      throw IllegalStateException("Another room owns the audio device")
    }
    try {
      val sampleRate = 48_000
      val channels = AudioFormat.CHANNEL_IN_MONO
      val encoding = AudioFormat.ENCODING_PCM_16BIT
      // At least 40 ms of audio: 48000 * 40 / 1000 = 1920 samples * 2 bytes = 3840 bytes, or the
      // platform minimum if that is larger.
      val recordBufferBytes = maxOf(
        sampleRate * 40 / 1000 * 2,
        AudioRecord.getMinBufferSize(sampleRate, channels, encoding)
      )
      record = AudioRecord.Builder()
        .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        .setAudioFormat(AudioFormat.Builder()
          .setSampleRate(sampleRate)
          .setChannelMask(channels)
          .setEncoding(encoding)
          .build())
        .setBufferSizeInBytes(recordBufferBytes)
        .build()
      // The catch below calls close, which releases the half-built recorder and drops the owner
      // claim.
      if (record!!.state != AudioRecord.STATE_INITIALIZED) {
        throw IllegalStateException("Microphone initialization failed")
      }

      // Effects attach to the recorder's session, so they act only on this capture stream.
      val session = record!!.audioSessionId
      if (AcousticEchoCanceler.isAvailable()) {
        aec = runCatching { AcousticEchoCanceler.create(session) }.getOrNull()
      }
      aec?.let { echoCanceler ->
        runCatching { echoCanceler.enabled = options.echoCancellation }
        platformAEC = runCatching { echoCanceler.enabled }.getOrDefault(false)
      }
      if (NoiseSuppressor.isAvailable()) {
        noise = runCatching { NoiseSuppressor.create(session) }.getOrNull()
      }
      noise?.let { suppressor ->
        runCatching { suppressor.enabled = options.noiseSuppression == NoiseSuppression.PLATFORM }
        platformNS = runCatching { suppressor.enabled }.getOrDefault(false)
      }
      if (AutomaticGainControl.isAvailable()) {
        agc = runCatching { AutomaticGainControl.create(session) }.getOrNull()
      }
      agc?.let { gainControl ->
        runCatching { gainControl.enabled = false }
        platformAGC = runCatching { gainControl.enabled }.getOrDefault(false)
      }

      track = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build())
        .setAudioFormat(AudioFormat.Builder()
          .setSampleRate(sampleRate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .setEncoding(encoding)
          .build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(maxOf(
          sampleRate * 40 / 1000 * 2,
          AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, encoding)
        ))
        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        .build()
      if (track!!.state != AudioTrack.STATE_INITIALIZED) {
        throw IllegalStateException("Speaker initialization failed")
      }

      record!!.startRecording()
      track!!.play()
      // Both streams are already running before the flag is set and the threads launch, so each
      // loop enters at once.
      running.set(true)
      capture = thread(name = "WeldeLio-capture") {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        /**
         * 960 samples is 20 ms at 48 kHz; the inner loop repeats blocking reads until the whole
         * block is filled.
         */
        val pcm = ShortArray(960)
        while (running.get()) {
          var offset = 0
          while (running.get() && offset < pcm.size) {
            val count = record!!.read(pcm, offset, pcm.size - offset, AudioRecord.READ_BLOCKING)
            // A zero or negative count ends the thread for good; there is no retry.
            if (count <= 0) {
              if (running.get()) error("Microphone read failed: $count")
              return@thread
            }
            offset += count
          }
          // A block cut short by stopping is dropped instead of being metered or sent.
          if (!running.get()) return@thread
          captureMeter.add(pcm)
          // A negative result from the native side ends capture after a single report.
          if (NativeBridge.write(handle, pcm) < 0) {
            error("Native capture stopped")
            return@thread
          }
        }
      }
      playout = thread(name = "WeldeLio-playout") {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val pcm = ShortArray(960)
        while (running.get()) {
          // The native receiver is drained even while playback is muted.
          if (NativeBridge.read(handle, pcm) < 0 && running.get()) {
            nativeReadErrors += 1
          }
          var offset = 0
          while (running.get() && offset < pcm.size) {
            // Muting only sets the volume to zero, so these blocking writes keep pacing the loop
            // at real time.
            val count = track!!.write(pcm, offset, pcm.size - offset, AudioTrack.WRITE_BLOCKING)
            if (count <= 0) {
              if (running.get()) error("Speaker write failed: $count")
              return@thread
            }
            offset += count
          }
          // Only a fully written block is metered.
          if (offset == pcm.size) playoutMeter.add(pcm)
        }
      }
    } catch (t: Exception) {
      // close copes with whatever was built so far, and then the original exception is rethrown.
      close()
      throw t
    }
  }

  fun setPlaybackEnabled(enabled: Boolean) {
    // The flag is only reported in stats; muting itself is done through the track volume, and with
    // no track only the flag changes.
    playbackEnabled = enabled
    runCatching { track?.setVolume(if (enabled) 1f else 0f) }
  }

  /**
   * Meter fields are read one by one without locking, so frames, rms and peak may come from
   * different updates.
   */
  fun processingStats(): JSONObject =
    JSONObject()
      .put("platformAEC", platformAEC)
      .put("platformNS", platformNS)
      .put("platformAGC", platformAGC)
      .put("captureFrames", captureMeter.frames)
      .put("captureRms", captureMeter.rms)
      .put("capturePeak", captureMeter.peak)
      .put("playoutFrames", playoutMeter.frames)
      .put("playoutRms", playoutMeter.rms)
      .put("playoutPeak", playoutMeter.peak)
      .put("captureAgeMS", if (captureMeter.lastFrameMS == 0L) -1L else SystemClock.elapsedRealtime() - captureMeter.lastFrameMS)
      .put("playoutAgeMS", if (playoutMeter.lastFrameMS == 0L) -1L else SystemClock.elapsedRealtime() - playoutMeter.lastFrameMS)
      .put("playbackEnabled", playbackEnabled)
      .put("nativeReadErrors", nativeReadErrors)
      .also { payload ->
        runCatching {
          record?.let {
            payload.put("captureRoute", audioRouteName(it.routedDevice))
              .put("recordingState", it.recordingState)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              payload.put(
                "recordingSilenced",
                it.activeRecordingConfiguration?.isClientSilenced ?: JSONObject.NULL
              )
            }
          }
          track?.let {
            payload.put("playoutRoute", audioRouteName(it.routedDevice))
              .put("playState", it.playState)
              .put("underruns", it.underrunCount)
              .put("playbackHeadFrames", it.playbackHeadPosition.toLong() and 0xffff_ffffL)
          }
        }
      }

  override fun close() {
    // Order matters: flag first, then stop, pause and flush to wake threads blocked in read or
    // write, then join, and only then release the effects and streams the threads were using.
    running.set(false)
    runCatching { record?.stop() }
    runCatching {
      track?.pause()
      track?.flush()
    }
    capture?.join()
    playout?.join()
    capture = null
    playout = null
    aec?.release()
    aec = null
    noise?.release()
    noise = null
    agc?.release()
    agc = null
    platformAEC = false
    platformNS = false
    platformAGC = false
    record?.release()
    record = null
    track?.release()
    track = null
    // Clears the owner only if this instance holds it, so closing an instance that never won the
    // claim leaves the winner in place.
    owner.compareAndSet(this, null)
  }

  companion object {
    private val owner = AtomicReference<AudioDevice?>()
  }
}

/**
 * Maps the routed device type to a readable label; a null device gives unavailable, and unknown
 * types show the raw number.
 */
fun audioRouteName(device: AudioDeviceInfo?): String =
  when (device?.type) {
    null -> "unavailable"
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
    AudioDeviceInfo.TYPE_BUILTIN_MIC -> "built-in microphone"
    AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired headset"
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired headphones"
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth call audio"
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth media audio"
    AudioDeviceInfo.TYPE_USB_HEADSET -> "USB headset"
    AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth LE headset"
    else -> "device type ${device?.type}"
  }
