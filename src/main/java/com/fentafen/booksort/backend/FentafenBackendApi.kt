/*
 * Talks to the backend with blocking HttpURLConnection calls moved onto Dispatchers.IO. Every
 * typed method goes through request, which sends an optional bearer token and JSON body and
 * returns the reply as a JSONObject; the method then builds a model from that object.
 * downloadRelease streams a file instead. Errors come out of request and downloadRelease only as
 * BackendApiException codes: the server's own code, HTTP_<status> when the reply has none,
 * NETWORK_ERROR for I/O errors, and BAD_RESPONSE for a reply that is not JSON. A 401 is raised as
 * BackendUnauthorizedException.
 */
package com.fentafen.booksort.backend

import com.fentafen.booksort.update.AppReleaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * A non-2xx reply carries the server's error code; a failed connection gives NETWORK_ERROR.
 */
open class BackendApiException(val code: String, cause: Throwable? = null) : Exception(code, cause)

/**
 * Lets callers tell a refused token apart from other errors while still catching it as a
 * BackendApiException.
 */
class BackendUnauthorizedException(code: String) : BackendApiException(code)

/**
 * JSON over HTTP to the backend at [baseUrl]. Calls that act for an account send its token as a
 * bearer token.
 */
class FentafenBackendApi(private val baseUrl: String) {
    /**
     * The login reply is read with the same keys as the stored session file.
     */
    suspend fun login(account: String, password: String): BackendSession =
        request("POST", "/api/auth/login", body = JSONObject().put("account", account).put("password", password))
            .toBackendSession()

    /**
     * Only success matters here, and the reply body is ignored.
     */
    suspend fun sendSms(phone: String, purpose: SmsPurpose) {
        request("POST", "/api/auth/sms", body = JSONObject().put("phone", phone).put("purpose", purpose.name))
    }

    suspend fun register(phone: String, password: String, code: String): BackendSession =
        request(
            "POST",
            "/api/auth/register",
            body = JSONObject().put("phone", phone).put("password", password).put("code", code),
        ).toBackendSession()

    suspend fun smsLogin(phone: String, code: String): BackendSession =
        request("POST", "/api/auth/sms-login", body = JSONObject().put("phone", phone).put("code", code))
            .toBackendSession()

    suspend fun resetPassword(phone: String, code: String, newPassword: String) {
        request(
            "POST",
            "/api/auth/reset-password",
            body = JSONObject().put("phone", phone).put("code", code).put("newPassword", newPassword),
        )
    }

    /**
     * The reply is ignored, so only a failure reaches the caller.
     */
    suspend fun logout(token: String) {
        request("POST", "/api/auth/logout", token = token)
    }

    suspend fun currentAccount(token: String): BackendSession =
        request("GET", "/api/account/me", token = token).toBackendSession()

    /**
     * Disabled plans and channels are kept, in the order the server sends them.
     */
    suspend fun paymentPlans(token: String): PaymentPlanCatalog {
        val json = request("GET", "/api/payment/plans", token = token)
        return PaymentPlanCatalog(
            plans = json.getJSONArray("plans").objects().map {
                PaymentPlan(
                    id = it.getString("id"),
                    planType = it.getString("planType"),
                    durationMonths = it.getInt("durationMonths"),
                    priceFen = it.getLong("priceFen"),
                    enabled = it.getBoolean("enabled"),
                    displayName = it.getString("displayName"),
                )
            },
            channels = json.getJSONArray("channels").objects().map {
                PaymentChannel(it.getString("channel"), it.getBoolean("enabled"))
            },
        )
    }

    /**
     * Seat status strings are passed through exactly as the server sends them.
     */
    suspend fun paidSeatOverview(token: String): EnterprisePaidSeatOverview {
        val json = request("GET", "/api/enterprise/paid-seats", token = token)
        return EnterprisePaidSeatOverview(
            seats = json.getJSONArray("seats").objects().map { PaidSeat(it.getString("slotCode"), it.getString("status")) },
            prices = json.getJSONArray("prices").objects().map {
                PaidSeatPrice(it.getInt("durationDays"), it.getLong("priceFen"), it.getBoolean("enabled"))
            },
        )
    }

