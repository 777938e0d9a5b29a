/*
 * Round-trips a BackendSession through one JSON file. Its key mapping also reads the session
 * objects in server replies.
 */
package com.fentafen.booksort.backend

import org.json.JSONObject
import java.io.File

/**
 * Keeps the signed-in session in a file of the user's data folder, so it survives a restart.
 */
class BackendSessionStorage(private val file: File) {
    /**
     * An unreadable file, bad JSON, or a missing account or accountType all yield null, the same
     * as having no file.
     */
    fun load(): BackendSession? =
        if (file.isFile) runCatching { JSONObject(file.readText()).toBackendSession() }.getOrNull() else null

    fun save(session: BackendSession) {
        // The parent folder may not exist on the first save.
        file.parentFile?.mkdirs()
        file.writeText(session.toJson().toString())
    }

    fun clear() {
        file.delete()
    }
}

internal fun BackendSession.toJson(): JSONObject = JSONObject()
    .put("token", token)
    .put("expiresAt", expiresAt)
    .put("account", account)
    .put("accountType", accountType)
    .put("subAccount", subAccount)
    .put("hasPassword", hasPassword)

/**
 * account and accountType are required and throw when absent. The other keys fall back to org.json
 * defaults.
 */
internal fun JSONObject.toBackendSession(): BackendSession = BackendSession(
    token = optString("token"),
    expiresAt = optLong("expiresAt"),
    account = getString("account"),
    accountType = getString("accountType"),
    subAccount = optBoolean("subAccount"),
    hasPassword = optBoolean("hasPassword"),
)
