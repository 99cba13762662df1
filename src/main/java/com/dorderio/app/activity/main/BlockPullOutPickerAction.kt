/*
 * Unblocks the pull-out picker on the activity unless its pullOutPickerBlock is already cancelled.
 */
package com.dorderio.app.activity.main

class BlockPullOutPickerAction(private val activity: EditorActivity) : () -> Unit {
    override fun invoke() {
        if (activity.pullOutPickerBlock.cancelled)
            return

        activity.unblockPullOutPicker()
    }
}
