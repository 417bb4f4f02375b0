/*
 * Tests of SingBoxConfigBuilder's rules: each scheme's outbound, TLS and reality, the transports,
 * the three proxy modes, and every message a node is rejected with.
 */
package com.quanenor.vpn

import com.quanenor.vpn.data.repositories.SubscriptionNode
import com.quanenor.vpn.features.vpn.SingBoxConfigBuilder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SingBoxConfigBuilderTest {
    private fun config(uri: String, mode: String = "全局") =
        JSONObject(SingBoxConfigBuilder.fromNode(SubscriptionNode("id", "node", uri.substringBefore("://"), uri), mode))

    private fun outbound(uri: String) = config(uri).getJSONArray("outbounds").getJSONObject(0)

    /** Compares as JSON text; the builder and this parse both keep the keys in insertion order. */
    private fun assertOutbound(expected: String, uri: String) = assertEquals(JSONObject(expected).toString(), outbound(uri).toString())

    private fun vmess(payload: String) = "vmess://" + Base64.getEncoder().encodeToString(payload.toByteArray())

    @Test
    fun shadowsocks() {
        assertOutbound(
            """{"type":"shadowsocks","server":"1.2.3.4","server_port":8388,"method":"aes-128-gcm","password":"p@ss","tag":"proxy"}""",
            "ss://aes-128-gcm:p%40ss@1.2.3.4:8388#plain",
        )
        assertOutbound(
            """{"type":"shadowsocks","server":"hk.example","server_port":8388,"method":"aes-256-gcm","password":"pass",
                "plugin":"obfs-local","plugin_opts":"obfs=http","tag":"proxy"}""",
            "ss://YWVzLTI1Ni1nY206cGFzcw@hk.example:8388?plugin=obfs-local%3Bobfs%3Dhttp#base64",
        )
    }

    @Test
    fun vmessWithTransportAndTls() {
        assertOutbound(
            """{"type":"vmess","server":"jp.example","server_port":443,"uuid":"u-1","security":"auto","alter_id":0,
                "transport":{"type":"ws","path":"/ws","headers":{"Host":"cdn.example"}},
                "tls":{"enabled":true,"server_name":"jp.example","utls":{"enabled":true,"fingerprint":"firefox"}},"tag":"proxy"}""",
            vmess("""{"ps":"日本","add":"jp.example","port":"443","id":"u-1","aid":"0","net":"ws","host":"cdn.example","path":"/ws","tls":"tls","sni":"jp.example","fp":"firefox"}"""),
        )
    }

    @Test
    fun tlsAndReality() {
        assertOutbound(
            """{"type":"vless","server":"sg.example","server_port":443,"uuid":"u-2",
                "tls":{"enabled":true,"server_name":"www.example.com","reality":{"enabled":true,"public_key":"KEY","short_id":"6b"},
                "utls":{"enabled":true,"fingerprint":"chrome"}},"flow":"xtls-rprx-vision","tag":"proxy"}""",
            "vless://u-2@sg.example:443?encryption=none&type=tcp&security=reality&pbk=KEY&sid=6b&sni=www.example.com&flow=xtls-rprx-vision",
        )
        assertOutbound(
            """{"type":"vless","server":"v.example","server_port":443,"uuid":"u-3","tls":{"enabled":true,"server_name":"v.example","insecure":true},"tag":"proxy"}""",
            "vless://u-3@v.example:443?security=tls&servername=v.example&allow_insecure=1",
        )
        // Trojan turns TLS on by default; an explicit other security leaves it off.
        assertOutbound(
            """{"type":"trojan","server":"us.example","server_port":443,"password":"pw","tls":{"enabled":true,"server_name":"us.example"},"tag":"proxy"}""",
            "trojan://pw@us.example:443?sni=us.example",
        )
        assertOutbound(
            """{"type":"trojan","server":"us.example","server_port":443,"password":"pw","tag":"proxy"}""",
            "trojan://pw@us.example:443?security=none",
        )
    }

    @Test
    fun quicProtocolsAlwaysUseTls() {
        assertOutbound(
            """{"type":"hysteria","server":"h.example","server_port":443,"auth_str":"secret",
                "tls":{"enabled":true,"server_name":"h.example","insecure":true,"alpn":["h3","h2"]},"up_mbps":100,"obfs":"xplus","tag":"proxy"}""",
            "hysteria://h.example:443?auth=secret&peer=h.example&insecure=1&alpn=h3,%20h2,&upmbps=100&downmbps=0&obfsParam=xplus",
        )
        assertOutbound(
            """{"type":"hysteria2","server":"de.example","server_port":443,"password":"pw","tls":{"enabled":true,"server_name":"de.example"},
                "obfs":{"type":"salamander","password":"op"},"server_ports":["20000:30000","443"],"tag":"proxy"}""",
            "hysteria2://pw@de.example:443?sni=de.example&obfs=salamander&obfs-password=op&mport=20000-30000,%20443",
        )
        assertOutbound(
            """{"type":"tuic","server":"t.example","server_port":443,"uuid":"u-4","password":"pw","tls":{"enabled":true},
                "congestion_control":"bbr","udp_relay_mode":"native","tag":"proxy"}""",
            "tuic://u-4:pw@t.example:443?congestion_control=bbr&udp-relay-mode=native",
        )
        assertOutbound(
            """{"type":"anytls","server":"a.example","server_port":443,"password":"pw","tls":{"enabled":true,"server_name":"a.example"},"tag":"proxy"}""",
            "anytls://pw@a.example:443?sni=a.example",
        )
    }

    @Test
    fun socksAndHttpProxies() {
        // Only http reads TLS from the query.
        assertOutbound(
            """{"type":"socks","server":"s.example","server_port":1080,"username":"user","password":"pw","tag":"proxy"}""",
            "socks://user:pw@s.example:1080?security=tls",
        )
        assertOutbound(
            """{"type":"http","server":"h.example","server_port":8080,"username":"user","password":"pw","tls":{"enabled":true},"tag":"proxy"}""",
            "http://dXNlcjpwdw@h.example:8080?security=tls",
        )
    }

    @Test
    fun transports() {
        val cases = mapOf(
            "type=ws&host=cdn.example" to """{"type":"ws","path":"/","headers":{"Host":"cdn.example"}}""",
            "type=grpc&serviceName=svc&path=/ignored" to """{"type":"grpc","service_name":"svc"}""",
            "type=h2&path=/h&host=a.com,%20b.com" to """{"type":"http","path":"/h","host":["a.com","b.com"]}""",
            "type=httpupgrade&path=/u&host=u.example" to """{"type":"httpupgrade","path":"/u","host":"u.example"}""",
            "type=quic" to """{"type":"quic"}""",
        )
        cases.forEach { (query, transport) ->
            assertEquals(query, JSONObject(transport).toString(), outbound("vless://u@v.example:443?$query").getJSONObject("transport").toString())
        }
        assertFalse(outbound("vless://u@v.example:443?type=tcp").has("transport"))
        // vmess's tcp with an http header is the http transport.
        assertEquals(
            JSONObject("""{"type":"http","path":"/"}""").toString(),
            outbound(vmess("""{"add":"jp.example","port":443,"id":"u","net":"tcp","type":"http"}""")).getJSONObject("transport").toString(),
        )
    }

    @Test
    fun modes() {
        val node = "trojan://pw@us.example:443"
        val hijack = """{"port":53,"action":"hijack-dns"}"""
        listOf(
            Triple("规则", "[$hijack,{\"ip_is_private\":true,\"outbound\":\"direct\"}]", "proxy" to "remote"),
            Triple("全局", "[$hijack]", "proxy" to "remote"),
            Triple("直连", "[$hijack]", "direct" to "direct-dns"),
        ).forEach { (mode, rules, finals) ->
            val config = config(node, mode)
            assertEquals(mode, JSONArray(rules).toString(), config.getJSONObject("route").getJSONArray("rules").toString())
            assertEquals(mode, finals.first, config.getJSONObject("route").getString("final"))
            assertEquals(mode, finals.second, config.getJSONObject("dns").getString("final"))
        }
    }

    @Test
    fun rejections() {
        mapOf(
            "wireguard://k@w.example:51820" to "不支持的节点协议: wireguard",
            "trojan://pw@t.example" to "节点缺少可用的主机或端口",
            "ss://s.example:8388" to "SS 节点缺少认证信息",
            "ss://bm9jb2xvbg@s.example:8388" to "SS 节点认证信息无效",
            "vless://v.example:443" to "VLESS 节点缺少 UUID",
            "vless://u@v.example:443?encryption=aes" to "当前内核不支持此 VLESS 加密方式",
            "vless://u@v.example:443?security=reality" to "Reality 节点缺少公钥参数 pbk",
            "vless://u@v.example:443?type=kcp" to "当前内核不支持 kcp 传输",
            "trojan://t.example:443" to "Trojan 节点缺少密码",
            "hysteria://h.example:443" to "Hysteria 节点缺少认证信息",
            "hysteria://h.example:443?auth=a&protocol=faketcp" to "Hysteria 节点需要使用 UDP 传输",
            "hysteria2://h.example:443" to "Hysteria2 节点缺少密码",
            "hysteria2://pw@h.example:443?obfs=salamander" to "Hysteria2 节点缺少混淆密码",
            "tuic://u@t.example:443" to "TUIC 节点缺少 UUID 或密码",
            "anytls://a.example:443" to "AnyTLS 节点缺少密码",
            "socks://s.example:1080" to "节点缺少认证信息",
            "socks://bm9jb2xvbg@s.example:1080" to "节点认证信息无效",
        ).forEach { (uri, message) ->
            assertEquals(uri, message, runCatching { config(uri) }.exceptionOrNull()?.message)
        }
    }
}
