/*
 * Zips the database files and every file in the private vault directory in memory, hashes each
 * into a manifest, and hands the archive to the vault for encryption. The stored backup is then
 * decrypted and checked against that manifest. entryName is the naming rule shared by the zip
 * entries and the manifest keys.
 */
package com.melrotor.android.backup

import android.content.Context
import com.melrotor.android.domain.BackupReceipt
import com.melrotor.android.security.PrivateVault
import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class BackupManager(
    private val context: Context,
    private val vault: PrivateVault,
    private val json: Json,
) {
    /**
     * Vault files keep their relative path with backslashes turned into slashes, so photos\a.bin
     * becomes vault/photos/a.bin; any other file becomes database/ plus its bare name.
     */
    private fun entryName(file: File): String =
        if (file.toPath().startsWith(vault.vaultDirectory().toPath())) {
            "vault/${vault.vaultDirectory().toPath().relativize(file.toPath()).toString().replace('\\', '/')}"
        } else {
            "database/${file.name}"
        }

    fun createAndVerify(): BackupReceipt {
        val backupId = UUID.randomUUID().toString()
        val createdAt = Instant.now().toString()
        // Only the named files that exist as regular files are included, so a missing WAL or SHM
        // file is skipped.
        val databaseFiles = listOf("melrotor.db", "melrotor.db-wal", "melrotor.db-shm")
            .map { context.getDatabasePath(it) }
            .filter(File::isFile)
        val vaultFiles = vault.vaultDirectory().walkTopDown().filter { it.isFile }.toList()
        val sourceFiles = databaseFiles + vaultFiles
        // Each file is read twice, once here for its hash and again when it is copied into the
        // zip.
        val manifest = BackupManifest(
            1,
            backupId,
            createdAt,
            sourceFiles.associate { entryName(it) to PrivateVault.sha256(it.readBytes()) },
        )
        val archive = ByteArrayOutputStream().use { container ->
            ZipOutputStream(container).use { zip ->
                sourceFiles.forEach { file ->
                    zip.putNextEntry(ZipEntry(entryName(file)))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
                // The manifest is written last and does not list itself.
                zip.putNextEntry(ZipEntry("manifest.json"))
                zip.write(json.encodeToString(BackupManifest.serializer(), manifest).encodeToByteArray())
                zip.closeEntry()
            }
            container.toByteArray()
        }
        val encrypted = vault.encryptBackup(backupId, archive)
        // The check reads the stored backup back through the vault, not the in-memory archive.
        val verified = verify(encrypted.relativePath)
        return BackupReceipt(
            backupId,
            createdAt,
            encrypted.relativePath,
            encrypted.sizeBytes,
            encrypted.ciphertextSha256,
            verified,
            listOf("Room profile database", "encrypted private-vault objects", "backup integrity manifest"),
        )
    }

    /**
     * Any exception, such as a decryption failure, a missing manifest or bad JSON, yields false.
     */
    fun verify(relativePath: String): Boolean = runCatching {
        val files = LinkedHashMap<String, ByteArray>()
        ZipInputStream(vault.decryptBackup(relativePath).inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // If an entry name repeats, the later bytes replace the earlier ones.
                files[entry.name] = zip.readBytes()
                entry = zip.nextEntry
            }
        }
        // Removing the manifest leaves only data entries; if it is absent, checkNotNull throws and
        // the result is false.
        val manifestBytes = checkNotNull(files.remove("manifest.json"))
        val manifest = json.decodeFromString(BackupManifest.serializer(), manifestBytes.decodeToString())
        // Archive entries the manifest does not name are ignored, and an empty manifest fails.
        manifest.format == 1 &&
            manifest.entries.isNotEmpty() &&
            manifest.entries.all { (path, expectedHash) -> files[path]?.let { PrivateVault.sha256(it) } == expectedHash }
    }.getOrDefault(false)
}
