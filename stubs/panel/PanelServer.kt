/*
 * Stand-in for the Xboard panel, a server this project cannot have. An HTTPS server (the JDK's
 * HttpsServer) on port 443 of the address that the hosts file (stubs/panel/hosts, 127.0.0.1)
 * gives panel.example answers for it and for the two probe hosts cp.cloudflare.com and
 * speed.cloudflare.com. Its certificate is the keystore named by -Dpanel.keystore. State lives
 * in memory, loaded from stubs/panel/seed.json (or -Dpanel.seed). Replies follow the panel's
 * shape: {"data": …} with HTTP 200, {"message": …} with 401, 403 or 422. Codes it "sends" by
 * mail or SMS are printed and kept in emailCodes and smsCodes. The start and the tests call
 * start(), then reset() per test; stop() makes the panel unreachable.
 */
package stubs.panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class Account(
    var email: String,
    var password: String,
    var phone: String?,
    var planId: Int,
    var planName: String?,
    var transferEnable: Long,
    var u: Long,
    var d: Long,
    var expiredAt: Long?,
    var balance: Long,
    var telegramId: Long,
    var inviteStat: MutableList<Long>,
    val inviteCodes: MutableList<String>,
    var subscribeToken: String,
    /** The panel refuses this account's plan: user/getSubscribe answers 403. */
    var planRefused: Boolean,
    val nodes: MutableList<String>,
)

class Registration(
    var emailVerify: Boolean,
    var inviteForce: Boolean,
    var captcha: Boolean,
    var closed: Boolean,
    var phoneAuth: Boolean,
)

class Device(var name: String) {
    /** The open assistance session, 0 when there is none. */
    var session = 0L

    /** The device's answers: (session id, approved). */
    val answers = mutableListOf<Pair<Long, Boolean>>()
}

private class PanelError(val code: Int, message: String) : Exception(message)

private fun fail(code: Int, message: String): Nothing = throw PanelError(code, message)

object PanelServer {
    lateinit var registration: Registration
        private set
    val accounts = mutableListOf<Account>()

    /** Authorization value ("Bearer …") → its account; clearing it expires every session. */
    val sessions = ConcurrentHashMap<String, Account>()

    /** The last code sent by mail, by email address. */
    val emailCodes = ConcurrentHashMap<String, String>()

    /** The last code sent by SMS, by phone number. */
    val smsCodes = ConcurrentHashMap<String, String>()

    /** Registered devices by device_id; an assistance request is raised through GET /__admin/assist. */
    val devices = ConcurrentHashMap<String, Device>()

