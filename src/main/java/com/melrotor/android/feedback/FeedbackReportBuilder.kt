/*
 * Renders a draft and its technical details as a plain-text report. It starts with a header
 * holding the report ID, category label and title, followed by the tester's two free-text
 * sections. A block of app and device details comes next, and it closes with a fixed privacy
 * statement and an attachment line.
 */
package com.melrotor.android.feedback

object FeedbackReportBuilder {
    fun build(draft: FeedbackDraft, details: FeedbackTechnicalDetails): String = buildString {
        appendLine("MelroTor Beta Feedback")
        appendLine("Report ID: ${details.reportId}")
        appendLine("Category: ${draft.category.label}")
        // The title and both text sections are trimmed, which matches how FeedbackRules measures
        // their lengths.
        appendLine("Title: ${draft.title.trim()}")
        appendLine()
        appendLine("What happened")
        appendLine(draft.description.trim())
        appendLine()
        appendLine("What I expected")
        appendLine(draft.expected.trim())
        appendLine()
        appendLine("Technical details reviewed by the tester")
        appendLine("MelroTor version: ${details.versionName} (${details.versionCode})")
        appendLine("Application ID: ${details.applicationId}")
        appendLine("Device: ${details.manufacturer} ${details.model}")
        appendLine("Android: ${details.androidVersion}")
        appendLine("Screen: ${details.screenSummary}")
        appendLine("Feature: ${details.sourceFeature}")
        appendLine("Connection: ${details.networkState}")
        appendLine("Approximate report time: ${details.reportTime}")
        appendLine()
        appendLine("No body-scan photo, profile measurement, name, authentication data, token, encryption key, private server address, or unrelated device file was attached automatically.")
        // Only whether an attachment URI is present is reported; the URI itself never appears in
        // the text.
        if (draft.attachmentUri != null) appendLine("One tester-selected attachment is included with this direct submission.") else appendLine("Tester-selected attachment: none")
    }
}
