package io.lorsalin.context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * A state handler.
 */
public open class StateHandlerContext @PublishedApi internal constructor (
    public val state: String,
    context: MessageContext
) : MessageContext(context) {

    /**
     * Creates a [StateHandlerContext] from an existing one.
     */
    public constructor(context: StateHandlerContext) : this(
        state = context.state,
        context = context
    )
}

/**
 * Inserts an automatic state handler listener to the Flow.
 */
public fun Flow<MessageContext>.stateHandler(vararg state: String): Flow<StateHandlerContext> = this.mapNotNull { context ->
    val userId = context.message.from?.id ?: return@mapNotNull null
    // Messages with no sender, or whose sender has no stored state, are dropped from the flow.
    val userState = context.getState(userId) ?: return@mapNotNull null

    // A context is emitted only when the stored state equals one of the listed states. With no
    // states passed, nothing is ever emitted.
    return@mapNotNull state.find { it == userState }?.let {
        StateHandlerContext(
            state = it,
            context = context
        )
    }
}
