package io.lorsalin.types

/**
 * A press of an inline keyboard button; [data] is the button's callback data.
 */
public data class CallbackQuery(public val id: String, public val from: User, public val data: String? = null)
