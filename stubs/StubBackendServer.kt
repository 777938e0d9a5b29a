// Stand-in for the booksort backend server and its SMS gateway: accounts, plans, paid seats, orders
// and one release live in memory, seeded from stubs/stub-data.json. SMS codes are printed to the
// console instead of being sent, and a new sign-in of an account revokes its older token.
package com.fentafen.booksort.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class StubBackendServer(dataFile: File, port: Int) {
    private class Refusal(val status: Int, val code: String) : Exception(code)

    private val data = JSONObject(dataFile.readText())
    private val accounts = data.getJSONArray("accounts").objects().associateBy { it.getString("account") }.toMutableMap()
    private val tokens = mutableMapOf<String, String>()
    private var orderCount = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The codes sent, keyed by "phone/purpose", as the SMS gateway would deliver them. */
    val smsCodes = ConcurrentHashMap<String, String>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val reply = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            route(
                "${exchange.requestMethod} ${exchange.requestURI.path}",
                exchange.requestURI.query.orEmpty(),
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                if (text.isBlank()) JSONObject() else JSONObject(text),
            )
        } catch (refusal: Refusal) {
            exchange.sendJson(refusal.status, JSONObject().put("code", refusal.code))
            return
        }
        if (reply is ByteArray) {
            exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.write(reply)
        } else {
            exchange.sendJson(200, reply as JSONObject)
        }
    }

    private fun route(request: String, query: String, token: String?, body: JSONObject): Any {
        val phone = body.optString("phone").trim()
        return when (request) {
            "POST /api/auth/login" -> {
                val account = accounts[body.optString("account")]
                if (account == null || account.optString("password") != body.optString("password")) {
                    refuse(400, "INVALID_CREDENTIALS")
                }
                signIn(account)
            }
            "POST /api/auth/sms" -> {
                if (phone.isBlank()) refuse(400, "MISSING_FIELDS")
                val code = "%06d".format(Random.nextInt(1_000_000))
                smsCodes["$phone/${body.optString("purpose")}"] = code
                println("[短信] $phone ${body.optString("purpose")} 验证码：$code")
                JSONObject()
            }
            "POST /api/auth/register" -> {
                if (phone.isBlank() || body.optString("password").isBlank()) refuse(400, "MISSING_FIELDS")
                if (phone in accounts) refuse(409, "PHONE_REGISTERED")
                useCode(phone, "REGISTER", body)
                val account = JSONObject().put("account", phone).put("password", body.optString("password"))
                    .put("accountType", "PERSONAL")
                accounts[phone] = account
                signIn(account)
            }
            "POST /api/auth/sms-login" -> {
                val account = accounts[phone] ?: refuse(404, "ACCOUNT_NOT_FOUND")
                useCode(phone, "LOGIN", body)
                signIn(account)
            }
            "POST /api/auth/reset-password" -> {
                val account = accounts[phone] ?: refuse(404, "ACCOUNT_NOT_FOUND")
                if (body.optString("newPassword").isBlank()) refuse(400, "MISSING_FIELDS")
                useCode(phone, "RESET_PASSWORD", body)
                account.put("password", body.optString("newPassword"))
                tokens.values.removeAll { it == phone }
                JSONObject()
            }
            "POST /api/auth/logout" -> {
                tokens.remove(token)
                JSONObject()
            }
            "GET /api/account/me" -> accountJson(signedIn(token))
            "GET /api/payment/plans" -> {
                signedIn(token)
                JSONObject().put("plans", data.getJSONArray("plans")).put("channels", data.getJSONArray("channels"))
            }
            "GET /api/enterprise/paid-seats" -> {
                val account = signedIn(token)
                if (account.optString("accountType") != "ENTERPRISE" || account.optBoolean("subAccount")) {
                    refuse(403, "NOT_ENTERPRISE_OWNER")
                }
                JSONObject().put("seats", account.getJSONArray("seats")).put("prices", data.getJSONArray("seatPrices"))
            }
            "POST /api/payment/orders" -> createOrder(signedIn(token), body)
            "GET /api/app/releases/latest" -> {
                val release = data.getJSONObject("release")
                if (query != "channel=${release.getString("channel")}") refuse(404, "NO_RELEASE")
                release
            }
            "GET /api/app/releases/file" -> ByteArray(data.getJSONObject("release").getInt("sizeBytes")) { (it % 251).toByte() }
            else -> refuse(404, "NOT_FOUND")
        }
    }

    private fun createOrder(account: JSONObject, body: JSONObject): JSONObject {
        if (account.optBoolean("subAccount")) refuse(403, "SUB_ACCOUNT_CANNOT_PURCHASE")
        val plan = data.getJSONArray("plans").objects()
            .firstOrNull { it.getString("id") == body.optString("planId") && it.getBoolean("enabled") }
            ?: refuse(400, "PLAN_UNAVAILABLE")
        val channel = body.optString("channel")
        if (data.getJSONArray("channels").objects().none { it.getString("channel") == channel && it.getBoolean("enabled") }) {
            refuse(400, "CHANNEL_UNAVAILABLE")
        }
        val slotCodes = body.optJSONArray("seatSlotCodes")?.map { it.toString() }.orEmpty()
        val renewable = account.optJSONArray("seats")?.objects().orEmpty()
            .filter { it.getString("status") == "ACTIVE" || it.getString("status") == "GRACE" }
            .map { it.getString("slotCode") }
        if (!renewable.containsAll(slotCodes)) refuse(400, "SEAT_NOT_RENEWABLE")
        val seatDays = when (plan.getInt("durationMonths")) {
            3 -> 90
            12 -> 365
            else -> 30
        }
        val seatPriceFen = data.getJSONArray("seatPrices").objects()
            .firstOrNull { it.getInt("durationDays") == seatDays && it.getBoolean("enabled") }
            ?.getLong("priceFen") ?: 0L
        orderCount += 1
        return JSONObject()
            .put("orderNo", "BS%06d".format(orderCount))
            .put("channel", channel)
            .put("status", "PENDING")
            .put("amountFen", plan.getLong("priceFen") + slotCodes.size * seatPriceFen)
    }

    private fun useCode(phone: String, purpose: String, body: JSONObject) {
        if (smsCodes["$phone/$purpose"] != body.optString("code").trim()) refuse(400, "INVALID_SMS_CODE")
        smsCodes.remove("$phone/$purpose")
    }

    private fun signIn(account: JSONObject): JSONObject {
        val name = account.getString("account")
        tokens.values.removeAll { it == name }
        val token = UUID.randomUUID().toString()
        tokens[token] = name
        return accountJson(account).put("token", token).put("expiresAt", System.currentTimeMillis() + 30L * 86_400_000)
    }

    private fun signedIn(token: String?): JSONObject = accounts.getValue(tokens[token] ?: refuse(401, "TOKEN_INVALID"))

    private fun accountJson(account: JSONObject) = JSONObject()
        .put("account", account.getString("account"))
        .put("accountType", account.getString("accountType"))
        .put("subAccount", account.optBoolean("subAccount"))
        .put("hasPassword", account.optString("password").isNotBlank())

    private fun refuse(status: Int, code: String): Nothing = throw Refusal(status, code)
}

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

private fun HttpExchange.sendJson(status: Int, json: JSONObject) {
    val bytes = json.toString().toByteArray()
    responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}

fun main() {
    val server = StubBackendServer(
        File(System.getenv("STUB_DATA") ?: "stubs/stub-data.json"),
        System.getenv("STUB_PORT")?.toInt() ?: 8080,
    ).start()
    println("书筛 stub backend: http://127.0.0.1:${server.port}")
}
