/*
 * Seals profile records and scan photos on this device and opens ones addressed to it. Encryption
 * fetches or lazily creates the profile's data key, builds the metadata, serializes it to JSON as
 * the GCM AAD, encrypts, and wraps the data key for this device and the recovery recipient.
 * Decryption re-serializes the received metadata to rebuild the AAD, picks this device's wrapped
 * key and unwraps it with the device private key, which deviceKey creates on first use. One
 * private preferences file holds the enrollment, the device key and every profile key. Both sides
 * must encode metadata with identically configured Json, or the AAD differs and GCM rejects the
 * data.
 */
package com.melrotor.android.security

import android.content.Context
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.VaultPhoto
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/**
 * End-to-end encryption of what the app sends to the backend.
 *
 * Each profile has one AES-256 data key ([ProfileKeyMaterial]). Profile records and scan assets are
 * sealed with AES-256-GCM under it, their authenticated metadata (as JSON) being the AAD. The data
 * key travels wrapped once per recipient — this device and the owner-recovery key — as
 * "P256-HKDF-SHA256+A256GCM": an ephemeral P-256 key agrees a secret with the recipient's key (ECDH),
 * HKDF-SHA256 turns it into a wrapping key (random 32-byte salt, info "<keyId>|<recipientType>|
 * <recipientId>"), and AES-256-GCM seals the data key. Public keys are X.509 SubjectPublicKeyInfo
 * DER, private keys PKCS#8 DER, all Base64. The device key pair, the profile keys and the
 * enrollment are kept in this app's private preferences.
 */
