/*
 * Forwards a slider value as float progress on a cmdTextSizeChanged event, with finish as flag.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

object TextSizeChange : (Any?, Any?)->Unit {
    override fun invoke(value: Any?, finish: Any?) {
        (value as Number).toFloat().let {
            Event("cmdTextSizeChanged", flag = finish as Boolean, progress = it).postDelayed(0L)
        }
    }
}
