/*
 * Keeps the login session in a preferences DataStore named "auth" and exposes it as a flow that
 * yields null for a missing or expired token. save writes every field, while updateRole and clear
 * first compare the stored token, so they do nothing if another session has replaced it.
 */
package dev.jalroto.authoritynotifier.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate gives every AuthStore in the process the same DataStore for this file.
 */
internal val Context.authStore by preferencesDataStore(name = "auth")

/** Persists and exposes the current [Session]. */
class AuthStore(context: Context) {

    private val store = context.applicationContext.authStore

    /** The active session, or null if logged out or its token has expired. */
    val session: Flow<Session?> = store.data.map { p ->
        val token = p[Keys.TOKEN] ?: return@map null
        // Expiry is stored in seconds and scaled to milliseconds, so 1700000000 means
        // 1700000000000 ms. A missing expiry becomes 0, which counts as expired.
        val expiresAt = p[Keys.EXPIRES_AT] ?: 0L
        // This check only runs when the stored data emits or is read again. A session that passes
        // its expiry while stored is not turned into null by itself.
        if (expiresAt * 1000 <= System.currentTimeMillis()) return@map null
        // Missing role keys fall back to "user", weight 1.0 and non-admin.
        Session(
            token = token,
            username = p[Keys.USERNAME].orEmpty(),
            expiresAt = expiresAt,
            role = Role(
                name = p[Keys.ROLE_NAME] ?: "user",
                voteWeight = p[Keys.ROLE_WEIGHT] ?: 1.0,
                isAdmin = p[Keys.ROLE_ADMIN] ?: false,
            ),
        )
    }

    // Takes a single snapshot and applies the same expiry rule as the flow.
    suspend fun current(): Session? = session.first()

    suspend fun save(session: Session) {
        store.edit {
            it[Keys.TOKEN] = session.token
            it[Keys.USERNAME] = session.username
            it[Keys.EXPIRES_AT] = session.expiresAt
            writeRole(it, session.role)
        }
    }

    /**
     * Refreshes just the role of the active session. No-op if [token] isn't the session in
     * storage. Only touches the role keys, leaving username/expiry untouched.
     */
    suspend fun updateRole(token: String, role: Role) {
        store.edit { p ->
            if (p[Keys.TOKEN] != token) return@edit
            writeRole(p, role)
        }
    }

    private fun writeRole(p: MutablePreferences, role: Role) {
        p[Keys.ROLE_NAME] = role.name
        p[Keys.ROLE_WEIGHT] = role.voteWeight
        p[Keys.ROLE_ADMIN] = role.isAdmin
    }

    /**
     * Clears the session. With [onlyToken], only clears if that's still the active token.
     */
    suspend fun clear(onlyToken: String? = null) {
        store.edit { p ->
            if (onlyToken != null && p[Keys.TOKEN] != onlyToken) return@edit
            p.remove(Keys.TOKEN)
            p.remove(Keys.USERNAME)
            p.remove(Keys.EXPIRES_AT)
            p.remove(Keys.ROLE_NAME)
            p.remove(Keys.ROLE_WEIGHT)
            p.remove(Keys.ROLE_ADMIN)
        }
    }

    // These key names are what is persisted. Renaming one orphans data already on disk.
    private object Keys {
        val TOKEN = stringPreferencesKey("token")
        val USERNAME = stringPreferencesKey("username")
        val EXPIRES_AT = longPreferencesKey("expires_at")
        val ROLE_NAME = stringPreferencesKey("role_name")
        val ROLE_WEIGHT = doublePreferencesKey("role_weight")
        val ROLE_ADMIN = booleanPreferencesKey("role_admin")
    }
}
