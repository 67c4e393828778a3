/*
 * Makes the CodecHandle that writes MPEG-4 output to a given file path.
 */
package factory

import writer.CodecHandle

class EncoderFactory {
    fun createCodecWriter(outputConfig: String) = CodecHandle(outputConfig)
}
