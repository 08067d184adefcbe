/*
 * Lists the alert kinds; each constant carries a short display label, and NONE is labelled Silent.
 */
package dev.jalroto.authoritynotifier.data

// Tipos de alerta
enum class AlertMode(val label: String) {
    NONE("Silent"),
    NOTIFICATION("Notify"),
    ALARM("Alarm"),
    BOTH("Both")
}
