package io.lorsalin.context

import io.lorsalin.client.core.TelegramClient
import io.lorsalin.storage.core.Storage
import io.lorsalin.types.GameHighScore
import io.lorsalin.types.InlineKeyboardMarkup
import io.lorsalin.types.InlineQueryResult
import io.lorsalin.types.InputMedia
import io.lorsalin.types.Message
import io.lorsalin.types.MessageEntity
import io.lorsalin.types.MessageId
import io.lorsalin.types.Poll
import io.lorsalin.types.ReplyMarkup
import io.lorsalin.types.ShippingOption
import io.lorsalin.types.Update
import kotlin.PublishedApi

/**
 * The context of one [update] received by a bot: the base of every context, with the user states
 * and the Bot API calls, which go through [client] with the bot's [token].
 */
public open class UpdateContext @PublishedApi internal constructor(
    private val client: TelegramClient,
    private val storage: Storage,
    public val update: Update,
    private val token: String,
) {

    /**
     * Lets subclasses wrap an existing context, keeping its update, client, storage and token.
     */
    public constructor(context: UpdateContext) : this(context.client, context.storage, context.update, context.token)

    /**
     * Returns the state kept for the user [userId], or null.
     */
    public suspend fun getState(userId: Long): String? = storage.getState(userId)

    /**
     * Keeps [state] for the user [userId]; null removes it.
     */
    public suspend fun setState(userId: Long, state: String?) {
        storage.setState(userId, state)
    }

    /**
     * Answers the callback query [callbackQueryId].
     */
    public suspend fun answerCallbackQuery(
        callbackQueryId: String,
        text: String?,
        showAlert: Boolean?,
        url: String?,
        cacheTime: Int?
    ) {
        client.request<Boolean>(token, "answerCallbackQuery", mapOf(
            "callback_query_id" to callbackQueryId, "text" to text, "show_alert" to showAlert,
            "url" to url, "cache_time" to cacheTime
        ))
    }

    /**
     * Answers the inline query [inlineQueryId] with [results].
     */
    public suspend fun answerInlineQuery(
        inlineQueryId: String,
        results: List<InlineQueryResult>,
        cacheTime: Int?,
        isPersonal: Boolean?,
        nextOffset: String?,
        switchPmText: String?,
        switchPmParameter: String?
    ) {
        client.request<Boolean>(token, "answerInlineQuery", mapOf(
            "inline_query_id" to inlineQueryId, "results" to results, "cache_time" to cacheTime,
            "is_personal" to isPersonal, "next_offset" to nextOffset, "switch_pm_text" to switchPmText,
            "switch_pm_parameter" to switchPmParameter
        ))
    }

    /**
     * Answers the pre-checkout query [preCheckoutQueryId]; [errorMessage] is needed when not [ok].
     */
    public suspend fun answerPreCheckoutQuery(preCheckoutQueryId: String, ok: Boolean, errorMessage: String?) {
        client.request<Boolean>(token, "answerPreCheckoutQuery", mapOf(
            "pre_checkout_query_id" to preCheckoutQueryId, "ok" to ok, "error_message" to errorMessage
        ))
    }

    /**
     * Answers the shipping query [shippingQueryId] with [shippingOptions] when [ok], else [errorMessage].
     */
    public suspend fun answerShippingQuery(
        shippingQueryId: String,
        ok: Boolean,
        shippingOptions: List<ShippingOption>?,
        errorMessage: String?
    ) {
        client.request<Boolean>(token, "answerShippingQuery", mapOf(
            "shipping_query_id" to shippingQueryId, "ok" to ok, "shipping_options" to shippingOptions,
            "error_message" to errorMessage
        ))
    }

    /**
     * Forwards the message [messageId] of [fromChatId] to [chatId].
     */
    public suspend fun forwardMessage(
        chatId: String,
        fromChatId: String,
        disableNotification: Boolean?,
        protectContent: Boolean?,
        messageId: Int
    ): Message = client.request(token, "forwardMessage", mapOf(
        "chat_id" to chatId, "from_chat_id" to fromChatId, "disable_notification" to disableNotification,
        "protect_content" to protectContent, "message_id" to messageId
    ))

    /**
     * Copies the message [messageId] of [fromChatId] to [chatId] and returns the id of the copy.
     */
    public suspend fun copyMessage(
        chatId: String,
        fromChatId: String,
        messageId: Int,
        caption: String?,
        parseMode: String?,
        captionEntities: List<MessageEntity>?,
        disableNotification: Boolean?,
        protectContent: Boolean?,
        replyToMessageId: Int?,
        allowSendingWithoutReply: Boolean?,
        replyMarkup: ReplyMarkup?
    ): MessageId = client.request(token, "copyMessage", mapOf(
        "chat_id" to chatId, "from_chat_id" to fromChatId, "message_id" to messageId, "caption" to caption,
        "parse_mode" to parseMode, "caption_entities" to captionEntities,
        "disable_notification" to disableNotification, "protect_content" to protectContent,
        "reply_to_message_id" to replyToMessageId, "allow_sending_without_reply" to allowSendingWithoutReply,
        "reply_markup" to replyMarkup
    ))

    /**
     * Moves the live location of the message [messageId] in [chatId].
     */
    public suspend fun editMessageLiveLocation(
        chatId: String,
        messageId: Int,
        latitude: Float,
        longitude: Float,
        horizontalAccuracy: Float?,
        heading: Int?,
        proximityAlertRadius: Int?,
        replyMarkup: InlineKeyboardMarkup?
    ): Message = client.request(token, "editMessageLiveLocation", mapOf(
        "chat_id" to chatId, "message_id" to messageId, "latitude" to latitude, "longitude" to longitude,
        "horizontal_accuracy" to horizontalAccuracy, "heading" to heading,
        "proximity_alert_radius" to proximityAlertRadius, "reply_markup" to replyMarkup
    ))

    /**
     * Stops the live location of the message [messageId] in [chatId].
     */
    public suspend fun stopMessageLiveLocation(chatId: String, messageId: Int, replyMarkup: InlineKeyboardMarkup?): Message =
        client.request(token, "stopMessageLiveLocation", mapOf(
            "chat_id" to chatId, "message_id" to messageId, "reply_markup" to replyMarkup
        ))

    /**
     * Pins the message [messageId] in [chatId].
     */
    public suspend fun pinChatMessage(chatId: String, messageId: Int, disableNotification: Boolean?) {
        client.request<Boolean>(token, "pinChatMessage", mapOf(
            "chat_id" to chatId, "message_id" to messageId, "disable_notification" to disableNotification
        ))
    }

    /**
     * Unpins the message [messageId] in [chatId].
     */
    public suspend fun unpinChatMessage(chatId: String, messageId: Int) {
        client.request<Boolean>(token, "unpinChatMessage", mapOf("chat_id" to chatId, "message_id" to messageId))
    }

    /**
     * Replaces the text of the message [messageId] in [chatId].
     */
    public suspend fun editMessageText(
        chatId: String,
        messageId: Int,
        text: String,
        parseMode: String?,
        entities: List<MessageEntity>?,
        disableWebPagePreview: Boolean?,
        replyMarkup: InlineKeyboardMarkup?
    ): Message = client.request(token, "editMessageText", mapOf(
        "chat_id" to chatId, "message_id" to messageId, "text" to text, "parse_mode" to parseMode,
        "entities" to entities, "disable_web_page_preview" to disableWebPagePreview, "reply_markup" to replyMarkup
    ))

    /**
     * Replaces the caption of the message [messageId] in [chatId].
     */
    public suspend fun editMessageCaption(
        chatId: String,
        messageId: Int,
        caption: String?,
        parseMode: String?,
        captionEntities: List<MessageEntity>?,
        replyMarkup: InlineKeyboardMarkup?
    ): Message = client.request(token, "editMessageCaption", mapOf(
        "chat_id" to chatId, "message_id" to messageId, "caption" to caption, "parse_mode" to parseMode,
        "caption_entities" to captionEntities, "reply_markup" to replyMarkup
    ))

    /**
     * Replaces the media of the message [messageId] in [chatId].
     */
    public suspend fun editMessageMedia(chatId: String, messageId: Int, media: InputMedia, replyMarkup: InlineKeyboardMarkup?): Message =
        client.request(token, "editMessageMedia", mapOf(
            "chat_id" to chatId, "message_id" to messageId, "media" to media, "reply_markup" to replyMarkup
        ))

    /**
     * Replaces the inline keyboard of the message [messageId] in [chatId].
     */
    public suspend fun editMessageReplyMarkup(chatId: String, messageId: Int, replyMarkup: InlineKeyboardMarkup?): Message =
        client.request(token, "editMessageReplyMarkup", mapOf(
            "chat_id" to chatId, "message_id" to messageId, "reply_markup" to replyMarkup
        ))

    /**
     * Stops the poll of the message [messageId] in [chatId] and returns it closed.
     */
    public suspend fun stopPoll(chatId: String, messageId: Int, replyMarkup: InlineKeyboardMarkup?): Poll =
        client.request(token, "stopPoll", mapOf(
            "chat_id" to chatId, "message_id" to messageId, "reply_markup" to replyMarkup
        ))

    /**
     * Deletes the message [messageId] in [chatId].
     */
    public suspend fun deleteMessage(chatId: String, messageId: Int) {
        client.request<Boolean>(token, "deleteMessage", mapOf("chat_id" to chatId, "message_id" to messageId))
    }

    /**
     * Sets the [score] of the user [userId] in the game of the message [messageId] in [chatId].
     */
    public suspend fun setGameScore(
        chatId: String,
        messageId: Int,
        userId: Long,
        score: Int,
        force: Boolean?,
        disableEditMessage: Boolean?
    ): Message = client.request(token, "setGameScore", mapOf(
        "chat_id" to chatId, "message_id" to messageId, "user_id" to userId, "score" to score,
        "force" to force, "disable_edit_message" to disableEditMessage
    ))

    /**
     * Returns the high scores around the user [userId] in the game of the message [messageId] in [chatId].
     */
    public suspend fun getGameHighScores(chatId: String, messageId: Int, userId: Long): List<GameHighScore> =
        client.request(token, "getGameHighScores", mapOf(
            "chat_id" to chatId, "message_id" to messageId, "user_id" to userId
        ))
}
