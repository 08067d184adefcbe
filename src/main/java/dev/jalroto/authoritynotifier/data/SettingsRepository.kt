/*
 * Stores AppSettings in a Preferences DataStore named "settings" and exposes them as a flow. Reads
 * go through fromPrefs, which fills any missing key from a default AppSettings. update reads the
 * stored values, applies the caller's transform and writes every field back inside one edit. Keys
 * is the only mapping between AppSettings fields and stored key names, so fromPrefs, write and
 * Keys must change together.
 */
package dev.jalroto.authoritynotifier.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one shared DataStore for this name, so every repository instance reads and
 * writes the same file.
 */
internal val Context.dataStore by preferencesDataStore(name = "settings")

/** Настройки в DataStore. */
class SettingsRepository(context: Context) {
    private val store = context.applicationContext.dataStore

    val settings: Flow<AppSettings> = store.data.map { it.fromPrefs() }

    suspend fun update(transform: (AppSettings) -> AppSettings) {
        // The transform runs on the values read inside the edit, so concurrent updates are applied
        // one after another rather than reading stale values.
        store.edit { prefs -> prefs.write(transform(prefs.fromPrefs())) }
    }

    private fun Preferences.fromPrefs(): AppSettings {
        // Defaults are taken field by field, so a store missing only some keys still yields a full
        // object; an empty store gives exactly AppSettings().
        val d = AppSettings()
        return AppSettings(
            baseUrl = this[Keys.BASE_URL] ?: d.baseUrl,
            getVotePath = this[Keys.GET_VOTE_PATH] ?: d.getVotePath,
            setVotePath = this[Keys.SET_VOTE_PATH] ?: d.setVotePath,
            refreshSeconds = this[Keys.REFRESH_SECONDS] ?: d.refreshSeconds,
            threshold = this[Keys.THRESHOLD] ?: d.threshold,
            // Неизвестное имя молча сбрасывается на дефолт.
            alertMode = this[Keys.ALERT_MODE]
                ?.let { name -> AlertMode.entries.firstOrNull { it.name == name } }
                ?: d.alertMode,
            alarmMaxSeconds = this[Keys.ALARM_MAX_SECONDS] ?: d.alarmMaxSeconds,
            backgroundMonitoring = this[Keys.BACKGROUND_MONITORING] ?: d.backgroundMonitoring,
        )
    }

    // Writes all eight fields, so after any update the store holds every key, even when only one
    // value changed.
    private fun MutablePreferences.write(s: AppSettings) {
        this[Keys.BASE_URL] = s.baseUrl
        this[Keys.GET_VOTE_PATH] = s.getVotePath
        this[Keys.SET_VOTE_PATH] = s.setVotePath
        this[Keys.REFRESH_SECONDS] = s.refreshSeconds
        this[Keys.THRESHOLD] = s.threshold
        // Saved by enum name, so renaming an AlertMode entry makes fromPrefs fall back to the
        // default for already saved values.
        this[Keys.ALERT_MODE] = s.alertMode.name
        this[Keys.ALARM_MAX_SECONDS] = s.alarmMaxSeconds
        this[Keys.BACKGROUND_MONITORING] = s.backgroundMonitoring
    }

    // These key names identify the stored values; renaming one leaves the old value unread and
    // that field falls back to its default.
    private object Keys {
        val BASE_URL = stringPreferencesKey("base_url")
        val GET_VOTE_PATH = stringPreferencesKey("get_vote_path")
        val SET_VOTE_PATH = stringPreferencesKey("set_vote_path")
        val REFRESH_SECONDS = intPreferencesKey("refresh_seconds")
        val THRESHOLD = intPreferencesKey("threshold")
        val ALERT_MODE = stringPreferencesKey("alert_mode")
        val ALARM_MAX_SECONDS = intPreferencesKey("alarm_max_seconds")
        val BACKGROUND_MONITORING = booleanPreferencesKey("background_monitoring")
    }
}
