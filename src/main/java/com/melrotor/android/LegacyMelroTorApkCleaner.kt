/*
 * Finds installer APKs in shared download storage, copies each into the cache to read its package
 * info and signer, and removes those that match this package name and certificate digest but carry
 * a lower version code than the running app. run drives the flow: scan classifies candidates
 * through inspect, hasKnownSigner and classifyLegacyApkCandidate, then run deletes app-owned
 * entries and, from Android R, returns a system delete request for the rest. Shared preferences
 * hold a terminal state that short-circuits later runs, plus a pending-request flag that makes the
 * next run judge the request's outcome.
 */
package com.melrotor.android

import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.security.MessageDigest

object LegacyMelroTorApkCleaner {
  private const val PREFERENCES = "melrotor_update_prompt"
  private const val CLEANUP_STATE = "legacy_apk_cleanup_state"
  private const val CLEANUP_PENDING_REQUEST = "legacy_apk_cleanup_pending_request"
  private const val STATE_COMPLETE = "complete"
  private const val STATE_DECLINED = "declined"
  private const val PACKAGE_NAME = "com.melrotor.android.private"
  private const val PRIVATE_TEST_CERTIFICATE_SHA256 =
    "ca10091551cc54b0d8ae320ea99910afb176035defc5683348f2a2e025f5cc36"
  /**
   * 128 MiB, that is 134,217,728 bytes; larger files are never copied, so inspect returns null and
   * they classify as UNKNOWN_DO_NOT_TOUCH.
   */
  private const val MAX_INSPECTION_BYTES = 128L * 1024L * 1024L

  data class Inspection(val packageInfo: PackageInfo)

  fun run(context: Context): LegacyApkCleanupResult {
    val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * A missing key yields an empty string, which matches neither terminal state, so the run falls
     * through to a fresh scan.
     */
    val state = preferences.getString(CLEANUP_STATE, "")
    when (state) {
      STATE_COMPLETE,
      STATE_DECLINED -> return LegacyApkCleanupResult(
        scanned = 0,
        confirmed = 0,
        deleted = 0,
        permissionRequired = 0,
        skippedCurrentOrNewer = 0,
        skippedUnknown = 0,
        completed = state == STATE_COMPLETE,
        declined = state == STATE_DECLINED,
      )
    }

    /**
     * This flag is set only just before a delete request is returned, so this branch rescans to
     * judge the user's answer: no confirmed legacy entry left means complete, any left means
     * declined, and both end all further prompting.
     */
    if (preferences.getBoolean(CLEANUP_PENDING_REQUEST, false)) {
      val candidates = scan(context)
      val stillPresent = candidates.count { it.classification ==
        LegacyApkClassification.CONFIRMED_MELROTOR_LEGACY
      }
      if (stillPresent == 0) {
        preferences.edit()
          .putBoolean(CLEANUP_PENDING_REQUEST, false)
          .putString(CLEANUP_STATE, STATE_COMPLETE)
          .apply()
        return result(candidates, deleted = 0, permissionRequired = 0, completed = true)
      }

      preferences.edit()
        .putBoolean(CLEANUP_PENDING_REQUEST, false)
        .putString(CLEANUP_STATE, STATE_DECLINED)
        .apply()
      return result(candidates, deleted = 0, permissionRequired = 0, declined = true)
    }

    val candidates = scan(context)
    val deletable = candidates.filter {
      it.classification == LegacyApkClassification.CONFIRMED_MELROTOR_LEGACY
    }
    if (deletable.isEmpty()) {
      preferences.edit().putString(CLEANUP_STATE, STATE_COMPLETE).apply()
      return result(candidates, deleted = 0, permissionRequired = 0, completed = true)
    }

    var deleted = 0
    /**
     * Only entries whose MediaStore owner is this app are deleted directly; coerceAtLeast(0) keeps
     * a negative return from lowering the total.
     */
    deletable.forEach { candidate ->
      if (candidate.ownedByApp) {
        deleted += context.contentResolver.delete(candidate.uri, null, null).coerceAtLeast(0)
      }
    }

    // Entries that still resolve after the direct delete need the user's confirmation.
    val remaining = deletable.filter { candidate ->
      candidates.any { it.uri == candidate.uri } &&
        runCatching {
          // A row that still moves to first means the file survived; a null cursor or a thrown
          // exception counts as gone, leaving that entry out of the request.
          context.contentResolver.query(candidate.uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
            ?.use { it.moveToFirst() } ?: false
        }.getOrDefault(false)
    }
    if (remaining.isEmpty()) {
      preferences.edit().putString(CLEANUP_STATE, STATE_COMPLETE).apply()
      return result(candidates, deleted, permissionRequired = 0, completed = true)
    }

    /**
     * Below R no system delete request exists, so the result reports permissionRequired without a
     * request and no state is stored, meaning the next run scans again.
     */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val request =
        MediaStore.createDeleteRequest(
          context.contentResolver,
          ArrayList(remaining.map { it.uri }),
        )
      // Written before the caller launches the request; markRequestLaunchFailed clears it so a
      // launch that never happened is not read as a decline on the next run.
      preferences.edit().putBoolean(CLEANUP_PENDING_REQUEST, true).apply()
      return result(
        candidates = candidates,
        deleted = deleted,
        permissionRequired = remaining.size,
        request = request,
      )
    }

    return result(candidates, deleted, permissionRequired = remaining.size)
  }

