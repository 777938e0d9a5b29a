/*
 * Renders a phone, SMS-code and password form on AuthPage, with a resend countdown on the code
 * field. Tapping the send button calls onSendSms in a coroutine. Only a true result starts a
 * 60-second countdown, which keeps the send button disabled. Submitting passes the three raw field
 * values to onSubmit in that order. The form does no checks of its own, so validation and error
 * text come back through errorMessage. While isLoading is true, every field and button is
 * disabled.
 */
package com.fentafen.booksort.ui.screens.login

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.fentafen.booksort.ui.theme.FentafenDimens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The register and reset-password form: phone, SMS code and a password, submitted as
 * (phone, code, password).
 */
@Composable
fun PhoneCodeFormScreen(
    title: String,
    subtitle: String,
    passwordLabel: String,
    submitText: String,
    onSendSms: suspend (String) -> Boolean,
    onSubmit: (String, String, String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    errorMessage: String? = null,
) {
    // The phone number and the countdown use rememberSaveable, so they survive activity
    // recreation. The code and password use plain remember, so they are cleared when that happens.
    var phone by rememberSaveable { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var countdown by rememberSaveable { mutableIntStateOf(0) }
    val coroutineScope = rememberCoroutineScope()

    // Every change of countdown restarts this effect. It waits one second and decrements, which
    // changes the key and launches the next step. At 0 it does nothing, so the chain stops.
    // Starting from 60, the label reads 59 after one second and the button is enabled again after
    // 60 seconds.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1_000)
            countdown -= 1
        }
    }

    AuthPage(title = title, subtitle = subtitle, modifier = modifier) {
        LoginTextField(
            value = phone,
            onValueChange = { phone = it },
            label = "手机号",
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Spacer(modifier = Modifier.height(FentafenDimens.space12))
        // The send button is enabled only when no countdown is running and nothing is loading. If
        // onSendSms returns false, countdown stays at 0, so the user can retry at once. The phone
        // is sent exactly as typed, without trimming.
        LoginTextField(
            value = code,
            onValueChange = { code = it },
            label = "验证码",
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            trailingIcon = {
                TextButton(
                    onClick = { coroutineScope.launch { if (onSendSms(phone)) countdown = 60 } },
                    enabled = countdown == 0 && !isLoading,
                ) {
                    // During the countdown this shows the remaining seconds, for example "59秒".
                    // Otherwise it shows the send label.
                    Text(if (countdown > 0) "${countdown}秒" else "获取验证码")
                }
            },
        )
        Spacer(modifier = Modifier.height(FentafenDimens.space12))
        LoginTextField(
            value = password,
            onValueChange = { password = it },
            label = passwordLabel,
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
        )
        Spacer(modifier = Modifier.height(FentafenDimens.space16))
        // The error sits directly above the submit button, with spacing added only when an error
        // is shown.
        if (errorMessage != null) {
            AuthErrorMessage(errorMessage)
            Spacer(modifier = Modifier.height(FentafenDimens.space12))
        }
        // While loading, the label switches to a processing text and the button is disabled, so a
        // second submit cannot start.
        AuthPrimaryButton(
            text = if (isLoading) "正在处理…" else submitText,
            onClick = { onSubmit(phone, code, password) },
            enabled = !isLoading,
        )
        // The back button is also locked while loading, so the screen cannot be left mid-request.
        TextButton(onClick = onBack, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("返回登录")
        }
    }
}
