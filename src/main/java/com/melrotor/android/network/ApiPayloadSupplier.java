/*
 * Supplies an API payload serializer each time it is invoked, picked by the kind fixed at
 * construction. This class stores no result, so every invoke calls the chosen factory again.
 */
package com.melrotor.android.network;

import kotlin.jvm.functions.Function0;

public final class ApiPayloadSupplier implements Function0 {
    /**
     * Kinds 0 through 10 select explicit factories. Kind 11 and every out-of-range value return
     * the scan payload list serializer.
     */
    public final int kind;

    public ApiPayloadSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return DevicePayload.stringMapSerializer();
            case 1: return EncryptedScanAssetManifestListResponse.createAssetListSerializer();
            case 2: return ProfileSnapshotPayload.measurementListSerializer();
            case 3: return ProfileSnapshotPayload.scanListSerializer();
            case 4: return ProfileSnapshotPayload.photoListSerializer();
            case 5: return ProfileSnapshotPayload.timelineListSerializer();
            case 6: return RemoteMaintenanceAckRequest.stringMapSerializer();
            case 7: return RemoteMaintenanceCommandsResponse.commandsSerializer();
            case 8: return ScanAssetStatusRequest.assetsSerializer();
            case 9: return ScanAssetStatusResponse.existingAssetIdsSerializer();
            case 10: return ScanPayload.scanPayloadSerializer();
            default: return ScanPayload.scanPayloadListSerializer();
        }
    }
}
