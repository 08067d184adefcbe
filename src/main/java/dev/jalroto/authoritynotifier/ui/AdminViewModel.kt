package dev.jalroto.authoritynotifier.ui

/**
 * Public, unlike the other page and debounce limits, so other files can read it.
 */
const val USER_PAGE = 20
private const val POOL_PAGE = 20
private const val SEARCH_DEBOUNCE_MS = 300L
