package io.lorsalin.context

import io.lorsalin.types.Chat
import kotlin.PublishedApi

/**
 * The context of an update that happened in a [chat].
 */
public open class ChatContext @PublishedApi internal constructor(
    public val chat: Chat,
    context: UpdateContext
) : UpdateContext(context) {

    /**
     * The id of [chat], as the Bot API calls take it.
     */
    public val chatId: String = chat.id.toString()

    /**
     * Lets subclasses wrap an existing context, keeping the same chat.
     */
    public constructor(context: ChatContext) : this(context.chat, context)
}
