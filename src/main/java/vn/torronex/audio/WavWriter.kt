package vn.torronex.audio

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes 16 kHz mono 16-bit little-endian PCM into a RIFF/WAVE file with the canonical 44-byte
 * header. The header's sizes are filled in by `close()`.
 */
class WavWriter(file: File) {
  private val out = RandomAccessFile(file, "rw")
  private var dataBytes = 0L

  init {
    out.setLength(0)
    out.write(header())
  }

  fun write(pcm: ByteArray) {
    out.write(pcm)
    dataBytes += pcm.size
  }

  fun close() {
    out.seek(0)
    out.write(header())
    out.close()
  }

  private fun header(): ByteArray {
    val rate = TorroNexAudioModule.SAMPLE_RATE
    return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt())
      .put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
      .put("data".toByteArray()).putInt(dataBytes.toInt())
      .array()
  }
}
