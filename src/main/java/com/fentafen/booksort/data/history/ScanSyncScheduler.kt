/*
 * Guards a background sync so that overlapping requests collapse into the run already in progress.
 */
package com.fentafen.booksort.data.history

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs [sync] in [scope], one run at a time: a call while a run is going starts none.
 */
class ScanSyncScheduler(private val scope: CoroutineScope, private val sync: suspend () -> Unit) {
    private val running = AtomicBoolean(false)

    fun schedule() {
        // Only the caller that flips the flag from false to true starts a run. The others return
        // at once, and their request is dropped rather than queued.
        if (!running.compareAndSet(false, true)) return
        scope.launch {
            try {
                sync()
            } finally {
                // Reset in finally, so a sync that throws still lets the next schedule call start
                // a run.
                running.set(false)
            }
        }
    }
}
