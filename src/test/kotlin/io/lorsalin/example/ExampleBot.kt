package io.lorsalin.example

import io.lorsalin.client.core.TelegramClient
import io.lorsalin.context.TelegramContext
import io.lorsalin.context.button
import io.lorsalin.context.callbackQueries
import io.lorsalin.context.command
import io.lorsalin.context.handler
import io.lorsalin.context.inlineQueries
import io.lorsalin.context.messages
import io.lorsalin.context.stateHandler
import io.lorsalin.storage.memory.InMemoryStorage
import io.lorsalin.types.InlineKeyboardMarkup
import io.lorsalin.types.InlineKeyboardRowBuilder
import io.lorsalin.types.InlineQueryResult
import io.lorsalin.types.InputTextMessageContent

/**
 * The README's example bot: `ExampleBot <server URL> <token>` polls that Bot API server until stopped.
 */
fun main(args: Array<String>) {
    val (serverUrl, token) = args
    val bot = TelegramContext(TelegramClient(serverUrl), InMemoryStorage()) {
        // "/start" is copied back with a button under it.
        updates.messages().command("/start") on { context ->
            val row = InlineKeyboardRowBuilder().apply { button("Press me", "press", context.args.joinToString(" ")) }
            context.copyMessage(context.chatId, replyMarkup = InlineKeyboardMarkup(listOf(row.buttons)))
        }
        // A press of the button is answered and moves its user to the state "pressed".
        updates.callbackQueries().handler("press") on { context ->
            context.answerCallbackQuery("Pressed with ${context.args}")
            context.setState("pressed")
        }
        // The next message of a user in that state is forwarded back to the chat.
        updates.messages().stateHandler("pressed") on { context ->
            context.forwardMessage(context.chatId)
        }
        updates.inlineQueries() on { context ->
            context.answerInlineQuery(listOf(InlineQueryResult("article", "hello", "Hello", InputTextMessageContent("Hello!"))))
        }
        startPolling(token, allowedUpdates = listOf("message", "callback_query", "inline_query"))
    }
    Runtime.getRuntime().addShutdownHook(Thread(bot::close))
    Thread.currentThread().join()
}
