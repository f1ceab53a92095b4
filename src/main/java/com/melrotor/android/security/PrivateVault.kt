/*
 * Stores scan photos and backup archives as AES-GCM encrypted files under the app's no-backup
 * directory, using two Android Keystore keys that are created the first time they are needed. A
 * write encrypts in memory, writes a dot-prefixed temporary file beside the target, moves it into
 * place with commitFile, then reads it back and checks it before returning the root-relative path,
 * SHA-256 and size. Every caller-supplied path goes through checkedFile, which canonicalizes the
 * path and rejects anything outside its root. Recovery lists .fsv files in matching scan
 * directories and parses the angle and UUID from each file name.
 */
package com.melrotor.android.security

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class PrivateVault(private val context: Context) {
    /**
     * Both roots are created at construction and the mkdirs result is ignored; deleteAllBackups
     * recreates backupRoot after wiping it.
     */
    private val vaultRoot = File(context.noBackupFilesDir, "private-vault").apply { mkdirs() }
    private val backupRoot = File(context.noBackupFilesDir, "private-backups").apply { mkdirs() }

    internal fun encryptPhoto(profileId: String, scanId: String, photoId: String, angleName: String, plaintext: ByteArray): VaultWriteResult {
        // Membership is case-sensitive against uppercase names, so "front" is rejected even though
        // the stored name is lowercase; for example "FRONT" with photo id X becomes
        // "<profile>/<scan>/front-X.fsv".
        if (angleName !in VALID_ANGLES) {
            throw IllegalArgumentException("Unsupported scan angle.")
        }
        val normalizedAngle = angleName.lowercase(Locale.ROOT)
        val file = checkedFile(vaultRoot, "$profileId/$scanId/$normalizedAngle-$photoId.fsv")
        return encryptAtomic(file, plaintext, photoKey())
    }

    /**
     * Returns true only if the file exists, its header parses and GCM authentication passes with
     * the current key; any exception, including path rejection, yields false and the plaintext is
     * discarded.
     */
    fun verify(relativePath: String, backup: Boolean = false): Boolean =
        runCatching {
            if (backup) decryptBackup(relativePath) else decryptPhoto(relativePath)
        }.isSuccess

    fun decryptPhoto(relativePath: String): ByteArray = decrypt(checkedFile(vaultRoot, relativePath), photoKey())

    internal fun encryptBackup(backupId: String, archive: ByteArray): VaultWriteResult {
        val file = checkedFile(backupRoot, "$backupId.fsb")
        return encryptAtomic(file, archive, backupKey())
    }

    fun decryptBackup(relativePath: String): ByteArray = decrypt(checkedFile(backupRoot, relativePath), backupKey())

    fun backupDirectory(): File = backupRoot
    fun vaultDirectory(): File = vaultRoot

    /**
     * Checks only size and does not decrypt, so a file of 32 bytes or fewer counts as absent; a
     * rejected path returns false instead of throwing.
     */
    fun photoExists(relativePath: String): Boolean = runCatching {
        val file = checkedFile(vaultRoot, relativePath)
        file.isFile && file.length() > MIN_ENCRYPTED_FILE_BYTES
    }.getOrDefault(false)

    fun recoveryCandidates(profileId: String, scanId: String): List<VaultRecoveryCandidate> {
        // checkedFile returns a canonical file, which matters for the equality test against other
        // candidates below; blank or escaping ids throw here.
        val scanDirectory = checkedFile(vaultRoot, "$profileId/$scanId")
        // The scan directory itself plus same-named scan directories under any other profile.
        val candidateDirectories = buildList {
            if (scanDirectory.isDirectory) {
                add(scanDirectory)
            }
            // Looks for a child named scanId in each top-level profile directory; the canonical
            // prefix check keeps symlinks or a ".." scanId inside the vault, and the inequality
            // check avoids adding scanDirectory twice.
            vaultRoot.listFiles()
                .orEmpty()
                .asSequence()
                .filter { it.isDirectoryEntry() }
                .map { directory -> File(directory, scanId).canonicalFile }
                .filter { directory ->
                    directory.isDirectory &&
                        directory.toPath().startsWith(vaultRoot.canonicalFile.toPath()) &&
                        directory != scanDirectory
                }
                .forEach { directory -> add(directory) }
        }
        // Only direct children are listed (not recursive), unparseable names are dropped, and the
        // results are sorted with the oldest modification first and ties broken by photoId.
        return candidateDirectories.asSequence()
            .flatMap { directory -> directory.listChildFiles() }
            .filter { file -> file.isPhotoFile() }
            .mapNotNull { file -> file.toRecoveryCandidate() }
            .distinctBy { candidate -> candidate.relativePath }
            .sortedWith(compareBy<VaultRecoveryCandidate> { it.modifiedAtMillis }.thenBy { it.photoId })
            .toList()
    }

    /**
     * Treats an already-missing file as success; path errors and failed deletes give false.
     */
    fun deletePhoto(relativePath: String): Boolean =
        runCatching { checkedFile(vaultRoot, relativePath).let { !it.exists() || it.delete() } }.getOrDefault(false)

    fun deleteProfile(profileId: String): Boolean {
        // Unlike deletePhoto, a rejected profileId throws here, and deleteRecursively may return
        // false after deleting only part of the tree.
        val directory = checkedFile(vaultRoot, profileId)
        return !directory.exists() || directory.deleteRecursively()
    }

    fun deleteAllBackups(): Boolean {
        if (!backupRoot.exists()) return true
        val deleted = backupRoot.deleteRecursively()
        // The root is recreated only after a full delete, so later backups find the directory in
        // place.
        if (deleted) backupRoot.mkdirs()
        return deleted
    }

    // File layout: MAGIC, IV length, IV, AES-GCM ciphertext with tag.
    private fun encryptAtomic(target: File, plaintext: ByteArray, key: SecretKey): VaultWriteResult {
        // Rejected before any directory or file is touched.
        if (plaintext.isEmpty()) {
            throw IllegalArgumentException("Cannot encrypt an empty image.")
        }
        // mkdirs returns false when the directory already exists, so only a missing directory
        // counts as failure.
        target.parentFile?.let { parent ->
            if (!parent.mkdirs() && !parent.isDirectory) throw VaultWriteException("vault_directory_create_failed")
        }
        // Initialized without parameters, so the cipher supplies a fresh IV; it is read back from
        // cipher.iv and stored in the header.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key) }
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.write(MAGIC)
            // With a 12-byte IV and the 16-byte tag, a 100-byte image gives 8 magic + 4 length +
            // 12 IV + 116 ciphertext-and-tag = 140 bytes.
            stream.writeInt(cipher.iv.size)
            stream.write(cipher.iv)
            stream.write(cipher.doFinal(plaintext))
        }
        val encrypted = output.toByteArray()
        // The temporary file sits in the same directory, so the move stays on one filesystem, and
        // its "tmp" extension keeps isPhotoFile from listing it; a leftover from an earlier write
        // is removed first.
        val temporary = File(target.parentFile, ".${target.name}.tmp")
        if (temporary.exists() && !temporary.delete()) throw VaultWriteException("vault_temp_cleanup_failed")
        try {
            temporary.outputStream().use { stream ->
                stream.write(encrypted)
                stream.flush()
                // A failed fsync is ignored; the size check below still runs.
                runCatching { stream.fd.sync() }
            }
            if (!temporary.isFile || temporary.length() != encrypted.size.toLong()) {
                throw VaultWriteException("vault_temp_write_failed")
            }
            commitFile(temporary, target)
            if (!target.isFile || target.length() != encrypted.size.toLong()) {
                throw VaultWriteException("vault_commit_missing")
            }
            // The read-back is compared byte for byte, and the returned hash and size describe
            // exactly these committed bytes.
            val committed = target.readBytes()
            if (!committed.contentEquals(encrypted)) {
                throw VaultWriteException("vault_commit_mismatch")
            }
            // target is canonical, so the prefix test picks the right root, and backslashes are
            // normalized to '/' so paths match what checkedFile accepts.
            val relativePath = if (target.toPath().startsWith(vaultRoot.canonicalFile.toPath())) {
                vaultRoot.canonicalFile.toPath().relativize(target.canonicalFile.toPath()).toString().replace('\\', '/')
            } else {
                backupRoot.canonicalFile.toPath().relativize(target.canonicalFile.toPath()).toString().replace('\\', '/')
            }
            return VaultWriteResult(
                relativePath,
                sha256(committed),
                committed.size.toLong(),
            )
        } catch (exception: VaultWriteException) {
            // Coded failures keep their own message; any other exception is wrapped as
            // vault_write_failed.
            throw exception
        } catch (exception: Exception) {
            throw VaultWriteException("vault_write_failed", exception)
        } finally {
            // After a successful move the temporary file is already gone, so this only cleans up
            // after a failure.
            if (temporary.exists()) temporary.delete()
        }
    }

    // Tries an atomic move, then a plain move, and finally falls back to copy-and-delete.
    private fun commitFile(source: File, target: File) {
        val sourcePath = source.toPath()
        val targetPath = target.toPath()
        // An attempt counts as done if it returned normally or if it threw while the target exists
        // and the source is gone.
        if (runCatching {
                Files.move(
                    sourcePath,
                    targetPath,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }.isSuccess || (target.isFile && !source.exists())
        ) {
            return
        }
        if (runCatching {
                Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING)
            }.isSuccess || (target.isFile && !source.exists())
        ) {
            return
        }
        try {
            // The copy fallback truncates the target, checks the length against the source, and
            // requires the source to be deleted before returning.
            FileOutputStream(target, false).use { destination ->
                source.inputStream().use { it.copyTo(destination) }
                destination.flush()
                runCatching { destination.fd.sync() }
            }
            if (!target.isFile || target.length() != source.length()) {
                throw VaultWriteException("vault_copy_commit_failed")
            }
            if (!source.delete()) {
                throw VaultWriteException("vault_temp_delete_failed")
            }
        } catch (exception: VaultWriteException) {
            throw exception
        } catch (exception: Exception) {
            throw VaultWriteException("vault_commit_failed", exception)
        }
    }

    private fun decrypt(file: File, key: SecretKey): ByteArray {
        // Only a missing file and a tag failure become VaultIntegrityException; a truncated header
        // surfaces as an EOFException and other cipher errors propagate as they are.
        if (!file.isFile) throw VaultIntegrityException("Encrypted object is missing.")
        return try {
            DataInputStream(file.readBytes().inputStream()).use { stream ->
                val magic = ByteArray(MAGIC.size)
                stream.readFully(magic)
                if (!magic.contentEquals(MAGIC)) throw VaultIntegrityException("Vault header is invalid.")
                val ivLength = stream.readInt()
                // The length is bounded before allocating, so a corrupt header cannot request a
                // huge array.
                if (ivLength !in 12..16) throw VaultIntegrityException("Vault IV length is invalid.")
                val iv = ByteArray(ivLength)
                stream.readFully(iv)
                // The rest of the stream is ciphertext followed by the 128-bit tag; a wrong key
                // also fails as AEADBadTagException.
                val ciphertext = stream.readBytes()
                Cipher.getInstance(TRANSFORMATION)
                    .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }
                    .doFinal(ciphertext)
            }
        } catch (exception: AEADBadTagException) {
            throw VaultIntegrityException("Encrypted object failed authentication.", exception)
        }
    }

    private fun checkedFile(root: File, relative: String): File {
        if (relative.isBlank()) {
            throw IllegalArgumentException("Vault path is empty.")
        }
        // Absolute paths are refused before joining with the root.
        if (File(relative).isAbsolute) {
            throw IllegalArgumentException("Absolute vault paths are forbidden.")
        }
        // canonicalFile resolves ".." and symlinks: "p/../q" is accepted as "q", while "p/../../x"
        // resolves outside the root and is rejected.
        val target = File(root, relative).canonicalFile
        if (!target.toPath().startsWith(root.canonicalFile.toPath())) {
            throw IllegalArgumentException("Vault path traversal rejected.")
        }
        return target
    }

    private fun photoKey(): SecretKey = key(PHOTO_ALIAS, requireAuthentication = false)
    private fun backupKey(): SecretKey = key(BACKUP_ALIAS, requireAuthentication = false)

    /**
     * Returns the stored key for the alias, so earlier files decrypt; otherwise it generates an
     * AES-256 GCM key without padding. When authentication is requested, the key is usable for 120
     * seconds after strong biometric or device-credential authentication.
     */
    private fun key(alias: String, requireAuthentication: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
        if (requireAuthentication) {
            builder.setUserAuthenticationRequired(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(120, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
            } else {
                @Suppress("DEPRECATION")
                builder.setUserAuthenticationValidityDurationSeconds(120)
            }
        }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(builder.build()) }
            .generateKey()
    }

    companion object {
        /**
         * Eight header bytes that decrypt compares before reading the IV.
         */
        private val MAGIC = "FSVAULT1".encodeToByteArray()
        private const val PHOTO_ALIAS = "melrotor.photo.vault.v1"
        private const val BACKUP_ALIAS = "melrotor.local.backup.v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Shared threshold for photoExists and isPhotoFile.
         */
        private const val MIN_ENCRYPTED_FILE_BYTES = 32L
        private val VALID_ANGLES = setOf("FRONT", "LEFT", "BACK", "RIGHT")

        /**
         * Each byte becomes two lowercase hex digits, giving 64 characters.
         */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * listFiles returns null for non-directories or I/O errors, which becomes an empty sequence.
     */
    private fun File.listChildFiles(): Sequence<File> = listFiles().orEmpty().asSequence()

    private fun File.isDirectoryEntry(): Boolean = isDirectory

    private fun File.isPhotoFile(): Boolean =
        isFile && extension.equals("fsv", ignoreCase = true) && length() > MIN_ENCRYPTED_FILE_BYTES

    /**
     * Reads the whole file to hash its ciphertext; createdAt and modifiedAtMillis both come from
     * the last-modified time.
     */
    private fun File.toRecoveryCandidate(): VaultRecoveryCandidate? {
        val parsed = parsePhotoFilename(nameWithoutExtension) ?: return null
        val bytes = readBytes()
        return VaultRecoveryCandidate(
            photoId = parsed.second,
            angleName = parsed.first,
            relativePath = vaultRoot.canonicalFile.toPath().relativize(canonicalFile.toPath()).toString().replace('\\', '/'),
            ciphertextSha256 = sha256(bytes),
            createdAt = Instant.ofEpochMilli(lastModified()).toString(),
            modifiedAtMillis = lastModified(),
        )
    }

    // Accepts either "<uuid>" or "<angle>-<uuid>".
    private fun parsePhotoFilename(name: String): Pair<String?, String>? {
        // A bare UUID gives a null angle; because UUIDs contain dashes, the whole name is tried
        // before splitting at the first dash.
        if (name.toUuidOrNull() != null) return null to name.toUuidOrNull().toString()
        val separator = name.indexOf('-')
        // Example: "front-123e4567-e89b-12d3-a456-426614174000" splits at index 5 into angle
        // "FRONT" and a UUID; a dash at index 0 or at the end is rejected.
        if (separator <= 0 || separator >= name.lastIndex) return null
        val angle = name.substring(0, separator).uppercase(Locale.ROOT)
        if (angle !in VALID_ANGLES) return null
        val photoId = name.substring(separator + 1).toUuidOrNull()?.toString() ?: return null
        return angle to photoId
    }

    /**
     * Any parse exception yields null.
     */
    private fun String.toUuidOrNull(): UUID? = runCatching { UUID.fromString(this) }.getOrNull()
}
