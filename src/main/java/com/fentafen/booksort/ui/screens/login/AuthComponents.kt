/*
 * Provides the building blocks shared by the login-related forms. AuthPage lays out a scrolling
 * page whose card holds a form's fields. The mode selector, error text, full-width primary button
 * and legal-link row go inside that card. Apart from AuthPage's scroll position, none of these
 * composables keeps state. Which mode is selected, whether controls are enabled and every click
 * handler come from the caller, so the caller must recompose with new values for anything to
 * change.
 */
package com.fentafen.booksort.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentafen.booksort.ui.theme.FentafenColors
import com.fentafen.booksort.ui.theme.FentafenDimens

enum class LoginMode { PASSWORD, SMS }

val authFieldShape = RoundedCornerShape(8.dp)

/**
 * A scrolling page with a title and subtitle over a card that holds [content].
 */
@Composable
fun AuthPage(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The modifier order matters. The background comes before the scroll, so it fills the visible
    // screen. The padding comes after the scroll, so it sits inside the scrolled content and moves
    // with it instead of staying fixed at the screen edge.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(FentafenColors.appBackground)
            .verticalScroll(rememberScrollState())
            .padding(FentafenDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(FentafenDimens.space8),
    ) {
        Text(title, color = FentafenColors.textPrimary, style = MaterialTheme.typography.headlineMedium)
        Text(subtitle, color = FentafenColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // The top padding sits outside the rounded background, so the gap from subtitle to card is
        // the 8 dp arrangement spacing plus 8 dp, which is 16 dp. The 16 dp padding after the
        // background is inside the card. Because content runs in this inner Column's scope, the
        // caller's children stack vertically inside the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = FentafenDimens.space8)
                .background(FentafenColors.cardBackground, RoundedCornerShape(FentafenDimens.space12))
                .padding(FentafenDimens.space16),
            content = content,
        )
    }
}

/**
 * The selected mode is a filled button and the other an outlined one.
 */
@Composable
fun AuthModeSelector(
    passwordSelected: Boolean,
    enabled: Boolean,
    onPasswordSelected: () -> Unit,
    onSmsSelected: () -> Unit,
) {
    // Both buttons get weight 1, so they split the row evenly whichever one is filled.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(FentafenDimens.space8)) {
        // Both buttons come from one list, so password is always first. The SMS entry's selected
        // flag is the negation of passwordSelected, so exactly one button is filled at any time.
        listOf(
            Triple("密码登录", passwordSelected, onPasswordSelected),
            Triple("验证码登录", !passwordSelected, onSmsSelected),
        ).forEach { (label, selected, onClick) ->
            if (selected) {
                // The filled style uses the brand color, matching AuthPrimaryButton.
                Button(
                    onClick = onClick,
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = FentafenColors.brandPrimary),
                ) { Text(label) }
            } else {
                // An outlined button still fires its own callback, so the caller switches modes by
                // passing the other selected flag back in.
                OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.weight(1f)) { Text(label) }
            }
        }
    }
}

@Composable
fun AuthErrorMessage(message: String) {
    // This takes the error color from the Material color scheme, unlike the rest of this file,
    // which uses FentafenColors.
    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun AuthPrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = FentafenColors.brandPrimary),
    ) {
        Text(text)
    }
}

@Composable
fun AuthLegalLinks(prefix: String, onUserAgreement: () -> Unit, onPrivacyPolicy: () -> Unit) {
    // Centered on one line. Each TextButton adds its own content padding, so the gaps between the
    // pieces come from the buttons rather than from the Row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = FentafenDimens.space8),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(prefix, color = FentafenColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onUserAgreement) { Text("《用户协议》") }
        Text("和", color = FentafenColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onPrivacyPolicy) { Text("《隐私政策》") }
    }
}
