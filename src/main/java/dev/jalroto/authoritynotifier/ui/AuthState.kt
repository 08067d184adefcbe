/*
 * Sign-in status: still loading, signed out, or signed in with the active session.
 */
package dev.jalroto.authoritynotifier.ui

import dev.jalroto.authoritynotifier.data.Session

sealed interface AuthState {
    data object Loading : AuthState
    data object SignedOut : AuthState
    data class SignedIn(val session: Session) : AuthState
}
