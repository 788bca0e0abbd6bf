package io.lorsalin.types

/**
 * An inline query, answered by its [id].
 */
public data class InlineQuery(public val id: String)
