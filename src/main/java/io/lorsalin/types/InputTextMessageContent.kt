package io.lorsalin.types

/**
 * The text of a message to be sent as the result of an inline query.
 */
public data class InputTextMessageContent(public val messageText: String)
