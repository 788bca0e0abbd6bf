/*
 * Checks how handlers pick updates: command aliases and arguments with and without captions, a
 * state set in one update choosing the handler of the next, and a button's callback data returning
 * only to the handler named on it. Each test also waits briefly and asserts that nothing else
 * arrived, so a handler that matched too much fails it.
 */
package io.lorsalin.context

import io.lorsalin.types.CallbackQuery
import io.lorsalin.types.InlineKeyboardRowBuilder
import io.lorsalin.types.Update
import io.lorsalin.types.User
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class HandlersTest {
    @Test
    fun `command gives the alias and the arguments, reading the caption only when asked`() = runBlocking {
        val bot = TestBot()
        val received = Channel<String>(Channel.UNLIMITED)
        with(bot.context) {
            // Either alias matches, and the reported alias is the one typed, so "/go a b" gives
            // "/go [a, b]".
            updates.messages().command("/start", "/go") on { received.send("${it.alias} ${it.args}") }
            updates.messages().command("/caption", ignoreCaption = false) on { received.send("${it.alias} ${it.args}") }
        }
        // The third update carries "/start x" only as a caption, which the first handler ignores
        // by default; "/stop" matches no handler.
        listOf(messageUpdate("/go a b"), messageUpdate("/stop"), messageUpdate(null, "/start x"), messageUpdate(null, "/caption y"))
            .forEach { bot.context.handleUpdate(TOKEN, it) }
        withTimeout(5000) { assertEquals(setOf("/go [a, b]", "/caption [y]"), setOf(received.receive(), received.receive())) }
        delay(100)
        assertNull(received.tryReceive().getOrNull())
    }

    @Test
    fun `a state set from a callback query selects the state handler`() = runBlocking {
        val bot = TestBot()
        bot.handle(Update(1, callbackQuery = CallbackQuery("q", User(7))), { callbackQueries() }) { it.setState("asked") }
        val received = Channel<String>(Channel.UNLIMITED)
        with(bot.context) { updates.messages().stateHandler("other") on { received.send(it.state) } }
        // The handler accepts any of the listed states, so the stored "asked" selects it while the
        // "other" handler stays silent.
        assertEquals("asked", bot.handle(messageUpdate("answer"), { messages().stateHandler("new", "asked") }) { it.state })
        delay(100)
        assertNull(received.tryReceive().getOrNull())
    }

    @Test
    fun `a button's arguments come back to its handler alone`() = runBlocking {
        val row = InlineKeyboardRowBuilder().apply { button("Vote", "vote", "a&b", "c") }
        val press = Update(1, callbackQuery = CallbackQuery("q", User(7), row.buttons.single().callbackData))
        val bot = TestBot()
        val received = Channel<List<String>>(Channel.UNLIMITED)
        // vot is a prefix of the button's handler name; getting nothing here shows that names are
        // not matched by prefix.
        with(bot.context) { updates.callbackQueries().handler("vot") on { received.send(it.args) } }
        // The arguments come back intact, "&" inside "a&b" included.
        assertEquals(listOf("a&b", "c"), bot.handle(press, { callbackQueries().handler("vote") }) { it.args })
        delay(100)
        assertNull(received.tryReceive().getOrNull())
    }
}
