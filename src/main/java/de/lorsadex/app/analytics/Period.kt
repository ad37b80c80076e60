/*
 * The periods Analytics.range resolves to a date range.
 */
package de.lorsadex.app.analytics

enum class Period { DAY, WEEK, MONTH, QUARTER, HALF_YEAR, YEAR, PREVIOUS_YEAR, ALL, CUSTOM }
