/*
 * Keeps two layers of RUM settings in one private SharedPreferences file: remote values, written
 * together by writeRemote, and optional override values, written by writeOverride and removed by
 * clearOverride. read returns both layers in one Stored snapshot and fills in defaults where keys
 * are missing; callers decide how the layers combine. Writes use apply, so they are saved to disk
 * in the background, while a later read in the same process sees the new values at once.
 */
package com.calvono.pixverse.rum

import android.content.Context

/**
 * Persists effective RUM config under a single SharedPreferences file. Two layers:
 * - `remote_*`: written from the Dart layer via the RUM MethodChannel.
 * - `override_*`: debug override values, set through the same channel.
 */
class RumConfigStore(context: Context) {

    /**
     * hasRemote is its own stored flag, so when nothing was ever written, remoteEnabled and
     * remoteSampleRate still come back as the defaults true and 100.
     */
    data class Stored(
        val remoteEnabled: Boolean,
        val remoteSampleRate: Int,
        val hasRemote: Boolean,
        val remoteEnvironment: String,
        val remoteDeviceId: String,
        val overrideEnabled: Boolean?,
        val overrideSampleRate: Int?,
    ) {
        /** True when any debug override value is stored. */
        val hasOverride: Boolean get() = overrideEnabled != null || overrideSampleRate != null
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun read(): Stored {
        // Overrides are stored as ints so that OVERRIDE_UNSET can mean "no override". Stored 1
        // becomes true and 0 becomes false; -1, a missing key or any other value becomes null. A
        // sample rate of -1 fails the 0..100 check and also becomes null.
        val storedOverrideEnabled = prefs.getInt(KEY_OVERRIDE_ENABLED, OVERRIDE_UNSET)
        val storedOverrideSampleRate = prefs.getInt(KEY_OVERRIDE_SAMPLE_RATE, OVERRIDE_UNSET)
        return Stored(
            remoteEnabled = prefs.getBoolean(KEY_REMOTE_ENABLED, DEFAULT_ENABLED),
            remoteSampleRate = prefs.getInt(KEY_REMOTE_SAMPLE_RATE, DEFAULT_SAMPLE_RATE),
            hasRemote = prefs.getBoolean(KEY_REMOTE_HAS_VALUE, false),
            remoteEnvironment = prefs.getString(KEY_REMOTE_ENVIRONMENT, "") ?: "",
            remoteDeviceId = prefs.getString(KEY_REMOTE_DEVICE_ID, "") ?: "",
            overrideEnabled = when (storedOverrideEnabled) {
                OVERRIDE_ON -> true
                OVERRIDE_OFF -> false
                else -> null
            },
            overrideSampleRate = storedOverrideSampleRate.takeIf { it in 0..100 },
        )
    }

    fun writeRemote(
        enabled: Boolean,
        sampleRate: Int,
        hasRemote: Boolean,
        environment: String,
        deviceId: String,
    ) {
        // The sample rate is clamped, so 150 is stored as 100 and -5 as 0. All five keys go
        // through one editor and are committed together.
        prefs.edit()
            .putBoolean(KEY_REMOTE_ENABLED, enabled)
            .putInt(KEY_REMOTE_SAMPLE_RATE, sampleRate.coerceIn(0, 100))
            .putBoolean(KEY_REMOTE_HAS_VALUE, hasRemote)
            .putString(KEY_REMOTE_ENVIRONMENT, environment)
            .putString(KEY_REMOTE_DEVICE_ID, deviceId)
            .apply()
    }

    /**
     * A null argument writes OVERRIDE_UNSET instead of removing the key, and read treats that the
     * same as a missing key. So writeOverride(null, 50) keeps only a sample-rate override, and
     * hasOverride stays true.
     */
    fun writeOverride(enabled: Boolean?, sampleRate: Int?) {
        prefs.edit()
            .putInt(
                KEY_OVERRIDE_ENABLED,
                when (enabled) {
                    true -> OVERRIDE_ON
                    false -> OVERRIDE_OFF
                    null -> OVERRIDE_UNSET
                },
            )
            .putInt(KEY_OVERRIDE_SAMPLE_RATE, sampleRate?.coerceIn(0, 100) ?: OVERRIDE_UNSET)
            .apply()
    }

    /**
     * After both keys are removed, read returns null for both override fields, so hasOverride is
     * false; the remote keys are left as they are.
     */
    fun clearOverride() {
        prefs.edit()
            .remove(KEY_OVERRIDE_ENABLED)
            .remove(KEY_OVERRIDE_SAMPLE_RATE)
            .apply()
    }

    companion object {
        const val PREFS_NAME = "pixverse_rum_config"

        const val KEY_REMOTE_ENABLED = "remote_enabled"
        const val KEY_REMOTE_SAMPLE_RATE = "remote_sample_rate"
        const val KEY_REMOTE_HAS_VALUE = "remote_has_value"
        const val KEY_REMOTE_ENVIRONMENT = "remote_environment"
        const val KEY_REMOTE_DEVICE_ID = "remote_device_id"
        const val KEY_OVERRIDE_ENABLED = "override_enabled"
        const val KEY_OVERRIDE_SAMPLE_RATE = "override_sample_rate"

        const val DEFAULT_ENABLED = true
        const val DEFAULT_SAMPLE_RATE = 100

        /**
         * read and writeOverride both use this encoding. Because -1 lies outside 0..100, the same
         * sentinel also marks an unset sample rate.
         */
        const val OVERRIDE_UNSET = -1
        const val OVERRIDE_ON = 1
        const val OVERRIDE_OFF = 0
    }
}
