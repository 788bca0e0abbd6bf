package io.lorsalin.types

/**
 * A change of a chat member's status in [chat].
 */
public data class ChatMemberUpdated(public val chat: Chat)
