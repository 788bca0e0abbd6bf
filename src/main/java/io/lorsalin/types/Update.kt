package io.lorsalin.types

/**
 * An incoming update of the Bot API; at most one of the optional fields is set.
 */
public data class Update(
    public val updateId: Int,
    public val message: Message? = null,
    public val editedMessage: Message? = null,
    public val channelPost: Message? = null,
    public val editedChannelPost: Message? = null,
    public val callbackQuery: CallbackQuery? = null,
    public val inlineQuery: InlineQuery? = null,
    public val chosenInlineResult: ChosenInlineResult? = null,
    public val chatJoinRequest: ChatJoinRequest? = null,
    public val chatMember: ChatMemberUpdated? = null,
    public val myChatMember: ChatMemberUpdated? = null,
    public val pollAnswer: PollAnswer? = null,
    public val poll: Poll? = null,
    public val preCheckoutQuery: PreCheckoutQuery? = null,
    public val shippingQuery: ShippingQuery? = null,
)
