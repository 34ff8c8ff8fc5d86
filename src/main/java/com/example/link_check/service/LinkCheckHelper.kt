/*
 * Checks a URL against a remote HTTP endpoint on a background thread and, depending on the JSON
 * verdict, posts one of two kinds of system notification. checkAndAlert sanitizes the input and
 * drops repeats of the same URL within a 30-second window using the shared lastChecked map. It
 * then POSTs the URL as a form field and reads status, found_in_db, score, reason and
 * matched_pattern from the reply. An optional callback may take over the verdict; otherwise
 * phishing goes to showPhishingAlert and high-scoring unknown domains go to showSuspiciousAlert.
 * Any failed request clears the URL from lastChecked so it can be checked again immediately.
 */
package com.example.link_check.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.link_check.MainActivity
import com.example.link_check.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Centralizirana logika:
 *  1. Provjeri URL na LinkCheck API-ju
 *  2. Ako je phishing → emituj nativni alarm (vibracija + ton)
 *  3. Ako je sumnjiv → emituj standardni alarm
 */
object LinkCheckHelper {

    private const val API_URL = "https://linkcheck.example/api.php"
    private const val API_KEY = "YOUR_API_KEY"
    private const val CHANNEL_PHISHING = "linkcheck_alerts"
    private const val CHANNEL_SUSPICIOUS = "linkcheck_suspicious"
    /**
     * Repeat calls for the same sanitized URL inside this many milliseconds are dropped; a check
     * at t=0 blocks one at t=29_999 but not one at t=30_000, since the test is strictly less than.
     */
    private const val DEDUPE_WINDOW_MS = 30_000L

    // mapa URL → vrijeme zadnje provjere (dedup)
    private val lastChecked = ConcurrentHashMap<String, Long>()

    /**
     * Ukloni nevidljive Unicode karaktere (zero-width itd.) i trim.
     */
    fun sanitize(text: String): String {
        // Zero-width characters, bidirectional embedding, override and isolate controls, and
        // U+FEFF are removed before trimming, so spaces exposed by the removal are trimmed as
        // well.
        return text
            .replace(Regex("[\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]"), "")
            .trim()
    }

    /** Ekstrahiraj normalizirani host iz URL-a (lowercase, bez www, bez path-a/porta). */
    fun hostOf(url: String): String {
        val clean = sanitize(url).lowercase()
        var host = clean
            .substringAfter("://")      // skini scheme
            .substringBefore("/")       // skini path
            .substringBefore("?")       // skini query
            .substringBefore("#")       // skini fragment
            .substringAfter("@")        // skini userinfo (anti-bypass)
            .substringBefore(":")       // skini port
        if (host.startsWith("www.")) host = host.substring(4)
        return host
    }

    /** Makni URL iz dedup mape. */
    fun forget(url: String) {
        // The key must be the sanitized form stored by checkAndAlert; once it is removed, the next
        // checkAndAlert for that URL runs without waiting out the window.
        lastChecked.remove(url)
    }

