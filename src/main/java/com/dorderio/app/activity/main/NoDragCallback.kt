/*
 * Stops the user from dragging the app bar, because canDrag returns false for any AppBarLayout.
 */
package com.dorderio.app.activity.main

import com.google.android.material.appbar.AppBarLayout

class NoDragCallback : AppBarLayout.Behavior.DragCallback() {
    override fun canDrag(appBarLayout: AppBarLayout) = false
}
