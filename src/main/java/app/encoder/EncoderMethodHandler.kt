/*
 * Serves the encoder method channel. start builds an AAC format from the call's sampleRate,
 * numChannels and bitRate, picks a device encoder for it and starts a MediaCodecEncoder that
 * writes to the given path. queueSamples passes raw bytes on, and stop ends the encoder and drops
 * it. Only one encoder is held at a time, so queueSamples or stop with none running still answer
 * success and do nothing. A missing argument throws at its !! instead of answering with an error.
 */
package app.encoder

import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import config.EncoderConfig
import factory.EncoderFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import listener.ErrorSink

class EncoderMethodHandler(private val channel: MethodChannel) : MethodChannel.MethodCallHandler {
    private var encoder: Encoder? = null

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "start" -> {
                val format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    call.argument<Int>("sampleRate")!!,
                    call.argument<Int>("numChannels")!!
                )
                format.setInteger(MediaFormat.KEY_BIT_RATE, call.argument<Int>("bitRate")!!)

                // findEncoderForFormat gives null when no regular codec can encode this format, so
                // start then answers NO_ENCODER and creates nothing.
                val codecName = MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format)
                if (codecName == null) {
                    result.error("NO_ENCODER", "No AAC encoder on this device", null)
                    return
                }

                // The encoder may report errors from any thread it uses, so each Dart onError call
                // is posted to the main looper, and the message may be null.
                val mainHandler = Handler(Looper.getMainLooper())
                val errorSink = ErrorSink { e -> mainHandler.post { channel.invokeMethod("onError", e.message) } }
                encoder = MediaCodecEncoder(
                    EncoderConfig(call.argument<String>("path")!!),
                    EncoderFactory(),
                    format,
                    errorSink,
                    codecName
                ).apply { startEncoding() }
                result.success(null)
            }

            "queueSamples" -> {
                encoder?.queueSamples(call.argument<ByteArray>("bytes")!!)
                result.success(null)
            }

            "stop" -> {
                encoder?.stopEncoding()
                encoder = null
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
