package com.example.link_check.service

import android.app.Notification
import android.app.NotificationManager
import com.example.link_check.AndroidSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkCheckHelperTest {
    private var api = AndroidSystem.startApi()
    private val context = AndroidSystem.context

    @After
    fun stopApi() = api.stop()

    private fun check(url: String, onVerdict: ((Verdict) -> Boolean)? = null) =
        AndroidSystem.deliver { LinkCheckHelper.checkAndAlert(context, url, onVerdict) }

    private fun alertFor(url: String): Notification? =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(url.hashCode())

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun eachVerdictGetsItsOwnAlertOrNone() {
        val imitating = "https://pbz-online-potvrda.com/"
        val suspicious = "https://nagrada-2024.xyz/"
        val safe = "https://www.example.com/o-nama"
        listOf(imitating, suspicious, safe).forEach { check(it) }

        assertEquals("🚨 OPASNO - PHISHING!", alertFor(imitating)!!.title())
        assertEquals("Imitira Privredna banka Zagreb (pbz.hr)", alertFor(imitating)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("linkcheck_suspicious", alertFor(suspicious)!!.channelId)
        assertEquals("⚠️ Sumnjiva domena", alertFor(suspicious)!!.title())
        assertNull(alertFor(safe))
    }

    @Test
    fun aRepeatWithinThirtySecondsSendsNoRequest() {
        check("https://example.org/ponovno")
        check("https://example.org/ponovno")
        assertEquals(1, api.requests())
    }

    @Test
    fun anErrorAnswerLeavesTheLinkToBeCheckedAgain() {
        api.stop()
        api = AndroidSystem.startApi(key = "drugi-kljuc")
        check("https://example.org/greska")
        check("https://example.org/greska")
        assertEquals(2, api.requests())
        assertTrue(AndroidSystem.postedNotifications().isEmpty())
    }

    @Test
    fun onVerdictThatHandlesTheVerdictStopsTheAlertOneThatThrowsDoesNot() {
        val handled = "https://hp-paket-dostava.top/obradjeno"
        val seen = mutableListOf<Verdict>()
        check(handled) { seen += it; true }
        assertEquals(VerdictKind.KNOWN_PHISHING, seen.single().kind)
        assertEquals("hp-paket-dostava.top", seen.single().finalDomain)
        assertNull(alertFor(handled))

        val failing = "https://hp-paket-dostava.top/greska"
        check(failing) { throw IllegalStateException("overlay") }
        assertEquals("🚨 POZNATI PHISHING!", alertFor(failing)!!.title())
    }

    @Test
    fun sanitizeAndHostOfIgnoreInvisibleCharactersUserinfoPortAndWww() {
        assertEquals("https://zaba.hr/", LinkCheckHelper.sanitize(" \u200Bhttps://za\u202Eba.hr/\uFEFF "))
        assertEquals("zaba.hr", LinkCheckHelper.hostOf("https://korisnik:lozinka@www.ZABA.hr:8443/prijava?x=1"))
        assertEquals("zaba.hr", LinkCheckHelper.hostOf("www.za\u200Dba.hr"))
    }
}
