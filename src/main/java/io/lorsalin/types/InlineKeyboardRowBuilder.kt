package io.lorsalin.types

/**
 * Collects the [buttons] of one row of an [InlineKeyboardMarkup].
 */
public class InlineKeyboardRowBuilder {
    /**
     * The buttons of the row, in order.
     */
    public val buttons: MutableList<InlineKeyboardButton> = mutableListOf()
}
