/*
 * Binds a Message to a ChatContext so handlers can act on that message without restating where it
 * lives. Each method forwards to a wider overload of the same name. It fills in this context's
 * chatId and message.messageId, then passes the caller's remaining arguments in order. The
 * secondary constructor copies another MessageContext, keeping its message and using it as the
 * base context.
 */
package io.lorsalin.context

import io.lorsalin.types.GameHighScore
import io.lorsalin.types.InlineKeyboardMarkup
import io.lorsalin.types.InputMedia
import io.lorsalin.types.Message
import io.lorsalin.types.MessageEntity
import io.lorsalin.types.MessageId
import io.lorsalin.types.Poll
import io.lorsalin.types.ReplyMarkup

open class MessageContext @PublishedApi internal constructor(
    val message: Message,
    context: ChatContext
) : ChatContext(context) {
    constructor(
        context: MessageContext
    ) : this(
        context.message,
        context
    )

    suspend fun forwardMessage(
        chatId: String,
        disableNotification: Boolean? = null,
        protectContent: Boolean? = null
    ): Message {
        // Here the parameter chatId is the destination and shadows the inherited property. So
        // this.chatId, the chat holding message, is passed second as the source; swapping the two
        // would reverse the direction of the forward.
        return forwardMessage(
            chatId,
            this.chatId,
            disableNotification,
            protectContent,
            message.messageId
        )
    }

    suspend fun copyMessage(
        chatId: String,
        caption: String? = null,
        parseMode: String? = null,
        captionEntities: List<MessageEntity>? = null,
        disableNotification: Boolean? = null,
        protectContent: Boolean? = null,
        replyToMessageId: Int? = null,
        allowSendingWithoutReply: Boolean? = null,
        replyMarkup: ReplyMarkup? = null
    ): MessageId {
        // As with forwarding, chatId is the target and this.chatId is the source. The result is
        // only the new MessageId, not a full Message.
        return copyMessage(
            chatId,
            this.chatId,
            message.messageId,
            caption,
            parseMode,
            captionEntities,
            disableNotification,
            protectContent,
            replyToMessageId,
            allowSendingWithoutReply,
            replyMarkup
        )
    }

    /**
     * Edits the live location carried by message in place. Latitude and longitude are required,
     * and every other field defaults to null.
     */
    suspend fun editMessageLiveLocation(
        latitude: Float,
        longitude: Float,
        horizontalAccuracy: Float? = null,
        heading: Int? = null,
        proximityAlertRadius: Int? = null,
        replyMarkup: InlineKeyboardMarkup? = null
    ): Message {
        return editMessageLiveLocation(
            this.chatId,
            message.messageId,
            latitude,
            longitude,
            horizontalAccuracy,
            heading,
            proximityAlertRadius,
            replyMarkup
        )
    }

    suspend fun stopMessageLiveLocation(
        replyMarkup: InlineKeyboardMarkup? = null
    ): Message {
        // Passes the optional replyMarkup along with the chat and message ids taken from this
        // context.
        return stopMessageLiveLocation(
            this.chatId,
            message.messageId,
            replyMarkup
        )
    }

    /**
     * Pins message in its own chat. Only disableNotification is left for the caller to choose.
     */
    suspend fun pinChatMessage(
        disableNotification: Boolean? = null
    ) {
        return pinChatMessage(
            this.chatId,
            message.messageId,
            disableNotification
        )
    }

    /**
     * Takes no arguments because the chat and message id both come from this context. The call
     * therefore resolves to the two-argument overload, not to itself.
     */
    suspend fun unpinChatMessage() {
        return unpinChatMessage(
            this.chatId,
            message.messageId
        )
    }

    suspend fun editMessageText(
        text: String,
        parseMode: String? = null,
        entities: List<MessageEntity>? = null,
        disableWebPagePreview: Boolean? = null,
        replyMarkup: InlineKeyboardMarkup? = null
    ): Message {
        // Only text is required. Null optional arguments are passed through as null rather than
        // dropped.
        return editMessageText(
            this.chatId,
            message.messageId,
            text,
            parseMode,
            entities,
            disableWebPagePreview,
            replyMarkup
        )
    }

    /**
     * Every argument is optional, so a call with none still sends the chatId and messageId.
     */
    suspend fun editMessageCaption(
        caption: String? = null,
        parseMode: String? = null,
        captionEntities: List<MessageEntity>? = null,
        replyMarkup: InlineKeyboardMarkup? = null
    ): Message {
        return editMessageCaption(
            this.chatId,
            message.messageId,
            caption,
            parseMode,
            captionEntities,
            replyMarkup
        )
    }

    suspend fun editMessageMedia(
        media: InputMedia,
        replyMarkup: InlineKeyboardMarkup? = null
    ): Message {
        return editMessageMedia(
            this.chatId,
            message.messageId,
            media,
            replyMarkup
        )
    }

    suspend fun editMessageReplyMarkup(
        replyMarkup: InlineKeyboardMarkup? = null
    ): Message {
        return editMessageReplyMarkup(
            this.chatId,
            message.messageId,
            replyMarkup
        )
    }

    /**
     * Stops the poll carried in message and returns the Poll from the delegated call.
     */
    suspend fun stopPoll(
        replyMarkup: InlineKeyboardMarkup? = null
    ): Poll {
        return stopPoll(this.chatId, message.messageId, replyMarkup)
    }

    suspend fun deleteMessage() {
        // Removes message from this context's chat. The val message still refers to the same
        // object afterwards.
        return deleteMessage(
            this.chatId,
            message.messageId
        )
    }

    /**
     * userId and score are required. force and disableEditMessage default to null and pass through
     * unchanged.
     */
    suspend fun setGameScore(
        userId: Long,
        score: Int,
        force: Boolean? = null,
        disableEditMessage: Boolean? = null
    ): Message {
        return setGameScore(
            this.chatId,
            message.messageId,
            userId,
            score,
            force,
            disableEditMessage
        )
    }

    /**
     * Looks up scores for userId on the game carried by message. The list from the delegated call
     * is returned as is.
     */
    suspend fun getGameHighScores(
        userId: Long
    ): List<GameHighScore> {
        return getGameHighScores(
            this.chatId,
            message.messageId,
            userId
        )
    }
}
