/*
 * Encodes a ResultHolder by writing its result under the descriptor named result, tagged 1, and
 * then a null value under ok, tagged 2.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;

public final class ResultEncoder implements Schema {

    public static final ResultEncoder INSTANCE = new ResultEncoder();
    public static final FieldInfo RESULT_DESCRIPTOR;
    public static final FieldInfo OK_DESCRIPTOR;

    @Override // unnamed.Schema
    public final void encode(Object obj, Object obj2) throws IOException {
        ResultHolder resultHolder = (ResultHolder) obj;
        EncoderContext context = (EncoderContext) obj2;
        context.add(RESULT_DESCRIPTOR, resultHolder.result);
        context.add(OK_DESCRIPTOR, null);
    }

    static {
        HashMap map = CodecSupport.propertyMap(ProtoField.class, new ProtoFieldValue(1));
        RESULT_DESCRIPTOR = new FieldInfo("result", CompositeKeyHashSetter.unmodifiable(map));
        HashMap map2 = CodecSupport.propertyMap(ProtoField.class, new ProtoFieldValue(2));
        OK_DESCRIPTOR = new FieldInfo("ok", CompositeKeyHashSetter.unmodifiable(map2));
    }
}
