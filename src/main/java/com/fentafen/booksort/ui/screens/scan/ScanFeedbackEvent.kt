/*
 * Two feedback events that carry no data.
 */
package com.fentafen.booksort.ui.screens.scan

enum class ScanFeedbackEvent {
    SCAN_RECOGNIZED,
    ACCEPTED,
}
