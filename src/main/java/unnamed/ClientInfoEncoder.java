/*
 * Writes client info as two fields: a fixed client type, then the Android client details taken
 * from the implementation object.
 */
package unnamed;

import java.io.IOException;

public final class ClientInfoEncoder implements TypeEncoder {
    public static final ClientInfoEncoder INSTANCE = new ClientInfoEncoder();
    /**
     * The field keys are created once and shared by every encode call.
     */
    public static final FieldKey clientTypeDescriptor = FieldKey.of("clientType");
    public static final FieldKey androidClientInfoDescriptor = FieldKey.of("androidClientInfo");

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        ClientInfoHolder clientInfoHolder = (ClientInfoHolder) obj;
        EncodingContext encodingContext = (EncodingContext) obj2;
        // Only ClientInfoImpl is accepted here; any other holder type throws ClassCastException.
        ClientInfoImpl clientInfoImpl = (ClientInfoImpl) clientInfoHolder;
        // ANDROID_FIREBASE is written on every call, whatever the input.
        ClientType clientType = ClientType.ANDROID_FIREBASE;
        encodingContext.add(clientTypeDescriptor, clientType);
        AndroidClientDetails androidClientInfo = clientInfoImpl.androidClientInfo;
        encodingContext.add(androidClientInfoDescriptor, androidClientInfo);
    }
}
