/*
 * An IOException subtype, so handlers catching network errors also catch rejected sessions.
 */
package dev.jalroto.authoritynotifier.data

import java.io.IOException

class UnauthorizedException : IOException("Signed out, please sign in again")
