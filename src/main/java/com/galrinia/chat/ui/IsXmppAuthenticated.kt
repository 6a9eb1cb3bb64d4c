/*
 * Reports whether a status records XMPP_AUTHENTICATED; a null status yields false.
 */
package com.galrinia.chat.ui

import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.DiagStatus

suspend fun isXmppAuthenticated(status: DiagStatus?): Boolean {
    return status?.event == DiagEvent.XMPP_AUTHENTICATED
}
