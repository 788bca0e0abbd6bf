package io.lorsalin.types

/**
 * A poll; [isClosed] once it is stopped.
 */
public data class Poll(public val id: String, public val isClosed: Boolean = false)
