/*
 * Finds the first profile in list order whose id equals the given id, or null when none matches.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.Profile

private class SelectedProfileSelector {
    suspend operator fun invoke(profiles: List<Profile>, selectedId: String?): Profile? {
        for (i in profiles) {
            if (i.id == selectedId) {
                return i
            }
        }
        return null
    }
}
