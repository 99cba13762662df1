/*
 * Shows the editor's elements as a reorderable list of layers and keeps selection, text, opacity,
 * thumbnails and stacking order in step with the editor through posted Events. Data comes in
 * through onEventMainThread: "cmdShowLayers" replaces the whole list, and the other commands patch
 * single rows. Clicks, long clicks, double taps, checkboxes and drags change selectedElements or
 * items and post commands back, tagged with this fragment's hashCode so it can ignore its own
 * echoes. Parent links are read from parentId and resolved through elementsById. The reordering
 * helpers move a parent together with its descendants as one block, with the descendants placed
 * first, in the rows just above the parent. layerType, taken from the argument index in onCreate,
 * decides which rows are visible and whether tree lines and dragging are on.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.analyticsName
import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.method.KeyListener
import android.text.method.MovementMethod
import android.text.style.BulletSpan
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FixedRecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayerType
import com.dorderio.app.model.Project
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.CropTransformation
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.editor.BulletSpanCompat
import com.dorderio.app.utilities.hasCompany
import com.dorderio.app.utilities.showLoadingError as notifyLoadFailed
import com.dorderio.app.utilities.projectTypeToken
import com.dorderio.app.utilities.test.layers
import com.dorderio.core.base.accentColorOrNull
import com.dorderio.core.base.attrColor
import com.dorderio.core.base.colorFor
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.dimenOf
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.base.hexToColor
import com.dorderio.core.base.integerOf
import com.dorderio.core.base.isNightMode
import com.dorderio.core.base.luminance
import com.dorderio.core.base.recycler.HighlightItemDecoration
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.stringOf
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenWithSearch
import com.dorderio.core.util.InstanceState
import com.dorderio.core.util.Search
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.argumentIndex
import com.dorderio.core.util.getObject
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logException
import com.dorderio.core.util.onChange
import com.dorderio.core.util.picasso
import com.dorderio.core.util.requireArgs
import com.dorderio.core.util.symmetricDifference
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import java.io.File
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import com.dorderio.core.util.ColorUtils2
import com.dorderio.core.util.CirclePlacer

class Layers : RecyclerScreenFragment<EditorElement>(), Searchable, ScreenWithSearch, HighlightItemDecoration.Matcher {
    companion object {}

    /**
     * Detects a double tap on a row without consuming any touch, and opens that row for editing
     * through ViewHolder.edit.
     */
    inner class DoubleTapListener : RecyclerView.OnItemTouchListener {
        /**
         * Every intercepted event is fed to this detector. Only onDoubleTap returns true, so
         * onTouchEvent reports true just for the event that completes a double tap.
         */
        private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent) = true
        })

        override fun onInterceptTouchEvent(recyclerView: RecyclerView, event: MotionEvent): Boolean {
            val childView = recyclerView.findChildViewUnder(event.x, event.y)

            // A tap that lands between rows finds no child and is ignored. The safe cast skips
            // hidden rows, whose holders are StaticViewHolder.
            if (childView != null && gestureDetector.onTouchEvent(event))
                (recyclerView.findViewHolderForAdapterPosition(recyclerView.getChildAdapterPosition(childView)) as? ViewHolder)?.edit("double_click")

            return false // Let child views handle normal scrolling
        }

        override fun onTouchEvent(view: RecyclerView, event: MotionEvent) {}
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }

    /**
     * Allows vertical drags only, and no swipes. An element moves one row per accepted onMove, and
     * clearView regroups its descendants once the drag ends.
     */
    inner class DragCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        /**
         * This is the adapter position where the current drag began, set on the first onMove.
         * dragToPosition is the last accepted target. Both go back to -1 in clearView.
         */
        private var dragFromPosition = -1
        private var dragToPosition = -1

        /**
         * A step is accepted only when the target's data index equals the index the ordering rules
         * compute; any other target returns false, and ItemTouchHelper tries again as the finger
         * moves on. Each accepted step moves the element in items, notifies the adapter and posts
         * SendToBack or BringToFront to the editor, tagged with this fragment's hashCode.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition
            val fromIndex = toDataPosition(fromPosition)
            val toIndex = toDataPosition(toPosition)
            val sourceElement = items.getOrNull(fromIndex)
            val targetElement = items.getOrNull(toIndex)

            if (dragFromPosition < 0)
                dragFromPosition = fromPosition

            if (viewHolder is ViewHolder && target is ViewHolder && sourceElement != null && targetElement != null) {
                if (toPosition >= fromPosition) {
                    val backgroundIndex = items.indexOfFirst { it.type == ElementType.background }
                    // The lowest allowed row is the one just above the first background. With no
                    // background, indexOfFirst gives -1, so the bound becomes -2, which indexBelow
                    // treats as items.lastIndex.
                    val newIndex = indexBelow(sourceElement, fromIndex, 0, backgroundIndex - 1)

                    if (toIndex != newIndex)
                        return false

                    dragToPosition = toPosition
                    // Removing first shifts the later rows up before the insert. For example, in
                    // [A,B,C,D,E], moving C from 2 to 3 gives [A,B,D] plus E after removal, then
                    // [A,B,D,C,E] after the insert.
                    items.add(newIndex, items.removeAt(fromIndex))
                    notifyItemMoved(fromPosition, toPosition)
                    Event("cmdExecuteElementAction", value = this@Layers.hashCode(), payload = ElementActionType.SendToBack)
                        .postDelayed(0L)
                } else {
                    val newIndex = indexAbove(
                        sourceElement, fromIndex,
                        if (dragFromPosition == fromPosition) countSubtree(sourceElement, false) else 0
                    )

                    if (toIndex != newIndex)
                        return false

                    dragToPosition = toPosition
                    items.add(newIndex, items.removeAt(fromIndex))
                    notifyItemMoved(fromPosition, toPosition)
                    Event("cmdExecuteElementAction", value = this@Layers.hashCode(), payload = ElementActionType.BringToFront)
                        .postDelayed(0L)
                }

                return true
            }

            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        /**
         * On pickup, the row is enlarged, `dragging` is set (read by isSelectionActive), and
         * Picasso requests tagged with the recycler view are paused. clearView reverses all three.
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                dragging = true
                viewHolder.itemView.animate().setDuration(100L).scaleX(1.1F).scaleY(1.1F)
                // Picasso is touched only while isAlive() holds, both here and on resume.
                if (isAlive())
                    picasso.pauseTag(recyclerView)
            }
        }

        /**
         * A row can be dragged only if its text field is not being edited (enabled and focused)
         * and its element lists LayerOrderAll among its applicable actions. Hidden rows and every
         * other row return 0, which disables dragging for them.
         */
        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (viewHolder is ViewHolder && !(viewHolder.textField.let { it.isEnabled && it.isFocused })) {
                val elementIndex = toDataPosition(viewHolder.adapterPosition)
                val element = items.getOrNull(elementIndex)

                if (element?.applicableActions?.any { it.type == ElementActionType.LayerOrderAll } == true)
                    super.getDragDirs(recyclerView, viewHolder)
                else
                    0
            } else
                0
        }

        /**
         * Runs once the drag ends. The row-by-row moves left the element's descendants at the old
         * place, so they are lifted out and reinserted just above the parent. Example moving down:
         * [c1,P,X,Y] with c1 a child of P ends as [c1,X,Y,P] (end 3). Removing c1 gives [X,Y,P],
         * and inserting at 3-1=2 gives [X,Y,c1,P]. Moving up: [X,Y,c1,P] ends as [P,X,Y,c1], and
         * reinserting at 0 gives [c1,P,X,Y].
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            val error = try {
                super.clearView(recyclerView, viewHolder)

                val startIndex = toDataPosition(dragFromPosition)
                val endIndex = toDataPosition(dragToPosition)

                // Nothing is regrouped when the converted start and end positions are equal or
                // either one is negative.
                if (startIndex != endIndex && startIndex > -1 && endIndex > -1) {
                    Analytics.logEvent("Drag and drop layers", true, true)

                    // Children follow their dropped parent
                    val subtree = removeSubtree(items[endIndex], false)
                    // Without descendants the list already shows the final order, so no full
                    // refresh is made.
                    if (subtree.isNotEmpty()) {
                        items.addAll(endIndex - if (endIndex > startIndex) subtree.size else 0, subtree)
                        notifyDataSetChanged()
                    }
                }

                null
            } catch (t: Throwable) {
                // Coroutine cancellation is rethrown rather than treated as a drag failure. Any
                // other failure is logged, then answered with a toast and a reloadItems call.
                if (t is CancellationException)
                    throw t
                logException(6, t)
                t
            }

            if (error != null) {
                toast(R.string.error)
                reloadItems()
            }

            // The reset runs on success and on failure alike, so the next drag starts clean.
            dragFromPosition = -1
            dragToPosition = -1
            dragging = false
            viewHolder.itemView.animate().setDuration(100L).scaleX(1F).scaleY(1F)
            if (isAlive())
                picasso.resumeTag(recyclerView)
        }
    }

    /**
     * One layer row. A text element is drawn into an EditText that can be switched to in-place
     * editing; every other element is drawn as an image thumbnail. Async results, such as file
     * checks and image loads, compare validPosition with the position captured at bind time, so a
     * row that has been recycled for another element is not overwritten.
     */
    inner class ViewHolder(itemView: View) : BaseItemHolder(itemView) {
        val parentHorizontal = itemView.findViewById<View>(R.id.vParentHorizontal)
        val parentVertical = itemView.findViewById<View>(R.id.vParentVertical)
        val childHorizontal = itemView.findViewById<View>(R.id.vChildHorizontal)
        val childVertical = itemView.findViewById<View>(R.id.vChildVertical)
        val childAnother = itemView.findViewById<View>(R.id.vChildAnother)
        val box = itemView.findViewById<View>(R.id.flBox)
        val dragHandle = itemView.findViewById<View>(R.id.ivDragHandle)
        val selectBox = itemView.findViewById<CompoundButton>(R.id.cbSelected)
        val textField = itemView.findViewById<EditText>(R.id.etText)
        val imageView = itemView.findViewById<ImageView>(R.id.ivImage)
        val errorText = itemView.findViewById<TextView>(R.id.tvError)
        val progressBar = itemView.findViewById<View>(R.id.progressBar)
        val boxLayoutParams = box.layoutParams as RelativeLayout.LayoutParams
        /**
         * This is the width taken by paddings, margins and the drag handle; the handle term is
         * counted twice in the ALL tab. Example: handle paddings of 8 and 8 plus 20dp at 40 px
         * gives 56 px, or 112 px in ALL. getContentWidth subtracts the total from the display
         * width to size images.
         */
        private val horizontalPadding = itemView.paddingLeft + itemView.paddingRight +
                box.paddingLeft + box.paddingRight +
                (imageView.layoutParams as ViewGroup.MarginLayoutParams).run { leftMargin + rightMargin } +
                (dragHandle.paddingLeft + dragHandle.paddingRight + 20.dpAsPx.toInt()) *
                if (layerType == LayerType.ALL) 2 else 1
        private val textPaddingStart = textField.paddingStart
        private val grayColor = colorFor(R.color.gray1, itemView)
        /**
         * The unselected row color and its luminance are cached once per holder; updateBackground
         * compares text colors against this luminance.
         */
        private val grayLuminance = luminance(grayColor)
        /**
         * These hold the field's movement method and key listener while editing is switched off,
         * so setTextEditable(true) can put them back.
         */
        private var savedMovementMethod: MovementMethod? = null
        private var savedKeyListener: KeyListener? = null
        /**
         * Set while setSelected changes the checkbox from code, so the checked listener ignores
         * that change and posts nothing.
         */
        private var settingSelected = false

        init {
            layers.cell.checkBox.select.set(selectBox)
            layers.cell.textField.text.set(textField)

            // A user toggle adds the row's element to selectedElements or removes it by id.
            // Outside multi-select, checking a box replaces the whole selection. The full
            // selection, elementsById and the multiSelect flag are then posted as
            // "cmdSelectElements".
            selectBox.setOnCheckedChangeListener { _, isChecked ->
                if (settingSelected)
                    return@setOnCheckedChangeListener

                // A row being recycled or removed has no valid position, and the toggle is
                // dropped.
                val item = items[validPosition ?: return@setOnCheckedChangeListener]

                Analytics.logEvent(
                    "Layers multi select",
                    mapOf("via" to (selectSource ?: "click"), "type" to item.type.analyticsName)
                )
                // selectSource is set by onItemLongClick just before it checks the box from code.
                // It is consumed here, so later plain clicks are logged as "click".
                selectSource = null

                if (isChecked) {
                    if (!multiSelect)
                        selectedElements.clear()
                    // The membership test is by id, so the same element is never listed twice.
                    if (!isElementSelected(item))
                        selectedElements.add(item)
                } else
                    selectedElements.removeAll { it.id == item.id }

                updateSelectionColor(item, isChecked)

                Event(
                    "cmdSelectElements", value = this@Layers.hashCode(), payload = selectedElements,
                    secondaryPayload = elementsById, flag = multiSelect
                ).postDelayed(0L)
            }

            // In the ALL tab, a press on the handle starts a drag at once instead of waiting for a
            // long press. Returning false lets the touch reach other handlers. Other tabs hide the
            // handle.
            if (layerType == LayerType.ALL)
                itemView.findViewById<View>(R.id.rlDragHandle).setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN)
                        itemTouchHelper?.startDrag(this@ViewHolder)
                    false
                }
            else
                dragHandle.visibility = View.GONE

            // Losing focus always ends in-place editing.
            textField.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus)
                    setTextEditable(false)
            }

            // Only edits made while the field has focus are forwarded. bindText clears focus
            // before calling setText, so rebinding is not echoed as a text change.
            textField.onChange {
                if (!textField.isFocused)
                    return@onChange

                val item = items[validPosition ?: return@onChange]

                item.text = textField.text?.toString()
                // The element in items is changed in place, and its action list is recomputed
                // against the new text before the change is posted.
                item.updateApplicableActions(activity)

                Event("cmdTextChanged", value = this@Layers.hashCode(), payload = item).postDelayed(0L)
            }
        }

        /**
         * Updates the checkbox without firing its listener. A text row that loses selection also
         * drops focus, resets its rotation and reapplies its alignment. Text rows pass their fill
         * color, or black when it can't be parsed, so that updateBackground can check contrast.
         */
        fun setSelected(selected: Boolean) {
            settingSelected = true
            selectBox.isChecked = selected
            settingSelected = false
            val item = validPosition?.let { items[it] }
            var color: Int? = null
            if (item != null && item.type.isText) {
                if (!selected) {
                    textField.clearFocus()
                    textField.rotation = 0F
                    applyTextAlignment()
                }
                color = hexToColor(6, item.fillColor) ?: Color.BLACK
            }
            updateBackground(selected, color)
        }

        /**
         * Shows the element's text, or the untitled string in angle brackets when the text is null
         * or empty. When there are text settings, the font size is clamped between 12dp in pixels
         * and text_size_max. For example, at density 2 a size of 10 becomes 24; with a maximum of
         * 200, a size of 300 becomes 200. The clamped size drives the size, bullets and letter
         * spacing.
         */
        private fun bindText(position: Int, item: EditorElement) {
            textField.visibility = View.VISIBLE
            imageView.visibility = View.GONE
            imageView.setImageDrawable(null)
            errorText.visibility = View.GONE
            progressBar.visibility = View.GONE

            val text = item.text?.takeIf { it.isNotEmpty() } ?: "<${stringOf(R.string.untitled)}>"
            val textColor = hexToColor(6, item.fillColor) ?: Color.BLACK
            textField.clearFocus()
            textField.setTextColor(textColor)
            textField.alpha = multipliedOpacity(item)

            val settings = item.textSettings

            if (settings != null) {
                val minSize = 12F.dpAsPx
                val maxSize = integerOf(R.integer.text_size_max).toFloat()
                val requestedSize = settings.fontSize
                val fontSize = if (requestedSize < minSize) minSize else if (requestedSize > maxSize) maxSize else requestedSize

                textField.setText(
                    if (settings.bullets) SpannableString(text).apply {
                        // Each run of characters without a newline gets its own bullet, so blank
                        // lines get none. The gap equals the font size and the radius is an eighth
                        // of it: a 40 px font gives a gap of 40 and a radius of 5.
                        // BulletSpanCompat covers versions before P.
                        val matcher = Pattern.compile("[^\n]+").matcher(text)
                        while (matcher.find()) {
                            setSpan(
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                    BulletSpan(fontSize.toInt(), textColor, (fontSize / 8).toInt())
                                else
                                    BulletSpanCompat(fontSize.toInt(), textColor, (fontSize / 8).toInt()),
                                matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    } else text
                )
                textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
                // Line spacing adds the stored value in pixels with a multiplier of 1.
                textField.setLineSpacing(settings.lineSpacing, 1F)
                // TextView takes letter spacing in ems, so the stored value is divided by the font
                // size. For example, 4 at a 40 px font gives 0.1.
                textField.letterSpacing = settings.letterSpacing / fontSize
                textField.paintFlags =
                    if (settings.underline) textField.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    else textField.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()

                // Any alignment whose value starts with "justify" uses inter-word justification;
                // this is only available from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    textField.justificationMode =
                        if (settings.alignment.value.startsWith("justify")) Layout.JUSTIFICATION_MODE_INTER_WORD
                        else Layout.JUSTIFICATION_MODE_NONE

                // The progress bar and the cleared typeface stay until bindTextTypeface(this,
                // position) receives the loaded font. Clearing the typeface stops a recycled row
                // from briefly showing the previous element's font.
                progressBar.visibility = View.VISIBLE

                textField.typeface = null

                // With no attached activity, the font is never requested and the progress bar
                // stays visible.
                val activity = activity ?: return

                Fonts.loadTypeface(activity, settings.fontSettings.family, settings.fontSettings.variant, bindTextTypeface(this, position))
            } else {
                progressBar.visibility = View.GONE
                textField.setText(text)
                textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                textField.setLineSpacing(0F, 1F)
                textField.letterSpacing = 0F
                textField.paintFlags = textField.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    textField.justificationMode = Layout.JUSTIFICATION_MODE_NONE
                textField.setTypeface(null, Typeface.NORMAL)
            }
        }

        /**
         * The layer URL markers "failed" and "deleted" count as no image. Height rules: a
         * background without an image fills its parent; an element with neither a crop area nor a
         * size wraps its content; otherwise the height follows the crop area's or the size's
         * aspect ratio at content width. For example, a 400×200 crop at width 1000 gives 500,
         * capped by the display height minus two tab bars and the editor bar.
         */
        private fun bindImage(position: Int, item: EditorElement) {
            textField.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            progressBar.visibility = View.GONE

            val url = item.layerUrl?.takeIf { it != "failed" && it != "deleted" }

            val layoutParams = imageView.layoutParams
            layoutParams.height =
                if (item.type == ElementType.background && url == null)
                    ViewGroup.LayoutParams.MATCH_PARENT
                else if (item.cropArea == null && item.size == null)
                    ViewGroup.LayoutParams.WRAP_CONTENT
                else {
                    val width = getContentWidth()
                    val cropArea = item.cropArea
                    val size = item.size
                    val height =
                        if (cropArea != null)
                            (cropArea.height() * width / cropArea.width()).toInt()
                        else if (size != null)
                            (size.height * width / size.width).toInt()
                        else
                            ViewGroup.LayoutParams.WRAP_CONTENT

                    min(
                        height,
                        displaySize.y - dimenOf(R.dimen.tab_layout_height) * 2 - dimenOf(R.dimen.editor_bar_size)
                    )
                }

            imageView.background = null
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            errorText.visibility = View.GONE

            // The file check runs in the recycler's lifecycle scope. The URI's path is used, or
            // the raw string when the URI has no path. If the row was rebound to another position
            // in the meantime, nothing is shown.
            recycler?.lifecycleScope?.launchSafely {
                val file = url?.let { File(Uri.parse(it).path ?: it) }

                if (validPosition != position)
                    return@launchSafely

                if (file != null && file.exists())
                    showThumbnail(position, item, file)
                else
                    requestThumbnailIfNeeded(position, item)
            }
        }

        /**
         * The placeholder is loaded with a forced crop, so it takes the element's crop shape. On
         * success, the box is laid out again only if the row still shows the same position. Image
         * elements are labelled "image", and all other elements show the failed-to-load text.
         */
        fun showImagePlaceholder(position: Int, item: EditorElement) {
            imageView.alpha = 1F

            loadImageResource(
                R.drawable.image_placeholder,
                imageView,
                null,
                this,
                { request -> createCropTransformation(item, forceCrop = true)?.let { request.transform(it) } }
            ) { _, success ->
                if (success && validPosition == position)
                    box.requestLayout()
            }

            CirclePlacer.setTextRes(errorText, if (item.type == ElementType.image) R.string.image else R.string.failed_to_load_image)
            errorText.setTextColor(Color.WHITE)
            errorText.visibility = View.VISIBLE
        }

        /**
         * The thumbnail markers stop repeated requests. Otherwise, the current image is cleared,
         * "cmdRequestThumbnail" is posted with the element id, and requestThumbnailFallback runs
         * after five seconds. A later "cmdShowThumbnail" event stores the new thumbnail URL and
         * rebinds the row.
         */
        fun requestThumbnailIfNeeded(position: Int, item: EditorElement) {
            if (item.thumbUrl == "failed" || item.thumbUrl == "deleted")
                return

            cancelImage(imageView)
            imageView.setImageDrawable(null)
            box.requestLayout()

            Event("cmdRequestThumbnail", item.id).postDelayed(0L)

            runDelayed(5000L, requestThumbnailFallback(this, position, item))
        }

        /**
         * The element's inherited opacity is passed through its thumbState. A result above 1 sends
         * the row to the placeholder instead of loading the file. A failed load asks for a new
         * thumbnail, but only if the row still shows the same position.
         */
        fun showThumbnail(position: Int, item: EditorElement, file: File) {
            val opacity = item.thumbState.adjustedOpacity(multipliedOpacity(item))
            imageView.setImageDrawable(null)
            imageView.alpha = opacity

            if (opacity <= 1F) {
                recycler?.loadImageFile(
                    file,
                    imageView,
                    null,
                    this,
                    { request -> createCropTransformation(item)?.let { request.transform(it) } }
                ) { _, success ->
                    if (!success && validPosition == position)
                        requestThumbnailIfNeeded(position, item)
                }
            } else
                showImagePlaceholder(position, item)
        }

        /**
         * Crop values are fractions of the original bounds. For example, original (0,0,200,100)
         * with crop (50,25,150,75) gives 0.25, 0.25, 0.5, 0.5. Null is returned when there is no
         * crop that differs from the bounds, no flip and no rotation. Otherwise the two-argument
         * transformation carries the flips and the rotation. Rotations that CropTransformation
         * calls negligible are set to 0.
         */
        internal fun createCropTransformation(
            item: EditorElement,
            flippedHorizontally: Boolean = item.flippedHorizontally,
            flippedVertically: Boolean = item.flippedVertically,
            angle: Float = cumulativeRotation(item),
            forceCrop: Boolean = false
        ): CropTransformation? {
            val originalBounds = item.originalBounds
            val cropArea = item.cropArea

            val transformation =
                if (originalBounds != null && cropArea != null && (forceCrop || originalBounds != cropArea)) {
                    val width = originalBounds.width()
                    val height = originalBounds.height()

                    CropTransformation(
                        (cropArea.left - originalBounds.left) / width,
                        (cropArea.top - originalBounds.top) / height,
                        cropArea.width() / width,
                        cropArea.height() / height
                    )
                } else if (!flippedHorizontally && !flippedVertically && angle == 0F)
                    return null
                else
                    CropTransformation(1F, 1F)

            transformation.setFlips(flippedHorizontally, flippedVertically, CropTransformation.FlipMode.BEFORE_CROP_AND_ROTATE)
            transformation.rotation = if (CropTransformation.isNegligibleRotation(angle)) 0F else angle
            return transformation
        }

        /**
         * Display width minus horizontalPadding. bindImage scales image heights to this width.
         */
        fun getContentWidth(): Float = displaySize.x.toFloat() - horizontalPadding

        /** The text field for text layers, the image view for everything else. */
        fun getLayerView(): View {
            // A holder with no valid position falls back to the image view.
            val index = validPosition
            if (index != null && items[index].type.isText)
                return textField
            return imageView
        }

        /**
         * The checkbox becomes INVISIBLE, keeping its space, when the element can't be
         * multi-selected. In the ALL tab, parent lines show for elements with sub-elements or
         * sticker texts, and child lines show for elements with a parentId. The extra child line
         * shows when the row above has the same parent, so it depends on the order of items.
         */
        override fun bind(position: Int, item: EditorElement) {
            selectBox.visibility = if (item.allowMultiSelect()) View.VISIBLE else View.INVISIBLE
            val selected = isElementSelected(item)
            setSelected(selected)

            boxLayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
            updateSelectionColor(item, selected)

            if (layerType == LayerType.ALL) {
                dragHandle.visibility =
                    if (item.applicableActions.any { it.type == ElementActionType.LayerOrderAll }) View.VISIBLE
                    else View.INVISIBLE

                parentHorizontal.visibility =
                    if (!item.subElements.isNullOrEmpty() || !item.stickerTexts.isNullOrEmpty()) View.VISIBLE
                    else View.GONE
                parentVertical.visibility = parentHorizontal.visibility

                childHorizontal.visibility = if (item.parentId != null) View.VISIBLE else View.GONE
                childVertical.visibility = childHorizontal.visibility

                childAnother.visibility =
                    if (item.parentId != null && items.getOrNull(position - 1)?.parentId == item.parentId) View.VISIBLE
                    else View.GONE
            }

            // This runs before the content is bound, so a recycled row never stays editable from
            // its previous element.
            setTextEditable(false)

            if (item.type.isText)
                bindText(position, item)
            else
                bindImage(position, item)
        }

        /**
         * A null, center, justified-center or unknown alignment centers the text. Left,
         * justified-left and justified-full add the indent, converted from dp, to the left
         * padding; the right variants add it to the right padding. For example, an indent of 10dp
         * at density 2 with a start padding of 16 px gives 36 px. The !! is reached only with
         * non-null settings, because null matches the first branch.
         */
        @SuppressLint("RtlHardcoded")
        fun applyTextAlignment() {
            val settings = validPosition?.let { items[it].textSettings }
            val paddingStart = textPaddingStart

            textField.gravity = when (settings?.alignment) {
                null,
                TextSettings.Alignment.center,
                TextSettings.Alignment.justifiedCenter,
                TextSettings.Alignment.unknown -> {
                    ColorUtils2.setPaddingHorizontal(paddingStart, textField)
                    Gravity.CENTER
                }

                TextSettings.Alignment.left,
                TextSettings.Alignment.justifiedLeft,
                TextSettings.Alignment.justifiedFull -> {
                    ColorUtils2.setPaddingLeft(settings!!.indent.dpAsPx.toInt() + paddingStart, textField)
                    ColorUtils2.setPaddingRight(paddingStart, textField)
                    Gravity.CENTER_VERTICAL or Gravity.LEFT
                }

                TextSettings.Alignment.right,
                TextSettings.Alignment.justifiedRight -> {
                    ColorUtils2.setPaddingLeft(paddingStart, textField)
                    ColorUtils2.setPaddingRight(paddingStart + settings!!.indent.dpAsPx.toInt(), textField)
                    Gravity.CENTER_VERTICAL or Gravity.RIGHT
                }
            }
        }

        /**
         * A selected row gets the selected drawable, stroked 1dp in the theme accent color when
         * there is one. An unselected row gets the normal gray. Text whose luminance is within 0.1
         * of that gray gets gray8 in night mode, or the colorStroke attribute (falling back to
         * gray4) otherwise.
         */
        fun updateBackground(selected: Boolean, color: Int?) {
            // Text in a color close to the layer background gets a darker look
            val isDarkLayer = color != null && abs(luminance(color) - grayLuminance) < 0.1
            if (selected) {
                box.setBackgroundResource(
                    if (isDarkLayer)
                        R.drawable.selected_layer_background_dark
                    else
                        R.drawable.selected_layer_background
                )
                val accentColor = activity?.let { accentColorOrNull(it) }
                if (accentColor != null)
                    (box.background as? GradientDrawable)?.setStroke(1.dpAsPx.toInt(), accentColor.toInt())
            } else {
                CirclePlacer.setBackgroundColor(
                    if (!isDarkLayer)
                        grayColor
                    else if (isNightMode())
                        colorOf(R.color.gray8)
                    else
                        attrColor(activity, R.attr.colorStroke, colorOf(R.color.gray4)),
                    box
                )
            }
        }

        /**
         * Only text elements pass a color, so the dark variant is never chosen for image rows.
         */
        fun updateSelectionColor(item: EditorElement?, selected: Boolean) {
            updateBackground(
                selected,
                if (item != null && item.type.isText) hexToColor(6, item.fillColor) ?: Color.BLACK else null
            )
        }

        /**
         * An editable text element with no text options is opened in place: the row becomes
         * editable, the element is selected, "cmdEditElement" is posted, and focus is requested
         * later. Any other element is selected, and a top-level element with a Crop action also
         * posts Crop to the editor.
         */
        fun edit(via: String) {
            val index = validPosition
            val item = if (index != null) items[index] else null

            if (item != null)
                Analytics.logEvent("Layers edit", mapOf("via" to via, "type" to item.type.analyticsName))

            if (item != null && item.type.isText && item.textOptions().isNullOrEmpty() && item.isEditable) {
                // This is computed before selectElement changes the selection. The focus delay is
                // 100 ms when the element was already the only selection, and 500 ms otherwise.
                // Focus is requested only if the row still shows the same index.
                val alreadySelected = selectedElements.isNotEmpty() && selectedElements.all { it.id == item.id }

                setTextEditable(true)
                selectElement(item, via)
                Event("cmdEditElement", item).postDelayed(0L)

                runDelayed(if (alreadySelected) 100L else 500L) {
                    if (validPosition == index)
                        textField.requestFocus()
                }
                return
            }

            if (item != null) {
                selectElement(item, via)
                if (item.parentId == null && item.applicableActions.any { it.type == ElementActionType.Crop })
                    Event("cmdExecuteElementAction", value = this@Layers.hashCode(), payload = ElementActionType.Crop)
                        .postDelayed(0L)
            }
        }

        /**
         * setTextIsSelectable(true) changes the focus, click and movement settings itself, so the
         * explicit flags are assigned after it. Disabling saves and nulls the movement method and
         * key listener, so the text shows without taking input; enabling puts them back. Saving
         * happens only when a value is present, so repeated disabling does not overwrite a saved
         * value with null.
         */
        fun setTextEditable(enable: Boolean) {
            textField.setTextIsSelectable(true)
            textField.isEnabled = enable
            textField.isClickable = enable
            textField.isLongClickable = enable
            textField.isFocusable = enable
            textField.isFocusableInTouchMode = enable
            textField.rotation = 0F
            applyTextAlignment()
            if (enable) {
                savedMovementMethod?.let {
                    textField.movementMethod = it
                    savedMovementMethod = null
                }

                savedKeyListener?.let {
                    textField.keyListener = it
                    savedKeyListener = null
                }
            } else {
                if (textField.movementMethod != null) {
                    savedMovementMethod = textField.movementMethod
                    textField.movementMethod = null
                }

                if (textField.keyListener != null) {
                    savedKeyListener = textField.keyListener
                    textField.keyListener = null
                }
            }
            textField.isFocusable = enable
            if (enable)
                // When editing opens, the cursor is placed after the last character.
                textField.setSelection(textField.text.length)
        }
    }

    override val screen = Screen.LAYERS
    override var searchQuery: String = ""

    /**
     * Read by getItemViewType and by every ViewHolder, so it is assigned in onCreate before
     * super.onCreate runs.
     */
    lateinit var layerType: LayerType
    private lateinit var project: Project

    /**
     * False until "cmdShowLayers" arrives, so the empty list shows the loading text.
     * refreshFromNetwork sets it back to false.
     */
    private var hasLoaded = false
    private var multiSelect = false
    private var dragging = false
    /**
     * The parent id of a sticker text the user just selected. The next editor selection report
     * that consists of exactly that parent is dropped once, so the sticker text row keeps its
     * selection.
     */
    private var pendingStickerId: String? = null
    /**
     * How the next checkbox change was triggered, for analytics. Null means a plain click.
     */
    private var selectSource: String? = null
    private var scrollOffset = 0

    /**
     * Holds the editor's element objects, compared by id. Events such as "cmdShowLayers" and
     * "cmdSelectElements" replace the whole list.
     */
    private var selectedElements: MutableList<EditorElement> = ArrayList()
    /**
     * Maps the ids of elements that have sub-elements or sticker texts to those elements.
     * forEachParent resolves parent chains through it, so rotation, opacity and parent reloads
     * reach only ancestors stored here. Entries are added or overwritten by "cmdShowLayers".
     */
    private val elementsById = LinkedHashMap<String?, EditorElement>()

    /**
     * Stays null outside the ALL tab, so startDrag calls through it do nothing there.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    private val repository = Dorderio.repository

    /**
     * Every element keeps a row in items. In tabs other than ALL, elements whose type is outside
     * the tab's types get view type -3 and the hidden layout.
     */
    override fun getItemViewType(position: Int): Int =
        if (layerType != LayerType.ALL && items[position].type !in layerType.elementTypes)
            -3
        else
            0

    // A row the tab filters out (-3) is an empty row of no height
    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<EditorElement> = if (viewType == -3) StaticViewHolder(v) else ViewHolder(v)

    override fun getItemLayoutId(viewType: Int) = if (viewType == -3) R.layout.item_layer_hidden else R.layout.item_layer

    /**
     * Shows the loading text until the first "cmdShowLayers", then the no-layers text.
     */
    override val emptyTextRes: Int
        get() = if (hasLoaded) R.string.no_layers_available else R.string.loading

    override val hasFooter: Boolean
        get() = false

    /**
     * True only between the start and the end of a drag.
     */
    fun isSelectionActive() = dragging

    override fun isSearchable() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // The argument index picks the tab's LayerType by ordinal.
        layerType = LayerType.values()[argumentIndex()]
        super.onCreate(savedInstanceState)

        project = requireArgs().getObject("argProject", projectTypeToken())!!
        // A saved value takes precedence over the argument, because onSaveInstanceState writes
        // under the same key.
        multiSelect = savedInstanceState?.getBoolean("argMultiSelect") ?: requireArgs().getBoolean("argMultiSelect")

        InstanceState.restore(this, arguments, savedInstanceState)
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        layerType.listTestKey.set(recyclerView)
        scrollOffset = 16.dpAsPx.toInt()

        ColorUtils2.setFixedSpacing(4.dpAsPx.toInt(), recyclerView as FixedRecyclerView)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.addOnItemTouchListener(DoubleTapListener())

        // Tabs that support search get a highlight decoration, which asks matchesItem about each
        // row.
        if (layerType.supportsSearch) {
            recyclerView.addItemDecoration(
                HighlightItemDecoration(
                    this,
                    color = attrColor(activity, com.stripe.android.R.attr.colorTertiary, colorOf(R.color.tertiary))
                )
            )
        }

        // Only the ALL tab can reorder layers by drag.
        if (layerType == LayerType.ALL)
            ItemTouchHelper(DragCallback()).also { itemTouchHelper = it }.attachToRecyclerView(recyclerView)
    }

    override fun getLayoutRes() = R.layout.fragment_static_list

    /**
     * Clearing hasLoaded brings back the loading text; an empty list is refreshed so that text
     * shows at once.
     */
    override fun refreshFromNetwork() {
        hasLoaded = false

        if (isEmpty())
            notifyDataSetChanged()

        lifecycleScope.launchSafely {
            // The brand kit is fetched first. On failure, the activity shows a loading error, and
            // the layer request is still posted.
            if (!repository.fetchBrandKit(BrandKitContext.editorContext, activity, useCompany = hasCompany()).first)
                activity?.notifyLoadFailed()

            Event("cmdRequestLayers").postDelayed(0L)
        }
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean = true

    override fun onQueryTextChange(newText: String) = false
    fun onCloseSearch(query: String) {}
    override fun onSearchOpened(query: String?) {}
    fun submitSearch(query: String) = onQueryTextSubmit(query)

    /**
     * A case-insensitive substring test on the element's text. An empty query, or an element
     * without text, never matches.
     */
    override fun matchesItem(position: Int): Boolean {
        if (searchQuery.isNotEmpty()) {
            val text = items[position].text

            if (text != null && text.contains(searchQuery, true))
                return true
        }

        return false
    }

    override fun getSuggestions(query: String): List<Any>? = null

    /**
     * In tabs with search, the query is stored and the list returns to the top. Scrollbar fading
     * is off while a query is active. Other tabs return false.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        if (layerType.supportsSearch) {
            searchQuery = query

            recyclerView.isScrollbarFadingEnabled = query.isEmpty()
            scrollToPosition(0, 0)

            return true
        }
        return false
    }

    override fun onSearchSubmit(suggestion: Any?) = Search.Submit.SUGGESTION

    /**
     * A plain click always replaces the selection with this single element.
     */
    override fun onItemClick(position: Int, v: View) = selectElement(items[position], "click")

    /**
     * For elements that allow multi-select, a long click enters multi-select mode. If the current
     * single-mode selection holds an element that can't join a multi-selection, the selection is
     * cleared first. The row's checkbox is then checked from code, which runs its listener with
     * the source "long_click". An already checked box posts nothing. Other elements are selected
     * singly.
     */
    override fun onItemLongClick(position: Int, v: View) {
        val item = items[position]

        if (item.allowMultiSelect()) {
            val selectedElements = selectedElements

            if (!multiSelect && selectedElements.isNotEmpty() && !selectedElements.all { it.allowMultiSelect() }) {
                applySelection(null)
            }

            multiSelect = true

            (v.findViewById<View>(R.id.cbSelected) as? CompoundButton)?.apply {
                if (!isChecked) {
                    selectSource = "long_click"
                    isChecked = true
                }
            }
        } else {
            selectElement(item, "long_click")
        }
    }

    /**
     * Selecting a sticker text that isn't already the only selection records its parent id, which
     * the next editor echo is matched against. The new selection is posted with multi-select off.
     */
    private fun selectElement(item: EditorElement, via: String) {
        Analytics.logEvent("Layers single select", mapOf("via" to via, "type" to item.type.analyticsName))

        if (item.type == ElementType.textInsideSticker && item != selectedElements.singleOrNull())
            pendingStickerId = item.parentId
        applySelection(item)

        Event(
            "cmdSelectElements", value = hashCode(), payload = selectedElements,
            secondaryPayload = elementsById, flag = false
        ).postDelayed(0L)
    }

    /**
     * Every command is handled here, and nothing is done once the fragment is no longer alive.
     * Some commands check the event value: against this fragment's hashCode to skip or keep its
     * own posts, or against the pager's hashCode to accept only media picked for this screen.
     */
    fun onEventMainThread(event: Event) {
        if (!isAlive()) return

        when (event.command) {
            "cmdFoundLayerMatch" -> {
                // The event value is a data index and is converted to an adapter position. The
                // scroll keeps a 16dp offset.
                if (layerType.supportsSearch)
                    scrollToPosition(toAdapterPosition(event.value), scrollOffset)
            }

            "cmdEditorElementsSelected" -> {
                // An empty selection always leaves multi-select mode.
                @Suppress("UNCHECKED_CAST")
                val newElements = event.payload as MutableList<EditorElement>
                if (newElements.isEmpty())
                    multiSelect = false

                // This is the parent-only report that selectElement expected for a sticker text.
                // It is swallowed once, and the list keeps the text selected.
                val single = newElements.singleOrNull()
                if (single != null && single.id == pendingStickerId) {
                    pendingStickerId = null
                    return
                }

                val oldSelection = getSelectedItems()
                selectedElements = newElements
                val newSelection = getSelectedItems()

                // Multi-select turns on when more than one distinct id is selected. The one
                // exception is a sticker selected together with its own text: the last element's
                // sticker texts contain the first, so two ids are allowed. For example, a sticker
                // and its text give 2 ids against a limit of 2, which stays single.
                if (!multiSelect && newSelection.isNotEmpty()) {
                    val ids = newSelection.mapTo(LinkedHashSet()) { it.id }
                    if (ids.size > (if (newSelection.last().stickerTexts?.contains(newSelection.first()) == true) 2 else 1))
                        multiSelect = true
                }

                // Only rows whose selection state changed are rebound.
                for (element in oldSelection.symmetricDifference(newSelection))
                    updateItem(element)

                // The single old element appears in both selections, so the symmetric difference
                // skips it. It is rebound here because the selection has just grown to several
                // elements.
                if (oldSelection.size == 1 && newSelection.size > 1)
                    updateItem(oldSelection.single())
            }

            "cmdUpdateProjectInEditor" -> {
                // The payload replaces the stored project only when it equals the current one by
                // Project's equality, so a newer copy of the same project is kept.
                if (event.payload == project)
                    project = event.payload as Project
            }

            "cmdTextSizeChanged" -> {
                // The event's progress becomes the font size of each selected text element that
                // permits font size changes. Parents are reloaded unless the flag is false.
                getSelectedItems().filter { it.type == ElementType.text && it.permitted("text_font_size") }.forEach {
                    it.textSettings?.fontSize = event.progress
                    updateItem(it)

                    if (event.flag != false)
                        it.reloadEachParentGroup(false)
                }
            }

            "cmdBrandKitElementSelected" -> {
                // Accepts only assets picked for this screen's pager. The target element's id
                // comes in the event text.
                val pager = pager
                if (pager == null || event.value != pager.hashCode())
                    return

                val id = event.text ?: return
                val media = (event.payload as? BrandKitAsset)?.media ?: return
                val element = items.firstOrNull { it.id == id } ?: return

                // A background is replaced only when at least two backgrounds exist.
                if (element.type == ElementType.background && items.count { it.type == ElementType.background } < 2)
                    return

                // A file URL fills in for a missing URL or thumbnail. Flips and background removal
                // are reset, then the actions are recomputed for the new media.
                element.url = media.url ?: media.fileUrl
                element.thumbUrl = media.thumbUrl ?: media.fileUrl
                element.flippedHorizontally = false
                element.flippedVertically = false
                element.backgroundRemoved = false
                element.updateApplicableActions(activity)

                updateItem(element)
                element.reloadEachParentGroup(false)
            }

            "cmdShowThumbnail" -> {
                // Stores the new thumbnail URL and rebinds the row, so bindImage runs again.
                val element = items.firstOrNull { it.id == event.text } ?: return

                element.thumbUrl = event.extra

                updateItem(element)
            }

            "cmdElementActionSelected" -> {
                // Actions from other senders apply to the first selected element; actions this
                // fragment posted itself are skipped.
                if (event.value != hashCode())
                    onActionClick(event.payload as ElementActionType, selectedElements.firstOrNull())
            }

            "cmdDelayedDeleteElement" -> if (event.value == hashCode()) {
                // Re-adds the element at the index in secondaryPayload, unless it is already in
                // the list. Only events tagged with this fragment's hashCode count.
                val element = event.payload as? EditorElement ?: return
                if (!items.contains(element))
                    add(event.secondaryPayload as Int, element)
            }

            "cmdDeletedElement" -> {
                // Backgrounds are matched by type and all other elements by id. When nothing
                // matches, the payload itself is used.
                val payload = event.payload as? EditorElement ?: return
                val deletedElement = items.firstOrNull {
                    if (payload.type == ElementType.background) it.type == payload.type else it.id == payload.id
                } ?: payload

                // Descendants, including sticker texts, are removed before their parent. A
                // descendant's own row is used when present.
                deletedElement.forEachDescendant(false) { child ->
                    remove(items.firstOrNull { it.id == child.id } ?: child)
                }

                // The last background layer is kept, only its fill is cleared
                if (deletedElement.type == ElementType.background && deletedElement.url == null &&
                    items.count { it.type == ElementType.background } <= 1
                ) {
                    if (deletedElement.fillColor != null) {
                        deletedElement.fillColor = null
                        updateItem(deletedElement)
                    }
                    return
                }

                // After the removal, the next row takes over the removed row's index.
                val nextIndex = items.indexOf(deletedElement)
                remove(deletedElement)

                // Removing a child in the ALL tab changes which row sits above the next one. That
                // row is rebound so its sibling line is redrawn.
                if (deletedElement.parentId != null && layerType == LayerType.ALL) {
                    if (nextIndex >= 0 && nextIndex < items.size)
                        updateItem(nextIndex)
                }

                deletedElement.reloadEachParentGroup(false)
            }

            "cmdAddLayers" -> {
                @Suppress("UNCHECKED_CAST")
                val elements = event.payload as List<EditorElement>
                @Suppress("UNCHECKED_CAST")
                val filteredSelection = event.secondaryPayload as? MutableList<EditorElement>
                // A selection that comes with the new layers replaces the current one.
                if (filteredSelection != null)
                    selectedElements = filteredSelection

                val id = event.text!!

                // When no row has the event's id, the layers are new and go to the top. An added
                // background, when fewer than two exist, goes in at items.lastIndex, which is just
                // before the last row. For example, with 5 rows it goes in at index 4.
                if (items.none { it.id == id }) {
                    addItems(0, elements)
                    scrollToPosition(0, null)
                } else if (elements.any { it.type == ElementType.background } &&
                    items.count { it.type == ElementType.background } < 2
                ) {
                    val index = items.lastIndex

                    addItems(index, elements)
                    scrollToPosition(index, null)
                }
            }

            "cmdShowLayers" -> {
                @Suppress("UNCHECKED_CAST")
                val payloadLayers = event.payload as List<EditorElement>
                @Suppress("UNCHECKED_CAST")
                selectedElements = event.secondaryPayload as MutableList<EditorElement>

                // Only elements that can be parents are stored by id. forEachParent reads them to
                // walk up from a child.
                payloadLayers.asSequence()
                    .filter { !it.subElements.isNullOrEmpty() || !it.stickerTexts.isNullOrEmpty() }
                    .forEach { elementsById[it.id] = it }

                // The same multi-select rule as for editor selections applies, using the selected
                // elements of the new list.
                if (!multiSelect) {
                    val selectedLayers = payloadLayers.filter { isElementSelected(it) }
                    if (selectedLayers.isNotEmpty()) {
                        val ids = selectedLayers.mapTo(LinkedHashSet()) { it.id }
                        if (ids.size > (if (selectedLayers.last().stickerTexts?.contains(selectedLayers.first()) == true) 2 else 1))
                            multiSelect = true
                    }
                }

                // hasLoaded is set before setItems, so an empty result shows the no-layers text
                // instead of the loading text.
                hasLoaded = true
                setItems(payloadLayers)
                scrollToSelection()
            }

            "cmdTextChanged" -> if (event.value != hashCode()) {
                // Changes from other senders are applied either to the row with the same id or,
                // when no payload is sent, to every selected text element that permits content
                // changes.
                val payload = event.payload as? EditorElement
                val synchedElement = payload?.let { changed -> items.firstOrNull { it.id == changed.id } ?: changed }

                if (synchedElement != null) {
                    updateItem(synchedElement)

                    if (event.flag != false)
                        synchedElement.reloadEachParentGroup(false)
                } else {
                    getSelectedItems().filter { it.type.isText && it.permitted("text_change_content") }.forEach {
                        it.text = event.text
                        updateItem(it)

                        if (event.flag != false)
                            it.reloadEachParentGroup(false)
                    }
                }
            }

            "cmdReloadLayer" -> {
                // Clearing both URLs makes the row show nothing until a new thumbnail arrives. A
                // row that is not on screen stops at this point.
                val item = items.firstOrNull { it.id == event.text } ?: return

                item.url = null
                item.thumbUrl = null

                val holder = findViewHolder(item) ?: return
                val imageView = holder.getLayerView() as? ImageView ?: return

                holder.validPosition?.let { index ->
                    if (items[index].type.isText)
                        holder.progressBar.visibility = View.VISIBLE
                }
                // Any pending load for the view is cancelled, then a new thumbnail is requested
                // for the element.
                cancelImage(imageView)
            imageView.setImageDrawable(null)
                Event("cmdRequestThumbnail", item.id).postDelayed(0L)
            }

            "cmdPhotoUploaded" -> {
                // Handles uploads for this screen's pager only. The element to replace is named by
                // the media, and the single-background rule applies. Unlike a brand kit or media
                // pick, flips and background removal are kept.
                val pager = pager
                if (pager == null || event.value != pager.hashCode())
                    return

                val media = event.media!!
                val element = items.firstOrNull { it.id == media.willReplaceSvgId } ?: return

                if (element.type == ElementType.background && items.count { it.type == ElementType.background } < 2)
                    return

                element.url = media.url
                element.thumbUrl = media.thumbUrl

                updateItem(element)
                element.reloadEachParentGroup(false)
            }

            "cmdSelectElements" -> {
                // Applies only selections posted by another sender, and takes the multi-select
                // mode from the flag. Changed rows are rebound the same way as for editor
                // selection events.
                if (event.value != hashCode()) {
                    val oldSelection = getSelectedItems()

                    multiSelect = event.flag == true
                    @Suppress("UNCHECKED_CAST")
                    selectedElements = event.payload as MutableList<EditorElement>

                    val newSelection = getSelectedItems()

                    for (element in oldSelection.symmetricDifference(newSelection))
                        updateItem(element)

                    if (oldSelection.size == 1 && newSelection.size > 1)
                        updateItem(oldSelection.single())
                }
            }

            "cmdMediaSelected" -> {
                val pager = pager
                if (pager == null || event.value != pager.hashCode())
                    return

                val media = event.media!!
                val element = items.firstOrNull { it.id == media.willReplaceSvgId } ?: return

                if (element.type == ElementType.background && items.count { it.type == ElementType.background } < 2)
                    return

                element.url = media.url ?: media.fileUrl
                element.thumbUrl = media.thumbUrl ?: media.fileUrl
                element.flippedHorizontally = false
                element.flippedVertically = false
                element.backgroundRemoved = false
                element.updateApplicableActions(activity)

                updateItem(element)
                element.reloadEachParentGroup(false)
            }

            "cmdOpacityChanged", "cmdEditorElementUpdated" -> {
                // The row with the payload's id is used, or the payload itself when no row has
                // that id. Without a payload, the id comes in the event text, and an unknown id
                // ends handling.
                val payload = event.payload as? EditorElement
                val synchedElement =
                    if (payload != null) items.firstOrNull { it.id == payload.id } ?: payload
                    else items.firstOrNull { it.id == event.text } ?: return

                // When a background other than the last one changes, its fill color is copied to
                // the last background row.
                if (synchedElement.type == ElementType.background) {
                    items.lastOrNull { it.type == synchedElement.type }?.let { background ->
                        if (background != synchedElement) {
                            background.fillColor = synchedElement.fillColor
                            updateItem(background)
                        }
                    }
                }

                val reloadParents = event.flag != false

                if (event.command == "cmdOpacityChanged") {
                    val layerUrl = synchedElement.layerUrl
                    // Layers backed by a URL or a file path use the inherited opacity directly.
                    // All other layers pass it through their thumbState.
                    val opacity =
                        if (layerUrl != null && (isUrl(layerUrl) || layerUrl.startsWith("file:") || layerUrl.startsWith('/')))
                            multipliedOpacity(synchedElement)
                        else
                            synchedElement.thumbState.adjustedOpacity(multipliedOpacity(synchedElement))

                    // A visible row gets the new alpha without being rebound, and an off-screen
                    // row is rebound. A value above 1 needs a fresh thumbnail: after 300 ms, an
                    // off-screen row is rebound and "cmdReloadLayer" is posted.
                    if (opacity <= 1F) {
                        val holder = findViewHolder(synchedElement)
                        if (holder != null)
                            holder.getLayerView().alpha = opacity
                        else
                            updateItem(synchedElement)
                    } else if (reloadParents) {
                        runDelayed(300L) {
                            if (findViewHolder(synchedElement) == null)
                                updateItem(synchedElement)
                            Event("cmdReloadLayer", text = synchedElement.id, flag = true).postDelayed(0L)
                        }
                    }
                } else if (event.flag != true)
                    // Other updates rebind the row unless the flag is true.
                    updateItem(synchedElement)

                // Opacity changes also reload the descendants, because their shown opacity is
                // multiplied by this element's.
                if (reloadParents)
                    synchedElement.reloadEachParentGroup(event.command == "cmdOpacityChanged")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Written under the argument's key, so onCreate restores it ahead of the argument.
        outState.putBoolean("argMultiSelect", multiSelect)

        InstanceState.save(this, outState)
    }

    fun onNoOp() {}

    override fun onRefreshFinished() {}

    /**
     * Called when the list is empty: the list returns to the top and a refresh starts.
     */
    fun onListEmpty() {
        scrollToPosition(0, 0)
        onRefresh()
    }

    /**
     * The elements from items whose id is in selectedElements, kept in list order.
     */
    private fun getSelectedItems() = items.filter { isElementSelected(it) }

    fun isElementSelected(element: EditorElement) = selectedElements.any { it.id == element.id }

    /**
     * Sums the rotation up the parent chain. For example, an element at 10 inside a group at 20
     * inside a group at -5 gives 25.
     */
    internal fun cumulativeRotation(element: EditorElement): Float {
        var rotation = element.rotation
        forEachParent(element) { rotation += it.rotation }
        return rotation
    }

    /**
     * Multiplies the opacity up the parent chain. For example, 0.5 inside a group at 0.8 gives
     * 0.4.
     */
    internal fun multipliedOpacity(element: EditorElement): Float {
        var opacity = element.opacity
        forEachParent(element) { opacity *= it.opacity }
        return opacity
    }

    /**
     * Outside the ALL tab, with no child reload asked for, nothing is scheduled. After 300 ms,
     * ancestors are rebound in the ALL tab, and, when asked, descendants are rebound too, with
     * sticker texts skipped.
     */
    private fun EditorElement.reloadEachParentGroup(reloadEachChild: Boolean) {
        if (!reloadEachChild && layerType != LayerType.ALL)
            return

        runDelayed(300L) {
            if (layerType == LayerType.ALL)
                forEachParent(this@reloadEachParentGroup) { updateItem(it) }

            if (reloadEachChild)
                this@reloadEachParentGroup.forEachDescendant(true) { updateItem(it) }
        }
    }

    /** Sub-elements are walked when present, sticker texts otherwise unless [skipStickerTexts] is set. */
    private fun EditorElement.forEachDescendant(skipStickerTexts: Boolean, action: (EditorElement) -> Unit) {
        (subElements ?: stickerTexts.takeIf { !skipStickerTexts })?.forEach {
            // The walk is depth-first: each child is handled before its own children.
            action(it)
            it.forEachDescendant(skipStickerTexts, action)
        }
    }

    /**
     * Walks from the nearest parent outward. It stops at the first parent id that elementsById
     * doesn't hold.
     */
    fun forEachParent(item: EditorElement, action: (EditorElement) -> Unit) {
        elementsById[item.parentId]?.let {
            action(it)
            forEachParent(it, action)
        }
    }

    /** Scrolls to the last selected element in view, or else to the first selected one. */
    private fun scrollToSelection() {
        val selectedItems = getSelectedItems()
        // The first and last visible adapter positions are converted to a data range. The last
        // selected row in that range is scrolled to, and otherwise the first selected row.
        val visibleRange = toDataPosition(firstVisiblePosition)..toDataPosition(lastVisiblePosition)
        val visibleItem = selectedItems.lastOrNull { isElementSelected(it) && items.indexOf(it) in visibleRange }
        val index = visibleItem?.let { items.indexOf(it) }

        if (index != null)
            scrollToPosition(toAdapterPosition(index), null)
        else
            selectedItems.firstOrNull()?.let { scrollToPosition(toAdapterPosition(items.indexOf(it)), null) }
    }

    /**
     * Always leaves multi-select mode. Each selected row is redrawn as unselected, except one with
     * the new element's id. The selection then becomes the list's own copy of the element, and
     * every row with that id is marked. Passing null just clears the selection. Visible rows
     * change in place through setSelected, and off-screen rows through updateItem.
     */
    private fun applySelection(element: EditorElement?) {
        multiSelect = false

        for (selectedItem in getSelectedItems()) {
            val shouldBeSelected = element != null && selectedItem.id == element.id
            val holder = findViewHolder(selectedItem)
            if (holder != null)
                holder.setSelected(shouldBeSelected)
            else
                updateItem(selectedItem)
        }

        selectedElements.clear()

        if (element != null) {
            items.firstOrNull { it.id == element.id }?.let { selectedElements.add(it) }

            for (match in items.filter { it.id == element.id }) {
                val holder = findViewHolder(match)
                if (holder != null)
                    holder.setSelected(true)
                else
                    updateItem(match)
            }
        }
    }

    /**
     * The index is -1 when there is no element or it isn't in items. Every move below works on the
     * element's whole block: its descendants followed by the element.
     */
    private fun onActionClick(type: ElementActionType, element: EditorElement?) {
        val elementIndex = if (element != null) items.indexOf(element) else -1

        when (type) {
            // Rotation reaches every selected element, and group rotation reaches the descendants
            // that have rows. RotateAll skips the reload of children and parents.
            ElementActionType.RotateAll, ElementActionType.RotateLeft, ElementActionType.RotateRight -> {
                for (rotated in selectedElements) {
                    propagateRotation(rotated)
                    if (type != ElementActionType.RotateAll)
                        rotated.reloadEachParentGroup(true)
                }
            }

            // Opens editing only on the active screen and only when the row is currently bound.
            ElementActionType.EditText -> {
                if (isActiveScreen)
                    (recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(elementIndex)) as? ViewHolder)
                        ?.edit("edit_text")
            }

            // subtree.size - 1 is the number of descendants. After the block is removed, the row
            // that was above it sits at elementIndex - subtree.size. For example, in [X,c1,P] with
            // P at 2, the block [c1,P] is removed, leaving [X], and the search starts at 0. From
            // the insert point down, rows are rebound so tree lines follow.
            ElementActionType.BringToFront -> {
                if (element != null && elementIndex > 0) {
                    val subtree = removeSubtree(element, true)
                    val newIndex = indexAbove(element, elementIndex, subtree.size - 1)

                    addItems(newIndex, subtree)
                    notifyItemRangeChanged(newIndex, items.size - newIndex)
                    scrollToPosition(toAdapterPosition(newIndex), null)
                }
            }

            // Acts only when the element is above the row just above the first background, or
            // above the last row when there is no background. Removing the block moves the
            // background up by the block size, hence the lower bound. For example, [c1,P,X,BG]
            // moving P gives [X,BG] with bound 1 and an insert at 1: [X,c1,P,BG].
            ElementActionType.SendToBack -> {
                val backgroundIndex = items.indexOfFirst { it.type == ElementType.background }

                if (element != null && elementIndex < (if (backgroundIndex < 0) items.lastIndex else backgroundIndex - 1)) {
                    val subtree = removeSubtree(element, true)
                    val newIndex = indexBelow(element, elementIndex, subtree.size, backgroundIndex - subtree.size)

                    addItems(newIndex, subtree)
                    notifyItemRangeChanged(newIndex, items.size - newIndex)
                    scrollToPosition(toAdapterPosition(newIndex), null)
                }
            }

            // The whole block goes to index 0, and every row is rebound.
            ElementActionType.SendToTop -> {
                if (element != null && elementIndex > 0) {
                    addItems(0, removeSubtree(element, true))
                    notifyItemRangeChanged(0, items.size)
                    scrollToPosition(toAdapterPosition(0), null)
                }
            }

            // The background is looked up again after the removal because its index has shifted.
            // The block is inserted just above it, or appended when there is no background.
            ElementActionType.SendToBottom -> {
                var backgroundIndex = items.indexOfFirst { it.type == ElementType.background }

                if (element != null && elementIndex < (if (backgroundIndex < 0) items.lastIndex else backgroundIndex - 1)) {
                    val subtree = removeSubtree(element, true)

                    if (backgroundIndex >= 0) {
                        backgroundIndex = items.indexOfFirst { it.type == ElementType.background }
                        addItems(backgroundIndex, subtree)
                    } else
                        addItems(subtree)

                    if (backgroundIndex > -1)
                        notifyItemRangeChanged(backgroundIndex, items.size - backgroundIndex)
                    scrollToPosition(toAdapterPosition(items.lastIndex), null)
                }
            }

            // The first request enters multi-select mode and rebinds all rows. A further request
            // on the active screen shows a hint to tap checkboxes instead.
            ElementActionType.Group -> {
                if (element != null && element.allowMultiSelect()) {
                    if (!multiSelect) {
                        multiSelect = true
                        notifyDataSetChanged()
                    } else if (isActiveScreen) {
                        toolbarActivity?.showSnackbarRes(
                            R.string.tap_a_check_box_to_add_that_element_to_your_selection,
                            tint = colorOf(R.color.gray_themed)
                        )
                    }
                }
            }

            // single() requires exactly one selected element. Children found both in elementsById
            // and in items are detached from the group. The group's row is then removed.
            ElementActionType.Ungroup -> {
                if (element?.type == ElementType.group) {
                    val selectedGroupId = selectedElements.single().id

                    for (child in elementsById.values + items) {
                        if (child.parentId == selectedGroupId) {
                            child.parentId = null
                            child.parent = null
                            child.updateApplicableActions(activity)
                        }
                    }

                    notifyDataSetChanged()
                    removeAll { it.id == selectedGroupId }
                }
            }

            else -> {}
        }
    }

    /**
     * Groups pass rotation down to each descendant that has a row. A visible text row gets the
     * inherited angle directly and is centered when it has fewer than two lines. Every other case
     * rebinds the row.
     */
    private fun propagateRotation(rotated: EditorElement) {
        when (rotated.type) {
            ElementType.group -> rotated.forEachDescendant(false) { child ->
                items.firstOrNull { it.id == child.id }?.let { propagateRotation(it) }
            }

            ElementType.text -> {
                val holder = findViewHolder(rotated)
                val textView = if (holder != null) {
                    holder.getLayerView().rotation = cumulativeRotation(rotated)
                    holder.getLayerView() as? TextView
                } else null

                if (textView != null) {
                    if (textView.lineCount < 2)
                        textView.gravity = Gravity.CENTER
                } else
                    updateItem(rotated)
            }

            else -> updateItem(rotated)
        }
    }

    /**
     * Returns null for a row that isn't bound, or for a hidden row, whose holder is not a
     * ViewHolder.
     */
    private fun findViewHolder(element: EditorElement): ViewHolder? {
        val index = items.indexOf(element)
        return recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(index)) as? ViewHolder
    }

    /** Index to move [element] down to, right past the next top-level layer below it that it overlaps. */
    private fun indexBelow(element: EditorElement, index: Int, subtreeSize: Int, maxIndex: Int): Int {
        // The walk starts just after the element's old block and stops at the first top-level row
        // that has no bounds or overlaps the element. When a block was removed (shift 1), the
        // result is one past that row; otherwise it is that row itself, which makes a drag step a
        // swap. With no stop, the result is startIndex + shift. The result never exceeds
        // lastIndex. An element without bounds stays at startIndex.
        val bounds = element.bounds
        val shift = if (subtreeSize > 0) 1 else 0
        val lastIndex = if (maxIndex < 0) items.lastIndex else maxIndex
        val startIndex = index + 1 - subtreeSize

        if (startIndex > lastIndex)
            return index

        var i = startIndex
        if (bounds != null) {
            while (i <= lastIndex) {
                val other = items[i]
                if (other.parentId == null) {
                    val otherBounds = other.bounds
                    if (otherBounds == null || otherBounds.intersect(bounds))
                        break
                }
                i++
            }
            i += shift
        }

        return min(if (i > lastIndex) startIndex + shift else i, lastIndex)
    }

    /** Index to move [element] up to, at the next top-level layer above it that it overlaps. */
    private fun indexAbove(element: EditorElement, index: Int, subtreeSize: Int): Int {
        val bounds = element.bounds
        // The walk runs upward from just above the element's descendants. The result then moves
        // above the found row's own descendants, so the element lands above that row's whole
        // block. If no row stops the walk, the first row above the descendants is used.
        var startIndex = index - 1 - subtreeSize

        if (startIndex < 0)
            return index

        var i = startIndex
        if (bounds != null) {
            while (i >= 0) {
                val other = items[i]
                if (other.parentId == null) {
                    val otherBounds = other.bounds
                    if (otherBounds == null || otherBounds.intersect(bounds))
                        break
                }
                i--
            }
        }

        if (i >= 0)
            startIndex = i

        return max(startIndex - countSubtree(items[startIndex], false), 0)
    }

    /**
     * Counts every row whose parent chain leads back to the item, looked up in items. For example,
     * a parent with two children, one of which has a child, gives 3, or 4 with the root.
     */
    private fun countSubtree(item: EditorElement, includeRoot: Boolean): Int =
        items.filter { it.parentId == item.id }.sumOf { countSubtree(it, true) } + (if (includeRoot) 1 else 0)

    /** Removes the descendants of [element], and [element] itself if [includeRoot], returning them in order. */
    private fun removeSubtree(element: EditorElement, includeRoot: Boolean): List<EditorElement> {
        // Each child's descendants come before that child, and the root comes last. This matches
        // the order in which descendants sit above their parent. remove(element)!! requires the
        // element to be in the list.
        var subtree: List<EditorElement> = ArrayList<EditorElement>().apply {
            for (child in items.filter { it.parentId == element.id })
                addAll(removeSubtree(child, true))
        }

        if (includeRoot)
            subtree = subtree + remove(element)!!

        return subtree
    }
}