    private const val SERVER = "stubs.panel.server"
    private const val JSON = "application/json; charset=utf-8"
    private val random = SecureRandom()
    private var lastSession = 0L
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        // Each Robolectric sandbox loads its own copy of this object; the copy started last serves.
        val running = System.getProperties()[SERVER]
        if (running != null && running === server) return
        (running as? HttpServer)?.stop(0)
        if (accounts.isEmpty()) reset()
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("panel.keystore") ?: "target/panel.p12").inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("panel.example"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newFixedThreadPool(4)
            createContext("/", ::handle)
            start()
        }
        System.getProperties()[SERVER] = server
    }

    /** Stops answering, as a panel that cannot be reached. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.getProperties().remove(SERVER)
    }

    @Synchronized
    fun reset() {
        val seed = JSONObject(File(System.getProperty("panel.seed") ?: "stubs/panel/seed.json").readText())
        val settings = seed.getJSONObject("registration")
        registration = Registration(
            settings.optInt("is_email_verify") == 1,
            settings.optInt("is_invite_force") == 1,
            settings.optInt("is_captcha") == 1,
            settings.optInt("is_register_closed") == 1,
            settings.optBoolean("quanenor_phone_auth"),
        )
        val nodes = seed.getJSONArray("nodes")
        val list = seed.getJSONArray("accounts")
        accounts.clear()
        for (index in 0 until list.length()) {
            val item = list.getJSONObject(index)
            val stat = item.getJSONArray("invite_stat")
            val planId = item.optInt("plan_id")
            accounts += Account(
                email = item.getString("email"),
                password = item.getString("password"),
                phone = item.optString("phone").ifEmpty { null },
                planId = planId,
                planName = item.optString("plan_name").ifEmpty { null },
                transferEnable = item.optLong("transfer_enable"),
                u = item.optLong("u"),
                d = item.optLong("d"),
                expiredAt = item.optLong("expired_at").takeIf { it > 0 },
                balance = item.optLong("balance"),
                telegramId = item.optLong("telegram_id"),
                inviteStat = MutableList(stat.length()) { stat.getLong(it) },
                inviteCodes = mutableListOf(),
                subscribeToken = item.getString("subscribe_token"),
                planRefused = item.optBoolean("plan_refused"),
                nodes = MutableList(if (planId > 0) nodes.length() else 0) { nodes.getString(it) },
            )
        }
        sessions.clear()
        emailCodes.clear()
        smsCodes.clear()
        devices.clear()
    }

    fun account(email: String): Account? = accounts.firstOrNull { it.email == email }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery.orEmpty()
            val params = query.split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            when (path) {
                "/generate_204" -> exchange.sendResponseHeaders(204, -1)
                "/__down" -> {
                    val size = (params["bytes"]?.toLongOrNull() ?: 0L).coerceIn(0L, 10_000_000L)
                    exchange.sendResponseHeaders(200, if (size == 0L) -1 else size)
                    val chunk = ByteArray(64 * 1024)
                    var left = size
                    while (left > 0) {
                        val count = minOf(left, chunk.size.toLong()).toInt()
                        exchange.responseBody.write(chunk, 0, count)
                        left -= count
                    }
                }
                else -> synchronized(this) { answer(exchange, path, query, params) }
            }
        } catch (error: PanelError) {
            reply(exchange, error.code, JSON, JSONObject().put("message", error.message).toString())
        } catch (error: Exception) {
            error.printStackTrace()
            reply(exchange, 500, JSON, JSONObject().put("message", error.toString()).toString())
        } finally {
            exchange.close()
        }
    }

    private fun answer(exchange: HttpExchange, path: String, query: String, params: Map<String, String>) {
        if (path.startsWith("/s/")) {
            // The panel's short subscription link; the query (flag=general) goes along.
            val target = "/api/v1/client/subscribe?token=" + path.removePrefix("/s/") + if (query.isEmpty()) "" else "&$query"
            exchange.responseHeaders.set("Location", target)
            exchange.sendResponseHeaders(302, -1)
            return
        }
        if (path == "/api/v1/client/subscribe") {
            val account = accounts.firstOrNull { it.subscribeToken == params["token"] } ?: fail(403, "订阅令牌无效")
            if (params["flag"] != "general") fail(422, "不支持的订阅格式")
            val body = Base64.getEncoder().encodeToString(account.nodes.joinToString("\n").toByteArray())
            reply(exchange, 200, "text/plain; charset=utf-8", body)
            return
        }
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
        val data: Any = when (path) {
            "/__admin/assist" -> {
                val device = devices[params["device_id"]] ?: fail(422, "设备未登记")
                device.session = ++lastSession
                println("[panel] assistance request ${device.session} for device ${params["device_id"]}")
                JSONObject().put("session_id", device.session)
            }
            "/api/v1/guest/comm/config" -> JSONObject()
                .put("is_email_verify", if (registration.emailVerify) 1 else 0)
                .put("is_invite_force", if (registration.inviteForce) 1 else 0)
                .put("is_captcha", if (registration.captcha) 1 else 0)
                .put("is_register_closed", if (registration.closed) 1 else 0)
                .put("quanenor_phone_auth", registration.phoneAuth)
            "/api/v1/passport/auth/login" -> {
                val account = account(body.optString("email"))?.takeIf { it.password == body.optString("password") }
                signIn(account ?: fail(422, "邮箱或密码错误"))
            }
            "/api/v1/passport/auth/phone/login" -> {
                val account = accounts.firstOrNull { it.phone == body.optString("phone") && it.password == body.optString("password") }
                signIn(account ?: fail(422, "手机号或密码错误")).put("email", account.email)
            }
            "/api/v1/passport/comm/sendEmailVerify" -> {
                val email = body.optString("email")
                emailCodes[email] = code()
                println("[panel] email code for $email: ${emailCodes[email]}")
                true
            }
            "/api/v1/passport/auth/register" -> {
                val email = body.optString("email")
                when {
                    registration.closed -> fail(422, "本站已关闭注册")
                    // With captcha switched on, this stub turns away every registration and never
                    // looks for a captcha answer in the body, whereas the real panel accepts a
                    // registration that carries a valid captcha response.
                    registration.captcha -> fail(422, "请完成人机验证")
                    account(email) != null -> fail(422, "邮箱已在系统中存在")
                    registration.emailVerify && body.optString("email_code") != emailCodes[email] -> fail(422, "邮箱验证码有误")
                    registration.inviteForce && accounts.none { body.optString("invite_code") in it.inviteCodes } -> fail(422, "邀请码无效")
                }
                emailCodes.remove(email)
                val account = Account(
                    email, body.optString("password"), null, 0, null, 0, 0, 0, null, 0, 0,
                    mutableListOf(0, 0, 0, 0, 0), mutableListOf(), token(16), false, mutableListOf(),
                )
                accounts += account
                signIn(account)
            }
            else -> {
                if (!path.startsWith("/api/v1/user/")) fail(404, "Not Found")
                val account = exchange.requestHeaders.getFirst("Authorization")?.let { sessions[it] }
                    ?: fail(401, "未登录或登陆已过期")
                user(path.removePrefix("/api/v1/user/"), account, body)
            }
        }
        reply(exchange, 200, JSON, JSONObject().put("data", data).toString())
    }

    private fun user(path: String, account: Account, body: JSONObject): Any = when (path) {
        "info" -> JSONObject()
            .put("email", account.email)
            .put("balance", account.balance)
            .put("telegram_id", account.telegramId)
            .put("quanenor_phone_auth", registration.phoneAuth)
            .put("quanenor_phone_bound", account.phone != null)
            .put("plan_id", if (account.planId > 0) account.planId else JSONObject.NULL)
            .put("expired_at", account.expiredAt ?: JSONObject.NULL)
            .put("transfer_enable", account.transferEnable)
        "getSubscribe" -> {
            if (account.planRefused) fail(403, "套餐不可用")
            JSONObject()
                .put("plan_id", if (account.planId > 0) account.planId else JSONObject.NULL)
                .put("plan", if (account.planId > 0) JSONObject().put("id", account.planId).put("name", account.planName) else JSONObject.NULL)
                .put("expired_at", account.expiredAt ?: JSONObject.NULL)
                .put("u", account.u)
                .put("d", account.d)
                .put("transfer_enable", account.transferEnable)
                .put("email", account.email)
                .put("subscribe_url", "https://panel.example/s/${account.subscribeToken}")
        }
        "invite/fetch" -> JSONObject()
            .put("codes", JSONArray(account.inviteCodes.map { JSONObject().put("code", it) }))
            .put("stat", JSONArray(account.inviteStat))
        "invite/save" -> account.inviteCodes.add(token(4))
        "phone/send" -> {
            val phone = body.optString("phone")
            if (body.optString("password") != account.password) fail(422, "密码错误")
            if (!phone.matches(Regex("\\+[1-9][0-9]{7,14}"))) fail(422, "手机号格式不正确")
            smsCodes[phone] = code()
            println("[panel] sms code for $phone: ${smsCodes[phone]}")
            true
        }
        "phone/verify" -> {
            val phone = body.optString("phone")
            if (body.optString("code") != smsCodes[phone]) fail(422, "验证码错误")
            smsCodes.remove(phone)
            account.phone = phone
            true
        }
        "device/register" -> {
            devices.getOrPut(body.optString("device_id")) { Device("") }.name = body.optString("name")
            true
        }
        "device/pending" -> JSONObject().put("session_id", device(body).session)
        "device/heartbeat" -> {
            device(body)
            true
        }
        "device/respond" -> {
            val device = device(body)
            val session = body.optLong("session_id")
            device.answers += session to body.optBoolean("approve")
            if (device.session == session) device.session = 0
            true
        }
        else -> fail(404, "Not Found")
    }

    private fun device(body: JSONObject) = devices[body.optString("device_id")] ?: fail(422, "设备未登记")

    private fun signIn(account: Account): JSONObject {
        val auth = "Bearer " + token(20)
        sessions[auth] = account
        return JSONObject().put("token", account.subscribeToken).put("auth_data", auth).put("is_admin", false)
    }

    private fun token(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun code() = "%06d".format(random.nextInt(1_000_000))

    private fun reply(exchange: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
