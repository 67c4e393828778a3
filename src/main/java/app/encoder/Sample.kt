/*
 * Holds a byte array with an offset into it, starting empty at zero.
 */
package app.encoder

class Sample {
    var bytes = ByteArray(0)
    var offset = 0
}
