/*
 * Like the client dispatcher, but it also carries the caller's EnrollmentCredentials. Each invoke
 * passes the client, the credentials and the String response to one of three helpers picked by
 * index.
 */
package com.melrotor.android.network;

import com.melrotor.android.security.EnrollmentCredentials;

import kotlin.jvm.functions.Function1;

public final class AuthorizedApiCallDispatcher implements Function1 {
    public final int index;
    public final MelroTorApiClient client;
    /**
     * Kept for the object's lifetime and forwarded unchanged on every invoke, so one instance is
     * tied to one credentials value.
     */
    public final EnrollmentCredentials credentials;

    public AuthorizedApiCallDispatcher(MelroTorApiClient client, EnrollmentCredentials credentials, int index) {
        this.index = index;
        this.client = client;
        this.credentials = credentials;
    }

    @Override
    public final Object invoke(Object obj) {
        String response = (String) obj;
        // Indexes 0 and 1 are explicit. Any other index, not only 2, goes to the profile revision
        // decoder.
        switch (index) {
            case 0: return MelroTorApiClient$downloadAuthorizedProfile$2.decryptProfileResponse(client, credentials, response);
            case 1: return MelroTorApiClient$downloadScanAsset$2.decryptScanAssetResponse(client, credentials, response);
            default: return MelroTorApiClient$refreshAuthorizedProfileRevision$2.decodeProfileRevision(client, credentials, response);
        }
    }
}
