/*
 * Robolectric tests of the encoder channel through MainActivity. A start, queue, stop run leaves
 * the file holding exactly the queued bytes in order. A writer that cannot open its file reports
 * onError to Dart, while later calls still answer. start fails when no AAC encoder is registered.
 */
package com.cheremisinn.vneu

import android.media.MediaFormat
import android.os.Looper
import com.cheremisinn.vneu.MainActivity.Companion.ENCODER_CHANNEL as E
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class EncoderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Unless an AAC encoder is added here, findEncoderForFormat finds none and start answers
     * NO_ENCODER.
     */
    private fun launch(withAacEncoder: Boolean = true): MainActivity {
        if (withAacEncoder) {
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)).build()
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true).setCapabilities(caps).build()
            )
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.start(path: String) =
        dart(E, "start", mapOf("path" to path, "sampleRate" to 44100, "numChannels" to 1, "bitRate" to 64000))

    @Test
    fun encodesEveryQueuedByteIntoTheFile() {
        val a = launch()
        val file = tmp.newFile("voice.m4a")
        assertNull(a.start(file.path))
        // The chunks are 100, 1500 and 10 bytes, 1610 in all, with different contents so that
        // order and boundaries show in the comparison.
        val chunks = listOf(ByteArray(100) { 1 }, ByteArray(1500) { it.toByte() }, ByteArray(10) { 3 })
        chunks.forEach { assertNull(a.dart(E, "queueSamples", mapOf("bytes" to it))) }
        assertNull(a.dart(E, "stop"))
        assertArrayEquals(chunks.reduce(ByteArray::plus), file.readBytes())
    }

    @Test
    fun writerFaultReachesDartAndStopsTheEncoder() {
        val a = launch()
        // The folder does not exist, yet start answers success; the failure arrives later as an
        // onError call.
        assertNull(a.start(tmp.root.path + "/missing/voice.m4a"))
        val invoked = a.messenger().invoked
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so the
        // posted onError gets delivered.
        for (i in 0 until 500) {
            if (invoked.isNotEmpty()) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(E to "onError"), invoked.map { it.first to it.second.method })
        // After the fault, queueSamples, stop and a fresh start on the same bad path all still
        // answer success.
        assertNull(a.dart(E, "queueSamples", mapOf("bytes" to ByteArray(10))))
        assertNull(a.dart(E, "stop"))
        assertNull(a.start(tmp.root.path + "/missing/voice.m4a"))
        assertNull(a.dart(E, "stop"))
    }

    @Test
    fun startFailsWithoutAnAacEncoder() {
        assertEquals("error NO_ENCODER", launch(withAacEncoder = false).start(tmp.root.path + "/voice.m4a"))
    }
}
