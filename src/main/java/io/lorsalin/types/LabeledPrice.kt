package io.lorsalin.types

/**
 * A part of a price, [amount] in the smallest units of the currency.
 */
public data class LabeledPrice(public val label: String, public val amount: Int)
