/*
 * Watches notifications posted by a fixed set of messaging app packages and takes the first
 * URL-like match from the notification text, or from the title if there is no text. Each match
 * goes to LinkCheckHelper.checkAndAlert and, when methodChannel is non-null, is also sent to
 * Flutter together with the full text. Notifications from other packages, or with no text or no
 * match, are ignored.
 */
package com.example.link_check.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.util.regex.Pattern

class LinkCheckNotificationService : NotificationListenerService() {

    companion object {
        /**
         * Shared through the companion object; while it is null, the safe calls below send no
         * events to Flutter.
         */
        var methodChannel: MethodChannel? = null
        var lastUrl: String? = null
    }

    // Regex za URL
    private val urlPattern = Pattern.compile(
        "(https?://|www\\.)[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,}(/\\S*)?",
        Pattern.CASE_INSENSITIVE
    )

    // Pakete koje pratimo (messaging aplikacije)
    private val trackedPackages = listOf(
        "com.whatsapp",
        "com.google.android.apps.messaging",
        "com.facebook.orca",        // Messenger
        "com.instagram.android",
        "com.viber.voip",
        "org.telegram.messenger",
        "com.google.android.gm",    // Gmail
    )

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        val pkg = sbn?.packageName ?: return

        // Filtriraj samo messaging aplikacije
        if (trackedPackages.none { pkg == it }) return

        try {
            val notification = sbn.notification
            val extras = notification.extras

            // Pokušaj dohvatiti tekst iz notifikacije
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
                ?: extras.getString(Notification.EXTRA_TEXT)
                ?: extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
                ?: return

            Log.d("LinkCheck", "📩 Tekst iz notifikacije ($pkg), duljina: ${text.length}")

            // Pronađi URL u tekstu
            val matcher = urlPattern.matcher(text)
            // Only the first match is checked; any later URLs in the same text are ignored.
            if (matcher.find()) {
                val url = matcher.group(0) ?: return
                if (url.isNotEmpty()) {
                    Log.d("LinkCheck", "🔗 URL iz notifikacije: $url")
                    lastUrl = url

                    // Provjeri URL i pokaži sistemsku notifikaciju ako je opasan
                    LinkCheckHelper.checkAndAlert(applicationContext, url)

                    // Pošalji event u Flutter
                    methodChannel?.invokeMethod("onNotificationReceived", text)
                    methodChannel?.invokeMethod("onLinkDetected", url)
                }
            } else {
                Log.d("LinkCheck", "⚠️ Nema URL-a u notifikaciji")
            }

        } catch (e: Exception) {
            Log.e("LinkCheck", "❌ Greška u notifikaciji: ${e.message}")
            e.printStackTrace()
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
    }
}
