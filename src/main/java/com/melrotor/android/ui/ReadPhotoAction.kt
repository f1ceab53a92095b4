/*
 * Provides photo reading as a suspending function value. The returned bytes are null whenever the
 * view model returns null.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.VaultPhoto

private class ReadPhotoAction(private val viewModel: MelroTorViewModel) : suspend (VaultPhoto) -> ByteArray? {
    override suspend fun invoke(photo: VaultPhoto): ByteArray? {
        return viewModel.readPhoto(photo)
    }
}
