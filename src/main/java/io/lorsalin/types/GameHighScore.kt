package io.lorsalin.types

/**
 * A row of a game's high score table.
 */
public data class GameHighScore(public val position: Int, public val user: User, public val score: Int)
