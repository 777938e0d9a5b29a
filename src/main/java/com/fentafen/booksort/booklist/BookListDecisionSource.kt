/*
 * Names the two sources a scan decision can be credited to.
 */
package com.fentafen.booksort.booklist

/**
 * Where a decision came from: the standard market rules, or a book list the user loaded.
 */
enum class BookListDecisionSource {
    STANDARD,
    BOOK_LIST,
}
