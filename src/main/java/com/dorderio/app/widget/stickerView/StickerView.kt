/*
 * Keeps one mutable list of stickers, which add, remove, replace and move change; each of them
 * redraws and then reports to the listener. Touches run a small state machine in actionMode. A
 * down picks the topmost sticker and saves its matrix. A second finger switches to scaling and
 * rotating. Every move rebuilds the matrix from that saved copy, and lifting the finger reports
 * either a tap or an edit.
 */
package com.dorderio.app.widget.stickerView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The sticker editor's canvas: draws its stickers in order (the last on top), selects one with a tap
 * ([currentSticker], outlined), drags it with one finger and scales and rotates it with two. Each change
 * of the list and each finished gesture is reported to the [OnStickerOperationListener].
 */
class StickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * isCopy and recovered are passed through exactly as the callers give them; the two-argument
     * addSticker passes recovered = true.
     */
    interface OnStickerOperationListener {
        fun onStickerSelected(sticker: Sticker)
        fun onStickerTapped(sticker: Sticker)
        fun onStickerMoved(fromPosition: Int, toPosition: Int, sticker: Sticker, isCopy: Boolean, recovered: Boolean)
        fun onStickerAdded(position: Int, sticker: Sticker, isCopy: Boolean, recovered: Boolean)
        fun onStickerDeleted(position: Int, sticker: Sticker, isCopy: Boolean, recovered: Boolean)
        fun onStickerEdited(sticker: Sticker)
    }

    /**
     * Index 0 is drawn first and the last item on top; hit testing scans from the end so the
     * topmost sticker wins.
     */
    val stickerItems = ArrayList<Sticker>()

    /**
     * Returns the same list typed as read-only, so it reflects later changes.
     */
    val stickers: List<Sticker> get() = stickerItems

    val stickerCount: Int get() = stickerItems.size

    var currentSticker: Sticker? = null

    private var listener: OnStickerOperationListener? = null

    /**
     * NONE → CLICK on a down over a sticker → DRAG once past touchSlop, or ZOOM_WITH_TWO_FINGERS
     * on a second finger; reset to NONE on up or cancel.
     */
    private var actionMode = ActionMode.NONE
    /**
     * Each move starts again from this copy, so a gesture's changes never pile up from one move to
     * the next.
     */
    private val downMatrix = Matrix()
    private val down = PointF()
    private var downDistance = 0f
    private var downAngle = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The outline is 2dp wide.
        strokeWidth = 2f * resources.displayMetrics.density
        color = Color.rgb(0x21, 0x96, 0xF3)
    }

    init {
        // ViewGroups skip onDraw by default; without this the stickers and the outline would not
        // be drawn.
        setWillNotDraw(false)
    }

    fun setOnStickerOperationListener(listener: OnStickerOperationListener?) {
        this.listener = listener
    }

    fun addSticker(sticker: Sticker) = addSticker(stickerItems.size, sticker, false, false)

    /** Puts back a sticker that undo or redo rebuilt, at its old [position]. */
    fun addSticker(sticker: Sticker, position: Int) = addSticker(position, sticker, false, true)

    fun addSticker(position: Int, sticker: Sticker, isCopy: Boolean, recovered: Boolean): Boolean {
        // E.g. with 3 stickers, -5 becomes 0 and 10 becomes 3 (appended).
        val index = position.coerceIn(0, stickerItems.size)
        // A new sticker (nothing has placed it yet) goes to the middle of the canvas, at most half its size
        if (!recovered && sticker.matrix.isIdentity && width * height > 0 && sticker.width * sticker.height > 0) {
            // E.g. a 1000x800 canvas and a 600x200 sticker give min(1, 0.833, 2) = 0.833, so the
            // sticker is drawn 500x167 and shifted by (250, 317).
            val scale = minOf(1f, width / 2f / sticker.width, height / 2f / sticker.height)
            sticker.matrix.setScale(scale, scale)
            sticker.matrix.postTranslate((width - sticker.width * scale) / 2f, (height - sticker.height * scale) / 2f)
        }
        stickerItems.add(index, sticker)
        invalidate()
        listener?.onStickerAdded(index, sticker, isCopy, recovered)
        return true
    }

    /** Takes [sticker] off; false when it isn't on the view. */
    fun removeSticker(sticker: Sticker?, releaseSticker: Boolean, isCopy: Boolean, recovered: Boolean): Boolean {
        val index = if (sticker == null) -1 else stickerItems.indexOf(sticker)
        if (sticker == null || index < 0) return false
        stickerItems.removeAt(index)
        // The selection is cleared before the listener hears of the removal.
        if (currentSticker === sticker) currentSticker = null
        invalidate()
        listener?.onStickerDeleted(index, sticker, isCopy, recovered)
        // Release runs after the listener, so the listener still gets a usable sticker.
        if (releaseSticker) sticker.release()
        return true
    }

    /** Puts [newSticker] in the place of [oldSticker]; with [record] the change is reported as an edit. */
    fun replaceSticker(oldSticker: Sticker?, newSticker: Sticker, record: Boolean): Boolean {
        val index = if (oldSticker == null) -1 else stickerItems.indexOf(oldSticker)
        if (index < 0) return false
        // When both are the same object, only a redraw and the optional report happen, which suits
        // a sticker changed in place.
        if (oldSticker !== newSticker) {
            // index >= 0 already means oldSticker was found. The new sticker takes over the old
            // id.
            newSticker.id = oldSticker!!.id
            stickerItems[index] = newSticker
            if (currentSticker === oldSticker) currentSticker = newSticker
        }
        invalidate()
        if (record) listener?.onStickerEdited(newSticker)
        return true
    }

    fun moveSticker(fromPosition: Int, toPosition: Int, isCopy: Boolean, recovered: Boolean) {
        if (fromPosition !in stickerItems.indices) return
        // Clamped to the last index, e.g. 7 with 3 stickers becomes 2. Since the sticker is
        // removed first, it ends exactly at `to`: [A,B,C] moving 0→2 gives [B,C,A].
        val to = toPosition.coerceIn(0, stickerItems.size - 1)
        val sticker = stickerItems.removeAt(fromPosition)
        stickerItems.add(to, sticker)
        invalidate()
        listener?.onStickerMoved(fromPosition, to, sticker, isCopy, recovered)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (sticker in stickerItems) sticker.draw(canvas)
        // The outline joins the content corners mapped through the matrix, so it follows rotation,
        // scale and flips.
        currentSticker?.let { sticker ->
            val corners = floatArrayOf(
                0f, 0f, sticker.width.toFloat(), 0f,
                sticker.width.toFloat(), sticker.height.toFloat(), 0f, sticker.height.toFloat()
            )
            sticker.matrix.mapPoints(corners)
            for (i in 0 until 4) {
                // j wraps to 0, so the fourth edge closes the box.
                val j = (i + 1) % 4
                canvas.drawLine(corners[i * 2], corners[i * 2 + 1], corners[j * 2], corners[j * 2 + 1], borderPaint)
            }
        }
    }

    private fun findStickerAt(x: Float, y: Float) = stickerItems.lastOrNull { it.contains(x, y) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                down.set(event.x, event.y)
                val touched = findStickerAt(event.x, event.y)
                // A tap on empty space makes touched null and deselects; onStickerSelected fires
                // only when a new sticker is selected.
                if (touched !== currentSticker) {
                    currentSticker = touched
                    touched?.let { listener?.onStickerSelected(it) }
                    invalidate()
                }
                // Returning false with no selection means this view gets no further events of this
                // gesture.
                val sticker = currentSticker ?: return false
                downMatrix.set(sticker.matrix)
                // Locked stickers still enter CLICK, so their taps are reported.
                actionMode = ActionMode.CLICK
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val sticker = currentSticker
                // Only exactly two fingers start a zoom, and a locked sticker never zooms.
                if (sticker != null && !sticker.locked && event.pointerCount == 2) {
                    downMatrix.set(sticker.matrix)
                    downDistance = distance(event)
                    downAngle = angle(event)
                    actionMode = ActionMode.ZOOM_WITH_TWO_FINGERS
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val sticker = currentSticker ?: return true
                if (sticker.locked) return true
                // Once past the slop the gesture stays a drag; drags use the first pointer's
                // position.
                if (actionMode == ActionMode.CLICK &&
                    hypot(event.x - down.x, event.y - down.y) > touchSlop
                ) actionMode = ActionMode.DRAG
                when (actionMode) {
                    ActionMode.DRAG -> {
                        sticker.matrix.set(downMatrix)
                        sticker.matrix.postTranslate(event.x - down.x, event.y - down.y)
                        invalidate()
                    }
                    // downDistance > 0 avoids dividing by zero when both fingers landed on one
                    // point. With one finger left after a zoom, moves do nothing until the fingers
                    // lift.
                    ActionMode.ZOOM_WITH_TWO_FINGERS -> if (event.pointerCount >= 2 && downDistance > 0f) {
                        val midX = (event.getX(0) + event.getX(1)) / 2f
                        val midY = (event.getY(0) + event.getY(1)) / 2f
                        // E.g. fingers 100px apart at the start and 150px now give a factor of
                        // 1.5.
                        val factor = distance(event) / downDistance
                        sticker.matrix.set(downMatrix)
                        sticker.matrix.postScale(factor, factor, midX, midY)
                        // E.g. 30° at the start and 75° now rotate by 45° about the fingers'
                        // midpoint.
                        sticker.matrix.postRotate(angle(event) - downAngle, midX, midY)
                        invalidate()
                    }
                    else -> {}
                }
            }
            MotionEvent.ACTION_UP -> {
                val sticker = currentSticker
                if (sticker != null) when (actionMode) {
                    // Still CLICK means the finger never moved past the slop.
                    ActionMode.CLICK -> listener?.onStickerTapped(sticker)
                    ActionMode.DRAG, ActionMode.ZOOM_WITH_TWO_FINGERS -> listener?.onStickerEdited(sticker)
                    else -> {}
                }
                actionMode = ActionMode.NONE
            }
            // A cancelled gesture is dropped without any report.
            MotionEvent.ACTION_CANCEL -> actionMode = ActionMode.NONE
        }
        return true
    }

    private fun distance(event: MotionEvent) =
        hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))

    /**
     * The angle of the line from finger 0 to finger 1, in degrees.
     */
    private fun angle(event: MotionEvent) =
        Math.toDegrees(atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())).toFloat()
}
