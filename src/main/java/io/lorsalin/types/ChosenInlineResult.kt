package io.lorsalin.types

/**
 * An inline result chosen by a user.
 */
public class ChosenInlineResult
