/*
 * Feeds encoded samples into a one-track MPEG-4 MediaMuxer. start must run once, with the codec's
 * output format, before any writeSample. close stops the muxer only if start added a track.
 */
package writer

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

/** Writes the encoder's output to an MPEG-4 file through MediaMuxer. */
class CodecHandle(path: String) {
    /**
     * The file is opened here, so a path in a missing folder throws on construction.
     */
    private val muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private var track = -1

    fun start(format: MediaFormat) {
        track = muxer.addTrack(format)
        muxer.start()
    }

    fun writeSample(buffer: ByteBuffer, info: MediaCodec.BufferInfo) = muxer.writeSampleData(track, buffer, info)

    fun close() {
        if (track >= 0) muxer.stop()
    }

    fun release() = muxer.release()
}
