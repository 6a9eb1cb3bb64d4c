/*
 * Declares five upload action constants that carry no data or behavior.
 */
package com.galrinia.chat.telemetry

enum class UploadAction {
    ACK,

    DROP,

    SPLIT,

    REREGISTER_THEN_RETRY,

    RETRY,
}
