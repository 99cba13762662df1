package com.dorderio.app.utilities

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.widget.BoardPicker
import com.dorderio.core.util.putJson

/** Opens the board picker for [target]'s account (the picker reads it from its "item" argument). */
fun FragmentActivity.showBoardPicker(target: SocialTarget) {
    BoardPicker().apply {
        arguments = Bundle().apply { putJson("item", target) }
    }.show(supportFragmentManager, "Board Picker")
}
