package io.lorsalin.context

import io.lorsalin.types.InlineKeyboardButtonBuilder
import io.lorsalin.types.InlineKeyboardRowBuilder
import kotlin.PublishedApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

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

/**
 * Keeps only the callback queries whose data is addressed to [handlerId] and wraps them with their arguments.
 */
public fun Flow<CallbackQueryContext>.handler(
    handlerId: String
): Flow<CallbackQueryHandlerContext> = mapNotNull { context ->
    val callbackQueryData = context.callbackQuery.data ?: return@mapNotNull null

    // The first element is the handler id and the rest are arguments, so "vote&1&2" gives args [1,
    // 2].
    decodeCallbackQueryData(callbackQueryData)?.let {
        if (it.first() != handlerId) null else CallbackQueryHandlerContext(it.drop(1), context)
    }
}

public fun InlineKeyboardRowBuilder.button(
    text: String,
    handlerId: String,
    vararg args: String
) {
    buttons += InlineKeyboardButtonBuilder(text).apply {
        callbackData = encodeCallbackQueryData(handlerId, args)
    }.build()
}

/**
 * escape() hard-codes "&", so changing the delimiter means changing it too.
 */
private const val delimiter = "&"

// Matches one element, possibly empty, after the start or a delimiter: escaped characters or
// characters other than the delimiter and backslash
private val elementRegex = "(?:^|$delimiter)((?:\\\\.|[^$delimiter\\\\])*+)".toRegex()

private fun encodeCallbackQueryData(handlerId: String, args: Array<out String>): String {
    return buildString {
        append(handlerId.escape())

        // Without arguments no delimiter is appended, so the data is just the escaped handler id.
        if (args.isNotEmpty()) {
            append(delimiter)
            append(args.joinToString(delimiter, transform = String::escape))
        }
    }
}

private fun String.escape() = replace("\\", "\\\\").replace("&", "\\&")

/**
 * Returns null when nothing matches.
 */
private fun decodeCallbackQueryData(callbackData: String): List<String>? {
    return elementRegex.findAll(callbackData)
        .map { it.groupValues[1] }
        .toList()
        .ifEmpty { return null } // not a callback query data
        .map(String::unescape)
}

// Matches one escaped character
private val escapedRegex = "\\\\(.)".toRegex()

private fun String.unescape() = replace(escapedRegex, "$1")
