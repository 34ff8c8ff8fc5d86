// Stand-in for Flutter's embedding (io.flutter…), which no registry here serves: a MethodChannel and
// its messenger that keep each message that reaches the Dart side instead of sending it to an engine.
package io.flutter.plugin.common

import android.util.Log

class BinaryMessenger {
    data class Message(val channel: String, val method: String, val arguments: Any?)

    /** What reached the Dart side, in order. */
    val messages = mutableListOf<Message>()

    fun send(channel: String, method: String, arguments: Any?) {
        messages += Message(channel, method, arguments)
        Log.i("Flutter", "$channel → $method($arguments)")
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, method, arguments)
}
