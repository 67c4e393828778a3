package app.notification

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.cheremisinn.vneu.MainActivity
import com.cheremisinn.vneu.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NotificationMethodHandler(private val activity: MainActivity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "setBadgeCount" -> {
                val count = (call.argument<Int>("count") ?: 0).coerceAtLeast(0)
                val channelId = activity.channelId
                val notifId = activity.notificationId

                val canPostNotifications =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

                if (canPostNotifications) {
                    val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channelId) == null) {
                        val ch = NotificationChannel(
                            channelId,
                            "Непрочитанные сообщения",
                            NotificationManager.IMPORTANCE_LOW
                        )
                        ch.description = "Счётчик непрочитанных сообщений во всех комнатах"
                        ch.setShowBadge(true)
                        ch.enableLights(false)
                        ch.enableVibration(false)
                        ch.setSound(null, null)
                        nm.createNotificationChannel(ch)
                    }

                    if (count <= 0) {
                        nm.cancel(notifId)
                    } else {
                        val openIntent = Intent(activity, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }
                        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        val pi = PendingIntent.getActivity(activity, notifId, openIntent, pendingFlags)

                        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Notification.Builder(activity, channelId).setBadgeIconType(Notification.BADGE_ICON_SMALL)
                        } else {
                            @Suppress("DEPRECATION")
                            Notification.Builder(activity)
                        }

                        val text = when {
                            count == 1 -> "1 непрочитанное сообщение"
                            count in 2..4 -> "$count непрочитанных сообщения"
                            else -> "$count непрочитанных сообщений"
                        }

                        val notif = builder
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("VNEU")
                            .setContentText(text)
                            .setContentIntent(pi)
                            .setAutoCancel(false)
                            .setShowWhen(false)
                            .setOnlyAlertOnce(true)
                            .setLocalOnly(true)
                            .setNumber(count)
                            .setPriority(Notification.PRIORITY_LOW)
                            .build()

                        nm.notify(notifId, notif)
                    }
                }
                result.success(null)
            }

            "requestAndroidNotificationPermission" -> {
                val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                activity.ensureNotificationChannel(nm)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val granted = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
                    if (!granted) {
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            activity.permissionRequestCode
                        )
                    }
                }
                result.success(true)
            }

            "showLocalNotification" -> {
                val title = call.argument<String>("title") ?: "VNEU"
                val body = call.argument<String>("body") ?: "Новое сообщение"
                val rid = call.argument<String>("roomId") ?: ""
                val eid = call.argument<String>("messageId") ?: ""

                val canPostNotifications =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED

                if (canPostNotifications) {
                    val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    activity.ensureNotificationChannel(nm)

                    val launchIntent = Intent(activity, MainActivity::class.java).apply {
                        flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("roomId", rid)
                        putExtra("messageId", eid)
                    }
                    val pendingFlags =
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    val pi = PendingIntent.getActivity(
                        activity,
                        (if (eid.isBlank()) rid else eid).hashCode(),
                        launchIntent,
                        pendingFlags,
                    )

                    val builder =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Notification.Builder(activity, activity.messageChannelId)
                        } else {
                            @Suppress("DEPRECATION")
                            Notification.Builder(activity)
                        }

                    val notif = builder
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .setShowWhen(true)
                        .setNumber(1)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .build()

                    val notifId = if (eid.isBlank()) "${rid}_${System.currentTimeMillis()}" else eid
                    nm.notify(notifId.hashCode(), notif)
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
