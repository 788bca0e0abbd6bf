/*
 * Wraps a callback query in an update context and adds shortcuts that fill in the query's sender
 * id for state changes and the query's own id when answering it.
 */
package io.lorsalin.context

import io.lorsalin.types.CallbackQuery
import kotlin.PublishedApi

public open class CallbackQueryContext @PublishedApi internal constructor(
    /**
     * The update callback query
     */
    public val callbackQuery: CallbackQuery,
    context: UpdateContext
) : UpdateContext(context) {

    public suspend fun setState(state: String?) {
        // State is keyed by the id of the user who pressed the button, not by a chat.
        setState(callbackQuery.from.id, state)
    }

    public suspend fun answerCallbackQuery(
        text: String? = null,
        showAlert: Boolean? = null,
        url: String? = null,
        cacheTime: Int? = null
    ) {
        answerCallbackQuery(callbackQuery.id, text, showAlert, url, cacheTime)
    }

    /**
     * Copy constructor: reuses the same callback query and passes the whole context upward.
     */
    public constructor(context: CallbackQueryContext): this(context.callbackQuery, context)
}
