package app.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import config.EncoderConfig
import factory.EncoderFactory
import writer.CodecHandle
import listener.ErrorSink

class MediaCodecEncoder(
    val config: EncoderConfig,
    val encoderFactory: EncoderFactory,
    val format: MediaFormat,
    val errorSink: ErrorSink,
    val codecName: String
) : HandlerThread("MediaCodecEncoder Thread"), Encoder, Handler.Callback {

    var handler: Handler? = null

    var codec: MediaCodec? = null
    var codecWriter: CodecHandle? = null

    var bytesPerMicrosecond : Float = 0f
    var bytesQueued : Long = 0
    var sampleCount = 0

    var stopSignal: Semaphore? = null

    val pendingSamples = LinkedList<Sample>()
    var inputBufferIndex : Int = -1


    val stopped = AtomicBoolean(false)

    override fun stopEncoding() {
        if(stopped.get()) {
            quitSafely()
            return
        }
        this.stopped.set(true)

        val stopSignal = Semaphore(0)
        handler?.obtainMessage(MSG_STOP, stopSignal)?.sendToTarget()
        try {
            stopSignal.acquire()
        } finally {
            quitSafely()
        }
    }

    override fun queueSamples(bytes: ByteArray) {
        if(stopped.get()) return

        val s = Sample().apply {
            this.bytes = bytes
        }

        handler?.obtainMessage(MSG_QUEUE_SAMPLES, s)?.sendToTarget()
    }

    override fun startEncoding() {
        start()
        handler = Handler(looper, this).apply {
            obtainMessage(MSG_START).sendToTarget()
        }
    }

    fun onError(e: Exception) {
        this.stopped.set(true)
        releaseResources()
        errorSink.listener.onError(e)
    }

    fun feedInput() {
        var codec = this.codec ?: return

        try {
            val sample = pendingSamples.peekFirst();
            if (sample != null) {
                val inputBuffer: ByteBuffer = codec.getInputBuffer(inputBufferIndex)!!
                val bytesToWrite: Int = min(inputBuffer.capacity(), sample.bytes.size - sample.offset)

                // Timestamp derived from the amount of audio already queued
                val presentationTime : Long = (bytesQueued / bytesPerMicrosecond).toLong();

                inputBuffer.put(sample.bytes, sample.offset, bytesToWrite)
                codec.queueInputBuffer(inputBufferIndex, 0, bytesToWrite, presentationTime, 0)

                bytesQueued += bytesToWrite;
                sample.offset += bytesToWrite;
                if (sample.offset >= sample.bytes.size) {
                    pendingSamples.pop()
                }

                inputBufferIndex = -1;
            } else if(this.stopSignal != null) {
                // Nothing left to encode and a stop was requested: signal end of stream
                codec.queueInputBuffer(inputBufferIndex, 0, 0, (bytesQueued / bytesPerMicrosecond).toLong(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                inputBufferIndex = -1;
            }
        } catch(e: Exception) {
            onError(e)
        }
    }

    fun releaseResources() {
        codec?.stop()
        codec?.release()
        codec = null
        codecWriter?.close()
        codecWriter?.release()
        codecWriter = null
        stopSignal?.release()
        stopSignal = null
    }

    companion object {
        private const val MSG_START: Int = 100
        private const val MSG_STOP: Int = 999
        private const val MSG_QUEUE_SAMPLES: Int = 101
    }


    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_START -> {
                var bitsPerSecond: Float = 16.0f * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                this.bytesPerMicrosecond = bitsPerSecond * 1e-6f / 8.0f

                try {
                    this.codec = MediaCodec.createByCodecName(codecName)
                    codec?.setCallback(CodecCallback(this), Handler(looper))
                    codec?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    codec?.start()
                } catch(e: Exception) {
                    codec?.release()
                    codec = null
                    onError(e)
                    return true
                }


                try {
                    codecWriter = encoderFactory.createCodecWriter(this.config.outputConfig)
                } catch(e: Exception) {
                    onError(e)
                }
            }
            MSG_STOP -> {
                this.stopSignal = msg.obj as Semaphore
                if(codec == null) releaseResources()
                if(this.inputBufferIndex >= 0) {
                    feedInput()
                }
            }
            MSG_QUEUE_SAMPLES -> {
                if(codec != null) {
                    val s: Sample = msg.obj as Sample
                    pendingSamples.add(s)
                    if(this.inputBufferIndex >= 0) {
                        feedInput()
                    }
                }
            }
        }

        return true
    }

}
