package dev.jalroto.authoritynotifier.data

import java.util.Locale
import kotlin.math.floor

/** Целое число без дробной части, иначе до двух знаков без хвостовых нулей. */
fun formatVotes(votes: Double): String {
    // floor(Infinity) equals Infinity, hence the check; NaN fails the equality and falls through.
    if (votes == floor(votes) && !votes.isInfinite()) return votes.toLong().toString()
    // ROOT keeps a dot separator. Example: 1.50 gives 1.5, 2.001 gives 2.00 then 2.
    return "%.2f".format(Locale.ROOT, votes).trimEnd('0').trimEnd('.')
}
