package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.core.util.ColorUtils2

/** Passes the laid-out view's height on to the editor's app bar layout. **/
class SecondaryToolsLaidOut(private val editor: EditorActivity) : (View) -> Unit {
   override fun invoke(view: View) {
       // If there is no app bar layout, the height is not passed on, but the layout is still
       // refreshed.
       editor.appBarLayout?.let {
           ColorUtils2.matchHeight(view.height, it)
       }

       editor.updateSecondaryToolsLayout()
   }
}
