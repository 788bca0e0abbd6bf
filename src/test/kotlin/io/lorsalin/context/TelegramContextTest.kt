/*
 * Checks the lifecycle of the update context: long polling with offsets and a retry, routing of
 * every update kind to its own flow, handler errors, shared flows, failed Bot API answers and
 * close. Tests register handlers with on, feed updates through startPolling or handleUpdate, and
 * read the results from unlimited channels. Results are compared as sets, so the order of delivery
 * does not matter.
 */
package io.lorsalin.context

import io.lorsalin.types.CallbackQuery
import io.lorsalin.types.Chat
import io.lorsalin.types.ChatJoinRequest
import io.lorsalin.types.ChatMemberUpdated
import io.lorsalin.types.ChosenInlineResult
import io.lorsalin.types.InlineQuery
import io.lorsalin.types.Message
import io.lorsalin.types.Poll
import io.lorsalin.types.PollAnswer
import io.lorsalin.types.PreCheckoutQuery
import io.lorsalin.types.ShippingQuery
import io.lorsalin.types.Update
import io.lorsalin.types.User
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TelegramContextTest {
    @Test
    fun `polling confirms each batch through the next offset and retries a failed request`() = runBlocking {
        // The first answer fails, the second brings updates 5 and 6, and the third brings update
        // 7.
        val answers = listOf(
            """{"ok":false,"error_code":502,"description":"Bad Gateway"}""",
            ok("""[{"update_id":5,"message":{"message_id":1,"chat":{"id":1}}},{"update_id":6,"message":{"message_id":2,"chat":{"id":1}}}]"""),
            ok("""[{"update_id":7,"message":{"message_id":3,"chat":{"id":1}}}]"""),
        )
        val calls = AtomicInteger()
        // Calls past the third answer get no reply; awaitCancellation suspends them, so polling
        // stays on its fourth request.
        val bot = TestBot { _, _ -> answers.getOrNull(calls.getAndIncrement()) ?: awaitCancellation() }
        val received = Channel<Int>(Channel.UNLIMITED)
        with(bot.context) {
            updates.messages() on { received.send(it.update.updateId) }
            startPolling(TOKEN, limit = 10, timeoutSeconds = 30, allowedUpdates = listOf("message"))
        }
        withTimeout(5000) {
            assertEquals(setOf(5, 6, 7), List(3) { received.receive() }.toSet())
            // Four requests are read: the failed one, its retry, and the one that follows each
            // batch.
            val offsets = List(4) { bot.requests.receive().second }
            // The first body carries every polling parameter, with timeoutSeconds sent as timeout.
            assertEquals(json.readTree("""{"offset":0,"limit":10,"timeout":30,"allowed_updates":["message"]}"""), offsets[0])
            // Worked offsets: 0 fails and 0 is retried; after updates 5 and 6 the next offset is 6
            // + 1 = 7, and after update 7 it is 8, which confirms each batch.
            assertEquals(listOf(0, 0, 7, 8), offsets.map { it["offset"].asInt() })
        }
        bot.context.close()
    }

    @Test
    fun `handleUpdate routes each kind of update to its own flow alone`() = runBlocking {
        val message = Message(1, Chat(1))
        val member = ChatMemberUpdated(Chat(1))
        // Pairs a flow selector with the update that should reach it.
        fun route(select: Flow<UpdateContext>.() -> Flow<UpdateContext>, update: Update) = select to update
        val routes = listOf(
            route({ messages() }, Update(0, message = message)),
            route({ editedMessages() }, Update(1, editedMessage = message)),
            route({ channelPosts() }, Update(2, channelPost = message)),
            route({ editedChannelPosts() }, Update(3, editedChannelPost = message)),
            route({ callbackQueries() }, Update(4, callbackQuery = CallbackQuery("q", User(7)))),
            route({ inlineQueries() }, Update(5, inlineQuery = InlineQuery("i"))),
            route({ chosenInlineResults() }, Update(6, chosenInlineResult = ChosenInlineResult())),
            route({ chatJoinRequests() }, Update(7, chatJoinRequest = ChatJoinRequest())),
            route({ chatMemberUpdates() }, Update(8, chatMember = member)),
            route({ myChatMemberUpdates() }, Update(9, myChatMember = member)),
            route({ pollAnswers() }, Update(10, pollAnswer = PollAnswer())),
            route({ polls() }, Update(11, poll = Poll("p"))),
            route({ preCheckoutQueries() }, Update(12, preCheckoutQuery = PreCheckoutQuery("p"))),
            route({ shippingQueries() }, Update(13, shippingQuery = ShippingQuery("s"))),
        )
        val bot = TestBot()
        val received = Channel<Pair<Int, Int>>(Channel.UNLIMITED)
        with(bot.context) {
            // Each handler tags what it receives with its route index. The updates' ids equal
            // those indices, so a wrongly routed update gives a pair of unequal numbers.
            routes.forEachIndexed { route, (select) -> updates.select() on { received.send(route to it.update.updateId) } }
        }
        routes.forEach { bot.context.handleUpdate(TOKEN, it.second) }
        withTimeout(5000) { assertEquals(routes.indices.map { it to it }.toSet(), List(routes.size) { received.receive() }.toSet()) }
        // The short wait lets any second delivery arrive before the channel is asserted empty.
        delay(100)
        assertNull(received.tryReceive().getOrNull())
    }

    @Test
    fun `on keeps collecting after a handler throws`() = runBlocking {
        val bot = TestBot()
        val received = Channel<Int>(Channel.UNLIMITED)
        // The handler throws on the first value; the next values must still arrive, and the
        // exception must be reported to bot.errors.
        with(bot.context) { flowOf(1, 2, 3) on { if (it == 1) error("first fails") else received.send(it) } }
        withTimeout(5000) {
            assertEquals(setOf(2, 3), setOf(received.receive(), received.receive()))
            assertEquals("first fails", bot.errors.receive().message)
        }
    }

    @Test
    fun `share hands one collection to several subscribers`() = runBlocking {
        val collections = AtomicInteger()
        val bot = TestBot()
        val received = Channel<String>(Channel.UNLIMITED)
        with(bot.context) {
            // collections counts upstream starts. awaitCancellation keeps the upstream running,
            // and replay 1 hands the value to a subscriber that joins after it was emitted.
            val shared = flow { collections.incrementAndGet(); emit("value"); awaitCancellation() }.share(replay = 1)
            shared on { received.send("first $it") }
            shared on { received.send("second $it") }
        }
        withTimeout(5000) { assertEquals(setOf("first value", "second value"), setOf(received.receive(), received.receive())) }
        // One start for two subscribers shows that both share a single collection.
        assertEquals(1, collections.get())
    }

    @Test
    fun `an answer with ok false throws with its description`() = runBlocking {
        val bot = TestBot { _, _ -> """{"ok":false,"error_code":400,"description":"Bad Request: message not found"}""" }
        // check throws IllegalStateException, with a message reading "deleteMessage failed: "
        // followed by the answer's description.
        val failure = assertFailsWith<IllegalStateException> { bot.onMessage { it.deleteMessage() } }
        assertTrue("Bad Request: message not found" in failure.message!!)
    }

    @Test
    fun `close cancels the handlers and closes the storage and the client`() = runBlocking {
        val bot = TestBot()
        val cancelled = CompletableDeferred<Unit>()
        // A state stored before close, which must be gone afterwards.
        bot.onMessage { it.setState(7, "kept") }
        // A slow subscriber holds the second update's emission pending until after close().
        val received = Channel<Int>(Channel.UNLIMITED)
        val release = CompletableDeferred<Unit>()
        val slow = launch { bot.context.updates.collect { received.send(it.update.updateId); release.await() } }
        // Lets the slow collector subscribe before any update is handled.
        yield()
        with(bot.context) {
            // This handler never ends unless it is cancelled; its finally completes cancelled,
            // which proves that close cancels it.
            flowOf(1) on { try { awaitCancellation() } finally { cancelled.complete(Unit) } }
            handleUpdate(TOKEN, Update(1))
            // Waiting for update 1 ensures the slow subscriber is blocked on release when update 2
            // is emitted.
            assertEquals(1, withTimeout(5000) { received.receive() })
            handleUpdate(TOKEN, Update(2))
            close()
        }
        withTimeout(5000) { cancelled.await() }
        release.complete(Unit)
        delay(100)
        // Even after release, update 2 never reaches the subscriber because close came first.
        assertNull(received.tryReceive().getOrNull())
        slow.cancel()
        // The storage was closed, so the kept state is gone.
        assertNull(bot.storage.getState(7))
        // A request after close fails, because the client is closed.
        assertFailsWith<Exception> { bot.client.request<Boolean>(TOKEN, "deleteMessage", mapOf("chat_id" to "1")) }
        // Makes the runBlocking block return Unit, so the test method returns Unit rather than the
        // exception from assertFailsWith.
        Unit
    }
}
