/*
 * Keeps at most one pending update package and its version marker in a single directory. The
 * expected order is stagingFile first, then writing the download, then commit. stagingFile clears
 * old leftovers, and commit moves the finished file to the fixed pending name and records its
 * version code. cleanupIfInstalled later deletes everything once the installed version reaches
 * that recorded code.
 */
package com.melrotor.android

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class OwnedUpdateArtifactStore(private val directory: File) {
    private val apk = File(directory, "MelroTor-pending.apk")
    private val marker = File(directory, "pending-version-code.txt")

    fun ownedDirectory(): File = directory

    fun stagingFile(): File {
        clearStale()
        return File(directory, "MelroTor-download.part")
    }

    fun cleanupIfInstalled(installedVersionCode: Long) {
        if (!marker.isFile) return
        val pending = marker.readText().trim().toLongOrNull()
        // Example: with marker 42, installed 42 or 43 clears the files and 41 keeps them. An
        // unparsable marker never clears.
        if (pending != null && installedVersionCode >= pending) clearStale()
    }

    fun clearStale() {
        directory.mkdirs()
        directory.listFiles()
            ?.filter { it.isFile && (it.name == apk.name || it.name == marker.name || it.name.endsWith(".part")) }
            ?.forEach { it.delete() }
    }

    fun commit(staging: File, versionCode: Long): File {
        // Canonical paths are compared so that symlinks or ".." segments cannot place the staging
        // file outside this directory.
        require(staging.parentFile?.canonicalFile == directory.canonicalFile) { "update_staging_not_owned" }
        require(staging.isFile && staging.length() > 0L) { "update_staging_missing" }
        if (apk.exists() && !apk.delete()) {
            error("update_pending_cleanup_failed")
        }
        // Prefer an atomic move; fall back to a plain replacing move when the filesystem refuses it.
        val moved = runCatching {
            Files.move(staging.toPath(), apk.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }.recoverCatching {
            Files.move(staging.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        check(!moved.isFailure && apk.isFile && apk.length() > 0L) { "update_pending_commit_failed" }
        // The marker is written only after the package is confirmed in place with non-zero length.
        marker.writeText(versionCode.toString())
        return apk
    }
}
