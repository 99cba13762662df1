package com.dorderio.app.utilities

import android.os.Bundle
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.widget.BoardPicker
import com.dorderio.core.activity.ShowDialogFragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.putJson

/** Opens the board picker for [target]'s account (the picker reads it from its "item" argument). */
fun ToolbarActivity.showBoardPicker(target: SocialTarget) = doWhenRunning(
    ShowDialogFragment(BoardPicker().apply {
        arguments = Bundle().apply { putJson("item", target) }
    }, false, "Board Picker")
)
