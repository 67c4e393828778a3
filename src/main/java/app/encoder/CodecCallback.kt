/*
 * Relays MediaCodec's asynchronous callbacks to a MediaCodecEncoder. Each free input slot is
 * stored on the encoder before feedInput runs, and the output format starts its codecWriter.
 * Output buffers are written through that writer and released, and the end-of-stream buffer ends
 * the encoding. Exceptions go to the encoder's onError.
 */
package app.encoder

import android.media.MediaCodec
import android.media.MediaFormat

class CodecCallback(private val encoder: MediaCodecEncoder) : MediaCodec.Callback() {
    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        encoder.inputBufferIndex = index
        encoder.feedInput()
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        try {
            encoder.codecWriter?.start(format)
        } catch (e: Exception) {
            encoder.onError(e)
        }
    }

    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        try {
            // Empty buffers and codec-config buffers are not written, since the format passed to
            // start already carries the codec setup.
            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                encoder.codecWriter?.writeSample(codec.getOutputBuffer(index)!!, info)
            }
            // Released whether or not it was written, so the codec gets the slot back.
            codec.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                encoder.releaseResources()
            }
        } catch (e: Exception) {
            encoder.onError(e)
        }
    }

    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) = encoder.onError(e)
}
