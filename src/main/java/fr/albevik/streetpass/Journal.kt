/*
 * Formats stored sighting data for display: device labels, local timestamps, French status text
 * and capture-context summaries. Most helpers hand back their raw input when they cannot interpret
 * it.
 */
package fr.albevik.streetpass

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

private val localClock = DateTimeFormatter.ofPattern("dd/MM HH:mm:ss")
    .withZone(ZoneId.systemDefault())

/**
 * For this device's own id the name comes from the displayName preference, otherwise from the
 * names map. A blank or absent name yields the bare id; otherwise name "Phone" with an id ending
 * in c3d4 gives "Phone (…c3d4)".
 */
fun deviceLabel(context: Context, id: String, names: JSONObject?): String {
    val name = if (id == Identity.id(context)) {
        prefs(context).getString("displayName", "")
    } else {
        names?.optString(id)
    }
    return if (name.isNullOrBlank()) id else "$name (…${id.takeLast(4)})"
}

/**
 * Parses an ISO-8601 instant and renders it in the device time zone as dd/MM HH:mm:ss; input that
 * fails to parse is returned unchanged.
 */
fun localTime(value: String): String =
    runCatching { localClock.format(Instant.parse(value)) }.getOrDefault(value)

fun readableStatus(status: String): String = when (status) {
    "accepted" -> "acceptée"
    "pending" -> "en attente de synchronisation"
    "cooldown" -> "cooldown"
    "full" -> "files pleines"
    else -> status
}

/**
 * App state always comes first, followed by lock state, foreground-service flag, RSSI in dBm and
 * transport, each only when present. A null ctx yields just the unknown-state text, plus the RSSI
 * if one was given.
 */
fun captureDetails(ctx: JSONObject?, rssi: String): String {
    val parts = mutableListOf(
        when (ctx?.optString("appState")) {
            "visible" -> "premier plan"
            "background" -> "arrière-plan"
            "inactive" -> "app inactive"
            else -> "état de l’app inconnu"
        }
    )
    // isNull is also true for absent keys, so optBoolean's false default is never shown as a real
    // value.
    if (ctx != null && !ctx.isNull("screenLocked")) {
        parts += if (ctx.optBoolean("screenLocked")) "verrouillé" else "déverrouillé"
    }
    if (ctx != null && !ctx.isNull("foregroundServiceUsed")) {
        parts += if (ctx.optBoolean("foregroundServiceUsed")) "service actif" else "sans service de premier plan"
    }
    if (rssi.isNotEmpty()) parts += "$rssi dBm"
    if (ctx != null && !ctx.isNull("transport")) parts += ctx.getString("transport")
    return parts.joinToString(" · ")
}
