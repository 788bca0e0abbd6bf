package io.lorsalin.types

/**
 * A message in a chat.
 */
public data class Message(
    public val messageId: Int,
    public val chat: Chat,
    public val from: User? = null,
    public val text: String? = null,
    public val caption: String? = null,
)
