package io.lorsalin.context

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.lorsalin.client.core.TelegramClient
import io.lorsalin.storage.memory.InMemoryStorage
import io.lorsalin.types.Chat
import io.lorsalin.types.Message
import io.lorsalin.types.Update
import io.lorsalin.types.User
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals

const val TOKEN = "42:secret"

val json = jacksonObjectMapper()

fun ok(result: String) = """{"ok":true,"result":$result}"""

/** A message update: message 5 in chat 1, sent by user 7. */
fun messageUpdate(text: String?, caption: String? = null) =
    Update(1, message = Message(5, Chat(1), User(7), text, caption))

/**
 * A bot as a program joins it: a real [TelegramContext] and [TelegramClient], the in-memory storage,
 * and an HTTP engine that records each Bot API request and answers with [answer].
 */
class TestBot(answer: suspend (method: String, params: JsonNode) -> String = { _, _ -> ok("true") }) {
    val requests = Channel<Pair<String, JsonNode>>(Channel.UNLIMITED)
    val errors = Channel<Throwable>(Channel.UNLIMITED)
    val storage = InMemoryStorage()
    val client = TelegramClient("http://bot.api", MockEngine { request ->
        val method = request.url.encodedPath.removePrefix("/bot$TOKEN/")
        val params = json.readTree((request.body as TextContent).text)
        requests.send(method to params)
        respond(answer(method, params), headers = headersOf(HttpHeaders.ContentType, "application/json"))
    })
    val context = TelegramContext(client, storage, CoroutineExceptionHandler { _, e -> errors.trySend(e) }, Dispatchers.Unconfined) {}

    /** Hands in [update] and returns what [action] gives for the first context [select] makes of it. */
    suspend fun <C, T> handle(update: Update, select: Flow<UpdateContext>.() -> Flow<C>, action: suspend (C) -> T): T {
        val result = CompletableDeferred<T>()
        with(context) { updates.select() on { result.completeWith(runCatching { action(it) }) } }
        context.handleUpdate(TOKEN, update)
        return withTimeout(5000) { result.await() }
    }

    /** Runs [action] on the context of a message update. */
    suspend fun <T> onMessage(action: suspend (MessageContext) -> T): T = handle(messageUpdate("hi"), { messages() }, action)

    /** Checks that the next request called [method] with exactly [params]. */
    suspend fun expect(method: String, params: String) {
        assertEquals(method to json.readTree(params), withTimeout(5000) { requests.receive() })
    }
}
