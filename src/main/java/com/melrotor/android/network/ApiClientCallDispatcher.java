/*
 * Routes a raw String response to one of twelve MelroTorApiClient decoding helpers, chosen by the
 * index fixed at construction, and returns whatever that helper returns. The client given at
 * construction is passed as the first argument to every helper, with the response as the second.
 * One class therefore serves many call sites, each building its own instance with a different
 * index.
 */
package com.melrotor.android.network;

import kotlin.jvm.functions.Function1;

public final class ApiClientCallDispatcher implements Function1 {
    /**
     * Values 0 through 10 map to explicit cases. Any other value, including 11, negatives or
     * larger numbers, falls to the syncProfile revision decoder.
     */
    public final int index;
    public final MelroTorApiClient client;

    public ApiClientCallDispatcher(MelroTorApiClient client, int index) {
        this.index = index;
        this.client = client;
    }

    @Override
    public final Object invoke(Object obj) {
        // A non-String argument throws ClassCastException here, before any helper runs.
        String response = (String) obj;
        switch (index) {
            case 0: return MelroTorApiClient$acknowledgeRemoteCommand$2.decodeRemoteCommand(client, response);
            case 1: return MelroTorApiClient$authorizedScanAssetManifests$2.decodeScanAssetManifests(client, response);
            case 2: return MelroTorApiClient$enrollAuthenticatedAccount$2.parseEnrollmentCredentials(client, response);
            // Indexes 3, 4 and 5 all use the ensureEnrollment helper class, each calling a
            // different method on it.
            case 3: return MelroTorApiClient$ensureEnrollment$2.parseRefreshedCredentials(client, response);
            case 4: return MelroTorApiClient$ensureEnrollment$2.parseEnrollmentChallenge(client, response);
            case 5: return MelroTorApiClient$ensureEnrollment$2.parseStoredCredentials(client, response);
            case 6: return MelroTorApiClient$existingScanAssetIds$2.parseExistingAssetIds(client, response);
            case 7: return MelroTorApiClient$health$2.decodeHealth(client, response);
            case 8: return MelroTorApiClient$pendingRemoteCommands$2.decodeRemoteCommands(client, response);
            case 9: return MelroTorApiClient$refreshEnrollment$2.decodeEnrollment(client, response);
            case 10: return MelroTorApiClient$submitFeedback$2.decodeFeedbackResponse(client, response);
            default: return MelroTorApiClient$syncProfile$2.decodeRevision(client, response);
        }
    }
}
