/*
 * Binds an InlineQuery to an UpdateContext so a handler can answer the query without passing its
 * id. The secondary constructor copies another InlineQueryContext, reusing its query and using it
 * as the base context.
 */
package io.lorsalin.context

import io.lorsalin.types.InlineQuery
import io.lorsalin.types.InlineQueryResult

open class InlineQueryContext @PublishedApi internal constructor(
    val inlineQuery: InlineQuery,
    context: UpdateContext
) : UpdateContext(context) {
    constructor(
        context: InlineQueryContext
    ) : this(
        context.inlineQuery,
        context
    )

    suspend fun answerInlineQuery(
        results: List<InlineQueryResult>,
        cacheTime: Int? = null,
        isPersonal: Boolean? = null,
        nextOffset: String? = null,
        switchPmText: String? = null,
        switchPmParameter: String? = null
    ) {
        // Resolves to the overload that takes the query id first, filled from inlineQuery.id, and
        // passes the other arguments through unchanged.
        return answerInlineQuery(
            inlineQuery.id,
            results,
            cacheTime,
            isPersonal,
            nextOffset,
            switchPmText,
            switchPmParameter
        )
    }
}
