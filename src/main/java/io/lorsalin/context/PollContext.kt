/*
 * Pairs a Poll with an UpdateContext; the secondary constructor copies both from another instance.
 */
package io.lorsalin.context

import io.lorsalin.types.Poll

open class PollContext @PublishedApi internal constructor(
    val poll: Poll,
    context: UpdateContext
) : UpdateContext(context) {
    constructor(
        context: PollContext
    ) : this(
        context.poll,
        context
    )
}
