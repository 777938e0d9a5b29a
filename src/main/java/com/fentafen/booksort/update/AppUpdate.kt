/*
 * Checks for and downloads app updates through the backend. A release reported for the build's
 * channel counts as new only if its versionCode is strictly greater than the running build's, so
 * an equal or older release gives null. A download is written under the data directory, with the
 * byte progress reported through onProgress.
 */
package com.fentafen.booksort.update

import com.fentafen.booksort.BuildConfig
import com.fentafen.booksort.backend.FentafenBackendApi
import java.io.File

data class AppReleaseInfo(
    val versionCode: Int,
    val versionName: String,
    val title: String,
    val releaseNotes: String,
    val downloadUrl: String,
)

/**
 * Returns the newest release on this build's channel, or null when this build is already current.
 */
suspend fun checkForUpdate(api: FentafenBackendApi): AppReleaseInfo? =
    api.latestRelease(BuildConfig.FENTAFEN_UPDATE_CHANNEL).takeIf { it.versionCode > BuildConfig.VERSION_CODE }

/**
 * The target path is dataDir/updates/booksort-<versionName>.apk, so version 0.2.23 always goes to
 * booksort-0.2.23.apk.
 */
suspend fun downloadUpdate(api: FentafenBackendApi, release: AppReleaseInfo, dataDir: File, onProgress: (Int) -> Unit): File =
    api.downloadRelease(release.downloadUrl, File(dataDir, "updates/booksort-${release.versionName}.apk"), onProgress)
