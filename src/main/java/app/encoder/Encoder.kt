/*
 * Contract for an encoder driven as start, then any number of queueSamples, then stop.
 */
package app.encoder

interface Encoder {
    fun startEncoding()
    fun queueSamples(bytes: ByteArray)
    fun stopEncoding()
}
