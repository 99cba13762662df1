package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.model.Event

/**
 * A click that asks the editor for one of its numbered actions, by event, so the view keeps no
 * reference to a screen: 16 closes the layers panel (cmdHideLayers), 17 undoes (cmdUndo), 18 redoes
 * (cmdRedo). Actions 11 (element picker: search all elements) and 14 (animations: pages) are not
 * known yet and do nothing.
 */
class ActionClickListener(private val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            16 -> Event("cmdHideLayers").postDelayed(0L)
            17 -> Event("cmdUndo").postDelayed(0L)
            18 -> Event("cmdRedo").postDelayed(0L)
        }
    }
}
