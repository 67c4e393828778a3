/*
 * Test helpers that reach the activity engine's messenger and call a channel handler the way Dart
 * would, collecting its reply.
 */
package com.cheremisinn.vneu

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Calls a channel as the Dart side does and gives back its one answer. */
fun MainActivity.dart(channel: String, method: String, args: Map<String, Any?>? = null): Any? {
    val answers = ArrayList<Any?>()
    messenger().call(channel, MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { answers.add(result) }
        // Errors collapse to "error CODE", the string the tests compare against.
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add("error $errorCode") }
        override fun notImplemented() { answers.add("notImplemented") }
    })
    // single() fails unless the handler answered exactly once before returning, so handlers must
    // answer synchronously.
    return answers.single()
}

fun MainActivity.messenger() = flutterEngine!!.dartExecutor.binaryMessenger
