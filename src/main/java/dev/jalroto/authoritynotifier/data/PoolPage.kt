package dev.jalroto.authoritynotifier.data

/** A page of pool history plus the cursor for the next page. */
data class PoolPage(
    val pools: List<VotePool>,
    /** Value to pass as `before` for the following page; null on the last one. */
    val nextBefore: Long?,
)
