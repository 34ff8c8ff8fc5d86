package com.example.link_check.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Prozor s presudom preko ekrana (TYPE_ACCESSIBILITY_OVERLAY, bez dodatnih dozvola).
 * Dozvoljene domene čuvaju se u SharedPreferences, pa vrijede i nakon ponovnog spajanja servisa.
 */
class VerdictOverlay(private val service: AccessibilityService) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val prefs = service.getSharedPreferences("linkcheck_overlay", Context.MODE_PRIVATE)
    private val windows = mutableListOf<View>()

    fun isAllowed(host: String): Boolean =
        prefs.getStringSet(KEY_ALLOWED, null)?.contains(host) == true

    /** Poziva se s radne niti helpera; prozor se dodaje na glavnoj niti. */
    fun show(verdict: Verdict) {
        mainHandler.post { addWindow(verdict) }
    }

    fun dismissAll() {
        windows.toList().forEach { remove(it) }
    }

    private fun addWindow(verdict: Verdict) {
        val title = when (verdict.kind) {
            VerdictKind.KNOWN_PHISHING -> "🚨 POZNATI PHISHING!"
            VerdictKind.PHISHING -> "🚨 OPASNO - PHISHING!"
            VerdictKind.SUSPICIOUS -> "⚠️ Sumnjiva domena"
            VerdictKind.NONE -> return
        }
        val reason = if (verdict.kind == VerdictKind.PHISHING) {
            verdict.matchedPattern.ifEmpty { verdict.reason }
        } else verdict.reason
        // Tamnocrvena za phishing, jantarna za sumnjive domene; tekst ostaje čitljiv na obje.
        val suspicious = verdict.kind == VerdictKind.SUSPICIOUS
        val textColor = if (suspicious) Color.BLACK else Color.WHITE

        val window = LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (suspicious) Color.rgb(255, 193, 7) else Color.rgb(183, 28, 28))
            setPadding(32, 32, 32, 32)
        }
        fun line(text: String, size: Float) = window.addView(TextView(service).apply {
            this.text = text
            textSize = size
            setTextColor(textColor)
        })
        line(title, 20f)
        line(verdict.finalDomain, 16f)
        if (reason.isNotEmpty()) line(reason, 14f)
        if (suspicious) line("Score: ${verdict.score}/100", 14f)

        val buttons = LinearLayout(service).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(service).apply {
            text = "Zatvori"
            setOnClickListener { remove(window) }
        })
        buttons.addView(Button(service).apply {
            text = "Dozvoli domenu"
            setOnClickListener {
                allow(LinkCheckHelper.hostOf(verdict.rawUrl))
                remove(window)
            }
        })
        window.addView(buttons)

        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP }
        windowManager.addView(window, params)
        windows += window
    }

    private fun allow(host: String) {
        val allowed = prefs.getStringSet(KEY_ALLOWED, null).orEmpty() + host
        prefs.edit().putStringSet(KEY_ALLOWED, allowed).apply()
    }

    private fun remove(window: View) {
        if (windows.remove(window)) windowManager.removeView(window)
    }

    private companion object {
        const val KEY_ALLOWED = "allowed_hosts"
    }
}