    /**
     * seatSlotCodes is always sent as a JSON array, empty for a plan without seats. The amount
     * passed on for payment is the reply's amountFen, not the plan price.
     */
    suspend fun createOrder(token: String, planId: String, channel: String, seatSlotCodes: List<String>): PaymentOrder {
        val body = JSONObject().put("planId", planId).put("channel", channel).put("seatSlotCodes", JSONArray(seatSlotCodes))
        val json = request("POST", "/api/payment/orders", token = token, body = body)
        return PaymentOrder(json.getString("orderNo"), json.getString("channel"), json.getString("status"), json.getLong("amountFen"))
    }

    /**
     * Needs no token. The channel is URL-encoded so any text forms a valid query value.
     */
    suspend fun latestRelease(channel: String): AppReleaseInfo {
        val json = request("GET", "/api/app/releases/latest?channel=${URLEncoder.encode(channel, "UTF-8")}")
        return AppReleaseInfo(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            title = json.getString("title"),
            releaseNotes = json.getString("releaseNotes"),
            downloadUrl = json.getString("downloadUrl"),
        )
    }

    /**
     * Writes the release file at [url] (absolute, or a path on the backend) to [target], reporting
     * each new whole percent when the server gives the length.
     */
    suspend fun downloadRelease(url: String, target: File, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            // Resolving against the base URL means an absolute URL stands on its own, while a path
            // such as /files/app.apk lands on the backend host. Unlike in request, the base is not
            // trimmed here.
            val connection = URL(URL(baseUrl), url).openConnection() as HttpURLConnection
            try {
                // This BackendApiException is not an IOException, so it passes the catch below
                // with its HTTP_ code intact, for example HTTP_404.
                if (connection.responseCode !in 200..299) throw BackendApiException("HTTP_${connection.responseCode}")
                // Is -1 when the server sends no length, which turns progress reporting off.
                val total = connection.contentLengthLong
                target.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        var done = 0L
                        // Starts at -1 so the first chunk always reports, even when it rounds to
                        // 0%.
                        var percent = -1
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // Reports only when the whole percent changes. With a total of 200000
                            // and 16384-byte reads, the first read gives 8 and the second gives
                            // 16, and the read that finishes the file gives 100.
                            if (total > 0 && (done * 100 / total).toInt() != percent) {
                                percent = (done * 100 / total).toInt()
                                onProgress(percent)
                            }
                        }
                    }
                }
                target
            } catch (error: IOException) {
                // A connection dropped partway through the copy also ends up here.
                throw BackendApiException("NETWORK_ERROR", error)
            } finally {
                connection.disconnect()
            }
        }

    private suspend fun request(method: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // Trimming the trailing slash avoids a double slash, since every path starts with one.
            val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                // Allows 10 s to connect and 20 s per read. A timeout is an IOException and
                // becomes NETWORK_ERROR.
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // toByteArray encodes as UTF-8, which matches the declared charset.
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // Reading the status sends the request and waits for the reply.
                val status = connection.responseCode
                // Error bodies come from errorStream, which may be null. A null stream and an
                // empty body both become an empty JSONObject.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                when {
                    // 401 is checked before the general case so it gets its own exception type. A
                    // body without a code gives UNAUTHORIZED.
                    status == 401 -> throw BackendUnauthorizedException(json.optString("code", "UNAUTHORIZED"))
                    // An error reply without a code becomes HTTP_<status>; an empty 503 reply, for
                    // example, gives HTTP_503.
                    status !in 200..299 -> throw BackendApiException(json.optString("code", "HTTP_$status"))
                }
                // A 2xx reply with no body returns an empty object, which the calls that ignore
                // the reply treat as success.
                json
            } catch (error: IOException) {
                throw BackendApiException("NETWORK_ERROR", error)
            } catch (error: JSONException) {
                // A non-JSON body is reported as BAD_RESPONSE even on an error status, which hides
                // the HTTP status.
                throw BackendApiException("BAD_RESPONSE", error)
            } finally {
                // Runs on every path, after success or error alike.
                connection.disconnect()
            }
        }
}

/**
 * getJSONObject throws JSONException for any element that is not an object. Index order is kept.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
