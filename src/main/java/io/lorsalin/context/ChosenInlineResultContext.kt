package io.lorsalin.context

import io.lorsalin.types.ChosenInlineResult
import kotlin.PublishedApi

/**
 * Pairs the inline result a user picked with its update context.
 */
public open class ChosenInlineResultContext @PublishedApi internal constructor(
    /**
     * The chosen inline result
     */
    public val chosenInlineResult: ChosenInlineResult,
    context: UpdateContext
) : UpdateContext(context) {

    /**
     * Copy constructor: keeps the same result and context.
     */
    public constructor(context: ChosenInlineResultContext): this(context.chosenInlineResult, context)
}
