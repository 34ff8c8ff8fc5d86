package com.example.link_check

import com.example.link_check.service.LinkCheckAccessibilityService
import com.example.link_check.service.LinkCheckNotificationService
import io.flutter.plugin.common.BinaryMessenger.Message
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val api = AndroidSystem.startApi()

    @After
    fun stopApi() = api.stop()

    @Test
    fun openingTheAppAttachesOneChannelToBothServices() {
        LinkCheckNotificationService.methodChannel = null
        LinkCheckAccessibilityService.methodChannel = null
        val flutter = AndroidSystem.launch()
        assertNotNull(LinkCheckNotificationService.methodChannel)
        assertSame(LinkCheckNotificationService.methodChannel, LinkCheckAccessibilityService.methodChannel)

        val service = AndroidSystem.accessibilityService()
        val url = "https://www.zaba.hr/gradjani"
        AndroidSystem.deliver {
            service.onAccessibilityEvent(AndroidSystem.windowEvent(service, "com.android.chrome",
                AndroidSystem.addressBar("com.android.chrome", url)))
        }
        assertEquals(listOf(Message("link_check", "onLinkDetected", url)), flutter.messages)
    }
}
