package io.lorsalin.types

/**
 * A user's answer in a non-anonymous poll.
 */
public class PollAnswer
