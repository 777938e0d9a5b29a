/*
 * Tracks the app's sign-in to the backend, publishing Loading, SignedIn, SignedOut or Error
 * through state while storage holds the session itself. Login, SMS login, registration, SMS
 * sending and password reset all pass through runSingleRequest, so a call made while another holds
 * requestMutex returns false at once. authenticate handles the three calls that yield a session:
 * it saves the session, publishes it and schedules a scan sync. Most other paths rebuild the state
 * from storage.load(), so the flow and the stored session stay in step.
 */
package com.fentafen.booksort.backend

import com.fentafen.booksort.data.history.ScanSyncScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class BackendAccountSession(
    internal val api: FentafenBackendApi,
    private val storage: BackendSessionStorage,
    private val syncScheduler: ScanSyncScheduler,
) {
    /**
     * Starts from whatever session storage already holds, so an existing login is shown as
     * SignedIn before any network call.
     */
    private val mutableState = MutableStateFlow<BackendLoginState>(
        storage.load()?.let { BackendLoginState.SignedIn(it) } ?: BackendLoginState.SignedOut,
    )
    /**
     * Shared by runSingleRequest and refresh; only tryLock is used on it, so a busy mutex never
     * makes a caller wait.
     */
    private val requestMutex = Mutex()
    val state: StateFlow<BackendLoginState> = mutableState.asStateFlow()

    suspend fun login(account: String, password: String): Boolean {
        val normalizedAccount = normalizeLoginCredential(account)
        val normalizedPassword = normalizeLoginCredential(password)
        // Blank input sets Error without taking the mutex or calling the api. register and
        // smsLogin skip this check and send their normalized values as they are.
        if (normalizedAccount.isBlank() || normalizedPassword.isBlank()) {
            mutableState.value = BackendLoginState.Error("请输入手机号或子账号和密码")
            return false
        }
        return runSingleRequest {
            authenticate { api.login(normalizedAccount, normalizedPassword) }
        }
    }

    suspend fun sendSms(phone: String, purpose: SmsPurpose): Boolean {
        val normalizedPhone = normalizeLoginCredential(phone)
        if (normalizedPhone.isBlank()) {
            mutableState.value = BackendLoginState.Error("请输入手机号")
            return false
        }
        return runSingleRequest {
            mutableState.value = BackendLoginState.Loading
            try {
                api.sendSms(phone = normalizedPhone, purpose = purpose)
                // Sending a code does not change the session, so the state drops back from Loading
                // to whatever storage holds.
                mutableState.value = storage.load()?.let { BackendLoginState.SignedIn(it) } ?: BackendLoginState.SignedOut
                true
            } catch (error: BackendApiException) {
                mutableState.value = BackendLoginState.Error(authErrorMessage(error.code))
                false
            }
        }
    }

    suspend fun register(phone: String, password: String, code: String): Boolean = runSingleRequest {
        authenticate {
            api.register(
                normalizeLoginCredential(phone),
                normalizeLoginCredential(password),
                normalizeLoginCredential(code),
            )
        }
    }

    suspend fun smsLogin(phone: String, code: String): Boolean = runSingleRequest {
        authenticate {
            api.smsLogin(
                normalizeLoginCredential(phone),
                normalizeLoginCredential(code),
            )
        }
    }

    suspend fun resetPassword(phone: String, code: String, newPassword: String): Boolean =
        runSingleRequest {
            mutableState.value = BackendLoginState.Loading
            try {
                api.resetPassword(
                    normalizeLoginCredential(phone),
                    normalizeLoginCredential(code),
                    normalizeLoginCredential(newPassword),
                )
                // After a reset the stored session is cleared and the state becomes SignedOut,
                // even if a session was stored before the call.
                storage.clear()
                mutableState.value = BackendLoginState.SignedOut
                true
            } catch (error: BackendApiException) {
                mutableState.value = BackendLoginState.Error(authErrorMessage(error.code))
                false
            }
        }

    /**
     * Clears the local session first, so the user is signed out even when the server call below
     * fails; runCatching discards any error from api.logout.
     */
    suspend fun logout() {
        val session = storage.load()
        storage.clear()
        mutableState.value = BackendLoginState.SignedOut
        if (session != null) {
            runCatching { api.logout(session.token) }
        }
    }

    suspend fun refresh(): BackendSession? {
        // Another request is running; hand back the stored session as is.
        if (!requestMutex.tryLock()) return currentSession()
        try {
            val stored = storage.load() ?: return null
            val current = api.currentAccount(stored.token)
            // The account data comes from the server, but the token and expiry are kept from the
            // stored session.
            val updated = current.copy(token = stored.token, expiresAt = stored.expiresAt)
            storage.save(updated)
            mutableState.value = BackendLoginState.SignedIn(updated)
            return updated
        } catch (_: BackendUnauthorizedException) {
            storage.clear()
            mutableState.value = BackendLoginState.Error("账号已在其他设备登录，请重新登录")
            return null
        } catch (_: BackendApiException) {
            val stored = storage.load()
            mutableState.value = stored?.let { BackendLoginState.SignedIn(it) } ?: BackendLoginState.SignedOut
            return stored
        } finally {
            requestMutex.unlock()
        }
    }

    fun currentSession(): BackendSession? = storage.load()

    /**
     * Does nothing when no session is stored, so a signed-out state is never turned into SignedIn
     * here.
     */
    fun updateHasPassword(hasPassword: Boolean) {
        val stored = storage.load() ?: return
        val updated = stored.copy(hasPassword = hasPassword)
        storage.save(updated)
        mutableState.value = BackendLoginState.SignedIn(updated)
    }

    /**
     * Only an Error state is replaced; Loading, SignedIn and SignedOut stay as they are.
     */
    fun clearError() {
        if (mutableState.value is BackendLoginState.Error) {
            val stored = storage.load()
            mutableState.value = stored?.let { BackendLoginState.SignedIn(it) } ?: BackendLoginState.SignedOut
        }
    }

    /**
     * Returns true only when block returns a session. A BackendApiException becomes an Error state
     * and false; other exceptions are not caught here.
     */
    private suspend fun authenticate(block: suspend () -> BackendSession): Boolean {
        mutableState.value = BackendLoginState.Loading
        return try {
            val session = block()
            storage.save(session)
            mutableState.value = BackendLoginState.SignedIn(session)
            // The sync is scheduled only after the session has been saved, so the stored token is
            // already there.
            syncScheduler.schedule()
            true
        } catch (error: BackendApiException) {
            mutableState.value = BackendLoginState.Error(authErrorMessage(error.code))
            false
        }
    }

    // Drops the request when another one is already in flight.
    private suspend fun runSingleRequest(block: suspend () -> Boolean): Boolean {
        // Returns false without running block, which callers cannot tell apart from a failed
        // request.
        if (!requestMutex.tryLock()) return false
        return try {
            block()
        } finally {
            requestMutex.unlock()
        }
    }
}
