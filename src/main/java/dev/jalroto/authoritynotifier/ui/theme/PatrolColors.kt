package dev.jalroto.authoritynotifier.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic colors beyond Material's ColorScheme — patrol states that should look "alert"
 *  rather than merely "branded". */
data class PatrolColors(
    /** Container/content for "on patrol" states. */
    val onPatrolContainer: Color,
    val onPatrolContent: Color,

    /** Container/content for "In clear" (no nearby patrol) states. */
    val clearContainer: Color,
    val clearContent: Color,

    /** Container/content for unknown states. */
    val unknownContainer: Color,
    val unknownContent: Color,
)