  /**
   * Clears only the pending flag and leaves the cleanup state untouched, so the next run performs
   * a normal scan and may build a new request.
   */
  fun markRequestLaunchFailed(context: Context) {
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(CLEANUP_PENDING_REQUEST, false)
      .apply()
  }

  /**
   * Example with installed version 42: matching signer and version 41 gives
   * CONFIRMED_MELROTOR_LEGACY, version 42 or 43 gives CURRENT_OR_NEWER_INSTALLER, and a signer
   * mismatch or unreadable version gives UNKNOWN_DO_NOT_TOUCH. A null package name means the
   * archive could not be read.
   */
  internal fun classifyLegacyApkCandidate(
    packageName: String?,
    signerMatches: Boolean,
    versionCode: Long?,
    installedVersionCode: Long,
  ): LegacyApkClassification {
    if (packageName == null) return LegacyApkClassification.UNKNOWN_DO_NOT_TOUCH
    if (packageName != PACKAGE_NAME) return LegacyApkClassification.UNRELATED_APK
    if (signerMatches && versionCode != null) {
      // Never touch an installer that is at least as new as the running app.
      return if (versionCode >= installedVersionCode) {
        LegacyApkClassification.CURRENT_OR_NEWER_INSTALLER
      } else {
        LegacyApkClassification.CONFIRMED_MELROTOR_LEGACY
      }
    }
    return LegacyApkClassification.UNKNOWN_DO_NOT_TOUCH
  }

