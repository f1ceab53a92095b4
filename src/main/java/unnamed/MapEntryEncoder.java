/*
 * Encodes a map entry as a key field and a value field, or rejects the value outright, depending
 * on the variant given at construction. Variants 0, 2, 4 and 6 each write an entry using one of
 * four key/value field pairs. Variants 1, 3 and 5, and every other value, throw
 * EncodeFailureException naming the value's class. Only variants 0 and 1 are built here, as shared
 * instances.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;

public final class MapEntryEncoder implements TypeEncoder {
    /**
     * Shared encoder that writes entries using the EntryFieldsOne keys.
     */
    public static final MapEntryEncoder mapEntryEncoder = new MapEntryEncoder(0);
    /**
     * Shared encoder that always fails with EncodeFailureException.
     */
    public static final MapEntryEncoder throwingEncoder = new MapEntryEncoder(1);
    public final int variant;

    public MapEntryEncoder(int i) {
        this.variant = i;
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        switch (this.variant) {
            case 0:
                // The key is written before the value.
                Map.Entry entry = (Map.Entry) obj;
                EncodingContext encodingContext = (EncodingContext) obj2;
                encodingContext.add(EntryFieldsOne.KEY, entry.getKey());
                encodingContext.add(EntryFieldsOne.VALUE, entry.getValue());
                return;
            case 1:
                StringBuilder sb = new StringBuilder();
                sb.append("Couldn't find encoder for type ");
                // Example: given a java.lang.Integer, the message reads "Couldn't find encoder for
                // type java.lang.Integer"; getCanonicalName returns null for local and anonymous
                // classes, which appends the text null.
                sb.append(obj.getClass().getCanonicalName());
                throw new EncodeFailureException(sb.toString());
            case 2:
                Map.Entry entry2 = (Map.Entry) obj;
                EncodingContext encodingContext3 = (EncodingContext) obj2;
                // Same as variant 0, but with the EntryFieldsTwo keys.
                encodingContext3.add(EntryFieldsTwo.KEY, entry2.getKey());
                encodingContext3.add(EntryFieldsTwo.VALUE, entry2.getValue());
                return;
            case 3:
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Couldn't find encoder for type ");
                sb2.append(obj.getClass().getCanonicalName());
                throw new EncodeFailureException(sb2.toString());
            case 4:
                Map.Entry entry3 = (Map.Entry) obj;
                EncodingContext encodingContext5 = (EncodingContext) obj2;
                encodingContext5.add(EntryFieldsThree.KEY, entry3.getKey());
                encodingContext5.add(EntryFieldsThree.VALUE, entry3.getValue());
                return;
            case 5:
                StringBuilder sb3 = new StringBuilder();
                sb3.append("Couldn't find encoder for type ");
                sb3.append(obj.getClass().getCanonicalName());
                throw new EncodeFailureException(sb3.toString());
            case 6:
                Map.Entry entry4 = (Map.Entry) obj;
                EncodingContext encodingContext7 = (EncodingContext) obj2;
                encodingContext7.add(EntryFieldsFour.KEY, entry4.getKey());
                encodingContext7.add(EntryFieldsFour.VALUE, entry4.getValue());
                return;
            // Reached by 7 and by every value not listed, including negatives.
            default:
                StringBuilder sb4 = new StringBuilder();
                sb4.append("Couldn't find encoder for type ");
                sb4.append(obj.getClass().getCanonicalName());
                throw new EncodeFailureException(sb4.toString());
        }
    }
}
