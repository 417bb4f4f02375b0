/*
 * One node of a subscription: its URI line, the lowercased scheme before "://", a display name
 * (the decoded #fragment, or the "ps" field of a vmess payload) and an id derived from the URI, so
 * the same node keeps its id across syncs. parse reads a subscribe body, which is base64 of one URI
 * a line or the lines as they are.
 */
package com.quanenor.vpn.data.repositories

import android.net.Uri
import java.util.UUID

data class SubscriptionNode(
    val id: String,
    val name: String,
    val scheme: String,
    val uri: String,
) {
    companion object {
        fun parse(body: String): List<SubscriptionNode> {
            val text = if ("://" in body) body else decodeSubscriptionBase64(body)
            return text.lines().map(String::trim).filter { "://" in it }.map { uri ->
                val scheme = uri.substringBefore("://").lowercase()
                val name = if (scheme == "vmess") {
                    runCatching { vmessPayload(uri).optString("ps") }.getOrDefault("")
                } else {
                    Uri.decode(uri.substringAfter('#', ""))
                }
                SubscriptionNode(UUID.nameUUIDFromBytes(uri.toByteArray()).toString(), name.ifBlank { uri.substringBefore('#') }, scheme, uri)
            }
        }
    }
}
