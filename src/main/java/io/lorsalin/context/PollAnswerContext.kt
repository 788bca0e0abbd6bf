/*
 * Pairs a PollAnswer with an UpdateContext; the secondary constructor copies both from another
 * instance.
 */
package io.lorsalin.context

import io.lorsalin.types.PollAnswer

open class PollAnswerContext @PublishedApi internal constructor(
    val pollAnswer: PollAnswer,
    context: UpdateContext
) : UpdateContext(context) {
    constructor(
        context: PollAnswerContext
    ) : this(
        context.pollAnswer,
        context
    )
}
