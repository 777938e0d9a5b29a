/*
 * Renders a login screen with two modes, password and SMS code, and hands the entered values to
 * caller callbacks when the user submits. AccountLoginScreen owns all of the field state. Mode,
 * account, remember-password, phone and countdown are saved across configuration changes, while
 * password and verification code are kept only in plain remembered state. Sending a code calls the
 * suspend onSendSms in a coroutine, and a true result starts a countdown that a LaunchedEffect
 * keyed on that counter runs down. LoginTextField is the shared single-line bordered input for
 * every field, and its look follows its own focus state.
 */
package com.fentafen.booksort.ui.screens.login

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.fentafen.booksort.ui.theme.FentafenColors
import com.fentafen.booksort.ui.theme.FentafenDimens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AccountLoginScreen(
    onPasswordLogin: (String, String, Boolean) -> Unit,
    onSmsLogin: (String, String) -> Unit,
    onSendSms: suspend (String) -> Boolean,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    initialAccount: String = "",
    initialPassword: String = "",
    initialRememberPassword: Boolean = false,
    onUserAgreement: () -> Unit = {},
    onPrivacyPolicy: () -> Unit = {},
) {
    // All initial* parameters are read only on first composition, so later changes to them from
    // the caller do not reset these fields.
    var loginMode by rememberSaveable { mutableStateOf(LoginMode.PASSWORD) }
    var account by rememberSaveable { mutableStateOf(initialAccount) }
    // Plain remember rather than rememberSaveable, so a recreated activity restarts the password
    // at initialPassword instead of restoring what was typed.
    var password by remember { mutableStateOf(initialPassword) }
    var rememberPassword by rememberSaveable { mutableStateOf(initialRememberPassword) }
    var smsPhone by rememberSaveable { mutableStateOf("") }
    // Also plain remember, so a typed code is not restored after recreation.
    var verificationCode by remember { mutableStateOf("") }
    // Zero means idle and the send button is enabled. Because the value is saved, a countdown in
    // progress survives rotation and the effect below resumes from the restored value.
    var countdown by rememberSaveable { mutableIntStateOf(0) }
    val coroutineScope = rememberCoroutineScope()

    // Ticks the resend countdown down by one each second
    LaunchedEffect(countdown) {
        // Each decrement changes the effect key, which cancels this run and relaunches the effect,
        // so only one delay is pending per tick. For example, 60 reaches 0 after about 60
        // one-second launches, and at 0 the effect does nothing.
        if (countdown > 0) {
            delay(1_000)
            countdown -= 1
        }
    }

    AuthPage(
        title = "登录书筛",
        subtitle = "个人账号、企业主账号和企业子账号均可登录",
        modifier = modifier,
    ) {
        // Switching mode clears only the secret of the mode being left: the code when moving to
        // password, the password when moving to SMS. Account and phone are kept.
        AuthModeSelector(
            passwordSelected = loginMode == LoginMode.PASSWORD,
            enabled = !isLoading,
            onPasswordSelected = {
                verificationCode = ""
                loginMode = LoginMode.PASSWORD
            },
            onSmsSelected = {
                password = ""
                loginMode = LoginMode.SMS
            },
        )

        Spacer(modifier = Modifier.height(FentafenDimens.space16))

        // Only the active mode's fields are composed, but the other mode's values stay in the
        // state variables above.
        if (loginMode == LoginMode.PASSWORD) {
            LoginTextField(
                value = account,
                onValueChange = { account = it },
                label = "手机号或子账号",
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                    autoCorrectEnabled = false,
                ),
            )
            
            Spacer(modifier = Modifier.height(FentafenDimens.space12))
            
            LoginTextField(
                value = password,
                onValueChange = { password = it },
                label = "密码",
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                    autoCorrectEnabled = false,
                ),
                visualTransformation = PasswordVisualTransformation(),
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The whole row is the tap target for remember-password. The Checkbox below passes
                // a null onCheckedChange, so it only displays the state and taps reach this
                // clickable.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = !isLoading) { rememberPassword = !rememberPassword },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = rememberPassword,
                        onCheckedChange = null,
                        enabled = !isLoading,
                    )
                    Text(
                        text = "记住密码",
                        color = FentafenColors.textSecondary,
                    )
                }
                // Delegates entirely to the caller; nothing on this screen changes.
                TextButton(
                    onClick = onForgotPassword,
                    enabled = !isLoading,
                ) {
                    Text("忘记密码")
                }
            }
        } else {
            // No autoCorrectEnabled here, unlike the password-mode fields, so the keyboard default
            // applies.
            LoginTextField(
                value = smsPhone,
                onValueChange = { smsPhone = it },
                label = "手机号",
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next,
                ),
            )
            
            Spacer(modifier = Modifier.height(FentafenDimens.space12))
            
            LoginTextField(
                value = verificationCode,
                onValueChange = { verificationCode = it },
                label = "验证码",
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                ),
                trailingIcon = {
                    TextButton(
                        onClick = {
                            coroutineScope.launch {
                                // Runs in this screen's scope, so the request is cancelled if the
                                // screen leaves composition. Only a true result starts the
                                // 60-second lockout. A false result leaves the button enabled for
                                // another try.
                                if (onSendSms(smsPhone)) {
                                    countdown = 60
                                }
                            }
                        },
                        enabled = countdown == 0 && !isLoading,
                    ) {
                        // While counting, the button shows the seconds left (for example "59秒")
                        // and stays disabled until the value reaches 0.
                        Text(if (countdown > 0) "${countdown}秒" else "获取验证码")
                    }
                },
            )
            Spacer(modifier = Modifier.height(FentafenDimens.space16))
        }

        // The caller supplies the message, and null hides the error row and its spacer together.
        if (errorMessage != null) {
            AuthErrorMessage(errorMessage)
            Spacer(modifier = Modifier.height(FentafenDimens.space12))
        }

        // Routes by the current mode and passes the raw field values. No empty-field or format
        // check happens here, so validation is up to the callbacks.
        AuthPrimaryButton(
            text = if (isLoading) "正在处理…" else "登录",
            onClick = {
                if (loginMode == LoginMode.PASSWORD) {
                    onPasswordLogin(account, password, rememberPassword)
                } else {
                    onSmsLogin(smsPhone, verificationCode)
                }
            },
            enabled = !isLoading,
        )

        // Unlike the other controls, these links receive no isLoading flag from this screen.
        AuthLegalLinks(
            prefix = "登录即表示已阅读并同意",
            onUserAgreement = onUserAgreement,
            onPrivacyPolicy = onPrivacyPolicy,
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = FentafenDimens.space8),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "还没有账号？",
                color = FentafenColors.textSecondary,
            )
            // Like the other actions, register is disabled while isLoading is true.
            TextButton(
                onClick = onRegister,
                enabled = !isLoading,
            ) {
                Text("立即注册")
            }
        }

    }
}

