package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.ViewIds
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontSettings
import com.dorderio.app.utilities.applyImmersiveMode
import com.dorderio.app.utilities.handleFileEvent
import com.dorderio.app.utilities.handleLicensedFail
import com.dorderio.app.utilities.test.editor
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.decapitalize
import com.dorderio.core.util.plusDistinct
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException
import org.json.JSONObject

abstract class EditorActivity : RecyclerActivity<ElementAction>()
{

    companion object

    var selectionChanged = false
    var selectedElements = listOf<EditorElement>()
    var elements = listOf<EditorElement>()
    var canEdit = false

    var isClosingPicker = false
    var colorSelectedListener: ((Int) -> Unit)? = null
    val pullOutState: PullOutState = PullOutState()

    var selectedElement: EditorElement? = null

    // UI

    final override fun setUpScrolling() {
        super.setUpScrolling()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            var dragged = false

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Idle and settling both reapply immersive mode. Dragging only sets a flag, which
                // is handled once in onScrolled.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    dragged = true
                else
                    this@EditorActivity.applyImmersiveMode()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                dismissPopupsExcept(null)

                val horizontal = !isVertical()
                val offset = if (horizontal) recyclerView.computeHorizontalScrollOffset() else recyclerView.computeVerticalScrollOffset()
                // Left fade opacity is the scroll offset divided by 20dp, so with 20dp = 40px an
                // offset of 20px gives 0.5.
                val leftAlpha = offset / 20f.dpToPx

                findCachedViewById(ViewIds.vActionsFadeLeft).alpha = leftAlpha
                (findCachedViewById(ViewIds.ivScrollHintLeft) as com.dorderio.core.view.ImageView).alpha = leftAlpha

                val range = if (horizontal) recyclerView.computeHorizontalScrollRange() else recyclerView.computeVerticalScrollRange()
                val extent = if (horizontal) recyclerView.width else recyclerView.height
                val fadeWidth = 20f.dpToPx
                // This reduces to (range - extent - offset) / fadeWidth, the distance still
                // scrollable divided by 20dp. With 40px left to scroll and a 40px fade it gives 1,
                // and at the end it gives 0.
                val rightAlpha = 1f - ((range - extent - offset - fadeWidth) / -fadeWidth)

                findCachedViewById(ViewIds.vActionsFadeRight).alpha = rightAlpha
                (findCachedViewById(ViewIds.ivScrollHintRight) as com.dorderio.core.view.ImageView).alpha = rightAlpha

                (findCachedViewById(ViewIds.ivScrollHintLeft) as com.dorderio.core.view.ImageView).isClickable = leftAlpha > 0.5f
                (findCachedViewById(ViewIds.ivScrollHintRight) as com.dorderio.core.view.ImageView).isClickable = rightAlpha > 0.5f

                // Only a nonzero dx clears the flag. A drag that moves only vertically leaves it
                // set until a horizontal move happens.
                if (dx != 0 && dragged) {
                    dragged = false
                    this@EditorActivity.applyImmersiveMode()
                }
            }
        })
    }

    open fun onEventMainThread(event: Event) {
        val command: String = event.command
        val flag = event.flag
        val value = event.value
        val tag = event.secondaryPayload
        val payload = event.payload

        val actions = items

        val pullOut = pullOutState

        when (command) {
            "cmdEditorCloseAndGo" -> {
                finish()
            }
            "cmdSelectElements" -> {
                val all = payload as List<EditorElement>

                if (all.isNotEmpty()) {
                    val elementsById = tag as Map<String, EditorElement>

                    // Elements with no root are dropped, and toSet removes roots shared by several
                    // selected elements.
                    val roots = all.mapNotNull { it.findRoot(elementsById) }.toSet()
                    val oldIds = elements.map { it.id }
                    val newIds = roots.map { it.id }

                    // selectedElements keeps the raw selection, while elements holds only their
                    // roots.
                    selectedElements = all.toList()

                    if (oldIds.plusDistinct(newIds).isNotEmpty()) {
                        elements = roots.toMutableList()
                        selectionChanged = true
                        onElementsSelected(roots)

                        // The action list goes back to the start when one element grows into a
                        // multi-selection.
                        if (oldIds.size == 1 && roots.size > 1)
                            scrollToPosition(0, null)
                    } else {
                        refreshSelection()
                    }

                    // Applicable actions are computed only for elements that have none yet, and
                    // before createActions reads them.
                    for (element in all) {
                        if (element.applicableActions.isEmpty())
                            element.updateApplicableActions(this@EditorActivity)
                    }

                    setItems(createActions(selected = true))
                    toggleActions(true)
                } else {
                    clearSelection()
                    resetEditor()
                }
            }
            "cmdHidePullOutPicker" -> {
                hidePullOutPicker()
            }
            "cmdShowElementActions" -> {
                val newItems = payload as List<ElementAction>

                if (newItems.isNotEmpty()) {
                    // When editing is off or flag is true, the list always scrolls. Otherwise it
                    // depends on how the new element types compare with the types in the current
                    // actions.
                    val scroll =
                        if (canEdit && flag != true) {
                            val newTypes = newItems.map { it.element.type }.toSet()
                            // actions was captured before setItems, so these are the old items.
                            val oldTypes = actions.map { it.element.type }.toSet()
                            newTypes.plusDistinct(oldTypes).isNotEmpty()
                        } else {
                            true
                        }

                    setItems(newItems)

                    if (scroll)
                        toggleActions(true)
                } else {
                    toggleActions(false)
                }
            }
            "cmdOnLicensedPing" -> {
                // License events carry the hashCode of the activity they target. Events for other
                // instances are ignored.
                if (value == hashCode())
                    showProgress(false)
            }
            "cmdOnLicensedFail" -> {
                if (value == hashCode()) {
                    hideProgress(true)
                    handleLicensedFail()
                }
            }
            "cmdEditElement" -> {
                val element = payload as? EditorElement

                // Only text elements open the editor, and never the one already selected.
                if (element != selectedElement && element != null && element.type?.isText == true)
                    editElement(element, isNew = false)
            }
            "cmdFontSelected" -> {
                if (payload is FontSettings && (tag as? BrandKitContext)?.isEditor == true) {
                    togglePullOutPicker(null, true)
                    dismissPopupsExcept(null)

                    applyActionToElements(ElementActionType.TextStyleAll) { textStyleAllAction(payload) }
                    applyActionToElements(ElementActionType.Bold) { boldAction(payload) }
                    applyActionToElements(ElementActionType.Italic) { italicAction(payload) }
                }
            }
            "cmdHideLayers" -> {
                // Only the sizes are compared, not the element identities.
                val allSelected = elements.size == selectedElements.size

                if (allSelected) {
                    selectedElements = elements
                    selectedElements.forEach { it.updateApplicableActions(this) }
                } else {
                    resetEditor()
                }

                closePullOutPicker(allSelected)

                if (selectedElements.isEmpty() && allSelected) {
                    // isClosingPicker is true only while setItems builds the default actions.
                    isClosingPicker = true
                    setItems(createActions())
                    isClosingPicker = false
                }
            }
            "cmdRequestColors" -> {
                Event("cmdShowColors", ArrayList<Any>()).postDelayed(0L)
            }
            "cmdRedo" -> {
                redo()
                logEditorButton("Redo")
            }
            "cmdUndo" -> {
                undo()
                logEditorButton("Undo")
            }
            "cmdExecuteElementAction" -> {
                val type = payload as ElementActionType
                val rootAction = actions.firstOrNull { it.type == type || it.subActions.any { it.type == type } }
                // action is non-null only when type matched a sub-action. In both branches the
                // position passed on is the root's index.
                val action = if (rootAction?.type != type) rootAction?.subActions?.firstOrNull { it.type == type } else null

                logEditorAction(type.name)

                if (action == null) {
                    if (rootAction != null)
                        try {
                            processElementAction(rootAction, actions.indexOf(rootAction), option = value)
                        } catch (t: CancellationException) {
                            throw t
                        } catch (t: Throwable) {
                            Logger2.error(Exception("Error processing element ${rootAction.element.type}, action $type", t))
                            reportError("editor_error", t, null)
                        }
                } else {
                    try {
                        processElementAction(action, actions.indexOf(rootAction), rootAction, option = value)
                    } catch (t: CancellationException) {
                        throw t
                    } catch (t: Throwable) {
                        Logger2.error(Exception("Error processing element ${action.element.type}, sub action ${action.type}", t))
                        reportError("editor_error", t, null)
                    }
                }
            }
            "cmdShowFontPicker" -> {
                showFontPicker(selectedElement, false)
            }
            "cmdColorSelected" -> {
                // The color picker closes only when it is the current screen, and the listener is
                // notified either way.
                if (fragment?.screen == Screen.PULL_OUT_COLOR_PICKER)
                    togglePullOutPicker(null, true)

                colorSelectedListener?.invoke(value)
            }
            "cmdBlockPullOutPicker" -> {
                if (pullOut.shown && !pullOut.locked) {
                    // flag must be present here, or this throws. When true, the picker collapses
                    // at once and its CoordinatorLayout behavior is removed. When false, it
                    // collapses after 500ms.
                    if (flag!!) {
                        togglePullOutPicker(null, false)
                        Logger2.debug("clearCoordinatorBehavior")
                        (pullOutView?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = null
                    } else {
                        runDelayed(500L) { togglePullOutPicker(null, false) }
                    }
                }
            }
            "cmdSetPullOutPickerHeight" -> {
                if (pullOut.shown)
                    showPullOutPicker(true, value, true, temporaryIfNotAvailable = true)
            }
            "cmdExpandPullOutPicker" -> {
                if (!pullOut.locked && !pullOut.expanded)
                    togglePullOutPicker(null, false)
            }
            else -> handleFileEvent(event)
        }
    }

    abstract fun onPullOutHidden()
    abstract fun undo()
    abstract fun logEvent(event: String, methodName: String, parameter: JSONObject)
    abstract fun executeElementAction(item: ElementAction, position: Int, confirmed: Boolean, elements: List<EditorElement>, onDone: () -> Unit): Boolean
    abstract fun onLicenseChanged()
    abstract fun onElementsChanged()
    abstract fun onPickerShown()
    abstract fun clearSelection()
    abstract fun onSelectionChanged()
    abstract fun onLayersChanged()
    abstract fun clearActionState()
    abstract fun redo()

    inner class ActionViewHolder(v: View) : RecyclerViewHolder(v) {
        val actionImage: ImageView = v.findViewById(R.id.ivActionImage)
        val actionText: TextView = v.findViewById(R.id.tvActionText)

        init {
            // Shrink the item by twice its margins on every side
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            // Width 100 with left and right margins of 4 becomes 100 - (8 + 8) = 84.
            params.width -= params.leftMargin * 2 + params.rightMargin * 2
            params.height -= params.topMargin * 2 + params.bottomMargin * 2
        }

        override fun bind(position: Int, item: ElementAction) {
            editor.toolMenu.set(itemView, item.type.name.decapitalize())

            bindActionView(item, actionImage, actionText)
        }
    }

    inner class ElementViewHolder(v: View) : EmptyViewHolder(v) {
        init {
            // The layout must contain the icon view
            v.findViewById<View>(R.id.ivIcon)!!
        }

        /**
         * Read once, before bind rewrites marginEnd, so horizontal mode can restore the original
         * value.
         */
        val marginEndExpanded = (v.layoutParams as ViewGroup.MarginLayoutParams).marginEnd

        override fun bind(position: Int) {
            super.bind(position)

            val lp = itemView.layoutParams as ViewGroup.MarginLayoutParams

            // In vertical mode the top and bottom margins are reused as start and end.
            lp.marginStart = if (isVertical()) lp.topMargin else 0
            lp.marginEnd = if (isVertical()) lp.bottomMargin else marginEndExpanded

            itemView.layoutParams = lp

            // Vertical items dismiss popups on tap. Horizontal items are made non-clickable.
            if (isVertical()) itemView.setOnClickListener {
                dismissPopupsExcept(null)
            } else {
                itemView.setOnClickListener(null)
                itemView.isClickable = false
            }
        }
    }
}
