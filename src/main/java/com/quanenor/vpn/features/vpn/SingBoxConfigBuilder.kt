/*
 * Converts one subscription node URI into a complete sing-box JSON configuration string, using the
 * mode string to choose between all-proxy, all-direct and rule routing. fromNode builds the fixed
 * log, DNS, TUN inbound and route sections around a single outbound from parseOutbound.
 * parseOutbound chooses a per-scheme parser by the URI scheme. Each parser creates the base object
 * with outbound and then adds TLS and transport settings with the shared applyTls, requiredTls and
 * applyTransport helpers. Invalid input is rejected by throwing from error or require, so no
 * partial config is ever returned.
 */
package com.quanenor.vpn.features.vpn

import android.net.Uri
import com.quanenor.vpn.data.repositories.SubscriptionNode
import com.quanenor.vpn.data.repositories.decodeSubscriptionBase64
import com.quanenor.vpn.data.repositories.vmessPayload
import org.json.JSONArray
import org.json.JSONObject

internal object SingBoxConfigBuilder {
    /**
     * The outbound is tagged "proxy" because the remote DNS server's detour and the route's final
     * target refer to that tag. A mode of "直连" sends both DNS and routing to the direct paths. A
     * mode of "规则" adds a private-IP direct rule. Any other mode string sends everything through
     * the proxy.
     */
    fun fromNode(node: SubscriptionNode, mode: String): String {
        val proxy = parseOutbound(node.uri).put("tag", "proxy")
        val direct = mode == "直连"
        val rules = mode == "规则"
        val config = JSONObject()
            .put("log", JSONObject().put("level", "info"))
            .put(
                "dns",
                JSONObject()
                    .put(
                        "servers",
                        JSONArray()
                            .put(JSONObject().put("type", "local").put("tag", "local"))
                            .put(
                                JSONObject()
                                    .put("type", "https")
                                    .put("server", "223.5.5.5")
                                    .put("path", "/dns-query")
                                    .put("tag", "remote")
                                    .put("detour", "proxy")
                                    .put("tls", JSONObject().put("enabled", true).put("server_name", "dns.alidns.com")),
                            )
                            .put(
                                JSONObject()
                                    .put("type", "https")
                                    .put("server", "223.5.5.5")
                                    .put("path", "/dns-query")
                                    .put("tag", "direct-dns")
                                    .put("tls", JSONObject().put("enabled", true).put("server_name", "dns.alidns.com")),
                            ),
                    )
                    .put("final", if (direct) "direct-dns" else "remote")
                    .put("strategy", "prefer_ipv4"),
            )
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("type", "tun")
                        .put("tag", "tun-in")
                        .put("interface_name", "quanenor0")
                        .put("address", JSONArray().put("172.19.0.1/30"))
                        .put("dns_mode", "hijack")
                        .put("auto_route", true)
                        .put("strict_route", true)
                        .put("stack", "system"),
                ),
            )
            .put(
                "outbounds",
                JSONArray()
                    .put(proxy)
                    .put(JSONObject().put("type", "direct").put("tag", "direct"))
                    .put(JSONObject().put("type", "block").put("tag", "block")),
            )
        // The port 53 hijack rule is added first so DNS queries are handled before the private-IP
        // rule can send them direct.
        val routeRules = JSONArray()
            .put(JSONObject().put("port", 53).put("action", "hijack-dns"))
        if (rules) routeRules.put(JSONObject().put("ip_is_private", true).put("outbound", "direct"))
        config.put(
            "route",
            JSONObject()
                .put("auto_detect_interface", true)
                .put("rules", routeRules)
                .put("default_domain_resolver", "local")
                .put("final", if (direct) "direct" else "proxy"),
        )
        return config.toString()
    }

    /**
     * The scheme is the text before "://", lowercased. A string with no "://" is treated as a
     * scheme in full and so reaches the unsupported-protocol error.
     */
    private fun parseOutbound(raw: String): JSONObject = when (raw.substringBefore("://").lowercase()) {
        "ss" -> parseShadowsocks(raw)
        "vmess" -> parseVmess(raw)
        "vless" -> parseVless(raw)
        "trojan" -> parseTrojan(raw)
        "hysteria" -> parseHysteria(raw)
        "hysteria2", "hy2" -> parseHysteria2(raw)
        "tuic" -> parseTuic(raw)
        "anytls" -> parseAnyTls(raw)
        "socks", "http" -> parseAuthenticatedProxy(raw, raw.substringBefore("://").lowercase())
        else -> error("不支持的节点协议: ${raw.substringBefore("://").lowercase()}")
    }

    /**
     * The user info is read in its encoded form so that a ':' inside percent-encoding is not taken
     * for the separator before the decision below.
     */
    private fun parseShadowsocks(raw: String): JSONObject {
        val uri = Uri.parse(raw)
        val userInfo = uri.encodedUserInfo ?: error("SS 节点缺少认证信息")
        // User info without ':' is base64-encoded "method:password".
        val credentials = if (userInfo.contains(':')) Uri.decode(userInfo) else decodeSubscriptionBase64(Uri.decode(userInfo))
        val (method, password) = splitCredentials(credentials, "SS 节点认证信息无效")
        return outbound("shadowsocks", uri.host, uri.port)
            .put("method", method)
            .put("password", password)
            .apply {
                // A plugin value such as "obfs-local;obfs=http" gives plugin "obfs-local" and
                // plugin_opts "obfs=http". Without a ';', plugin_opts is empty.
                uri.getQueryParameter("plugin")?.takeIf(String::isNotBlank)?.let {
                    put("plugin", it.substringBefore(';'))
                    put("plugin_opts", it.substringAfter(';', ""))
                }
            }
    }

    /**
     * Missing optional fields read as "" or 0. A missing port therefore fails outbound's range
     * check, and a missing "id" makes getString throw.
     */
    private fun parseVmess(raw: String): JSONObject {
        val payload = vmessPayload(raw)
        val outbound = outbound("vmess", payload.optString("add"), payload.optInt("port"))
            .put("uuid", payload.getString("id"))
            .put("security", payload.optString("scy", "auto"))
            .put("alter_id", payload.optInt("aid"))
        // A "tcp" network with header type "http" becomes the HTTP transport. Other values pass
        // through unchanged.
        val transport = payload.optString("net").let { if (it == "tcp" && payload.optString("type") == "http") "http" else it }
        applyTransport(outbound, transport, payload.optString("path"), payload.optString("host"))
        applyTls(
            outbound,
            security = payload.optString("tls"),
            serverName = payload.optString("sni"),
            allowInsecure = payload.optString("allowInsecure").isEnabled(),
            fingerprint = payload.optString("fp"),
            publicKey = payload.optString("pbk"),
            shortId = payload.optString("sid"),
        )
        return outbound
    }

    /**
     * userInfo is the decoded user part of the URI and becomes the UUID as it stands.
     */
    private fun parseVless(raw: String): JSONObject {
        val uri = Uri.parse(raw)
        val outbound = outbound("vless", uri.host, uri.port)
            .put("uuid", uri.userInfo ?: error("VLESS 节点缺少 UUID"))
        val query = uri.queryParameterMap()
        val encryption = query["encryption"].orEmpty()
        // Only an empty encryption value or "none" is accepted. Any other value throws here.
        if (encryption.isNotEmpty() && encryption != "none") require(false) { "当前内核不支持此 VLESS 加密方式" }
        applyTransport(outbound, query)
        applyTls(outbound, query)
        // flow is written only when it is non-blank, so an empty flow key never appears in the
        // output.
        if (query["flow"].orEmpty().isNotBlank()) outbound.put("flow", query["flow"])
        return outbound
    }

    /**
     * defaultSecurity "tls" turns TLS on when the query has no security parameter. An explicit
     * value other than tls or reality leaves it off.
     */
    private fun parseTrojan(raw: String): JSONObject {
        val uri = Uri.parse(raw)
        val outbound = outbound("trojan", uri.host, uri.port)
            .put("password", uri.userInfo ?: error("Trojan 节点缺少密码"))
        val query = uri.queryParameterMap()
        applyTls(outbound, query, defaultSecurity = "tls")
        applyTransport(outbound, query)
        return outbound
    }

    private fun parseHysteria(raw: String): JSONObject {
        val uri = Uri.parse(raw)
        val query = uri.queryParameterMap()
        // ifBlank throws for a missing or blank auth, so auth_str is never empty.
        val auth = query["auth"].orEmpty().ifBlank { error("Hysteria 节点缺少认证信息") }
        require(query["protocol"].orEmpty() in setOf("", "udp")) { "Hysteria 节点需要使用 UDP 传输" }
        return outbound("hysteria", uri.host, uri.port)
            .put("auth_str", auth)
            .put("tls", requiredTls(query))
            .apply {
                // Bandwidth values are kept only when they parse as positive integers. For
                // example, "100" is kept, while "0" and "abc" are dropped.
                query["upmbps"]?.toIntOrNull()?.takeIf { it > 0 }?.let { put("up_mbps", it) }
                query["downmbps"]?.toIntOrNull()?.takeIf { it > 0 }?.let { put("down_mbps", it) }
                query["obfsParam"]?.takeIf(String::isNotBlank)?.let { put("obfs", it) }
            }
    }

    private fun parseHysteria2(raw: String): JSONObject {
        val uri = Uri.parse(raw)
        val query = uri.queryParameterMap()
        val outbound = outbound("hysteria2", uri.host, uri.port)
            .put("password", uri.userInfo ?: error("Hysteria2 节点缺少密码"))
            .put("tls", requiredTls(query))
        query["obfs"]?.takeIf(String::isNotBlank)?.let { type ->
            outbound.put("obfs", JSONObject().put("type", type).put("password", query["obfs-password"].orEmpty().ifBlank { error("Hysteria2 节点缺少混淆密码") }))
        }
        // A port list such as "20000-30000, 443" becomes ["20000:30000", "443"].
        query["mport"]?.takeIf(String::isNotBlank)?.let { ports ->
            outbound.put("server_ports", JSONArray(ports.split(',').map { it.trim().replace('-', ':') }))
        }
        return outbound
    }

    private fun parseTuic(raw: String): JSONObject {
        val uri = Uri.parse(raw)
        val query = uri.queryParameterMap()
        // A null user info becomes "", which fails splitCredentials, so both UUID and password
        // must be present.
        val (uuid, password) = splitCredentials(uri.userInfo.orEmpty(), "TUIC 节点缺少 UUID 或密码")
        return outbound("tuic", uri.host, uri.port)
            .put("uuid", uuid)
            .put("password", password)
            .put("tls", requiredTls(query))
            .apply {
                query["congestion_control"]?.let { put("congestion_control", it) }
                query["udp-relay-mode"]?.let { put("udp_relay_mode", it) }
            }
    }

    private fun parseAnyTls(raw: String): JSONObject {
        val uri = Uri.parse(raw)
        return outbound("anytls", uri.host, uri.port)
            .put("password", uri.userInfo ?: error("AnyTLS 节点缺少密码"))
            .put("tls", requiredTls(uri.queryParameterMap()))
    }

    /**
     * Credentials are accepted either as plain "user:pass" or in the form decodeSubscriptionBase64
     * decodes. Only the http scheme reads TLS settings from the query, so socks outbounds never
     * get a tls block.
     */
    private fun parseAuthenticatedProxy(raw: String, scheme: String): JSONObject {
        val uri = Uri.parse(raw)
        val userInfo = uri.userInfo ?: error("节点缺少认证信息")
        val credentials = if (userInfo.contains(':')) userInfo else decodeSubscriptionBase64(userInfo)
        val (username, password) = splitCredentials(credentials, "节点认证信息无效")
        return outbound(scheme, uri.host, uri.port)
            .put("username", username)
            .put("password", password)
            .also { outbound ->
                if (scheme == "http") applyTls(outbound, uri.queryParameterMap())
            }
    }

    /**
     * Uri reports a missing port as -1, which fails the 1..65535 check. A bracketed IPv6 host like
     * "[::1]" is stored as "::1".
     */
    private fun outbound(type: String, host: String?, port: Int): JSONObject {
        require(!host.isNullOrBlank() && port in 1..65535) { "节点缺少可用的主机或端口" }
        return JSONObject()
            .put("type", type)
            .put("server", host.removeSurrounding("[", "]"))
            .put("server_port", port)
    }

    /**
     * The split is at the first ':' only. "a:b:c" gives ("a", "b:c") and "a:" gives ("a", ""),
     * while ":x" and a value with no ':' throw the given message.
     */
    private fun splitCredentials(value: String, message: String): Pair<String, String> {
        val separator = value.indexOf(':')
        require(separator > 0) { message }
        return value.substring(0, separator) to value.substring(separator + 1)
    }

    /**
     * This is used by QUIC-based protocols, which always enable TLS. The server name comes from
     * sni, or from peer when sni is absent. ALPN "h3, h2," becomes ["h3", "h2"].
     */
    private fun requiredTls(query: Map<String, String>): JSONObject = JSONObject()
        .put("enabled", true)
        .apply {
            (query["sni"] ?: query["peer"])?.let { put("server_name", it) }
            if (query["insecure"].isEnabled()) put("insecure", true)
            query["alpn"]?.let { put("alpn", JSONArray(it.split(',').map(String::trim).filter(String::isNotEmpty))) }
        }

    private fun applyTransport(outbound: JSONObject, query: Map<String, String>) {
        val type = query["type"].orEmpty()
        // For gRPC, the service name is taken from serviceName first and from path otherwise.
        val path = if (type == "grpc") query["serviceName"] ?: query["path"] else query["path"]
        applyTransport(outbound, type, path.orEmpty(), query["host"].orEmpty())
    }

    /**
     * The networks "", "tcp", "raw" and "none" add no transport key at all. Every other network
     * must match a case below, or the node is rejected.
     */
    private fun applyTransport(outbound: JSONObject, network: String, path: String, host: String) {
        if (network.lowercase() !in setOf("", "tcp", "raw", "none")) {
            // A blank path falls back to "/".
            val transportPath = path.ifBlank { "/" }
            when (network.lowercase()) {
                "ws" -> outbound.put(
                    "transport",
                    JSONObject().put("type", "ws").put("path", transportPath).apply {
                        if (host.isNotBlank()) put("headers", JSONObject().put("Host", host))
                    },
                )
                "grpc" -> outbound.put("transport", JSONObject().put("type", "grpc").put("service_name", path))
                "h2", "http" -> outbound.put(
                    "transport",
                    JSONObject().put("type", "http").put("path", transportPath).apply {
                        // A comma-separated host list such as "a.com, b.com" becomes the array
                        // ["a.com", "b.com"].
                        if (host.isNotBlank()) put("host", JSONArray(host.split(',').map(String::trim)))
                    },
                )
                "httpupgrade" -> outbound.put(
                    "transport",
                    JSONObject().put("type", "httpupgrade").put("path", transportPath).put("host", host),
                )
                "quic" -> outbound.put("transport", JSONObject().put("type", "quic"))
                else -> error("当前内核不支持 $network 传输")
            }
        }
    }

    /**
     * The server name is looked up as sni, then servername, then peer. The insecure flag accepts
     * either allowInsecure or allow_insecure.
     */
    private fun applyTls(
        outbound: JSONObject,
        query: Map<String, String>,
        defaultSecurity: String = "",
    ) = applyTls(
        outbound,
        security = query["security"] ?: defaultSecurity,
        serverName = query["sni"] ?: query["servername"] ?: query["peer"] ?: "",
        allowInsecure = (query["allowInsecure"] ?: query["allow_insecure"]).isEnabled(),
        fingerprint = query["fp"].orEmpty(),
        publicKey = query["pbk"].orEmpty(),
        shortId = query["sid"].orEmpty(),
    )

    private fun applyTls(
        outbound: JSONObject,
        security: String,
        serverName: String,
        allowInsecure: Boolean,
        fingerprint: String,
        publicKey: String,
        shortId: String,
    ) {
        // Any security value other than tls or reality, compared case-insensitively, leaves the
        // outbound without a tls block.
        if (security.lowercase() !in setOf("tls", "reality")) return
        val tls = JSONObject().put("enabled", true).apply {
            if (serverName.isNotBlank()) put("server_name", serverName)
            if (allowInsecure) put("insecure", true)
            if (fingerprint.isNotBlank()) put("utls", JSONObject().put("enabled", true).put("fingerprint", fingerprint))
        }
        // Reality requires a public key and always carries a uTLS fingerprint. When none was
        // given, "chrome" is filled in.
        if (security.equals("reality", ignoreCase = true)) {
            require(publicKey.isNotBlank()) { "Reality 节点缺少公钥参数 pbk" }
            tls.put("reality", JSONObject().put("enabled", true).put("public_key", publicKey).apply {
                if (shortId.isNotBlank()) put("short_id", shortId)
            })
            if (fingerprint.isBlank()) tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
        }
        outbound.put("tls", tls)
    }

    /**
     * Only "1" and a case-insensitive "true" count as enabled. Null and every other value count as
     * disabled.
     */
    private fun String?.isEnabled() = this == "1" || equals("true", ignoreCase = true)

    /**
     * Each name maps to the first decoded value for that name. A parameter given without a value
     * maps to "".
     */
    private fun Uri.queryParameterMap(): Map<String, String> =
        queryParameterNames.associateWith { getQueryParameter(it).orEmpty() }
}
