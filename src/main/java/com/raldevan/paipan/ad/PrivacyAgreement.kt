/*
 * Keeps a one-way privacy consent flag in its own SharedPreferences file: isAccepted reports false
 * until setAccepted has stored true, and nothing here clears it.
 */
package com.raldevan.paipan.ad

import android.content.Context

/** 隐私协议同意状态（SharedPreferences 持久化）。 */
object PrivacyAgreement {
    private const val PREF_NAME = "raldevan.privacy"
    private const val KEY_ACCEPTED = "privacy_accepted"

    fun isAccepted(context: Context): Boolean =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACCEPTED, false)

    fun setAccepted(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ACCEPTED, true).apply()
    }
}
