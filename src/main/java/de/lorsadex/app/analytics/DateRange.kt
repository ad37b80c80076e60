/*
 * Pairs an inclusive start and end date with a label.
 */
package de.lorsadex.app.analytics

import java.time.LocalDate

data class DateRange(val start: LocalDate, val endInclusive: LocalDate, val label: String)
