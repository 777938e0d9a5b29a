/*
 * Runs end-to-end tests of the whole BooksortApp against a stub backend on localhost, each with
 * its own temporary data directory and session file. Each test drives the real UI by its visible
 * text: login with a remembered password, registration using the SMS code the server recorded, a
 * plan purchase, and the update flow ending at the stub installer. The backend answers from other
 * threads, so tests poll with their own bounded waitUntil instead of relying on a single idle
 * pass.
 */
package com.fentafen.booksort

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fentafen.booksort.backend.BackendAccountSession
import com.fentafen.booksort.backend.BackendSessionStorage
import com.fentafen.booksort.backend.FentafenBackendApi
import com.fentafen.booksort.data.history.ScanSyncScheduler
import com.fentafen.booksort.stubs.PackageInstaller
import com.fentafen.booksort.stubs.StubBackendServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import java.io.File
import java.nio.file.Files

class BooksortAppTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit 4 builds a new instance for each test, so each test gets a fresh server, data
     * directory and session. tearDown stops and deletes them.
     */
    private val server = StubBackendServer(File("stubs/stub-data.json"), 0).start()
    private val dataDir = Files.createTempDirectory("booksort-app").toFile()
    /**
     * The sync body is empty, so syncs scheduled by a login do nothing here.
     */
    private val session = BackendAccountSession(
        FentafenBackendApi("http://127.0.0.1:${server.port}"),
        BackendSessionStorage(File(dataDir, "session.json")),
        ScanSyncScheduler(CoroutineScope(Dispatchers.Default)) {},
    )

    @After
    fun tearDown() {
        server.stop()
        dataDir.deleteRecursively()
    }

    // The rule's own waitUntil never times out in this Compose version, so this one does.
    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Polls every 20 ms and lets Compose settle between checks. After 10 seconds it fails with
        // the given description.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "$what did not happen" }
            Thread.sleep(20)
            rule.waitForIdle()
        }
    }

    /**
     * Uses a substring match, so a label embedded in longer text also counts.
     */
    private fun waitFor(text: String) =
        waitUntil(text) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun rememberedLoginIsFilledAgainAfterSignOut() {
        rule.setContent { BooksortApp(session, dataDir) }
        rule.onNodeWithText("手机号或子账号").performTextInput("13800000001")
        rule.onNodeWithText("密码").performTextInput("demo1234")
        rule.onNodeWithText("记住密码").performClick()
        rule.onNodeWithText("登录").performClick()
        waitFor("当前账号：13800000001（个人账号）")
        rule.onNodeWithText("退出登录").performClick()
        waitFor("登录书筛")
        // The account field is refilled from storage because 记住密码 was ticked before logging in.
        rule.onNodeWithText("13800000001").assertExists()
    }

    @Test
    fun registerFromTheLoginScreenSignsIn() {
        rule.setContent { BooksortApp(session, dataDir) }
        rule.onNodeWithText("立即注册").performClick()
        rule.onNodeWithText("手机号").performTextInput("13600000009")
        rule.onNodeWithText("获取验证码").performClick()
        // The stub server records each code it would have texted under the key phone/PURPOSE, so
        // the test reads the code from there.
        waitUntil("SMS code") { server.smsCodes.containsKey("13600000009/REGISTER") }
        rule.onNodeWithText("验证码").performTextInput(server.smsCodes.getValue("13600000009/REGISTER"))
        rule.onNodeWithText("设置密码").performTextInput("new12345")
        rule.onNodeWithText("注册").performClick()
        waitFor("当前账号：13600000009")
    }

    @Test
    fun purchaseCreatesAPendingAlipayOrder() {
        // Signs in through the session before composing, so the app opens directly on the
        // signed-in screens.
        runBlocking { session.login("13800000001", "demo1234") }
        rule.setContent { BooksortApp(session, dataDir) }
        waitFor("年付")
        rule.onNodeWithText("年付").performClick()
        rule.onNodeWithText("立即购买").performClick()
        // The second 立即购买 is the confirm button. onLast picks it, because the first button is
        // still in the tree.
        rule.onAllNodesWithText("立即购买").onLast().performClick()
        waitFor("支付宝 · 待支付")
    }

    @Test
    fun updateChecksDownloadsAndInstalls() {
        runBlocking { session.login("13800000001", "demo1234") }
        rule.setContent { BooksortApp(session, dataDir) }
        rule.onNodeWithText("应用版本").performClick()
        rule.onNodeWithText("检查更新").performClick()
        waitFor("下载更新")
        rule.onNodeWithText("下载更新").performClick()
        waitFor("安装更新")
        rule.onNodeWithText("安装更新").performClick()
        // PackageInstaller.installed is a global list, so last() takes this test's file. Expecting
        // 4,194,304 bytes (4 MiB) checks that the whole download reached the installer.
        assertEquals(4_194_304L, PackageInstaller.installed.last().length())
    }
}
