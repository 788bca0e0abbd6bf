package io.lorsalin.context

import io.lorsalin.types.ShippingOption
import io.lorsalin.types.ShippingQuery

/**
 * The state of a shipping query.
 */
public open class ShippingQueryContext @PublishedApi internal constructor (
    public val shippingQuery: ShippingQuery,
    context: UpdateContext
) : UpdateContext(context) {

    /**
     * Creates a [ShippingQueryContext] from an existing one.
     */
    public constructor(context: ShippingQueryContext) : this(
        shippingQuery = context.shippingQuery,
        context = context
    )

    /**
     * Responds to a shipping query.
     */
    public suspend fun answerShippingQuery(
        ok: Boolean,
        shippingOptions: List<ShippingOption>? = null,
        errorMessage: String? = null
    ) {
        // Named argument shippingQueryId selects another overload, so this call does not recurse.
        // The query id is always supplied, and shippingOptions and errorMessage are passed through
        // unchanged, null included.
        answerShippingQuery(
            shippingQueryId = shippingQuery.id,
            ok = ok,
            shippingOptions = shippingOptions,
            errorMessage = errorMessage
        )
    }
}
