/*
 * Reports a refused repeat vote as an IOException, optionally carrying how many seconds to wait
 * before retrying.
 */
package dev.jalroto.authoritynotifier.data

import java.io.IOException

class AlreadyVotedException(val retryInSecs: Long? = null) : IOException("You already voted")
