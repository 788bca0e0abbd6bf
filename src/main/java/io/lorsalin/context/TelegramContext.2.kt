package io.lorsalin.context

import io.lorsalin.client.core.TelegramClient
import io.lorsalin.storage.core.Storage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import mu.KLogger
import mu.KotlinLogging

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
