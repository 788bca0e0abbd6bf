package io.lorsalin.types

/**
 * A pre-checkout query, answered by its [id].
 */
public data class PreCheckoutQuery(public val id: String)
