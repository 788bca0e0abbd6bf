package io.lorsalin.context

import io.lorsalin.client.core.TelegramClient
import io.lorsalin.storage.core.Storage
import io.lorsalin.types.Update
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging

/**
 * Главный контекст Telegram бота.
 * Управляет жизненным циклом бота, включая получение обновлений и их распределение.
 *
 * @param client Telegram API клиент
 * @param storage Хранилище состояния бота
 */
public class TelegramContext @PublishedApi internal constructor(
    private val client: TelegramClient,
    private val storage: Storage,
    internal val uncaughtExceptionHandler: CoroutineExceptionHandler,
    dispatcher: CoroutineDispatcher,
) {
    /**
     * No replay or buffer: emit suspends until every current subscriber takes the value, and a
     * value emitted with no subscribers is dropped.
     */
    private val _flow = MutableSharedFlow<UpdateContext>()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Поток всех входящих обновлений.
     */
    public val updates: SharedFlow<UpdateContext> = _flow.asSharedFlow()

    /**
     * Запускает непрерывный цикл получения обновлений через Long Polling.
     *
     * @param token Токен бота
     * @param serverUrl URL локального Bot API сервера (опционально)
     * @param limit Ограничение количества обновлений за запрос
     * @param timeoutSeconds Таймаут ожидания новых обновлений от Telegram
     * @param allowedUpdates Типы обновлений для получения
     * @return Job корутины, которую можно отменить
     */
    public fun startPolling(
        token: String,
        serverUrl: String? = null,
        limit: Int? = null,
        timeoutSeconds: Int? = 120,
        allowedUpdates: List<String> = listOf("message", "callback_query"),
    ): Job = scope.launch {
        var offset = 0
        var backoffDelay = 1000L
        while (isActive) {
            // runCatching also catches cancellation thrown by getUpdates. The delay below then
            // throws again because the job is cancelled, so the loop still ends.
            val result = runCatching {
                client.getUpdates(
                    offset = offset,
                    limit = limit,
                    timeoutSeconds = timeoutSeconds,
                    allowedUpdates = allowedUpdates,
                    token = token,
                    serverUrl = serverUrl
                )
            }

            if (result.isFailure) {
                logger.error(result.exceptionOrNull()) { "Error getting updates" }
                delay(backoffDelay)
                // Wait times double after each failure, 1s, 2s, 4s and so on, and stop at 60s. The
                // first success resets them to 1s.
                backoffDelay = (backoffDelay * 2).coerceAtMost(60_000L)
                continue
            }

            val updates = result.getOrThrow()
            backoffDelay = 1000L

            updates.forEach { update ->
                handleUpdate(token, update)
            }

            // An offset one past the last updateId tells the Bot API that this batch is confirmed,
            // so it is not sent again. An empty batch keeps the offset unchanged.
            updates.lastOrNull()?.let { offset = it.updateId + 1 }
        }
    }

    /**
     * Отправляет обновление в поток.
     * @param token Токен бота
     * @param update Полученное обновление
     */
    public fun handleUpdate(token: String, update: Update) {
        // Each update is emitted in its own coroutine, so a slow subscriber does not block
        // polling. The order of emission across updates is not fixed.
        scope.launch(uncaughtExceptionHandler) {
            _flow.emit(
                UpdateContext(
                    client = client,
                    storage = storage,
                    update = update,
                    token = token
                )
            )
        }
    }

    /**
     * Подписывает код на получение элементов из Flow.
     *
     * Данный метод аналогичен встроенной функции `collect`, однако он запускает обработчик (блок) в новой корутине.
     * Это позволяет продолжать обработку следующих элементов без блокировки основного потока.
     *
     * **Пример использования:**
     * ```kotlin
     * companyFlow.on { company ->
     *     println("${company.name}: ${company.symbol} - ${company.price}")
     * }
     * ```
     *
     * @param block Вызывается при получения нового значения из `Flow`.
     */
    public infix fun <T> Flow<T>.on(block: suspend (value: T) -> Unit) {
        scope.launch {
            this@on.collect {
                // Each value gets its own coroutine, so a slow block does not hold up later
                // values. A failure goes to uncaughtExceptionHandler and does not stop collection.
                scope.launch(uncaughtExceptionHandler) {
                    block(it)
                }
            }
        }
    }

    /**
     * Преобразует холодный `Flow` в горячий `SharedFlow`, вызывающий действия в `Flow`
     * только один раз.
     *
     * Экземпляр `SharedFlow`, который возвращается, может повторять последние события Flow
     * подписчикам, которые начали прослушивание позже.
     *
     * **Пример использования:**
     * ```kotlin
     * company
     *     .onEach { println(it) }
     *     .share(replay = 5)
     * ```
     *
     * @param started Контролирует, когда коллекция будет запущена и остановлена.
     * @param replay Количество значений, которые могут быть сохранены и отправлены сразу любому новому подписчику.
     * @returns Возвращает `SharedFlow`, который обрабатывает событие одного экземпляра `Flow`.
     * @see SharingStarted
     */
    public fun <T> Flow<T>.share(started: SharingStarted = SharingStarted.Lazily, replay: Int = 0): SharedFlow<T> {
        // With Lazily, collection starts at the first subscriber and runs until the scope is
        // cancelled.
        return shareIn(scope, started, replay)
    }

    /**
     * Закрывает все соединения клиента, останавливает корутины и закрывает хранилище.
     */
    public fun close() {
        // The scope is cancelled first, so polling and handlers stop before storage and the client
        // engine close.
        scope.cancel()
        storage.close()
        client.closeEngine()
    }
}

