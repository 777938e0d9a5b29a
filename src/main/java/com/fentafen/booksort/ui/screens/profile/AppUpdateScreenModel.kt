/*
 * Holds one immutable snapshot of update-screen state; all fields except currentVersion and
 * statusText default to an idle state.
 */
package com.fentafen.booksort.ui.screens.profile

import com.fentafen.booksort.update.AppReleaseInfo

data class AppUpdateScreenModel(
    val currentVersion: String,
    val statusText: String,
    val release: AppReleaseInfo? = null,
    val busy: Boolean = false,
    val progress: Int? = null,
    val downloaded: Boolean = false,
)
