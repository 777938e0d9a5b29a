/*
 * Tests BackendAccountSession against the stub server. The cases cover input checks and their
 * error texts, password and SMS login, registration and password reset, logout, refresh while
 * offline or after a login elsewhere, and the scan sync scheduler's one-run-at-a-time rule.
 * Sessions are built in the test's runBlocking scope, so a scheduled sync only runs when the test
 * yields, and syncRuns counts those runs. Building a second session on the same session.json plays
 * the part of an app restart.
 */
package com.fentafen.booksort.backend

import com.fentafen.booksort.data.history.ScanSyncScheduler
import com.fentafen.booksort.stubs.StubBackendServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files

class BackendAccountSessionTest {
    private val server = StubBackendServer(File("stubs/stub-data.json"), 0).start()
    private val api = FentafenBackendApi("http://127.0.0.1:${server.port}")
    private val dir = Files.createTempDirectory("booksort-session").toFile()
    private var syncRuns = 0

    /**
     * This is an extension on CoroutineScope, so the scheduler launches its work in the caller's
     * runBlocking scope. Every session built here shares the one session.json.
     */
    private fun CoroutineScope.newSession(api: FentafenBackendApi = this@BackendAccountSessionTest.api) =
        BackendAccountSession(api, BackendSessionStorage(File(dir, "session.json")), ScanSyncScheduler(this) { syncRuns++ })

    @After
    fun tearDown() {
        server.stop()
        dir.deleteRecursively()
    }

    @Test
    fun passwordLoginChecksFieldsThenSignsInAndSchedulesSync() = runBlocking {
        val session = newSession()
        // A whitespace-only account fails and sets the prompt error rather than signing in.
        assertFalse(session.login("  ", "demo1234"))
        assertEquals(BackendLoginState.Error("请输入手机号或子账号和密码"), session.state.value)
        assertFalse(session.login("13800000001", "wrong"))
        assertEquals(BackendLoginState.Error("账号或密码错误"), session.state.value)
        // clearError drops the error and returns the state to SignedOut.
        session.clearError()
        assertEquals(BackendLoginState.SignedOut, session.state.value)
        // Surrounding spaces in the account are trimmed, so this padded number still signs in.
        assertTrue(session.login(" 13800000001 ", "demo1234"))
        // This yield lets the sync job that login launched run once before it is counted.
        yield()
        assertEquals(1, syncRuns)
        assertEquals("PERSONAL", session.currentSession()?.accountType)
        // A new start finds the stored session.
        assertEquals(BackendLoginState.SignedIn(session.currentSession()!!), newSession().state.value)
    }

    @Test
    fun smsLoginNeedsAPhoneAndTheSentCode() = runBlocking {
        val session = newSession()
        assertFalse(session.sendSms(" ", SmsPurpose.LOGIN))
        assertEquals(BackendLoginState.Error("请输入手机号"), session.state.value)
        assertTrue(session.sendSms("13800000001", SmsPurpose.LOGIN))
        // A successful send leaves the state SignedOut, not an error.
        assertEquals(BackendLoginState.SignedOut, session.state.value)
        assertFalse(session.smsLogin("13800000001", "wrong"))
        assertEquals(BackendLoginState.Error("验证码错误或已过期"), session.state.value)
        assertTrue(session.smsLogin("13800000001", server.smsCodes.getValue("13800000001/LOGIN")))
    }

    @Test
    fun registerThenResetPasswordAndSignInWithTheNewOne() = runBlocking {
        val session = newSession()
        session.sendSms("13700000003", SmsPurpose.REGISTER)
        assertTrue(session.register("13700000003", "first123", server.smsCodes.getValue("13700000003/REGISTER")))
        // A second registration of the same number fails even with a fresh, valid code, because
        // the number is already taken.
        session.sendSms("13700000003", SmsPurpose.REGISTER)
        assertFalse(session.register("13700000003", "again123", server.smsCodes.getValue("13700000003/REGISTER")))
        assertEquals(BackendLoginState.Error("该手机号已注册"), session.state.value)

        session.sendSms("13700000003", SmsPurpose.RESET_PASSWORD)
        assertTrue(session.resetPassword("13700000003", server.smsCodes.getValue("13700000003/RESET_PASSWORD"), "second123"))
        // After a reset, the state is SignedOut and the stored session is cleared. Only the new
        // password works afterwards.
        assertEquals(BackendLoginState.SignedOut, session.state.value)
        assertNull(session.currentSession())
        assertFalse(session.login("13700000003", "first123"))
        assertTrue(session.login("13700000003", "second123"))
    }

    @Test
    fun logoutSignsOutLocallyAndTellsTheServer() = runBlocking {
        val session = newSession()
        session.login("13800000001", "demo1234")
        val token = session.currentSession()!!.token
        session.logout()
        assertEquals(BackendLoginState.SignedOut, session.state.value)
        assertNull(session.currentSession())
        // The old token is now refused by the server with code TOKEN_INVALID, which shows that
        // logout told the server and did not only clear local storage.
        assertEquals("TOKEN_INVALID", runCatching { api.currentAccount(token) }.exceptionOrNull()
            .let { (it as BackendUnauthorizedException).code })
    }

    @Test
    fun refreshKeepsTheSessionOfflineAndSignsOutWhenSignedInElsewhere() = runBlocking {
        val session = newSession()
        session.login("13900000002", "demo1234")
        // Changing hasPassword locally and then having refresh return true shows that refresh
        // takes the server's account fields over the local ones.
        session.updateHasPassword(false)
        assertFalse(session.currentSession()!!.hasPassword)
        assertTrue(session.refresh()!!.hasPassword)

        // Nothing answers on port 1 here, so refresh cannot reach the server. The session loaded
        // from storage comes back unchanged and stays SignedIn.
        val offline = newSession(FentafenBackendApi("http://127.0.0.1:1"))
        assertEquals(session.currentSession(), offline.refresh())
        assertTrue(offline.state.value is BackendLoginState.SignedIn)

        // Logging in again through the raw API for the same account invalidates this session's
        // token. Refresh then returns null, signs out and shows the message about a login
        // elsewhere.
        api.login("13900000002", "demo1234")
        assertNull(session.refresh())
        assertEquals(BackendLoginState.Error("账号已在其他设备登录，请重新登录"), session.state.value)
        assertNull(session.currentSession())
    }

    @Test
    fun syncStartsNoSecondRunWhileOneIsGoing() = runBlocking {
        // The gate keeps the first run suspended, so the second schedule call arrives while it is
        // still going and starts nothing. Completing the gate ends that run, and the next schedule
        // call starts run 2.
        val gate = CompletableDeferred<Unit>()
        var runs = 0
        val scheduler = ScanSyncScheduler(this) {
            runs++
            gate.await()
        }
        scheduler.schedule()
        yield()
        scheduler.schedule()
        yield()
        assertEquals(1, runs)
        gate.complete(Unit)
        yield()
        scheduler.schedule()
        yield()
        assertEquals(2, runs)
    }
}
