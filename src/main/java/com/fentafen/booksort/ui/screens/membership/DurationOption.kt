package com.fentafen.booksort.ui.screens.membership

/**
 * Pairs a membership length in months with its display label; visible only in this file.
 */
private data class DurationOption(val months: Int, val label: String)
