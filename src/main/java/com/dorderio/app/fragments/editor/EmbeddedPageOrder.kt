package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen

/**
 * The page order shown inside the editor's pull-out panel; PageOrder reads its screen to tell the
 * pull-out use apart from the full screen.
 */
class EmbeddedPageOrder : PageOrder() {

    override val screen: Screen = Screen.PULL_OUT_PAGE_ORDER
}
