package dev.jalroto.authoritynotifier.data

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Rules for which server base URLs the app may talk to.
 *
 * Cleartext http:// is only allowed for local addresses — localhost, loopback, link-local,
 * site-local (RFC1918 IPv4), CGNAT (100.64/10) and IPv6 unique-local. Everything else must
 * use https://.
 */
object EndpointPolicy {

    /** @return null if [baseUrl]'s scheme is acceptable, otherwise a short human-readable reason. */
    fun validateBaseUrl(baseUrl: String): String? {
        val trimmed = baseUrl.trim()
        // toHttpUrlOrNull also rejects other schemes; this check only gives a clearer message.
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            return "Must start with http:// or https://"
        }
        val parsed = trimmed.toHttpUrlOrNull() ?: return "Not a valid URL"
        if (parsed.isHttps) return null
        if (isLocalHost(parsed.host)) return null
        return "Plain http:// is only allowed for local addresses (10.0.2.2, 127.0.0.1, " +
            "192.168.x.x, ...). Use https:// for anything else."
    }

    /** True if [url] uses https or points at a local host. */
    fun isAllowed(url: HttpUrl): Boolean =
        url.isHttps || isLocalHost(url.host)

    /**
     * True for "localhost" and for IP literals that are loopback, link-local, RFC1918
     * private, CGNAT or IPv6 unique-local. Other hostnames return false.
     */
    fun isLocalHost(host: String): Boolean {
        if (host.equals("localhost", ignoreCase = true)) return true
        // Try to parse as an IP literal first. InetAddress.getByName would also accept a
        // hostname string (e.g. "example.com") by trying a DNS lookup, so we guard parsing
        // on a numeric-ish check before using it.
        val parsed = parseIpLiteral(host)
        if (parsed != null) {
            return isLocalAddress(parsed)
        }
        // Hostnames other than localhost are never resolved, so a LAN name needs https.
        return false
    }

    private fun parseIpLiteral(host: String): InetAddress? {
        // The guard keeps getByName from doing a DNS lookup. A literal that fails to parse yields
        // null and counts as not local.
        if (looksLikeIpLiteral(host)) return runCatching { InetAddress.getByName(host) }.getOrNull()
        return null
    }

    private fun looksLikeIpLiteral(host: String): Boolean {
        // IPv4: digits and dots only   IPv6: contains ':'
        return host.contains(':') || host.all { it.isDigit() || it == '.' }
    }

    private fun isLocalAddress(address: InetAddress): Boolean {
        if (address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress) {
            return true
        }
        val bytes = address.address
        // isSiteLocalAddress covers RFC1918 (10/8, 172.16/12, 192.168/16); CGNAT and
        // IPv6 unique-local are checked here.
        return when (address) {
            is Inet4Address -> {
                val b0 = bytes[0].toInt() and 0xFF
                val b1 = bytes[1].toInt() and 0xFF
                b0 == 100 && (b1 and 0xC0) == (64 and 0xC0) // 100.64.0.0/10
            }
            is Inet6Address -> {
                // fc00::/7 unique-local (IPv6 equivalent of RFC1918)
                val b0 = bytes[0].toInt() and 0xFE
                // Dropping the low bit lets both fc00::/8 and fd00::/8 match.
                b0 == (0xFC and 0xFE)
            }
            else -> false
        }
    }
}
