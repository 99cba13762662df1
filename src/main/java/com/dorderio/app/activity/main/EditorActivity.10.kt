package com.dorderio.app.activity.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.EditorElement
import com.dorderio.app.widget.NestedScrollViewBehavior
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getIconActiveColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.inflateInto
import com.dorderio.presentations.R
import kotlinx.coroutines.flow.MutableStateFlow

abstract class EditorActivity : RecyclerActivity() {
    companion object

    data class PullOutPickerState(
        var expanded: Boolean = false,
        var locked: Boolean = false,
        var shown: Boolean = false,
        var fullscreen: Boolean = false,
        var forceHeight: Boolean = false,
        var offsetFromKeyboard: Int? = null,
        var desiredHeight: Int? = null,
        var lockedHeight: Int? = null,
        var lastOpenedTime: Long = 0L
    ) : NestedScrollViewBehavior.PickerState {
        /**
         * This is true whenever an offset is set, even when it is 0.
         */
        override fun hasKeyboardOffset(): Boolean = offsetFromKeyboard != null
    }

    var elements: List<EditorElement> = emptyList()

    val actionVisible: MutableStateFlow<Boolean> = MutableStateFlow(false)

    class DashArrayAdapter(ctx: Context, dashArrays: List<String>) : ArrayAdapter<String>(ctx, 0, dashArrays) {
        companion object {
            /**
             * Index 0 is the prompt and index 1 the empty entry, which draws a solid line; the
             * rest are comma-separated on/off lengths in dp.
             */
            fun getOptions() = listOf(
                    getTextResource(R.string.select_an_option),
                    "",
                    "5, 5", "5, 10", "10, 5", "5, 1", "1, 5", "0.9, 0.9", "15, 10, 5, 10", "5, 5, 1, 5"
            )
        }

        // The closed spinner shows the same prompt or preview as the dropdown row.
        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View = getDropDownView(i, convertView, parent)

        override fun getDropDownView(i: Int, cv: View?, parent: ViewGroup): View {
            // Position 0 is the text prompt, all others are drawn as dashed line previews
            val type = if (i == 0) 0 else 1

            val item = getItem(i)

            // A recycled view is reused only if its tag matches this row's type, because the two
            // types use different layouts.
            val v = if (cv == null || cv.tag != type) {
                inflateInto(parent, if (type == 0) R.layout.item_spinner_dropdown else R.layout.item_stroke_type, false)
            } else
                cv

            v.tag = type

            if (type == 0)
                v.findViewById<TextView>(android.R.id.text1).text = item
            else {
                val ivDash = v.findViewById<ImageView>(R.id.ivImage)

                val dashP = Paint()
                dashP.setARGB(255, 0, 0, 0)
                dashP.style = Paint.Style.STROKE

                // A blank entry gets no path effect, so it previews as a solid stroke.
                if (item?.trim()?.isNotEmpty() == true) {
                    // Each value is converted from dp to px, so "5, 10" draws 5dp dashes with 10dp
                    // gaps.
                    dashP.pathEffect = DashPathEffect(item.split(",").map { it.toFloat().dpToPx }.toFloatArray(), 0f)
                }

                dashP.apply {
                    isAntiAlias = true
                    isDither = true
                    color = context.getIconActiveColor()
                    strokeWidth = 5f.dpToPx
                }

                // The 5dp stroke runs along y = 0, so only the part inside this 2dp-high bitmap is
                // visible.
                val bitmap = Bitmap.createBitmap(220.dpToPx.toInt(), 2.dpToPx.toInt(), Bitmap.Config.ARGB_8888)
                val canv = Canvas(bitmap)

                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(220f.dpToPx, 0f)
                }

                canv.drawBitmap(bitmap, 0f, 0f, dashP)
                canv.drawPath(path, dashP)

                ivDash.setBackgroundDrawable(BitmapDrawable(context.resources, bitmap))
            }

            return v
        }
    }
}
