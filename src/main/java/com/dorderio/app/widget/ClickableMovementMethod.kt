package com.dorderio.app.widget

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Lets the links (ClickableSpans) of a text be tapped, while a touch anywhere else is left to the
 * view and its parents (a row's own click), and the text does not scroll.
 */
object ClickableMovementMethod : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_CANCEL) {
            releaseLinks(widget, buffer)
            return false
        }
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) return false

        val layout = widget.layout ?: return false
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)

        // A touch past the end of the line's text is not on a link
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            releaseLinks(widget, buffer)
            return false
        }

        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        val link = buffer.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
        if (link == null) {
            releaseLinks(widget, buffer)
            return false
        }

        if (action == MotionEvent.ACTION_DOWN) {
            // A LinkSpan shows its pressed colors until the finger lifts
            (link as? LinkSpan)?.let {
                it.isPressed = true
                widget.invalidate()
            }
        } else {
            releaseLinks(widget, buffer)
            link.onClick(widget)
        }
        return true
    }

    /** Draws every LinkSpan of the text unpressed again. */
    private fun releaseLinks(widget: TextView, buffer: Spannable) {
        val pressed = buffer.getSpans(0, buffer.length, LinkSpan::class.java).filter { it.isPressed }
        if (pressed.isEmpty()) return
        pressed.forEach { it.isPressed = false }
        widget.invalidate()
    }
}
