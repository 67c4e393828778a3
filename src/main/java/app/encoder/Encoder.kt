package app.encoder

interface Encoder {
    fun start2()
    fun queueSamples(bytes: ByteArray)
    fun stop2()
}
