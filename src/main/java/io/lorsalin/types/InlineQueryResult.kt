package io.lorsalin.types

/**
 * One result of an inline query; an "article" result sends [inputMessageContent] when chosen.
 */
public data class InlineQueryResult(
    public val type: String,
    public val id: String,
    public val title: String? = null,
    public val inputMessageContent: InputTextMessageContent? = null,
)
