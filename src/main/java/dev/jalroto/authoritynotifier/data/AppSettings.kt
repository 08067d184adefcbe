/*
 * Every field has a default, so AppSettings() yields a complete configuration, and copy() can
 * change single values while the others keep their current settings.
 */
package dev.jalroto.authoritynotifier.data

data class AppSettings(
    val baseUrl: String = "https://backend.example",
    val getVotePath: String = "/v1/vote/get_vote",
    val setVotePath: String = "/v1/vote/add_vote",
    val refreshSeconds: Int = 5,
    val threshold: Int = 3,
    val alertMode: AlertMode = AlertMode.BOTH,   // qué se usa como alerta
    val alarmMaxSeconds: Int = 60,
    val backgroundMonitoring: Boolean = false
)
