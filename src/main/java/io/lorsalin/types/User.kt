package io.lorsalin.types

/**
 * A Telegram user or bot, identified by its [id].
 */
public data class User(public val id: Long)
