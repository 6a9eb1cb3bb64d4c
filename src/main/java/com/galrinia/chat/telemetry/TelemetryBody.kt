/*
 * Serializes a telemetry batch into a JSON string by direct concatenation and returns null when
 * the device id fails its pattern. The optional app_version and notification_permission fields are
 * included only when they pass their checks. Items are split by type into a stages array and a
 * connections array, keeping their order within each.
 */
package com.galrinia.chat.telemetry

/** Builds the telemetry request body as JSON, validating the device id and app version. */
object TelemetryBody {
    /**
     * Allows 32 to 64 hex digits or hyphens, so a 36-char UUID string matches; none of these
     * patterns admit quotes or backslashes, and values are appended without escaping.
     */
    private val DEVICE_ID_REGEX = Regex("^[0-9a-fA-F-]{32,64}$")
    private val VERSION_REGEX = Regex("^[0-9A-Za-z._+-]{1,40}$")
    private val NOTIFICATION_VALUES = setOf("granted", "denied", "unknown")

    fun build(
        deviceId: String,
        appVersion: String?,
        notificationPermission: String?,
        batch: List<TelemetryItem>,
    ): String? {
        if (!DEVICE_ID_REGEX.matches(deviceId)) return null
        val json = StringBuilder()
        json.append("""{"device_id":"""").append(deviceId).append('"')
        if (appVersion != null && VERSION_REGEX.matches(appVersion)) {
            json.append(""","app_version":"""").append(appVersion).append('"')
        }
        // A null permission is not in the set, so the field is omitted.
        if (notificationPermission in NOTIFICATION_VALUES) {
            json.append(""","notification_permission":"""").append(notificationPermission).append('"')
        }
        json.append(""","stages":[""")
        // The index counts only stages, so a leading connection item never causes a stray comma.
        batch.filterIsInstance<TelemetryItem.Stage>().forEachIndexed { index, stage ->
            if (index > 0) json.append(',')
            json.append("""{"receipt_id":"""").append(stage.id).append("\",")
            json.append(""""event_id":"""").append(stage.eventId).append("\",")
            json.append(""""stage":"""").append(stage.stage.wire).append('"')
            stage.reason?.let { json.append(""","reason":"""").append(it.wire).append('"') }
            // client_at is written as an unquoted number.
            json.append(""","client_at":""").append(stage.clientAt).append('}')
        }
        // Both arrays are always emitted, so a batch holding one connection yields "stages":[]
        // followed by a one-element connections array.
        json.append("""],"connections":[""")
        batch.filterIsInstance<TelemetryItem.Connection>().forEachIndexed { index, connection ->
            if (index > 0) json.append(',')
            val record = connection.record
            json.append("""{"record_id":"""").append(connection.id).append("\",")
            json.append(""""session_id":"""").append(record.sessionId).append("\",")
            json.append(""""role":"""").append(record.role.wire).append("\",")
            json.append(""""state":"""").append(record.state.wire).append("\",")
            json.append(""""reason":"""").append(record.reason.wire).append("\",")
            json.append(""""client_at":""").append(connection.clientAt).append('}')
        }
        json.append("]}")
        return json.toString()
    }
}
