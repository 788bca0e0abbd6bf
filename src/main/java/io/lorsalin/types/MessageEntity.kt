package io.lorsalin.types

/**
 * A special entity in a text, such as a hashtag or a link.
 */
public data class MessageEntity(public val type: String, public val offset: Int, public val length: Int)
