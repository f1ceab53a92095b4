/*
 * Bundles an application id, version code, version name and signer SHA-256 strings.
 */
package com.melrotor.android

data class UpdatePackageIdentity(
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val signerSha256: Set<String>,
)