    /**
     * Asinkrono poziva API i ako je phishing, pokaže nativni alarm.
     */
    fun checkAndAlert(
        context: Context,
        rawUrl: String,
        onVerdict: ((Verdict) -> Boolean)? = null,  // ako true → pozivatelj je obradio, ne radi nativni alarm
    ) {
        // The dedup key, the request body and the notification all use this one sanitized string;
        // input made only of whitespace or invisible characters becomes empty and nothing is sent.
        val url = sanitize(rawUrl)
        if (url.isEmpty()) return

        // Dedup
        val now = System.currentTimeMillis()
        val last = lastChecked[url]
        if (last != null && (now - last) < DEDUPE_WINDOW_MS) {
            return
        }
        // The timestamp is stored before the request starts, so a second call made while the first
        // is still in flight is also dropped.
        lastChecked[url] = now

        // Network I/O is not allowed on Android's main thread, so the request runs on a new
        // thread, and results reach the caller only through onVerdict or notifications.
        Thread {
            try {
                // The system property linkcheck.api_url, when set, replaces the built-in endpoint.
                val conn = URL(System.getProperty("linkcheck.api_url") ?: API_URL).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("X-API-Key", API_KEY)
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.doOutput = true
                // A connect or read timeout throws, which the outer catch handles by clearing the
                // dedup entry.
                conn.connectTimeout = 5000
                conn.readTimeout = 10000

                // The full sanitized URL, not just its host, is sent in the domain field,
                // form-encoded so that characters such as & or = cannot break the body.
                val body = "domain=${URLEncoder.encode(url, "UTF-8")}&source=auto"
                conn.outputStream.use { it.write(body.toByteArray()) }

                val code = conn.responseCode
                val responseText = if (code in 200..299) {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } else {
                    // errorStream can be null, hence the empty-string fallback.
                    conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                }

                // Non-2xx replies are not remembered, so the same URL can be retried right away.
                if (code !in 200..299) {
                    // makni iz dedup mape da se URL može ponovno provjeriti
                    lastChecked.remove(url)
                    return@Thread
                }

                // Malformed JSON throws and is handled by the outer catch; missing fields take
                // their defaults, so an empty object gives status "" and posts nothing.
                val json = JSONObject(responseText)
                val status = json.optString("status", "")
                val foundInDb = json.optBoolean("found_in_db", false)
                val score = json.optInt("score", 0)
                val reason = json.optString("reason", "")
                val matchedPattern = json.optString("matched_pattern", "")

                if (onVerdict != null) {
                    // A non-empty final_domain from the server is preferred; otherwise the locally
                    // computed hostOf value is used.
                    val finalDomain = json.optString("final_domain", "").ifEmpty { hostOf(url) }
                    val verdict = Verdict(
                        rawUrl = url,
                        finalDomain = finalDomain,
                        status = status,
                        foundInDb = foundInDb,
                        score = score,
                        reason = reason,
                        matchedPattern = matchedPattern,
                    )
                    // A callback that throws counts as not handled, so the built-in notification
                    // still appears; only a true return suppresses it.
                    val handled = try { onVerdict(verdict) } catch (e: Exception) { false }
                    if (handled) return@Thread
                }

                // The branches are tried in order: phishing found in the database, then other
                // phishing, then unknown with a score of at least 30. Any other status, or unknown
                // with a score of 29, posts nothing.
                if (status == "phishing" && foundInDb) {
                    showPhishingAlert(
                        context = context,
                        url = url,
                        title = "🚨 POZNATI PHISHING!",
                        body = reason.ifEmpty { "Ova domena je u našoj bazi phishing napada. NE otvarajte!" },
                        isHighPriority = true
                    )
                } else if (status == "phishing") {
                    // The body prefers matched_pattern, then reason, then a fixed text.
                    showPhishingAlert(
                        context = context,
                        url = url,
                        title = "🚨 OPASNO - PHISHING!",
                        body = matchedPattern.ifEmpty { reason }
                            .ifEmpty { "Ova domena imitira legitimnu instituciju!" },
                        isHighPriority = true
                    )
                } else if (status == "unknown" && score >= 30) {
                    // For example, score 30 with an empty reason produces a body ending in
                    // "(score: 30)".
                    showSuspiciousAlert(
                        context = context,
                        url = url,
                        reason = reason.ifEmpty { "Domena ima sumnjive karakteristike (score: $score)" },
                        score = score
                    )
                }

            } catch (e: Exception) {
                // makni iz dedup mape da se URL može ponovno provjeriti
                lastChecked.remove(url)
            }
        }.start()
    }

    /**
     * Builds and posts a high-priority notification that opens MainActivity with the URL and a
     * from_notification flag when tapped.
     */
    private fun showPhishingAlert(
        context: Context,
        url: String,
        title: String,
        body: String,
        isHighPriority: Boolean,
    ) {
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // In Android vibration patterns the first value is the delay before starting: here three
        // 400 ms pulses separated by 200 ms pauses.
        val vibration = longArrayOf(0, 400, 200, 400, 200, 400)

        // From API 26 the channel governs sound and vibration. Calling createNotificationChannel
        // again with an existing id does not change that channel's importance, sound or vibration,
        // so later edits here reach only new installs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_PHISHING,
                "Upozorenja o phishingu",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Upozorenja kad Ribica otkrije phishing"
                enableVibration(true)
                vibrationPattern = vibration
                setSound(
                    soundUri,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ch)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_url", url)
            putExtra("from_notification", true)
        }
        // url.hashCode() as the request code keeps one pending intent per URL, and
        // FLAG_UPDATE_CURRENT refreshes its extras. FLAG_IMMUTABLE is required when targeting API
        // 31 and above.
        val pendingIntent = PendingIntent.getActivity(
            context, url.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_PHISHING)
            .setSmallIcon(R.drawable.ic_stat_ribica)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$body\n\n$url"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setVibrate(vibration)
            .setContentIntent(pendingIntent)

        // Before notification channels existed, sound and vibration had to be set on each
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(soundUri)
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        }

        try {
            // The notification id is the URL hash, so a later alert for the same URL, including a
            // suspicious one, replaces the earlier notification.
            NotificationManagerCompat.from(context).notify(url.hashCode(), builder.build())
        } catch (e: SecurityException) {
            // Without the permission to post notifications the alert is dropped.
        }
    }

    /**
     * Follows the same steps as showPhishingAlert on a default-importance channel with no custom
     * sound or vibration, adding the score to the expanded text.
     */
    private fun showSuspiciousAlert(context: Context, url: String, reason: String, score: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_SUSPICIOUS,
                "Sumnjive domene",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Obavijesti o sumnjivim domenama" }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ch)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_url", url)
            putExtra("from_notification", true)
        }
        val pendingIntent = PendingIntent.getActivity(
            context, url.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_SUSPICIOUS)
            .setSmallIcon(R.drawable.ic_stat_ribica)
            .setContentTitle("⚠️ Sumnjiva domena")
            .setContentText(reason)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$reason\n\n$url\n\nScore: $score/100"))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        try {
            NotificationManagerCompat.from(context).notify(url.hashCode(), builder.build())
        } catch (e: SecurityException) {
            // Without the permission to post notifications the alert is dropped.
        }
    }
}
