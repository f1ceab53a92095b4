/*
 * Writes one field of an EventMessage under construction, chosen by kind. Kind 0 sets the name
 * from a String. Kind 1 wraps an Integer in a built IntValueMessage and sets that as the value.
 * Any other kind copies a ByteBuffer's bytes into an ArrayBytes and sets the data. Each write
 * calls copyOnWrite on the builder first, so the message is mutable before it is changed.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

public final class BuilderFieldSetter implements Consumer {
    public final int kind;
    public final EventMessageBuilder builder;

    public BuilderFieldSetter(EventMessageBuilder builder, int kind) {
        this.kind = kind;
        this.builder = builder;
    }

    @Override
    public final void accept(Object obj) {
        ProtoBuilder builder = this.builder;
        switch (this.kind) {
            case 0:
                {
                    String name = (String) obj;
                    builder.copyOnWrite();
                    ((EventMessage) builder.message).setName(name);
                    return;
                }
            case 1:
                {
                    // A null Integer fails with NullPointerException when it is unboxed on the
                    // next lines.
                    Integer integer = (Integer) obj;
                    ProtoBuilder valueBuilder = IntValueMessage.newBuilder();
                    int intValue = integer;
                    valueBuilder.copyOnWrite();
                    ((IntValueMessage) valueBuilder.message).setIntValue(intValue);
                    IntValueMessage value = (IntValueMessage) valueBuilder.checkInitialized();
                    builder.copyOnWrite();
                    ((EventMessage) builder.message).setValue(value);
                    return;
                }
            default:
                {
                    ByteBuffer buffer = (ByteBuffer) obj;
                    ((Buffer) buffer).rewind();
                    ArrayBytes empty = ImmutableBytes.EMPTY;
                    int remaining = buffer.remaining();
                    ImmutableBytes.checkRange(0, remaining, buffer.remaining());
                    byte[] bytes = new byte[remaining];
                    buffer.get(bytes);
                    ArrayBytes data = new ArrayBytes(bytes);
                    builder.copyOnWrite();
                    ((EventMessage) builder.message).setData(data);
                    return;
                }
        }
    }
}
