package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen

/**
 * The list of a video project's parts shown in the editor's pull-out panel.
 */
class PullOutPartOrder : VideoParts() {

    override val screen = Screen.PULL_OUT_PART_ORDER
}
