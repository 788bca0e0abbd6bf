package io.lorsalin.types

/**
 * A request to join a chat.
 */
public class ChatJoinRequest
