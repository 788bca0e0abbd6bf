package io.lorsalin.types

/**
 * A button of an inline keyboard; pressing it sends [callbackData] back to the bot.
 */
public data class InlineKeyboardButton(public val text: String, public val callbackData: String? = null)