@PublishedApi
internal val defaultExceptionHandler = CoroutineExceptionHandler { _, exception ->
    logger.warn(exception) { "Uncaught exception" }
}

/**
 * The handler lambda above reads this only when an exception arrives, so declaring it later in the
 * file is fine.
 */
public val logger: KLogger = KotlinLogging.logger("io.lorsalin.context.TelegramContext")

/**
 * The factory shares the class name so that call sites read like a constructor call that takes a
 * configuration block.
 */
@Suppress("FunctionName")
public inline fun TelegramContext(
    client: TelegramClient,
    storage: Storage,
    uncaughtExceptionHandler: CoroutineExceptionHandler = defaultExceptionHandler,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    block: TelegramContext.() -> Unit,
): TelegramContext {
    // With no block argument, this call goes to the four-argument TelegramContext rather than back
    // into this function.
    val context = TelegramContext(client, storage, uncaughtExceptionHandler, dispatcher)
    // The block runs before the context is returned, so whatever it sets up is already in place
    // for the caller.
    context.block()

    return context
}

/**
 * Updates without this field are dropped by mapNotNull rather than emitted as null.
 */
public fun Flow<UpdateContext>.callbackQueries(): Flow<CallbackQueryContext> =
    mapNotNull { context ->
        context.update.callbackQuery?.let {
            CallbackQueryContext(it, context)
        }
    }

public fun Flow<UpdateContext>.chatJoinRequests(): Flow<ChatJoinRequestContext> =
    mapNotNull { context ->
        context.update.chatJoinRequest?.let {
            ChatJoinRequestContext(it, context)
        }
    }

public fun Flow<UpdateContext>.chatMemberUpdates(): Flow<ChatMemberUpdatedContext> =
    mapNotNull { context ->
        context.update.chatMember?.let {
            ChatMemberUpdatedContext(it, ChatContext(it.chat, context))
        }
    }

public fun Flow<UpdateContext>.myChatMemberUpdates(): Flow<ChatMemberUpdatedContext> =
    mapNotNull { context ->
        context.update.myChatMember?.let {
            ChatMemberUpdatedContext(it, ChatContext(it.chat, context))
        }
    }

public fun Flow<UpdateContext>.chosenInlineResults(): Flow<ChosenInlineResultContext> =
    mapNotNull { context ->
        context.update.chosenInlineResult?.let {
            ChosenInlineResultContext(it, context)
        }
    }

public fun Flow<UpdateContext>.inlineQueries(): Flow<InlineQueryContext> =
    mapNotNull { context ->
        context.update.inlineQuery?.let {
            InlineQueryContext(it, context)
        }
    }

public fun Flow<UpdateContext>.messages(): Flow<MessageContext> =
    mapNotNull { context ->
        context.update.message?.let {
            MessageContext(it, ChatContext(it.chat, context))
        }
    }

/**
 * Emits the same MessageContext type as messages(), so handlers cannot tell edits apart by type.
 */
public fun Flow<UpdateContext>.editedMessages(): Flow<MessageContext> =
    mapNotNull { context ->
        context.update.editedMessage?.let {
            MessageContext(it, ChatContext(it.chat, context))
        }
    }

public fun Flow<UpdateContext>.channelPosts(): Flow<MessageContext> =
    mapNotNull { context ->
        context.update.channelPost?.let {
            MessageContext(it, ChatContext(it.chat, context))
        }
    }

public fun Flow<UpdateContext>.editedChannelPosts(): Flow<MessageContext> =
    mapNotNull { context ->
        context.update.editedChannelPost?.let {
            MessageContext(it, ChatContext(it.chat, context))
        }
    }

public fun Flow<UpdateContext>.pollAnswers(): Flow<PollAnswerContext> =
    mapNotNull { context ->
        context.update.pollAnswer?.let {
            PollAnswerContext(it, context)
        }
    }

public fun Flow<UpdateContext>.polls(): Flow<PollContext> =
    mapNotNull { context ->
        context.update.poll?.let {
            PollContext(it, context)
        }
    }

public fun Flow<UpdateContext>.preCheckoutQueries(): Flow<PreCheckoutQueryContext> =
    mapNotNull { context ->
        context.update.preCheckoutQuery?.let {
            PreCheckoutQueryContext(it, context)
        }
    }

public fun Flow<UpdateContext>.shippingQueries(): Flow<ShippingQueryContext> =
    mapNotNull { context ->
        context.update.shippingQuery?.let {
            ShippingQueryContext(it, context)
        }
    }
