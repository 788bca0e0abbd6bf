/*
 * Pairs a chat member change with the chat context it came from.
 */
package io.lorsalin.context

import io.lorsalin.types.ChatMemberUpdated
import kotlin.PublishedApi

public open class ChatMemberUpdatedContext @PublishedApi internal constructor(
    /**
     * The chat member updated in a chat.
     */
    public val chatMemberUpdated: ChatMemberUpdated,
    context: ChatContext
) : ChatContext(context) {


    /**
     * Copy constructor: keeps the same change and context.
     */
    public constructor(context: ChatMemberUpdatedContext): this(context.chatMemberUpdated, context)
}
