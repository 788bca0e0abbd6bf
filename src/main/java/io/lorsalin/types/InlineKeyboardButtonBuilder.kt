package io.lorsalin.types

/**
 * Builds an [InlineKeyboardButton] with the given [text].
 */
public class InlineKeyboardButtonBuilder(private val text: String) {
    /**
     * The data sent back to the bot when the button is pressed.
     */
    public var callbackData: String? = null

    /**
     * Returns the button.
     */
    public fun build(): InlineKeyboardButton = InlineKeyboardButton(text, callbackData)
}
