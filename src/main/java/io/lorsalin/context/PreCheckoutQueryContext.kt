package io.lorsalin.context

import io.lorsalin.types.PreCheckoutQuery

/**
 * The state of a pre-checkout query.
 */
public open class PreCheckoutQueryContext @PublishedApi internal constructor (
    public val preCheckoutQuery: PreCheckoutQuery,
    context: UpdateContext
) : UpdateContext(context) {

    /**
     * Creates a [PreCheckoutQueryContext] from an existing one.
     */
    public constructor(context: PreCheckoutQueryContext) : this(
        preCheckoutQuery = context.preCheckoutQuery,
        context = context
    )

    /**
     * Responds to a pre-checkout query.
     */
    public suspend fun answerPreCheckoutQuery(ok: Boolean, errorMessage: String? = null) {
        // Named argument preCheckoutQueryId selects another overload rather than recursing into
        // this one. The query's own id is always supplied, so callers pass only ok and an optional
        // error message.
        answerPreCheckoutQuery(
            preCheckoutQueryId = preCheckoutQuery.id,
            ok = ok,
            errorMessage = errorMessage
        )
    }
}