  fun scan(context: Context): List<LegacyApkCandidate> {
    // From Q the Downloads collection is queried; before Q the whole external files collection is
    // used and later filtered by path.
    val collection =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Downloads.EXTERNAL_CONTENT_URI
      } else {
        MediaStore.Files.getContentUri("external")
      }
    val projection =
      buildList {
          add(MediaStore.MediaColumns._ID)
          add(MediaStore.MediaColumns.DISPLAY_NAME)
          add(MediaStore.MediaColumns.MIME_TYPE)
          add(MediaStore.MediaColumns.SIZE)
          // OWNER_PACKAGE_NAME exists from Q; the DATA path is needed earlier for the folder
          // check.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
          } else {
            add(MediaStore.MediaColumns.DATA)
          }
        }
        .toTypedArray()

    val installedVersionCode = installedVersionCode(context)
    context.contentResolver.query(collection, projection, null, null, null)?.use { cursor ->
      val idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
      val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
      val mimeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
      val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
      // getColumnIndex returns -1 for an absent column, so before Q ownerIndex is -1, ownedByApp
      // is always false and every legacy file has to go through the confirmation path.
      val ownerIndex = cursor.getColumnIndex(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
      val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
      val candidates = mutableListOf<LegacyApkCandidate>()

      while (cursor.moveToNext()) {
        val displayName = cursor.getString(nameIndex).orEmpty()
        val mime = cursor.getString(mimeIndex).orEmpty()
        val path = if (dataIndex >= 0) cursor.getString(dataIndex).orEmpty() else ""
        // The extension check is case-sensitive, so a name ending in ".APK" qualifies only through
        // its MIME type.
        val isApk = displayName.endsWith(".apk") || mime == "application/vnd.android.package-archive"
        // Before Q the generic files collection is queried, so restrict it to download folders.
        val isExpectedFolder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || path.contains("Download")
        if (!isApk || !isExpectedFolder) continue

        val id = cursor.getLong(idIndex)
        val uri = ContentUris.withAppendedId(collection, id)
        // Each qualifying file is fully copied and parsed here, making scan cost grow with the
        // total size of matching APKs.
        val inspection = inspect(context, uri, cursor.getLong(sizeIndex))
        val packageName = inspection?.packageInfo?.packageName
        val signerMatches = inspection != null && hasKnownSigner(inspection)
        candidates +=
          LegacyApkCandidate(
            uri = uri,
            displayName = displayName,
            classification =
              classifyLegacyApkCandidate(
                packageName = packageName,
                signerMatches = signerMatches,
                versionCode = inspection?.packageInfo?.versionCode(),
                installedVersionCode = installedVersionCode,
              ),
            ownedByApp = ownerIndex >= 0 && cursor.getString(ownerIndex) == context.packageName,
          )
      }
      // Every APK found is returned, unrelated ones included, so result can count each
      // classification.
      return candidates
    }
    return emptyList()
  }

  private fun inspect(context: Context, uri: Uri, size: Long): Inspection? {
    // The size comes from the MediaStore SIZE column rather than from the bytes actually read.
    if (size > MAX_INSPECTION_BYTES) return null
    val directory = File(context.cacheDir, "legacy-apk-inspection").apply { mkdirs() }
    // createTempFile picks a unique name, so separate inspections never share a target file.
    val target = File.createTempFile("candidate-", ".apk", directory)
    return try {
      context.contentResolver.openInputStream(uri)?.use { input ->
        target.outputStream().use { output -> input.copyTo(output) }
      } ?: return null
      val flags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          PackageManager.GET_SIGNING_CERTIFICATES
        } else {
          @Suppress("DEPRECATION")
          PackageManager.GET_SIGNATURES
        }
      // The archive is parsed from the cache copy; an unparseable file yields null and therefore
      // no Inspection.
      val packageInfo = context.packageManager.getPackageArchiveInfo(target.absolutePath, flags)
      packageInfo?.let(::Inspection)
    } finally {
      target.delete()
      // Also removes any other files left in the inspection directory, so copies from an
      // interrupted earlier run do not pile up.
      directory.listFiles()?.filter { it.isFile }?.forEach { it.delete() }
    }
  }

  private fun hasKnownSigner(inspection: Inspection): Boolean {
    val signers =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        inspection.packageInfo.signingInfo?.apkContentsSigners.orEmpty()
      } else {
        @Suppress("DEPRECATION")
        inspection.packageInfo.signatures.orEmpty()
      }
    // Each signer's encoded bytes are hashed with SHA-256 and rendered as 64 lowercase hex
    // characters; one match among the signers is enough.
    return signers.any { signature ->
      val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
      digest.joinToString("") { "%02x".format(it) } == PRIVATE_TEST_CERTIFICATE_SHA256
    }
  }

  private fun installedVersionCode(context: Context): Long {
    return context.packageManager.getPackageInfo(context.packageName, 0).versionCode()
  }

  private fun PackageInfo.versionCode(): Long {
    // From P longVersionCode includes the major version bits; earlier the int versionCode is
    // widened, so both sides of the comparison in classifyLegacyApkCandidate use one scale.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
  }

  /**
   * confirmed counts every confirmed candidate from the scan, including those just deleted, so it
   * can exceed deleted plus permissionRequired only by entries that vanished without being
   * counted.
   */
  private fun result(
    candidates: List<LegacyApkCandidate>,
    deleted: Int,
    permissionRequired: Int,
    completed: Boolean = false,
    declined: Boolean = false,
    request: PendingIntent? = null,
  ): LegacyApkCleanupResult =
    LegacyApkCleanupResult(
      scanned = candidates.size,
      confirmed = candidates.count { it.classification == LegacyApkClassification.CONFIRMED_MELROTOR_LEGACY },
      deleted = deleted,
      permissionRequired = permissionRequired,
      skippedCurrentOrNewer = candidates.count { it.classification == LegacyApkClassification.CURRENT_OR_NEWER_INSTALLER },
      skippedUnknown = candidates.count { it.classification == LegacyApkClassification.UNKNOWN_DO_NOT_TOUCH },
      completed = completed,
      declined = declined,
      deletionRequest = request,
    )
}
