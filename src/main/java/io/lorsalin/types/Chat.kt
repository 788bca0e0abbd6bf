package io.lorsalin.types

/**
 * A chat, identified by its [id].
 */
public data class Chat(public val id: Long)
