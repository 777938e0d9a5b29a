/*
 * Holds the plain data passed between the backend client, the session store and the screens, plus
 * the mapping from server error codes to user messages. Money amounts are in fen, one hundredth of
 * a yuan.
 */
package com.fentafen.booksort.backend

/**
 * accountType is "PERSONAL" or "ENTERPRISE"; expiresAt is epoch milliseconds.
 */
data class BackendSession(
    val token: String,
    val expiresAt: Long,
    val account: String,
    val accountType: String,
    val subAccount: Boolean,
    val hasPassword: Boolean,
)

/**
 * Loading drives the sign-in forms' busy flag, and Error carries the text they show. SignedIn is
 * the only state that holds a session.
 */
sealed interface BackendLoginState {
    data object SignedOut : BackendLoginState
    data object Loading : BackendLoginState
    data class SignedIn(val session: BackendSession) : BackendLoginState
    data class Error(val message: String) : BackendLoginState
}

enum class SmsPurpose { LOGIN, REGISTER, RESET_PASSWORD }

/**
 * Only strips surrounding whitespace. Case and inner spaces are kept.
 */
fun normalizeLoginCredential(value: String): String = value.trim()

/**
 * Maps a server error code to the message shown to the user; unknown codes get a generic one.
 */
fun authErrorMessage(code: String): String =
    when (code) {
        "INVALID_CREDENTIALS" -> "账号或密码错误"
        "INVALID_SMS_CODE" -> "验证码错误或已过期"
        "ACCOUNT_NOT_FOUND" -> "该手机号尚未注册"
        "PHONE_REGISTERED" -> "该手机号已注册"
        "MISSING_FIELDS" -> "请填写完整信息"
        "NETWORK_ERROR" -> "网络连接失败，请稍后重试"
        else -> "请求失败，请稍后重试"
    }

/**
 * A priceFen of 1850 means ¥18.50. Plans count their duration in months, while seat prices count
 * days.
 */
data class PaymentPlan(
    val id: String,
    val planType: String,
    val durationMonths: Int,
    val priceFen: Long,
    val enabled: Boolean,
    val displayName: String,
)

data class PaymentChannel(val channel: String, val enabled: Boolean)

data class PaymentPlanCatalog(val plans: List<PaymentPlan>, val channels: List<PaymentChannel>)

data class PaidSeat(val slotCode: String, val status: String)

data class PaidSeatPrice(val durationDays: Int, val priceFen: Long, val enabled: Boolean)

data class EnterprisePaidSeatOverview(val seats: List<PaidSeat>, val prices: List<PaidSeatPrice>)

data class PaymentOrder(val orderNo: String, val channel: String, val status: String, val amountFen: Long)
