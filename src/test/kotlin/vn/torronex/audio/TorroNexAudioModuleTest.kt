/*
 * Tests the audio module by calling its definition as the host would. Each test records every
 * event the module sends, grants the microphone permission, and installs a shadow microphone
 * through microphone, which counts the samples it hands out in served and keeps the AudioRecord it
 * feeds in recorder. Events arrive while the test thread runs on, so tests poll with await, which
 * gives up after five seconds.
 */
package vn.torronex.audio

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaFormat
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.audiofx.AudioEffect
import android.net.Uri
import android.util.Base64
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TorroNexAudioModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = TorroNexAudioModule().apply { appContext.reactContext = app }
  private val definition = module.definition()
  /**
   * Events can be added while the test thread reads the list.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  /**
   * A fresh directory per test instance, named by the clock in nanoseconds.
   */
  private val dir = File(System.getProperty("java.io.tmpdir"), "torronex-${System.nanoTime()}").apply { mkdirs() }
  private var served = 0
  private var recorder: AudioRecord? = null

  @Before
  fun setUp() {
    module.eventListener = { name, body -> events += name to body }
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
  }

  /** The microphone gives sample(n) for the n-th sample, up to [limit] samples, then nothing; a negative limit is a read error. */
  private fun microphone(limit: Int = Int.MAX_VALUE, sample: (Int) -> Int = { it }) {
    val source = object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        // Each read takes at least a millisecond, which paces the chunks the module emits.
        Thread.sleep(1)
        // With limit 4900 and 4800 served, a 1600-sample read gets 100; at the limit it gets 0;
        // with limit -1 and nothing served it gets -1, which the loop below skips and returns as a
        // read error.
        val count = min(size, limit - served)
        repeat(count) { data[offset + it] = sample(served++).toShort() }
        return count
      }
    }
    // The AudioRecord being fed is kept so tests can check its state after it is released.
    ShadowAudioRecord.setSourceProvider { record -> recorder = record; source }
  }

  private fun audio() = events.filter { it.first == "onAudio" }.map { it.second }

  private fun pcm(event: Map<String, Any?>) = Base64.decode(event["pcm"] as String, Base64.DEFAULT)

  private fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
      // Throws IllegalStateException on timeout, naming how many events had arrived.
      check(System.currentTimeMillis() < end) { "timed out; events: ${events.size}" }
      Thread.sleep(5)
    }
  }

  /**
   * Gives the code of the CodedException the call throws, or none when it returns.
   */
  private fun code(call: () -> Unit): String = try {
    call()
    "none"
  } catch (error: CodedException) {
    error.code
  }

  @Test
  fun startEmitsChunksOfLittleEndianPcmWithTheirLevel() {
    // Sample 0 is full negative scale; all others are 1000.
    microphone { if (it == 0) -32768 else 1000 }
    definition.call("start", null, "Họp")
    await { audio().size >= 2 }
    definition.call("stop")

    val first = ByteBuffer.wrap(pcm(audio()[0])).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    // 1600 samples per chunk, 3200 bytes.
    assertEquals(1600, first.remaining())
    assertEquals(-32768, first[0].toInt())
    assertEquals(1000, first[1].toInt())
    // -32768 has magnitude 32768, above 32767, yet the level is expected at 1.0; the second
    // chunk's peak of 1000 gives 1000 / 32767.
    assertEquals(1.0, audio()[0]["level"])
    assertEquals(1000 / 32767.0, audio()[1]["level"])
  }

  @Test
  fun wavHoldsTheEmittedPcmWithItsHeader() {
    // 4900 samples make three whole 1600-sample chunks and 100 left over.
    microphone(limit = 3 * 1600 + 100)
    val wav = File(dir, "a.wav")
    definition.call("start", "file://${wav.path}", "Họp")
    await { served == 3 * 1600 + 100 }
    definition.call("stop")

    val emitted = audio().map { pcm(it) }.reduce { a, b -> a + b }
    val bytes = wav.readBytes()
    val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // Only the three whole chunks are emitted: 3 × 3200 bytes.
    assertEquals(3 * 3200, emitted.size)
    assertEquals("RIFF", String(bytes, 0, 4))
    // The RIFF size counts everything after its own 8 bytes: 36 + 9600 = 9636.
    assertEquals(36 + emitted.size, header.getInt(4))
    assertEquals("WAVEfmt ", String(bytes, 8, 8))
    // fmt chunk size 16, PCM format 1, one channel, 16000 Hz, 32000 bytes per second (16000 × 2),
    // block align 2, 16 bits.
    assertEquals(listOf(16, 1, 1, 16000, 32000, 2, 16), listOf(header.getInt(16), header.getShort(20).toInt(), header.getShort(22).toInt(), header.getInt(24), header.getInt(28), header.getShort(32).toInt(), header.getShort(34).toInt()))
    assertEquals("data", String(bytes, 36, 4))
    assertEquals(emitted.size, header.getInt(40))
    assertArrayEquals(emitted, bytes.copyOfRange(44, bytes.size))
  }

  @Test
  fun pauseDropsChunksAndResumeBringsThemBack() {
    microphone()
    definition.call("start", null, "Họp")
    await { audio().isNotEmpty() }
    definition.call("pause")
    // Gives a chunk already in flight at pause time the chance to arrive before counting.
    Thread.sleep(50)
    val paused = audio().size
    Thread.sleep(100)
    assertEquals(paused, audio().size)
    definition.call("resume")
    await { audio().size > paused }
    definition.call("stop")
  }

  @Test
  fun stopAndDestroyEndTheRecording() {
    // stop and destroy each go through the same checks in turn.
    for (end in listOf({ definition.call("stop") }, { definition.destroy() })) {
      events.clear()
      // Cleared so the check below sees this round's AudioRecord, not the last one.
      recorder = null
      microphone()
      val wav = File(dir, "b.wav")
      definition.call("start", wav.path, "Họp")
      await { audio().isNotEmpty() }
      end()
      val count = events.size
      Thread.sleep(50)
      assertEquals(count, events.size)
      assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder!!.state)
      // The RIFF size equals the file length less 8, so the header was rewritten on close.
      assertEquals(wav.length() - 8, ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt(4).toLong())
      assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
  }

  @Test
  fun serviceRunsForegroundAndUpdateNotificationRetitlesItWhileRecording() {
    microphone()
    definition.call("start", null, "Họp sáng")
    val intent = shadowOf(app).nextStartedService
    // The intent that start queued is turned into a running service by hand.
    val service = Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1).get()
    val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    // 4201 is RecordingService.NOTIFICATION_ID; android.title is the notification's title extra.
    fun title() = notifications.getNotification(4201).extras.getString("android.title")
    assertEquals(4201, shadowOf(service).lastForegroundNotificationId)
    assertEquals(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
    assertEquals("Họp sáng", title())
    definition.call("updateNotification", "Họp chiều", "Đang ghi")
    assertEquals("Họp chiều", title())
    definition.call("stop")
    // Once stopped, updateNotification must leave the last title in place.
    definition.call("updateNotification", "Họp tối", "Đang ghi")
    assertEquals("Họp chiều", title())
  }

  @Test
  fun startAndReadErrors() {
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("ERR_MIC_DENIED", code { definition.call("start", null, "Họp") })
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // A limit of -1 makes the first read return -1.
    microphone(limit = -1)
    definition.call("start", null, "Họp")
    await { events.isNotEmpty() }
    // A failed read gives one onError and no audio.
    assertEquals(listOf("onError" to mapOf("message" to "read_failed")), events)
    val failed = recorder!!
    microphone()
    definition.call("start", null, "Họp")
    // Starting again releases the AudioRecord left by the failed session.
    assertEquals(AudioRecord.STATE_UNINITIALIZED, failed.state)
    assertEquals("ERR_BUSY", code { definition.call("start", null, "Họp") })
    definition.call("stop")
  }

  @Test
  fun interruptionIsReportedOncePerChangeOfThisSession() {
    microphone()
    definition.call("start", null, "Họp")
    await { recorder != null }
    val audioManager = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    val format = AudioFormat.Builder().setSampleRate(16000).build()
    fun report(session: Int, silenced: Boolean) = audioManager.setActiveRecordingConfigurations(
      listOf(AudioRecordingConfiguration(1, session, 6, format, format, 0, "app", 0, silenced, 6, emptyArray<AudioEffect.Descriptor>(), emptyArray<AudioEffect.Descriptor>())),
      true
    )
    // A silenced report for another session must be ignored.
    report(recorder!!.audioSessionId + 1, true)
    report(recorder!!.audioSessionId, true)
    report(recorder!!.audioSessionId, true)
    // Lifting the silence gives the began false event; the repeated report before it gives none.
    report(recorder!!.audioSessionId, false)
    definition.call("stop")
    assertEquals(listOf(mapOf("began" to true), mapOf("began" to false)), events.filter { it.first == "onInterruption" }.map { it.second })
  }

  @Test
  fun durationOfGivesSecondsOrNull() {
    // Durations are in milliseconds: 90500 ms is 90.5 s.
    ShadowMediaMetadataRetriever.addMetadata("/a.m4a", METADATA_KEY_DURATION, "90500")
    ShadowMediaMetadataRetriever.addMetadata("/zero.m4a", METADATA_KEY_DURATION, "0")
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.m4a"), IllegalArgumentException())
    val content = Uri.parse("content://media/external/audio/7")
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, content), METADATA_KEY_DURATION, "2000")
    assertEquals(90.5, definition.call("durationOf", "file:///a.m4a"))
    assertEquals(2.0, definition.call("durationOf", content.toString()))
    // A zero duration, no metadata and a retriever error all give null.
    for (path in listOf("/zero.m4a", "/missing.m4a", "/bad.m4a")) assertNull(definition.call("durationOf", path))
  }

  @Test
  fun extractAudioCopiesTheAacTrackOnly() {
    val samples = ByteArray(1000) { it.toByte() }
    // audio/mp4a-latm is the AAC MIME type; the second file has only a video track.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/talk.mp4"), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), samples)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/video.mp4"), MediaFormat.createVideoFormat("video/avc", 320, 240), samples)
    // The out directory does not exist yet; the call is expected to create it.
    val out = File(dir, "out/talk.m4a")
    assertEquals(true, definition.call("extractAudio", "/talk.mp4", out.path))
    assertArrayEquals(samples, out.readBytes())
    val none = File(dir, "none.m4a")
    assertEquals(false, definition.call("extractAudio", "/video.mp4", none.path))
    assertFalse(none.exists())
  }

  @Test
  fun cutWavCopiesWholeSamplesBetweenTheTimes() {
    val source = File(dir, "full.wav")
    // 64000 bytes are 32000 samples, two seconds at 16 kHz.
    val pcm = ByteArray(64000) { (it * 7).toByte() }
    WavWriter(source).apply { write(pcm) }.close()
    val cut = File(dir, "cut.wav")
    // 0.25005 s is 4000.8 samples and is expected to start at sample 4000, byte 8000; 0.5 s ends
    // at sample 8000, byte 16000, so 8000 bytes are copied.
    definition.call("cutWav", source.path, 0.25005, 0.5, cut.path)
    val bytes = cut.readBytes()
    assertEquals(8000, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(40))
    assertArrayEquals(pcm.copyOfRange(8000, 16000), bytes.copyOfRange(44, bytes.size))
    // An end before the start is rejected with ERR_EMPTY.
    assertEquals("ERR_EMPTY", code { definition.call("cutWav", source.path, 1.0, 0.5, cut.path) })
    assertTrue(source.delete())
  }
}