class ClientEncryption(context: Context, private val json: Json) {
    /**
     * Enrollment, device key and profile keys all live in this one file, under the companion's key
     * names.
     */
    private val preferences = context.getSharedPreferences("melrotor_client_encryption", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    /** The stored enrollment while its token is still valid for at least another minute. */
    fun enrollment(): EnrollmentCredentials? = storedEnrollment()?.takeIf { credentials ->
        val expiresAt = credentials.expiresAt ?: return@takeIf true
        // With expiresAt at 12:00:00Z and now 11:59:30Z, now plus 60s is 12:00:30, not before
        // expiry, so the result is null. An unparseable value also gives null, while a null
        // expiresAt keeps the credentials.
        runCatching { Instant.parse(expiresAt).isAfter(Instant.now().plusSeconds(60)) }.getOrDefault(false)
    }

    /** The stored enrollment whether or not its token has expired, for a refresh. */
    fun storedEnrollment(): EnrollmentCredentials? = preferences.getString(ENROLLMENT, null)?.let {
        // Stored text that no longer decodes yields null instead of throwing.
        runCatching { json.decodeFromString(EnrollmentCredentials.serializer(), it) }.getOrNull()
    }

    fun saveEnrollment(credentials: EnrollmentCredentials) {
        val text = json.encodeToString(EnrollmentCredentials.serializer(), credentials)
        // commit writes synchronously. check throws IllegalStateException when the write fails.
        check(preferences.edit().putString(ENROLLMENT, text).commit()) { "enrollment_store_failed" }
    }

    fun clearEnrollment() {
        // The commit result is not checked here.
        preferences.edit().remove(ENROLLMENT).commit()
    }

    /** This device's P-256 key pair, created on first use. */
    @Synchronized
    fun deviceKey(): DeviceKeyMaterial {
        // A stored key is returned as is. A decode failure here is not caught.
        preferences.getString(DEVICE_KEY, null)?.let { return json.decodeFromString(DeviceKeyMaterial.serializer(), it) }
        val pair = newKeyPair()
        // keyId is a random UUID. The private half is PKCS#8 DER and the public half X.509 DER,
        // both Base64.
        val material = DeviceKeyMaterial(UUID.randomUUID().toString(), encode(pair.private.encoded), encode(pair.public.encoded))
        val text = json.encodeToString(DeviceKeyMaterial.serializer(), material)
        // The pair is returned only after it is persisted. On failure it is discarded and a later
        // call generates another.
        check(preferences.edit().putString(DEVICE_KEY, text).commit()) { "device_key_store_failed" }
        return material
    }

    /** ECDSA P-256 / SHA-256 with the device key over "<challengeId>.<challenge>"; DER signature, Base64. */
    fun signEnrollmentChallenge(challengeId: String, challengeBase64: String): String {
        val signer = Signature.getInstance("SHA256withECDSA")
        // deviceKey() creates the pair if absent, so signing may be its first use.
        signer.initSign(privateKey(deviceKey().privateKeyBase64))
        // Signs the challenge as the Base64 text received, not its decoded bytes.
        signer.update("$challengeId.$challengeBase64".toByteArray(Charsets.UTF_8))
        return encode(signer.sign())
    }

    internal fun encryptProfile(
        profile: Profile,
        plaintext: String,
        recipient: OwnerRecoveryRecipient,
        ownerDeviceId: String,
        revision: Long,
    ): EncryptedProfileRecordPayload {
        // Creates the profile's data key on first encryption.
        val key = profileKey(profile.id)
        // The same instant goes into the authenticated metadata and the payload's updatedAt.
        val now = Instant.now().toString()
        val metadata = AuthenticatedMetadata(
            recordType = "profile",
            profileId = profile.id,
            accountId = profile.accountId,
            revision = revision,
            ownerDeviceId = ownerDeviceId,
            updatedAt = now,
            contentType = "application/json",
        )
        // A random 12-byte nonce per record, since many records share one data key.
        val nonce = randomBytes(12)
        // decryptProfile re-encodes the received metadata to rebuild these bytes. Any change in
        // Json settings or field order alters the AAD and fails the tag check.
        val aad = json.encodeToString(AuthenticatedMetadata.serializer(), metadata).toByteArray(Charsets.UTF_8)
        // The 128-bit GCM tag is appended to the ciphertext.
        val ciphertext = gcm(Cipher.ENCRYPT_MODE, decode(key.keyBase64), nonce, aad).doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return EncryptedProfileRecordPayload(
            id = profile.id,
            accountId = profile.accountId,
            revision = revision,
            envelope = EncryptedEnvelopePayload(keyId = key.keyId, nonce = encode(nonce), ciphertext = encode(ciphertext), authenticatedMetadata = metadata),
            wrappedKeys = wrapForRecipients(key, ownerDeviceId, recipient),
            updatedAt = now,
        )
    }

    /**
     * Only this device's wrapped key is used. The recovery recipient's copy cannot be opened here.
     */
    internal fun decryptProfile(record: EncryptedProfileRecordPayload, deviceId: String): String {
        val envelope = record.envelope
        val aad = json.encodeToString(AuthenticatedMetadata.serializer(), envelope.authenticatedMetadata).toByteArray(Charsets.UTF_8)
        val key = unwrap(record.wrappedKeys, envelope.keyId, deviceId)
        // doFinal throws AEADBadTagException if the ciphertext, nonce or metadata was altered.
        return String(gcm(Cipher.DECRYPT_MODE, key, decode(envelope.nonce), aad).doFinal(decode(envelope.ciphertext)), Charsets.UTF_8)
    }

    fun encryptScanAsset(
        profileId: String,
        accountId: String,
        photo: VaultPhoto,
        plaintext: ByteArray,
        recipient: OwnerRecoveryRecipient,
        ownerDeviceId: String,
        revision: Long,
    ): EncryptedScanAssetUpload {
        val key = profileKey(profileId)
        // The lowercase enum name is used both in the AAD and in the asset payload.
        val angle = photo.angle.name.lowercase()
        // Arguments are positional, so their order must match the constructor. "photo" and
        // "image/jpeg" are fixed whatever bytes are passed.
        val metadata = ScanAssetAuthenticatedMetadata("photo", profileId, photo.scanId, photo.id, angle, revision, photo.createdAt, "image/jpeg")
        val nonce = randomBytes(12)
        val aad = json.encodeToString(ScanAssetAuthenticatedMetadata.serializer(), metadata).toByteArray(Charsets.UTF_8)
        val ciphertext = gcm(Cipher.ENCRYPT_MODE, decode(key.keyBase64), nonce, aad).doFinal(plaintext)
        // Hash and size cover the ciphertext including its tag, so an upload can be checked before
        // any decryption.
        val envelope = EncryptedScanAssetEnvelopePayload(
            keyId = key.keyId,
            nonce = encode(nonce),
            ciphertextSha256 = sha256(ciphertext),
            sizeBytes = ciphertext.size.toLong(),
            authenticatedMetadata = metadata,
        )
        val asset = EncryptedScanAssetPayload(
            photo.id, profileId, accountId, photo.scanId, angle, revision, envelope,
            wrapForRecipients(key, ownerDeviceId, recipient), Instant.now().toString(),
        )
        // The ciphertext travels beside the payload as Base64, not inside it.
        return EncryptedScanAssetUpload(asset, encode(ciphertext))
    }

    fun decryptScanAsset(encryptedAsset: EncryptedScanAssetPayload, ciphertext: String, deviceId: String): ByteArray {
        val envelope = encryptedAsset.envelope
        val bytes = decode(ciphertext)
        // A 1000-byte photo yields 1016 ciphertext bytes, so sizeBytes is 1016. The cheap size
        // check runs before hashing.
        if (bytes.size.toLong() != envelope.sizeBytes || sha256(bytes) != envelope.ciphertextSha256) {
            throw GeneralSecurityException("scan_asset_integrity_failed")
        }
        val aad = json.encodeToString(ScanAssetAuthenticatedMetadata.serializer(), envelope.authenticatedMetadata).toByteArray(Charsets.UTF_8)
        val key = unwrap(encryptedAsset.wrappedKeys, envelope.keyId, deviceId)
        return gcm(Cipher.DECRYPT_MODE, key, decode(envelope.nonce), aad).doFinal(bytes)
    }

    /** Forgets the profile's data key. */
    fun deleteProfile(profileId: String) {
        // The next encryption creates a new key. Older records stay readable because unwrap uses
        // their wrapped keys, not this entry. The commit result is not checked.
        preferences.edit().remove(PROFILE_KEY + profileId).commit()
    }

    /**
     * Synchronized so concurrent callers cannot create two different keys for one profile.
     */
    @Synchronized
    private fun profileKey(profileId: String): ProfileKeyMaterial {
        preferences.getString(PROFILE_KEY + profileId, null)?.let { return json.decodeFromString(ProfileKeyMaterial.serializer(), it) }
        val key = ProfileKeyMaterial(UUID.randomUUID().toString(), encode(randomBytes(32)))
        val text = json.encodeToString(ProfileKeyMaterial.serializer(), key)
        check(preferences.edit().putString(PROFILE_KEY + profileId, text).commit()) { "profile_key_store_failed" }
        return key
    }

    /**
     * The device entry is addressed to the ownerDeviceId passed in, but always uses this device's
     * public key.
     */
    private fun wrapForRecipients(key: ProfileKeyMaterial, deviceId: String, recipient: OwnerRecoveryRecipient) = listOf(
        wrap(key, DEVICE_RECIPIENT, deviceId, deviceKey().publicKeyBase64),
        wrap(key, recipient.recipientType, recipient.recipientId, recipient.publicKeyBase64),
    )

    private fun wrap(key: ProfileKeyMaterial, recipientType: String, recipientId: String, publicKeyBase64: String): WrappedProfileKeyPayload {
        // A new ephemeral pair per wrap. Its private half is dropped after the agreement.
        val ephemeral = newKeyPair()
        val salt = randomBytes(32)
        // The info string binds keyId, type and id, so a wrapped key moved to another recipient
        // entry derives a different key and fails.
        val wrappingKey = hkdf(agree(ephemeral.private, publicKey(publicKeyBase64)), salt, "${key.keyId}|$recipientType|$recipientId")
        val nonce = randomBytes(12)
        // Uses no AAD. The GCM tag and the bound info protect the wrapped key.
        val ciphertext = gcm(Cipher.ENCRYPT_MODE, wrappingKey, nonce, null).doFinal(decode(key.keyBase64))
        return WrappedProfileKeyPayload(
            keyId = key.keyId,
            recipientType = recipientType,
            recipientId = recipientId,
            ephemeralPublicKey = encode(ephemeral.public.encoded),
            salt = encode(salt),
            nonce = encode(nonce),
            ciphertext = encode(ciphertext),
        )
    }

    private fun unwrap(wrappedKeys: List<WrappedProfileKeyPayload>, keyId: String, deviceId: String): ByteArray {
        // keyId and type must match exactly, the device id ignoring case. The first match wins.
        val wrapped = wrappedKeys.firstOrNull {
            it.keyId == keyId && it.recipientType == DEVICE_RECIPIENT && it.recipientId.equals(deviceId, ignoreCase = true)
        } ?: throw GeneralSecurityException("no_wrapped_key_for_device")
        // The device private key with the ephemeral public key gives the same ECDH secret the
        // sender got from the ephemeral private key and the device public key.
        val secret = agree(privateKey(deviceKey().privateKeyBase64), publicKey(wrapped.ephemeralPublicKey))
        val wrappingKey = hkdf(secret, decode(wrapped.salt), "${wrapped.keyId}|${wrapped.recipientType}|${wrapped.recipientId}")
        return gcm(Cipher.DECRYPT_MODE, wrappingKey, decode(wrapped.nonce), null).doFinal(decode(wrapped.ciphertext))
    }

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray?): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // AAD must be supplied before any data. The apply block runs before the caller's
            // doFinal.
            aad?.let(::updateAAD)
        }

    private fun agree(privateKey: PrivateKey, publicKey: PublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH").run {
            init(privateKey)
            doPhase(publicKey, true)
            // The raw shared x-coordinate, 32 bytes for P-256.
            generateSecret()
        }

    /** HKDF-SHA256 (RFC 5869) with one 32-byte output block. */
    private fun hkdf(secret: ByteArray, salt: ByteArray, info: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        // Extract step: the pseudorandom key is HMAC(salt, secret).
        val pseudoRandomKey = mac.doFinal(secret)
        mac.init(SecretKeySpec(pseudoRandomKey, "HmacSHA256"))
        // Expand step: T(1) = HMAC(PRK, info || 0x01). Its 32 bytes are exactly an AES-256 key, so
        // one block is enough.
        return mac.doFinal(info.toByteArray(Charsets.UTF_8) + 1.toByte())
    }

    private fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()

    private fun publicKey(base64: String): PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode(base64)))
    private fun privateKey(base64: String): PrivateKey = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(decode(base64)))
    private fun randomBytes(size: Int) = ByteArray(size).also(random::nextBytes)
    /**
     * 64 lowercase hex characters, compared as strings in decryptScanAsset.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Standard Base64 alphabet with padding, not URL-safe.
     */
    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    private fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)

    private companion object {
        const val ENROLLMENT = "enrollment"
        const val DEVICE_KEY = "device_key"
        // The profile id is appended to this prefix to form each profile's preference key.
        const val PROFILE_KEY = "profile_key:"
        // recipientType of the entry wrapped for this device, the only type unwrap accepts.
        const val DEVICE_RECIPIENT = "device"
    }
}
