package io.lorsalin.types

/**
 * The reply markup of a message.
 */
public interface ReplyMarkup
