package io.lorsalin.context

import kotlin.PublishedApi

/**
 * The context of a specific [command][alias] handled by a bot.
 *
 * @property alias The alias of the command
 * @property args The arguments of the command
 *
 */
public open class CommandContext @PublishedApi internal constructor(
    public val alias: String,
    public val args: List<String>,
    context: MessageContext
) : MessageContext(context) {

    /**
     * Lets subclasses wrap an existing context, keeping the same alias, arguments and message.
     */
    public constructor(context: CommandContext): this(context.alias, context.args, context)
}
