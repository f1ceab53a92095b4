/*
 * Keeps a single pending feedback draft as one JSON file in a feedback directory, which is under
 * the app's files directory or at a given root. Saving writes a temporary file first and then
 * swaps it into place. Loading returns null when no draft exists. Clearing removes both the draft
 * and any leftover temporary file.
 */
package com.melrotor.android.feedback

import android.content.Context
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import android.util.Log

/** Persists the pending feedback draft as JSON so it can be restored and retried later. */
class FeedbackDraftStore private constructor(
    private val root: File,
    private val json: Json,
) {
    constructor(context: Context) : this(File(context.filesDir, "feedback"), DEFAULT_JSON)
    constructor(root: File) : this(root, DEFAULT_JSON)

    private val draftFile = File(root, "pending-feedback.json")

    /**
     * Any read or decode failure yields null instead of throwing, so a corrupt draft acts like no
     * draft.
     */
    fun load(): FeedbackDraft? = runCatching {
        val file = draftFile.takeIf { it.isFile } ?: return null
        json.decodeFromString<FeedbackDraft>(file.readText())
    }.getOrNull()

    fun save(draft: FeedbackDraft) {
        root.mkdirs()
        val temporary = File(root, "pending-feedback.json.tmp")
        temporary.writeText(json.encodeToString(draft))
        // If the old draft cannot be deleted, the new content stays only in the temporary file and
        // the old draft remains.
        if (draftFile.exists() && !draftFile.delete()) {
            Log.w("FeedbackDraftStore", "feedback_draft_replace_failed")
            return
        }
        // When rename fails, the bytes are copied instead so the draft still ends up in place.
        if (!temporary.renameTo(draftFile)) {
            draftFile.writeBytes(temporary.readBytes())
            temporary.delete()
        }
    }

    fun clear() {
        draftFile.delete()
        File(root, "pending-feedback.json.tmp").delete()
    }

    companion object {
        private val DEFAULT_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
