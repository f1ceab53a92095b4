package com.melrotor.android.sync;

import kotlin.jvm.functions.Function0;

/**
 * Index picks the serializer; 0 to 4 are explicit and any other value yields the scan record list
 * serializer.
 */
public final class RemoteSnapshotSupplier implements Function0 {
    public final int index;

    public RemoteSnapshotSupplier(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke() {
        switch (index) {
            case 0: return RemoteProfileSnapshot.profileSnapshotSerializer();
            case 1: return RemoteProfileSnapshot.photoListSerializer();
            case 2: return RemoteProfileSnapshot.timelineListSerializer();
            case 3: return RemoteProfileSnapshot.scanListSerializer();
            case 4: return RemoteScan.scanRecordSerializer();
            default: return RemoteScan.scanRecordListSerializer();
        }
    }
}
