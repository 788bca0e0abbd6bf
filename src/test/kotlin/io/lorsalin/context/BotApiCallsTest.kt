/*
 * Checks the Bot API calls of the contexts end to end through a TestBot. Each test hands one
 * update to a handler and calls context methods on it, then compares the JSON body that each Bot
 * API method received and the typed result decoded from the answer. The expected bodies show the
 * client's rules at work: null parameters are dropped, property names become snake_case, chat ids
 * go out as strings and other numbers stay numbers.
 */
package io.lorsalin.context

import io.lorsalin.types.CallbackQuery
import io.lorsalin.types.Chat
import io.lorsalin.types.GameHighScore
import io.lorsalin.types.InlineKeyboardButton
import io.lorsalin.types.InlineKeyboardMarkup
import io.lorsalin.types.InlineQuery
import io.lorsalin.types.InlineQueryResult
import io.lorsalin.types.InputMedia
import io.lorsalin.types.InputTextMessageContent
import io.lorsalin.types.LabeledPrice
import io.lorsalin.types.Message
import io.lorsalin.types.MessageId
import io.lorsalin.types.Poll
import io.lorsalin.types.PreCheckoutQuery
import io.lorsalin.types.ShippingOption
import io.lorsalin.types.ShippingQuery
import io.lorsalin.types.Update
import io.lorsalin.types.User
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class BotApiCallsTest {
    /**
     * Shared answer for every edit-style call; its "message_id" and "chat" fields read into the
     * camelCase Message of editedMessage through the snake_case mapper.
     */
    private val edited = ok("""{"message_id":5,"chat":{"id":1},"text":"new"}""")
    private val editedMessage = Message(5, Chat(1), text = "new")

    @Test
    fun `answers a callback query`() = runBlocking {
        val bot = TestBot()
        bot.handle(Update(1, callbackQuery = CallbackQuery("q1", User(7))), { callbackQueries() }) {
            it.answerCallbackQuery("done", showAlert = true)
        }
        // Only text and show_alert appear: url and cache_time are absent because null values are
        // filtered out of the parameters before the body is written.
        bot.expect("answerCallbackQuery", """{"callback_query_id":"q1","text":"done","show_alert":true}""")
    }

    @Test
    fun `answers an inline query`() = runBlocking {
        val bot = TestBot()
        // Title and content are both set, so the nested result shows the snake_case names
        // input_message_content and message_text in the body.
        val article = InlineQueryResult("article", "a", "A", InputTextMessageContent("t"))
        bot.handle(Update(1, inlineQuery = InlineQuery("i1")), { inlineQueries() }) {
            it.answerInlineQuery(listOf(article), cacheTime = 5)
        }
        bot.expect("answerInlineQuery", """{"inline_query_id":"i1","cache_time":5,"results":
            [{"type":"article","id":"a","title":"A","input_message_content":{"message_text":"t"}}]}""")
    }

    @Test
    fun `answers a pre-checkout query`() = runBlocking {
        val bot = TestBot()
        bot.handle(Update(1, preCheckoutQuery = PreCheckoutQuery("p1")), { preCheckoutQueries() }) {
            it.answerPreCheckoutQuery(false, "sold out")
        }
        // ok is sent as the JSON boolean false rather than dropped, since only null values are
        // filtered out.
        bot.expect("answerPreCheckoutQuery", """{"pre_checkout_query_id":"p1","ok":false,"error_message":"sold out"}""")
    }

    @Test
    fun `answers a shipping query`() = runBlocking {
        val bot = TestBot()
        bot.handle(Update(1, shippingQuery = ShippingQuery("s1")), { shippingQueries() }) {
            // A nested list of options, each with its own list of prices, checks that the whole
            // tree is serialized; amount 300 stays a number.
            it.answerShippingQuery(true, listOf(ShippingOption("post", "Post", listOf(LabeledPrice("Post", 300)))))
        }
        bot.expect("answerShippingQuery", """{"shipping_query_id":"s1","ok":true,
            "shipping_options":[{"id":"post","title":"Post","prices":[{"label":"Post","amount":300}]}]}""")
    }

    @Test
    fun `forwards and copies a message`() = runBlocking {
        // The answer depends on the method name, so forwardMessage gets a Message body and
        // copyMessage gets only a message id.
        val bot = TestBot { method, _ ->
            ok(if (method == "copyMessage") """{"message_id":11}""" else """{"message_id":10,"chat":{"id":2}}""")
        }
        val (forwarded, copied) = bot.onMessage { it.forwardMessage("2") to it.copyMessage("3", caption = "c") }
        assertEquals(Message(10, Chat(2)), forwarded)
        // The same "message_id" shape reads into MessageId here because request converts the
        // result to the reified type each caller names.
        assertEquals(MessageId(11), copied)
        // from_chat_id and message_id come from the handled message, chat 1 and id 5. The chat ids
        // are JSON strings because ChatContext.chatId is chat.id.toString().
        bot.expect("forwardMessage", """{"chat_id":"2","from_chat_id":"1","message_id":5}""")
        bot.expect("copyMessage", """{"chat_id":"3","from_chat_id":"1","message_id":5,"caption":"c"}""")
    }

    @Test
    fun `edits a message's text, caption, media and reply markup`() = runBlocking {
        val bot = TestBot { _, _ -> edited }
        val markup = InlineKeyboardMarkup(listOf(listOf(InlineKeyboardButton("b", "h"))))
        val results = bot.onMessage {
            listOf(
                it.editMessageText("new"),
                it.editMessageCaption("cap"),
                it.editMessageMedia(InputMedia("photo", "file")),
                it.editMessageReplyMarkup(markup),
            )
        }
        // All four edits decode the same answer, so each one returns an equal Message.
        assertEquals(List(4) { editedMessage }, results)
        bot.expect("editMessageText", """{"chat_id":"1","message_id":5,"text":"new"}""")
        bot.expect("editMessageCaption", """{"chat_id":"1","message_id":5,"caption":"cap"}""")
        // InputMedia's null caption is left out of the nested object by the mapper's NON_NULL
        // inclusion, not by the top-level filter of parameters.
        bot.expect("editMessageMedia", """{"chat_id":"1","message_id":5,"media":{"type":"photo","media":"file"}}""")
        // inlineKeyboard and callbackData are written as inline_keyboard and callback_data by the
        // snake_case naming strategy.
        bot.expect("editMessageReplyMarkup", """{"chat_id":"1","message_id":5,
            "reply_markup":{"inline_keyboard":[[{"text":"b","callback_data":"h"}]]}}""")
    }

    @Test
    fun `edits and stops a live location`() = runBlocking {
        val bot = TestBot { _, _ -> edited }
        val results = bot.onMessage { listOf(it.editMessageLiveLocation(1.5f, 2.5f, heading = 90), it.stopMessageLiveLocation()) }
        assertEquals(List(2) { editedMessage }, results)
        // The Float arguments 1.5f and 2.5f are written as 1.5 and 2.5, and heading 90 as an
        // integer; the unset accuracy and alert radius are dropped.
        bot.expect("editMessageLiveLocation", """{"chat_id":"1","message_id":5,"latitude":1.5,"longitude":2.5,"heading":90}""")
        bot.expect("stopMessageLiveLocation", """{"chat_id":"1","message_id":5}""")
    }

    @Test
    fun `pins and unpins a message`() = runBlocking {
        val bot = TestBot()
        // Both calls return nothing to check, so only the recorded bodies are asserted.
        bot.onMessage { it.pinChatMessage(disableNotification = true); it.unpinChatMessage() }
        bot.expect("pinChatMessage", """{"chat_id":"1","message_id":5,"disable_notification":true}""")
        bot.expect("unpinChatMessage", """{"chat_id":"1","message_id":5}""")
    }

    @Test
    fun `deletes a message`() = runBlocking {
        val bot = TestBot()
        bot.onMessage { it.deleteMessage() }
        bot.expect("deleteMessage", """{"chat_id":"1","message_id":5}""")
    }

    @Test
    fun `stops a poll`() = runBlocking {
        val bot = TestBot { _, _ -> ok("""{"id":"p","is_closed":true}""") }
        // The answer's is_closed field maps to isClosed, so the decoded Poll equals one built with
        // isClosed = true.
        assertEquals(Poll("p", isClosed = true), bot.onMessage { it.stopPoll() })
        bot.expect("stopPoll", """{"chat_id":"1","message_id":5}""")
    }

    @Test
    fun `sets a game score and gets the high scores`() = runBlocking {
        val bot = TestBot { method, _ ->
            if (method == "setGameScore") edited else ok("""[{"position":1,"user":{"id":7},"score":30}]""")
        }
        val (message, scores) = bot.onMessage { it.setGameScore(7, 30, force = true) to it.getGameHighScores(7) }
        assertEquals(editedMessage, message)
        // The list holds GameHighScore elements, not maps, because the reified type given to
        // jacksonTypeRef carries the element type.
        assertEquals(listOf(GameHighScore(1, User(7), 30)), scores)
        // user_id 7 is written as a number since userId is a Long, unlike the string chat_id.
        bot.expect("setGameScore", """{"chat_id":"1","message_id":5,"user_id":7,"score":30,"force":true}""")
        bot.expect("getGameHighScores", """{"chat_id":"1","message_id":5,"user_id":7}""")
    }
}
