/*
 * Keeps device settings in one private SharedPreferences file and creates defaults on first read.
 * The default device name is "Castin-" followed by a four-digit suffix hashed from the UDN, so a
 * first getDeviceName call can also create and store both the UDN and the suffix. Later reads
 * return the stored values.
 */
package com.fenvovel.castin.util

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.UUID

object SettingsStore {
    private const val PREFS = "castin_settings"
    private const val KEY_DEVICE_NAME = "device_name"
    private const val KEY_DEVICE_SUFFIX = "device_suffix"
    private const val KEY_AUTO_PLAY = "auto_play"
    private const val KEY_DARK_MODE = "dark_mode"
    private const val KEY_UDN = "udn"

    fun getDeviceName(context: Context): String {
        val prefs = prefs(context)
        val saved = prefs.getString(KEY_DEVICE_NAME, null)?.trim()
        // A stored name equal to plain "Castin" counts as unset and is replaced by the suffixed
        // default, which is then saved.
        if (!saved.isNullOrBlank() && saved != "Castin") {
            return saved
        }
        return defaultDeviceName(context).also {
            prefs.edit().putString(KEY_DEVICE_NAME, it).apply()
        }
    }

    fun setDeviceName(context: Context, value: String) {
        val normalized = value.trim()
        prefs(context).edit().putString(KEY_DEVICE_NAME, normalized.ifBlank { defaultDeviceName(context) }).apply()
    }

    fun isAutoPlayEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_PLAY, false)

    fun setAutoPlayEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_PLAY, enabled).apply()
    }

    fun isDarkMode(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DARK_MODE, false)

    fun setDarkMode(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DARK_MODE, enabled).apply()
    }

    fun getUdn(context: Context): String {
        val current = prefs(context).getString(KEY_UDN, null)
        // A stored value without the "uuid:" prefix is thrown away and a new random one is
        // generated.
        if (current != null && current.startsWith("uuid:")) return current
        val generated = "uuid:${UUID.randomUUID().toString().lowercase(Locale.ROOT)}"
        prefs(context).edit().putString(KEY_UDN, generated).apply()
        return generated
    }

    private fun defaultDeviceName(context: Context): String = "Castin-${stableSuffix(context)}"

    private fun stableSuffix(context: Context): String {
        val prefs = prefs(context)
        val existing = prefs.getString(KEY_DEVICE_SUFFIX, null)
        // The stored suffix is reused only if it is exactly four digits; otherwise it is
        // recomputed from the UDN, so the same UDN always gives the same suffix.
        if (existing != null && existing.matches(Regex("\\d{4}"))) return existing
        val generated = numericSuffix(getUdn(context))
        prefs.edit().putString(KEY_DEVICE_SUFFIX, generated).apply()
        return generated
    }

    // 32-bit FNV-1a hash of the source, reduced to four decimal digits
    private fun numericSuffix(source: String): String {
        // Masking after each multiply keeps the hash within 32 bits, and using Long keeps it
        // non-negative. The remainder modulo 10000 falls in 0–9999 and %04d pads it, so 42 becomes
        // "0042".
        var hash = 2_166_136_261L
        source.forEach { char ->
            hash = (hash xor char.code.toLong()) * 16_777_619L and 0xffff_ffffL
        }
        return String.format(Locale.US, "%04d", hash % 10_000)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