@Composable
internal fun LoginTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // Remembered per field instance, so focus tracking persists across recompositions. The
    // collected focus flag drives both the label offset and the border below.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    
    // The border is appended to the caller's modifier: 2dp in the brand color when focused, 1dp in
    // the border color otherwise. All indicator colors are transparent, so this border replaces
    // the usual underline. The container color is the same in every state, including disabled.
    TextField(
        value = value,
        onValueChange = onValueChange,
        label = { 
            Text(
                text = label, 
                modifier = if (isFocused || value.isNotEmpty()) {
                    // When the label is floating (the field is focused or already holds text), it
                    // is nudged 7dp left and 5dp up. An empty unfocused field leaves it unmoved.
                    Modifier.offset(x = (-7).dp, y = (-5).dp)
                } else {
                    Modifier
                }
            )
        },
        enabled = enabled,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        modifier = modifier.border(
            width = if (isFocused) 2.dp else 1.dp,
            color = if (isFocused) FentafenColors.brandPrimary else FentafenColors.border,
            shape = authFieldShape
        ),
        interactionSource = interactionSource,
        trailingIcon = trailingIcon,
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = FentafenColors.cardBackground,
            unfocusedContainerColor = FentafenColors.cardBackground,
            disabledContainerColor = FentafenColors.cardBackground,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            cursorColor = FentafenColors.brandPrimary,
            focusedLabelColor = FentafenColors.brandPrimary,
            unfocusedLabelColor = FentafenColors.textSecondary,
        ),
        shape = authFieldShape
    )
}
