/*
 * Deletes the confirmed part by turning the list position into a project index, e.g. position 3
 * with offset 2 deletes part 5.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface

internal class PartDeleteConfirm(
    private val videoParts: VideoParts,
    private val position: Int
) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        videoParts.project.deletePart(videoParts.partOffset + position)
    }
}
