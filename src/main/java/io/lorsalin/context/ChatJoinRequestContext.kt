package io.lorsalin.context

import io.lorsalin.types.ChatJoinRequest
import kotlin.PublishedApi

public open class ChatJoinRequestContext @PublishedApi internal constructor(
    /**
     * A chat join request sent to the bot
     */
    public val chatJoinRequest: ChatJoinRequest,
    context: UpdateContext
) : UpdateContext(context) {

    /**
     * Lets subclasses wrap an existing context, keeping the same chat join request.
     */
    public constructor(context: ChatJoinRequestContext): this(context.chatJoinRequest, context)
}
