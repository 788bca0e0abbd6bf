package io.lorsalin.types

/**
 * A shipping option offered in answer to a shipping query.
 */
public data class ShippingOption(public val id: String, public val title: String, public val prices: List<LabeledPrice>)
