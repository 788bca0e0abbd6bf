package io.lorsalin.storage.memory

import io.lorsalin.storage.core.Storage
import java.util.concurrent.ConcurrentHashMap

/**
 * A [Storage] that keeps the states in memory, for as long as the process runs.
 */
public class InMemoryStorage : Storage {
    private val states = ConcurrentHashMap<Long, String>()

    override suspend fun getState(userId: Long): String? = states[userId]

    override suspend fun setState(userId: Long, state: String?) {
        if (state == null) states.remove(userId) else states[userId] = state
    }

    /**
     * Drops every state kept.
     */
    override fun close() {
        states.clear()
    }
}
