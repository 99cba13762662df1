package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.dorderio.app.model.PrintOptions

/**
 * Touch handler of the order screen's option fields, which are pickers rather than text inputs:
 * releasing a touch opens the option picker for the field's option ([index] 0 colour, 1 paper size,
 * 2 printed sides, 3 quantity). Every touch is consumed, so the keyboard never opens for them.
 */
class OptionTouchListener(private val activity: OrderPrintActivity, private val index: Int) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val optionType = when (index) {
                0 -> PrintOptions.Type.COLOR
                1 -> PrintOptions.Type.PAPER_SIZE
                2 -> PrintOptions.Type.SIDE_TYPE
                else -> PrintOptions.Type.QUANTITY
            }
            activity.showOptionPicker(optionType, v)
        }
        return true
    }
}
