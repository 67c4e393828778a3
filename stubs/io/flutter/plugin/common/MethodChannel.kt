// Stand-in for Flutter's method channels: the Dart side calls a channel's handler through
// BinaryMessenger.call and reads, in order, what the app invoked on each channel in `invoked`.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val invoked = ArrayList<Pair<String, MethodCall>>()

    fun call(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers[channel]!!.onMethodCall(call, result)
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    /**
     * Only records the call in invoked; Flutter's version sends it through the messenger to Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invoked.add(name to MethodCall(method, arguments))
    }
}
