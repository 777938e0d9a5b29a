/*
 * Drives AccountLoginScreen with recording callbacks and remembered fields prefilled. It then
 * checks the exact order and arguments of every callback across password mode and SMS mode.
 * Clicking 记住密码 unticks the prefilled true, so the password login reports remember as false.
 */
package com.fentafen.booksort.ui.screens.login

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class AccountLoginScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun remembersFieldsAndSendsCodeWithCountdown() {
        val calls = mutableListOf<String>()
        rule.setContent {
            AccountLoginScreen(
                onPasswordLogin = { account, password, remember -> calls += "$account/$password/$remember" },
                onSmsLogin = { phone, code -> calls += "sms $phone/$code" },
                onSendSms = { phone -> calls += "send $phone"; true },
                onRegister = { calls += "register" },
                onForgotPassword = { calls += "forgot" },
                errorMessage = "账号或密码错误",
                initialAccount = "13800000001",
                initialPassword = "demo1234",
                initialRememberPassword = true,
            )
        }
        rule.onNodeWithText("账号或密码错误").assertIsDisplayed()
        rule.onNodeWithText("记住密码").performClick()
        rule.onNodeWithText("登录").performClick()
        rule.onNodeWithText("忘记密码").performClick()
        rule.onNodeWithText("立即注册").performClick()

        // Freezing the clock keeps the countdown at 60, so its label can be checked before it
        // ticks.
        rule.mainClock.autoAdvance = false
        // In SMS mode the submit button keeps the 登录 label, and pressing it calls onSmsLogin with
        // the typed phone and code.
        rule.onNodeWithText("验证码登录").performClick()
        rule.onNodeWithText("手机号").performTextInput("13800000001")
        rule.onNodeWithText("获取验证码").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("60秒").assertIsDisplayed()
        rule.onNodeWithText("验证码").performTextInput("123456")
        rule.onNodeWithText("登录").performClick()
        assertEquals(
            listOf("13800000001/demo1234/false", "forgot", "register", "send 13800000001", "sms 13800000001/123456"),
            calls,
        )
    }
}
