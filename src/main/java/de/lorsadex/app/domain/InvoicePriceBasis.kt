/*
 * Whether the prices of an invoice table are net or gross; UNKNOWN when the invoice does not say.
 */
package de.lorsadex.app.domain

enum class InvoicePriceBasis { NET, GROSS, UNKNOWN }
