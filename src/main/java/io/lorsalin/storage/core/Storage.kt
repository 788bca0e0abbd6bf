package io.lorsalin.storage.core

/**
 * Keeps the state of each user of a bot between updates.
 */
public interface Storage {
    /**
     * Returns the state of the user [userId], or null when none is kept.
     */
    public suspend fun getState(userId: Long): String?

    /**
     * Keeps [state] as the state of the user [userId]; null removes it.
     */
    public suspend fun setState(userId: Long, state: String?)

    /**
     * Releases what the storage holds.
     */
    public fun close()
}
