/*
 * Routes a String response to one of four MelroTorApiClient helpers that take only the response
 * and no client, chosen by the index set at construction.
 */
package com.melrotor.android.network;

import kotlin.jvm.functions.Function1;

public final class ApiStringCallDispatcher implements Function1 {
    public final int index;

    public ApiStringCallDispatcher(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke(Object obj) {
        String response = (String) obj;
        // Indexes 0 to 2 pick explicit helpers. Every other index goes to the uploadScanAsset
        // helper.
        switch (index) {
            case 0: return MelroTorApiClient$deleteAccount$2.ignoreDeleteResponse(response);
            case 1: return MelroTorApiClient$registerDevice$2.discardResponse(response);
            case 2: return MelroTorApiClient$reportDiagnosticIncident$2.discardResponse(response);
            default: return MelroTorApiClient$uploadScanAsset$2.ignoreResult(response);
        }
    }
}
