package io.lorsalin.types

/**
 * The id of a message, as returned by copyMessage.
 */
public data class MessageId(public val messageId: Int)
