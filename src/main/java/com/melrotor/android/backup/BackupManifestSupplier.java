package com.melrotor.android.backup;

import kotlin.jvm.functions.Function0;

/**
 * Each invoke returns BackupManifest's generated serializer; nothing is cached here.
 */
public final class BackupManifestSupplier implements Function0 {

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return BackupManifest.Companion.serializer();
    }
}
