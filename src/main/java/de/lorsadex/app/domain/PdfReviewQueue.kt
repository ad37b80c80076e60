/*
 * Immutable progress counter for reviewing PDF pages in order; each advance records the current
 * page as saved or skipped until pageIndex reaches pageCount.
 */
package de.lorsadex.app.domain

/** Kompakter Zustand des sequentiellen PDF-Reviews. */
data class PdfReviewQueue(
    val pageCount: Int,
    val pageIndex: Int = 0,
    val saved: Int = 0,
    val skipped: Int = 0,
) {
    init {
        require(pageCount > 0 && pageIndex >= 0 && pageIndex <= pageCount)
        // Each reviewed page is counted exactly once; the Long sum keeps this check from
        // overflowing Int.
        require(saved >= 0 && skipped >= 0 && saved.toLong() + skipped == pageIndex.toLong())
    }

    val finished get() = pageIndex == pageCount

    fun advance(wasSaved: Boolean): PdfReviewQueue {
        check(!finished)
        return copy(
            pageIndex = pageIndex + 1,
            saved = saved + if (wasSaved) 1 else 0,
            skipped = skipped + if (wasSaved) 0 else 1,
        )
    }
}
