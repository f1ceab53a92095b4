/*
 * A concrete builder whose build, buildPartial and clone each call an inherited helper of
 * MessageBuilder and return its result unchanged. It is constructed from the message's default
 * instance.
 */
package unnamed;

public final class MessageBuilderImpl extends MessageBuilder implements MessageBuilderSpec {
    public MessageBuilderImpl(GeneratedMessage defaultInstance) {
        super(defaultInstance);
    }

    @Override
    public final GeneratedMessage build() {
        return buildMessage();
    }

    @Override
    public final PartialMessage buildPartial() {
        return buildPartialMessage();
    }

    @Override
    public final Object clone() {
        return cloneBuilder();
    }
}
