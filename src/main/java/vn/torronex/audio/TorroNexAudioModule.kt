/*
 * Captures 16 kHz mono 16-bit microphone audio on a dedicated thread, streams it to JavaScript as
 * Base64 PCM chunks with a peak level, and optionally writes the same bytes to a WAV file,
 * alongside file helpers for duration lookup, AAC track extraction and WAV trimming. `start` opens
 * the AudioRecord under `lock`, starts the foreground service, registers the silencing callback
 * and launches `readLoop`. `readLoop` reads the volatile `running`, `paused` and `silenced` flags,
 * so `pause`, `resume` and the callback take effect without taking the lock. `stopRecording`
 * detaches the shared recorder, thread and writer under the lock and tears them down outside it.
 */
package vn.torronex.audio

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.content.ContextCompat
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.RandomAccessFile
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Native Android mic capture for the TorroNex recorder.
 *
 *   - 16-bit signed PCM, 16 kHz, mono, little-endian
 *   - `onAudio` carries 100 ms chunks (1600 samples) + a per-chunk peak level
 *     normalized to [0, 1]
 *   - optional single WAV file, written concurrently with the stream
 *   - other-app mic interruption reported via `onInterruption`
 *   - a foreground service keeps the process (and recording) alive while the
 *     screen is off
 */
class TorroNexAudioModule : Module() {
  /**
   * Guards `record`, `thread` and `wav`, and makes the busy check plus recorder setup in
   * `startRecording` atomic against a concurrent stop.
   */
  private val lock = Any()
  private var record: AudioRecord? = null
  private var thread: Thread? = null
  private var wav: WavWriter? = null
  private var recordingCallback: AudioManager.AudioRecordingCallback? = null

  /**
   * Written on the JS and callback threads and read by the reader thread each chunk, hence
   * volatile.
   */
  @Volatile private var running = false
  @Volatile private var paused = false
  /**
   * Set only by the recording callback while the OS has silenced this client; chunks are then
   * dropped like paused ones.
   */
  @Volatile private var silenced = false

  private val context: Context
    get() = appContext.reactContext ?: throw CodedException("No context")

  override fun definition() = ModuleDefinition {
    Name("TorroNexAudio")
    Events("onAudio", "onInterruption", "onError")

    AsyncFunction("start") { wavPath: String?, title: String ->
      startRecording(wavPath, title)
    }

    // Reading continues while paused, so audio captured during a pause is discarded rather than
    // delivered later.
    Function("pause") { paused = true }
    Function("resume") { paused = false }

    AsyncFunction("stop") {
      stopRecording()
    }

    // Re-titles the live foreground-service notification.
    Function("updateNotification") { title: String, text: String ->
      if (running) {
        val manager =
          context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(
          RecordingService.NOTIFICATION_ID,
          RecordingService.build(context, title, text)
        )
      }
    }

    AsyncFunction("durationOf") { uri: String ->
      duration(uri)
    }

    AsyncFunction("extractAudio") { source: String, destination: String ->
      extract(source, destination)
    }

    // Start and end are seconds into a WAV assumed to share this module's 16 kHz mono 16-bit
    // layout.
    AsyncFunction("cutWav") { source: String, startSec: Double, endSec: Double, dest: String ->
      cut(path(source), startSec, endSec, path(dest))
    }

    // Releases the mic, file and service if the module is torn down mid-recording.
    OnDestroy { stopRecording() }
  }

