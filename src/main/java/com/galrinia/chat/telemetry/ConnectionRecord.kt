package com.galrinia.chat.telemetry

/**
 * Запись об одном соединении: его [sessionId], [role], текущее [state] и
 * причина создания ([reason]).
 */
data class ConnectionRecord(
    val sessionId: String,
    val role: ConnectionRole,
    val state: ConnectionState,
    val reason: ConnectionReason,
)
