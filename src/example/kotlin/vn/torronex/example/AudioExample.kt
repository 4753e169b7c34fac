/*
 * Runs the audio module end to end as a Robolectric test: it loads the module class named first
 * under android.modules in expo-module.config.json, prints every event the module sends, and plays
 * the data chunk of an input WAV through the shadow microphone. It records into recording.wav,
 * runs the service that start asked for, waits until every input sample has been read, stops, then
 * cuts the recording with cutWav. The shadow metadata retriever decodes nothing, so the cut's
 * duration is worked out from its header and registered before durationOf is called.
 */
package vn.torronex.example

import android.Manifest
import android.media.MediaMetadataRetriever
import android.util.Base64
import expo.modules.kotlin.modules.Module
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * The host's part, and no more: records a WAV file fed to the microphone, then cuts it.
 * Arguments: <input.wav> <outdir> <title> <startSec> <endSec>
 */
@RunWith(RobolectricTestRunner::class)
class AudioExample {
  @Test
  fun run() {
    // Fewer than five arguments make the destructuring throw.
    val (input, outDir, title, startSec, endSec) = exampleArgs()
    val application = RuntimeEnvironment.getApplication()
    val className = JSONObject(File("expo-module.config.json").readText())
      .getJSONObject("android").getJSONArray("modules").getString(0)
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    module.appContext.reactContext = application
    val definition = module.definition()
    module.eventListener = { name, body ->
      if (name == "onAudio") {
        // Samples are 16-bit, so 3200 bytes of PCM print as 1600 samples.
        println("onAudio: ${Base64.decode(body["pcm"] as String, Base64.DEFAULT).size / 2} samples, level ${body["level"]}")
      } else {
        println("$name: $body")
      }
    }
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    // The microphone plays the input's PCM, then gives nothing more.
    val samples = pcmOf(File(input).readBytes()).asShortBuffer()
    val source = object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) =
        min(size, samples.remaining()).also { samples.get(data, offset, it) }
    }
    ShadowAudioRecord.setSourceProvider { source }

    File(outDir).mkdirs()
    val recording = File(outDir, "recording.wav")
    definition.call("start", recording.path, title)
    val service = shadowOf(application).nextStartedService
    // start only queues the service intent here; building the service from it and running
    // onStartCommand posts the foreground notification.
    Robolectric.buildService(vn.torronex.audio.RecordingService::class.java, service).create().startCommand(0, 1)
    while (samples.hasRemaining()) Thread.sleep(10)
    definition.call("stop")
    println("recording: ${recording.length()} bytes")

    val cut = File(outDir, "cut.wav")
    definition.call("cutWav", recording.path, startSec.toDouble(), endSec.toDouble(), cut.path)
    println("cut: ${cut.length()} bytes")
    val header = ByteBuffer.wrap(cut.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
    // Byte 40 holds the data size and byte 28 the byte rate, so 64000 bytes at 32000 bytes per
    // second give 2000 ms.
    val durationMs = header.getInt(40) * 1000L / header.getInt(28)
    ShadowMediaMetadataRetriever.addMetadata(cut.path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
    println("durationOf: ${definition.call("durationOf", cut.path)} s")
  }

  /** The bytes of the WAV's data chunk, little-endian. */
  private fun pcmOf(wav: ByteArray): ByteBuffer {
    val bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    var chunk = 12
    // Chunks start after the 12-byte RIFF header; each is skipped by its 8-byte header plus its
    // stated size.
    while (String(wav, chunk, 4) != "data") chunk += 8 + bytes.getInt(chunk + 4)
    return ByteBuffer.wrap(wav, chunk + 8, bytes.getInt(chunk + 4)).slice().order(ByteOrder.LITTLE_ENDIAN)
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) = runExample(AudioExample::class.java, args)
  }
}
