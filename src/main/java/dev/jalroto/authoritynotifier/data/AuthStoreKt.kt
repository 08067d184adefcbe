package dev.jalroto.authoritynotifier.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one shared DataStore per process for the "auth" file.
 */
internal val Context.authStore by preferencesDataStore(name = "auth")
