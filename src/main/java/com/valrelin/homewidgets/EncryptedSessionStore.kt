package com.valrelin.homewidgets

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.valrelin.homewidgets.session.SessionStore

/**
 * [SessionStore] backed by **EncryptedSharedPreferences**.
 *
 * The credential blob lives under a single key in `home_widgets_device_session` and is AES-256-GCM
 * encrypted with a Keystore-backed master key, so it never reaches plaintext at rest.
 */
class EncryptedSessionStore(context: Context) : SessionStore {

    private val prefs: SharedPreferences = run {
        val appContext = context.applicationContext
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            appContext,
            "home_widgets_device_session",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun readCredentials(): String? = prefs.getString(KEY, null)

    override fun writeCredentials(json: String) {
        prefs.edit().putString(KEY, json).apply()
    }

    override fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "device_credentials"
    }
}
