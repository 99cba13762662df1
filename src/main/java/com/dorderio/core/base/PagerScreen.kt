package com.dorderio.core.base

import android.content.Intent

/**
 * A screen that a pager, the drawer or a container activity can show: it names itself, rebuilds
 * from its [intent] and [index], and [create]s a new fragment each time.
 */
interface PagerScreen : ScreenBuilder {
    val name: String

    /** An intent that names this screen (see ContainerActivity's "extra_screen"). */
    val intent: Intent

    /** The position of this screen in Config.screens. */
    val index: Int
}
