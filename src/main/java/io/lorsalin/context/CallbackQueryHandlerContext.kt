package io.lorsalin.context

import kotlin.PublishedApi

/**
 * The context of a specific [callback query][callbackQuery] handled by a bot.
 *
 * @property args The arguments of the callback query
 */
public open class CallbackQueryHandlerContext @PublishedApi internal constructor(
    public val args: List<String>,
    context: CallbackQueryContext
) : CallbackQueryContext(context) {

    /**
     * Lets subclasses wrap an existing context, keeping its arguments and callback query.
     */
    public constructor(context: CallbackQueryHandlerContext): this(context.args, context)
}
