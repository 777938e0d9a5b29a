/*
 * Renders an app-update page from an immutable AppUpdateScreenModel and reports every user action
 * through the four callbacks, leaving all state changes to the caller. The caller moves the flow
 * from checking to downloading to installing by passing in new models. The model's busy, release
 * and downloaded fields decide which text, progress indicator and single action button appear on
 * each render.
 */
package com.fentafen.booksort.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.fentafen.booksort.ui.theme.FentafenColors
import com.fentafen.booksort.ui.theme.FentafenDimens

@Composable
fun AppUpdateScreen(
    model: AppUpdateScreenModel,
    onBack: () -> Unit,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier.fillMaxSize(), color = FentafenColors.appBackground) {
        Column(
            modifier = Modifier.padding(FentafenDimens.screenPadding).testTag("app_update_screen"),
            verticalArrangement = Arrangement.spacedBy(FentafenDimens.space16),
        ) {
            // Back is disabled while busy, so the user cannot leave the screen in the middle of an
            // operation.
            TextButton(onClick = onBack, enabled = !model.busy, content = `ComposableSingletons$AppUpdateScreenKt`.lambdaBackButton)
            Text("应用版本", style = MaterialTheme.typography.headlineSmall)
            Text("当前版本：${model.currentVersion}")
            Text(model.statusText, color = FentafenColors.textSecondary)
            // The release title, version and notes appear only when a release is present in the
            // model.
            model.release?.let { release ->
                Text(release.title, style = MaterialTheme.typography.titleLarge)
                Text("最新版本：${release.versionName}")
                Text(release.releaseNotes)
            }
            if (model.busy) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(FentafenDimens.space8),
                ) {
                    CircularProgressIndicator()
                    // The spinner shows whenever busy, but the percentage line appears only when
                    // progress is non-null; for example, a progress of 42 adds a line ending in
                    // "42%".
                    model.progress?.let { progress -> Text("下载进度 $progress%") }
                }
            }
            when {
                model.downloaded -> Button(
                    onClick = onInstall,
                    modifier = Modifier.fillMaxWidth(),
                    content = `ComposableSingletons$AppUpdateScreenKt`.lambdaInstallButton,
                )
                model.release != null && !model.busy -> Button(
                    onClick = onDownload,
                    modifier = Modifier.fillMaxWidth(),
                    content = `ComposableSingletons$AppUpdateScreenKt`.lambdaDownloadButton,
                )
                !model.busy -> OutlinedButton(
                    onClick = onCheck,
                    modifier = Modifier.fillMaxWidth(),
                    content = `ComposableSingletons$AppUpdateScreenKt`.lambdaCheckButton,
                )
            }
        }
    }
}
