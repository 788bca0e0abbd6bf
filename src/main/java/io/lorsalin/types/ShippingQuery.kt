package io.lorsalin.types

/**
 * A shipping query, answered by its [id].
 */
public data class ShippingQuery(public val id: String)
