package com.example.link_check.service

import android.util.Log

internal object Dbg {
    // Set to true only when you need temporary diagnostics.
    // Tree dumps can expose on-screen content and are logged only when enabled.
    const val ENABLED = false
    const val TAG = "LinkCheck"
    /**
     * Inline lambdas mean the message string is never built while ENABLED is false.
     */
    inline fun d(msg: () -> String) { if (ENABLED) Log.d(TAG, msg()) }
    inline fun e(msg: () -> String) { if (ENABLED) Log.e(TAG, msg()) }
}
