/*
 * Hosts the Flutter UI and wires two method channels when the engine is configured: notifications,
 * handled by NotificationMethodHandler, and the encoder. Any intent carrying a non-empty roomId,
 * whether at launch or arriving later, is forwarded to Dart as openRoom on the notifications
 * channel. ensureNotificationChannel creates the high-importance message channel once.
 */
package com.cheremisinn.vneu

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import app.encoder.EncoderMethodHandler
import app.notification.NotificationMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    val channelId = "unread_counter"
    val notificationId = 1001
    val messageChannelId = "messages"
    val permissionRequestCode = 1002

    private var notificationsChannel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Kept in a field because openRoom uses it again for every new intent.
        notificationsChannel = MethodChannel(messenger, NOTIFICATIONS_CHANNEL).apply {
            setMethodCallHandler(NotificationMethodHandler(this@MainActivity))
        }
        val encoderChannel = MethodChannel(messenger, ENCODER_CHANNEL)
        encoderChannel.setMethodCallHandler(EncoderMethodHandler(encoderChannel))
        // This must come after the channel is set; otherwise the ?. call would drop the launch
        // intent's openRoom silently.
        openRoom(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this one instead of the launch intent.
        setIntent(intent)
        openRoom(intent)
    }

    private fun openRoom(intent: Intent?) {
        val roomId = intent?.getStringExtra("roomId")
        // messageId may still be null in the map that is sent.
        if (roomId.isNullOrEmpty()) return
        notificationsChannel?.invokeMethod(
            "openRoom",
            mapOf("roomId" to roomId, "messageId" to intent.getStringExtra("messageId"))
        )
    }

    fun ensureNotificationChannel(nm: NotificationManager) {
        // Channels exist only from Android O. An existing channel is left as it is, so it is only
        // ever created once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(messageChannelId) == null) {
            val ch = NotificationChannel(
                messageChannelId,
                "Сообщения",
                NotificationManager.IMPORTANCE_HIGH
            )
            ch.description = "Уведомления о новых сообщениях в комнатах"
            nm.createNotificationChannel(ch)
        }
    }

    companion object {
        const val NOTIFICATIONS_CHANNEL = "com.cheremisinn.vneu/notifications"
        const val ENCODER_CHANNEL = "com.cheremisinn.vneu/encoder"
    }
}
