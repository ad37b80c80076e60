/*
 * A net amount and the VAT amount read from a receipt, in cents.
 */
package de.lorsadex.app.domain

data class TaxTotals(val netCents: Long, val vatCents: Long)
