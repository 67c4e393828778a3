/*
 * Wraps a single-method listener that receives an encoder's exceptions.
 */
package listener

class ErrorSink(val listener: Listener) {
    fun interface Listener {
        fun onError(e: Exception)
    }
}
