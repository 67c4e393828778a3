/*
 * Robolectric tests of the notifications channel through MainActivity. Both channels answer
 * unknown methods with notImplemented. The unread counter uses Russian plural forms and is
 * cancelled at zero. Nothing is posted without the POST_NOTIFICATIONS grant, and permission is
 * requested only when it is missing. A message notification carries a tap intent that sends
 * openRoom to Dart, for a running activity or a newly launched one.
 */
package com.cheremisinn.vneu

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.cheremisinn.vneu.MainActivity.Companion.ENCODER_CHANNEL
import com.cheremisinn.vneu.MainActivity.Companion.NOTIFICATIONS_CHANNEL as N
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun grant() = shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    /**
     * Title, then text, with null where an extra is missing.
     */
    private fun Notification.texts() = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { extras.getCharSequence(it)?.toString() }
    /**
     * Each call the app sent to Dart, in order, as channel paired with method and arguments.
     */
    private fun MainActivity.opened() = messenger().invoked.map { it.first to listOf(it.second.method, it.second.arguments) }

    @Test
    fun startsWithBothChannelsAnswering() {
        val a = launch().get()
        assertEquals("notImplemented", a.dart(N, "unknown"))
        assertEquals("notImplemented", a.dart(ENCODER_CHANNEL, "unknown"))
    }

    @Test
    fun unreadCounterShowsPluralFormsAndCancelsAtZero() {
        grant()
        val a = launch().get()
        // 1, 3 and 5 pick the three Russian plural forms, singular, few and many.
        for ((count, text) in listOf(1 to "1 непрочитанное сообщение", 3 to "3 непрочитанных сообщения", 5 to "5 непрочитанных сообщений")) {
            assertNull(a.dart(N, "setBadgeCount", mapOf("count" to count)))
            val n = shadowOf(nm).getNotification(a.notificationId)
            assertEquals(listOf("VNEU", text), n.texts())
            assertEquals(listOf(count, a.channelId), listOf(n.number, n.channelId))
        }
        val counter = nm.getNotificationChannel(a.channelId)
        // The counter channel is quiet at low importance but may show a launcher badge.
        assertEquals(listOf(NotificationManager.IMPORTANCE_LOW, true), listOf(counter.importance, counter.canShowBadge()))
        a.dart(N, "setBadgeCount", mapOf("count" to 0))
        // A count of 0 cancels the counter, leaving no notification.
        assertEquals(0, shadowOf(nm).size())
    }

    @Test
    fun nothingIsPostedWithoutTheGrant() {
        val a = launch().get()
        assertNull(a.dart(N, "setBadgeCount", mapOf("count" to 2)))
        assertNull(a.dart(N, "showLocalNotification", mapOf("roomId" to "r")))
        assertEquals(0, shadowOf(nm).size())
    }

    @Test
    fun permissionIsAskedOnlyWithoutTheGrant() {
        val a = launch().get()
        // The call answers true even when it has to ask, and the high-importance message channel
        // exists afterwards.
        assertEquals(true, a.dart(N, "requestAndroidNotificationPermission"))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(a.messageChannelId).importance)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(a.permissionRequestCode, asked.requestCode)
        assertEquals(listOf(POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        grant()
        val b = launch().get()
        assertEquals(true, b.dart(N, "requestAndroidNotificationPermission"))
        assertNull(shadowOf(b).lastRequestedPermission)
    }

    @Test
    fun messageNotificationOpensItsRoomWhenTapped() {
        grant()
        val running = launch()
        val a = running.get()
        val args = mapOf("title" to "Анна", "body" to "Привет", "roomId" to "!r", "messageId" to "\$m")
        assertNull(a.dart(N, "showLocalNotification", args))
        // The notification id is the messageId's hashCode, so each message has its own
        // notification and the same messageId replaces the earlier one.
        val n = shadowOf(nm).getNotification("\$m".hashCode())
        assertEquals(listOf("Анна", "Привет"), n.texts())
        assertEquals(a.messageChannelId, n.channelId)
        // Posting alone sends nothing to Dart.
        assertEquals(listOf<Any>(), a.opened())

        val tap = shadowOf(n.contentIntent).savedIntent
        val openRoom = listOf(N to listOf("openRoom", mapOf("roomId" to "!r", "messageId" to "\$m")))
        // The saved tap intent is delivered twice: to the running activity through onNewIntent,
        // and as the launch intent of a new activity. Both give the same openRoom call.
        running.newIntent(tap)
        assertEquals(openRoom, a.opened())
        assertEquals(openRoom, launch(tap).get().opened())
    }

    @Test
    fun messageNotificationHasDefaultTitleAndBody() {
        grant()
        launch().get().dart(N, "showLocalNotification", mapOf("roomId" to "!r"))
        assertEquals(listOf("VNEU", "Новое сообщение"), shadowOf(nm).allNotifications.single().texts())
    }
}
