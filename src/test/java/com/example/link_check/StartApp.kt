package com.example.link_check

import android.app.Notification
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (not a test): launches MainActivity, binds both services, then delivers each line
 * of the file given by -Devents and prints what the app produced for it. Lines:
 *   notification <package> <text>
 *   screen <package> <address bar text>
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val flutter = AndroidSystem.launch()
        val notifications = AndroidSystem.notificationService()
        val accessibility = AndroidSystem.accessibilityService()
        for (line in File(System.getProperty("events")).readLines().filter { it.isNotBlank() }) {
            val (kind, pkg, text) = line.trim().split(Regex("\\s+"), limit = 3)
            val messagesBefore = flutter.messages.size
            val notificationsBefore = AndroidSystem.postedNotifications().size
            val windowsBefore = AndroidSystem.overlayWindows(accessibility).toList()
            AndroidSystem.deliver {
                when (kind) {
                    "notification" -> notifications.onNotificationPosted(AndroidSystem.notification(pkg, text))
                    "screen" -> accessibility.onAccessibilityEvent(
                        AndroidSystem.windowEvent(accessibility, pkg, AndroidSystem.addressBar(pkg, text)))
                    else -> error("unknown event: $line")
                }
            }
            println("> $line")
            flutter.messages.drop(messagesBefore).forEach { println("  Flutter: ${it.method}(${it.arguments})") }
            AndroidSystem.postedNotifications().drop(notificationsBefore).forEach {
                println("  notification [${it.channelId}] ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                    "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            AndroidSystem.overlayWindows(accessibility).filter { it !in windowsBefore }.forEach {
                println("  overlay: ${AndroidSystem.texts(it).joinToString(" | ")}")
            }
        }
    }
}
