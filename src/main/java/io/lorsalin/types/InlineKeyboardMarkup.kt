package io.lorsalin.types

/**
 * An inline keyboard: rows of buttons shown under a message.
 */
public data class InlineKeyboardMarkup(public val inlineKeyboard: List<List<InlineKeyboardButton>>) : ReplyMarkup
