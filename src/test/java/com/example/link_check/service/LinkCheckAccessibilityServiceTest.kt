package com.example.link_check.service

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import com.example.link_check.AndroidSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkCheckAccessibilityServiceTest {
    private val api = AndroidSystem.startApi()
    private val flutter = AndroidSystem.launch()
    private val service = AndroidSystem.accessibilityService().apply { resetLastUrl() }
    private val detected = mutableListOf<String>()

    init {
        LinkCheckAccessibilityService.onUrlDetected = { detected += it }
    }

    @After
    fun tearDown() {
        LinkCheckAccessibilityService.onUrlDetected = null
        api.stop()
    }

    private fun visit(pkg: String, content: (String) -> AccessibilityNodeInfo) =
        AndroidSystem.deliver { service.onAccessibilityEvent(AndroidSystem.windowEvent(service, pkg, content(pkg))) }

    private fun addressBar(url: String): (String) -> AccessibilityNodeInfo =
        { pkg -> AndroidSystem.addressBar(pkg, url) }

    private fun windows() = AndroidSystem.overlayWindows(service)

    private fun View.button(label: String): Button =
        ArrayList<View>().also { findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.single() as Button

    @Test
    fun aPhishingLinkInTheAddressBarShowsItsVerdictOverTheScreen() {
        val url = "https://zaba-sigurnost.com/prijava"
        visit("com.android.chrome", addressBar(url))

        val texts = AndroidSystem.texts(windows().single())
        assertEquals(listOf("🚨 OPASNO - PHISHING!", "zaba-sigurnost.com"), texts.take(2))
        assertEquals(listOf(url), detected)
        assertEquals(listOf("onLinkDetected" to url), flutter.messages.map { it.method to it.arguments })
        assertTrue(AndroidSystem.postedNotifications().isEmpty())
    }

    @Test
    fun anAllowedDomainIsNoLongerChecked() {
        visit("com.android.chrome", addressBar("https://paypal-racun-potvrda.online/prijava"))
        windows().single().button("Dozvoli domenu").performClick()
        assertTrue(windows().isEmpty())

        val later = "https://www.paypal-racun-potvrda.online/placanje"
        visit("com.android.chrome", addressBar(later))
        assertEquals(1, api.requests())
        assertTrue(windows().isEmpty())
        assertEquals("onLinkDetected" to later, flutter.messages.last().let { it.method to it.arguments })
    }

    @Test
    fun aRepeatedLinkCountsAgainOnlyAfterReset() {
        val url = "https://www.example.com/"
        visit("com.android.chrome", addressBar(url))
        visit("com.android.chrome", addressBar(url))
        assertEquals(listOf(url), detected)
        service.resetLastUrl()
        visit("com.android.chrome", addressBar(url))
        assertEquals(listOf(url, url), detected)
    }

    @Test
    fun aLinkInAWebViewIsCheckedWhenThereIsNoAddressBar() {
        visit("com.facebook.katana") { pkg ->
            AndroidSystem.node(pkg, "android.webkit.WebView", contentDescription = "https://hp-paket-dostava.top/pracenje")
        }
        assertEquals(listOf("hp-paket-dostava.top"), detected)
        assertEquals(listOf("🚨 POZNATI PHISHING!", "hp-paket-dostava.top"), AndroidSystem.texts(windows().single()).take(2))
    }

    @Test
    fun anEmptyListedContainerDoesNotHideTheAddressBarInsideIt() {
        val url = "https://hp-paket-dostava.top/kontejner"
        visit("com.facebook.katana") { pkg ->
            AndroidSystem.node(pkg, "android.widget.FrameLayout", "$pkg:id/browser_chrome_custom_tabs")
                .also { shadowOf(it).addChild(AndroidSystem.addressBar(pkg, url)) }
        }
        assertEquals(listOf(url), detected)
        assertEquals(1, windows().size)
    }

    @Test
    fun destroyingTheServiceRemovesItsWindows() {
        visit("com.android.chrome", addressBar("https://porezna-povrat-novca.click/"))
        assertEquals(1, windows().size)
        service.onDestroy()
        assertTrue(windows().isEmpty())
    }
}
