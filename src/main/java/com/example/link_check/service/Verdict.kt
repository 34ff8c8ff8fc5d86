package com.example.link_check.service

/** Vrste presude, po istim pravilima kao nativni alarmi u LinkCheckHelper-u. */
enum class VerdictKind { KNOWN_PHISHING, PHISHING, SUSPICIOUS, NONE }

/** Odgovor LinkCheck API-ja za jedan URL. */
data class Verdict(
    val rawUrl: String,
    val finalDomain: String,
    val status: String,
    val foundInDb: Boolean,
    val score: Int,
    val reason: String,
    val matchedPattern: String,
) {
    val kind: VerdictKind
        get() = when {
            status == "phishing" && foundInDb -> VerdictKind.KNOWN_PHISHING
            status == "phishing" -> VerdictKind.PHISHING
            status == "unknown" && score >= 30 -> VerdictKind.SUSPICIOUS
            else -> VerdictKind.NONE
        }
}
