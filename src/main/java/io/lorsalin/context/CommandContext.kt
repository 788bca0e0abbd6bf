/*
 * Turns messages whose text, or caption if allowed, starts with an alias into contexts holding
 * that alias and the remaining words.
 */
package io.lorsalin.context

import kotlin.PublishedApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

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

    public constructor(context: CommandContext): this(context.alias, context.args, context)
}

fun Flow<MessageContext>.command(
    vararg aliases: String,
    ignoreCaption: Boolean = true,
): Flow<CommandContext> = mapNotNull { context ->
    val text = context.message.text ?: if (!ignoreCaption) {
        context.message.caption
    } else {
        null
    } ?: return@mapNotNull null
    // The first alias in the given order wins: with aliases "/s" and "/start", the text "/start x"
    // gives alias "/s" and args ["tart", "x"].
    val matchedAlias = aliases.firstOrNull {
        text.startsWith(it)
    } ?: return@mapNotNull null
    // Splitting on single spaces keeps empty pieces: "/start" alone gives [""], and "/start a  b"
    // gives ["a", "", "b"].
    val args = text
        .subSequence(matchedAlias.length, text.length)
        .trim()
        .split(" ")

    CommandContext(matchedAlias, args, context)
}

/**
 * A call with no aliases picks this overload over the vararg one, so it fails at compile time.
 */
@Deprecated(
    "Specify at least one alias",
    level = DeprecationLevel.ERROR
)
fun Flow<MessageContext>.command(ignoreCaption: Boolean = true): Flow<CommandContext> {
    throw UnsupportedOperationException()
}
