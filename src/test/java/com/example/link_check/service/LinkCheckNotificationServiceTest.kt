package com.example.link_check.service

import android.app.Notification
import com.example.link_check.AndroidSystem
import com.example.link_check.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkCheckNotificationServiceTest {
    private val api = AndroidSystem.startApi()
    private val flutter = AndroidSystem.launch()
    private val service = AndroidSystem.notificationService()

    @After
    fun stopApi() = api.stop()

    @Test
    fun aMessageWithAPhishingLinkRaisesTheAlertThatOpensTheApp() {
        val url = "https://hp-paket-dostava.top/pracenje"
        val text = "Vaš paket čeka: $url"
        AndroidSystem.deliver { service.onNotificationPosted(AndroidSystem.notification("com.whatsapp", text)) }

        val alert = AndroidSystem.postedNotifications().single()
        assertEquals("linkcheck_alerts", alert.channelId)
        assertEquals("🚨 POZNATI PHISHING!", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val opened = shadowOf(alert.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(url, opened.getStringExtra("notification_url"))
        assertEquals(listOf("onNotificationReceived" to text, "onLinkDetected" to url),
            flutter.messages.map { it.method to it.arguments })

        // Telegram is tracked under its real package.
        AndroidSystem.deliver {
            service.onNotificationPosted(AndroidSystem.notification("org.telegram.messenger",
                "https://hp-paket-dostava.top/telegram"))
        }
        assertEquals(2, AndroidSystem.postedNotifications().size)
    }

    @Test
    fun anUntrackedAppOrAMessageWithoutALinkIsLeftAlone() {
        AndroidSystem.deliver {
            service.onNotificationPosted(AndroidSystem.notification("com.example.game", "https://hp-paket-dostava.top/igra"))
            service.onNotificationPosted(AndroidSystem.notification("com.whatsapp", "Vidimo se sutra u 10"))
        }
        assertTrue(AndroidSystem.postedNotifications().isEmpty())
        assertTrue(flutter.messages.isEmpty())
        assertEquals(0, api.requests())
    }
}
