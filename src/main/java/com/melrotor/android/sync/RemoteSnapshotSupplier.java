/*
 * Returns a serializer for remote sync data, chosen by index. The result is either a type's
 * generated serializer or a ListSerializer wrapping one.
 */
package com.melrotor.android.sync;

import kotlin.jvm.functions.Function0;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

public final class RemoteSnapshotSupplier implements Function0 {
    public final int index;

    public RemoteSnapshotSupplier(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke() {
        switch (index) {
            case 0: return RemoteProfileSnapshot.Companion.serializer();
            case 1: return BuiltinSerializersKt.ListSerializer(RemotePhoto.Companion.serializer());
            case 2: return BuiltinSerializersKt.ListSerializer(RemoteTimeline.Companion.serializer());
            case 3: return BuiltinSerializersKt.ListSerializer(RemoteScan.Companion.serializer());
            case 4: return RemoteScan.Companion.serializer();
            // Index 3 and the default both build a list of RemoteScan serializers. Any index above
            // 4, or any negative index, therefore gives the same result as index 3.
            default: return BuiltinSerializersKt.ListSerializer(RemoteScan.Companion.serializer());
        }
    }
}