  @SuppressLint("MissingPermission")
  private fun startRecording(wavPath: String?, title: String) {
    val granted = ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
    if (!granted) {
      throw CodedException("ERR_MIC_DENIED", "Microphone permission denied", null)
    }

    // `stopRecording` re-enters this lock from the same thread, which Kotlin's monitor allows.
    synchronized(lock) {
      if (running) throw CodedException("ERR_BUSY", "Already recording", null)
      // What a read error left held is released before a new recorder is opened.
      if (record != null) stopRecording()

      val minBytes = AudioRecord.getMinBufferSize(
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      )
      // Buffer is at least 1600 × 2 × 4 = 12800 bytes, 400 ms of audio, or the platform minimum if
      // larger.
      val recorder = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        max(minBytes, CHUNK_SAMPLES * 2 * 4)
      )
      if (recorder.state != AudioRecord.STATE_INITIALIZED) {
        recorder.release()
        throw CodedException("ERR_MIC_UNAVAILABLE", "Microphone unavailable", null)
      }

      val writer = wavPath?.let { WavWriter(File(path(it))) }

      // The foreground service is started before recording begins.
      startService(title)
      // If start fails, everything acquired above is undone so no service or open file outlives
      // the error.
      try {
        recorder.startRecording()
      } catch (error: Exception) {
        recorder.release()
        writer?.close()
        stopService()
        throw CodedException("ERR_MIC_UNAVAILABLE", "Microphone unavailable", error)
      }

      // State is published only after a successful start, so a failed `start` leaves the module
      // idle.
      record = recorder
      wav = writer
      paused = false
      running = true
      silenced = false

      watchSilencing(recorder)

      // Reads happen off the JS thread because `AudioRecord.read` blocks until samples arrive.
      val readerThread = Thread({ readLoop(recorder) }, "torronex-mic")
      readerThread.start()
      thread = readerThread
    }
  }

  private fun readLoop(recorder: AudioRecord) {
    val samples = ShortArray(CHUNK_SAMPLES)
    // Reused every chunk; the PCM is copied out before sending, so later chunks don't overwrite
    // delivered data.
    val bytes = ByteBuffer.allocate(CHUNK_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)

    while (running) {
      // Fill a full 100 ms chunk; a single read() may return fewer samples.
      var filled = 0
      // Also checks `running` so a stop can end a partly filled chunk; that partial chunk is then
      // discarded by the check below.
      while (filled < CHUNK_SAMPLES && running) {
        val read = recorder.read(samples, filled, CHUNK_SAMPLES - filled)
        if (read < 0) {
          sendEvent("onError", mapOf("message" to "read_failed"))
          // A read error ends the loop, but the recorder, the WAV file and the service stay held
          // until `stop` or the next `start` is called.
          running = false
          break
        }
        filled += read
      }
      if (!running || filled == 0) break

      if (paused || silenced) continue

      // Peak is the largest absolute sample; a peak of 16384 gives level 16384 / 32767 ≈ 0.5,
      // while -32768 gives 32768 / 32767, clamped to 1.0.
      var peak = 0
      (bytes as Buffer).clear()
      for (i in 0 until filled) {
        peak = max(peak, abs(samples[i].toInt()))
        bytes.putShort(samples[i])
      }
      // Trims to the filled length, though the loop only reaches here with a full 1600-sample
      // chunk, i.e. 3200 bytes.
      val pcm = bytes.array().copyOf(filled * 2)

      wav?.write(pcm)
      sendEvent(
        "onAudio",
        mapOf(
          "pcm" to Base64.encodeToString(pcm, Base64.NO_WRAP),
          "level" to (min(1.0, peak / 32767.0))
        )
      )
    }
  }

  /**
   * Safe to call when idle; every step tolerates null or already stopped resources.
   */
  private fun stopRecording() {
    val toStop: Triple<AudioRecord?, Thread?, WavWriter?>
    synchronized(lock) {
      // The handles are cleared under the lock but torn down outside it, so the join below never
      // holds the lock.
      toStop = Triple(record, thread, wav)
      running = false
      record = null
      thread = null
      wav = null
    }
    // Gives the reader up to 1.5 s to leave its loop after `running` was cleared before the
    // recorder is stopped and released.
    toStop.second?.let {
      try {
        it.join(1500)
      } catch (error: InterruptedException) {
      }
    }
    // `stop` may throw on a recorder in a bad state; release still follows.
    toStop.first?.let {
      try {
        it.stop()
      } catch (error: Exception) {
      }
    }
    toStop.first?.release()
    toStop.third?.close()
    unwatchSilencing()
    stopService()
  }

  // --- Other-app interruption (best-effort via API 29 callback) ---

  private fun watchSilencing(recorder: AudioRecord) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val session = recorder.audioSessionId
    val callback = object : AudioManager.AudioRecordingCallback() {
      override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
        // Only this recorder's session is considered; a missing entry leaves the flag unchanged.
        val mine = configs.firstOrNull { it.clientAudioSessionId == session } ?: return
        val isSilenced = mine.isClientSilenced
        // Events fire only on a change, so repeated configuration callbacks don't repeat
        // `onInterruption`.
        if (isSilenced != silenced) {
          silenced = isSilenced
          sendEvent("onInterruption", mapOf("began" to isSilenced))
        }
      }
    }
    // Callbacks are delivered on the main looper, which is why `silenced` must be volatile for the
    // reader thread.
    manager.registerAudioRecordingCallback(callback, Handler(Looper.getMainLooper()))
    recordingCallback = callback
  }

  private fun unwatchSilencing() {
    val callback = recordingCallback ?: return
    recordingCallback = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      manager.unregisterAudioRecordingCallback(callback)
    }
  }

  private fun startService(title: String) {
    // The title comes from JS; the body text is a fixed string.
    val intent = Intent(context, RecordingService::class.java)
      .putExtra("title", title)
      .putExtra("text", "Đang ghi và chép lời cuộc họp")
    try {
      ContextCompat.startForegroundService(context, intent)
    } catch (error: Exception) {
      // The service may be refused; recording goes on without it.
    }
  }

  /** Copies the AAC audio track of `source` into an MPEG-4 file at `destination`. */
  private fun extract(source: String, destination: String): Boolean {
    // The extractor is always released in `finally`, including the early return when no AAC track
    // exists.
    val extractor = MediaExtractor()
    var muxer: MediaMuxer? = null
    try {
      extractor.setDataSource(path(source))
      // Only the first track whose MIME is AAC (`audio/mp4a-latm`) is copied; no re-encoding
      // happens.
      val track = (0 until extractor.trackCount).firstOrNull { index ->
        extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME) == "audio/mp4a-latm"
      } ?: return false
      extractor.selectTrack(track)
      val format = extractor.getTrackFormat(track)
      val outputFile = File(path(destination))
      outputFile.parentFile?.mkdirs()
      muxer = MediaMuxer(outputFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      val muxTrack = muxer.addTrack(format)
      muxer.start()

      // Uses the track's max sample size with a 64 KiB floor, or 1 MiB when the format doesn't
      // declare one.
      val buffer = ByteBuffer.allocate(
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
          max(format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE), 64 * 1024)
        else 1024 * 1024
      )
      val info = MediaCodec.BufferInfo()
      while (true) {
        val size = extractor.readSampleData(buffer, 0)
        if (size < 0) break
        info.offset = 0
        info.size = size
        info.presentationTimeUs = extractor.sampleTime
        // Only the sync flag is carried over to the muxer as a key-frame flag.
        info.flags = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
          MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        muxer.writeSampleData(muxTrack, buffer, info)
        extractor.advance()
      }
      muxer.stop()
      return true
    } catch (error: Exception) {
      // A partly written output is removed so callers never see a truncated file after `false`.
      try { File(path(destination)).delete() } catch (ignore: Exception) {}
      return false
    } finally {
      try { muxer?.release() } catch (ignore: Exception) {}
      extractor.release()
    }
  }

  /** Copies the PCM between `start` and `end` seconds of a 44-byte-header WAV into a new WAV. */
  private fun cut(source: String, start: Double, end: Double, destination: String) {
    val file = RandomAccessFile(source, "r")
    file.use { handle ->
      val byteRate = SAMPLE_RATE * 2L
      // Bytes after the fixed 44-byte header; a shorter file yields 0 and the segment is then
      // empty.
      val total = max(0L, handle.length() - 44L)
      // Offsets are kept on whole 16-bit samples.
      val startByte = min((max(0.0, start) * byteRate).toLong() and 1L.inv(), total)
      // For example start 1.5 s and end 2.0 s give bytes 48000 to 64000; an end before the start
      // collapses to the start and fails below.
      val endByte = min(max((end * byteRate).toLong() and 1L.inv(), startByte), total)
      if (endByte <= startByte) throw CodedException("ERR_EMPTY", "Empty segment", null)
      val writer = WavWriter(File(destination))
      handle.seek(44 + startByte)
      var remaining = endByte - startByte
      val buffer = ByteArray(64 * 1024)
      while (remaining > 0) {
        val read = handle.read(buffer, 0, min(buffer.size.toLong(), remaining).toInt())
        // Stops early if the file ends before the computed range, producing a shorter output.
        if (read <= 0) break
        writer.write(buffer.copyOf(read))
        remaining -= read
      }
      writer.close()
    }
  }

  private fun path(uri: String): String = if (uri.startsWith("file://")) Uri.parse(uri).path ?: uri else uri

  private fun duration(uri: String): Double? {
    val retriever = MediaMetadataRetriever()
    return try {
      if (uri.startsWith("content://")) retriever.setDataSource(context, Uri.parse(uri))
      else retriever.setDataSource(path(uri))
      // Converts milliseconds to seconds, e.g. "2500" gives 2.5; missing, zero or non-numeric
      // metadata gives null.
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        ?.toLongOrNull()?.takeIf { it > 0 }?.div(1000.0)
    } catch (error: Exception) {
      null
    } finally {
      try { retriever.release() } catch (ignore: Exception) {}
    }
  }

  private fun stopService() {
    try {
      context.stopService(Intent(context, RecordingService::class.java))
    } catch (error: Exception) {
    }
  }

  companion object {
    /**
     * At 16000 samples per second, 1600 samples make each `onAudio` chunk 100 ms.
     */
    const val SAMPLE_RATE = 16000
    const val CHUNK_SAMPLES = 1600
  }
}
