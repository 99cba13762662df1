package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.core.activity.RecyclerActivity
import kotlinx.coroutines.flow.MutableStateFlow

abstract class EditorActivity : RecyclerActivity() {

    val actionVisible = MutableStateFlow(false)

    val bottomBarActionStates = MutableStateFlow<ElementAction?>(null)

    val stateFlow = MutableStateFlow<Any?>(null)

    var selectedElements: List<EditorElement> = emptyList()

    /**
     * Returns the list of actions applicable to the given elements while updating the pickers as
     * required to reflect the properties of those elements, e.g. the background color. Returns an
     * empty list if no elements are given.
     */
    fun getApplicableActionsForElements(editorElements: List<EditorElement>, isInUiTransition: Boolean = false): MutableList<ElementAction> {
        // An empty selection returns a fresh empty list without calling updatePickers, so the
        // pickers keep whatever they showed before.
        if (editorElements.isEmpty()) return mutableListOf()

        if (editorElements.size != 1) {
            // Multi-selection
            val element = EditorElement("multiSelect", ElementType.multiSelect).apply element@{
                subElements = editorElements
                // The list has at least two elements here, so minOf cannot throw.
                opacity = editorElements.minOf { it.opacity }
                // If any rotation is negative the most negative wins, otherwise the largest: [-10,
                // 20] gives -10 and [10, 20] gives 20. The !! holds because the list is non-empty.
                rotation = editorElements.map { it.rotation }.run { if (any { it < 0 }) minOrNull() else maxOrNull() }!!

                imageLocked = editorElements.any { it.imageLocked }
                flippedHorizontally = editorElements.any { it.flippedHorizontally }
                flippedVertically = editorElements.any { it.flippedVertically }

                // The widest stroke is used, or 0 when no element has a stroke width.
                strokeWidth = editorElements.mapNotNull { it.strokeWidth }.maxOrNull() ?: 0f

                val firstElement = editorElements.first()
                // Stroke and fill colors are shown only when every element agrees. Otherwise they
                // keep the merged element's defaults.
                if (editorElements.all { el -> el.strokeColor == firstElement.strokeColor })
                    strokeColor = firstElement.strokeColor

                if (editorElements.all { el -> el.fillColor == firstElement.fillColor })
                    fillColor = firstElement.fillColor

                // A sticker pair is exactly two elements where the first one's stickerTexts
                // contains the second.
                fun isStickerPair() =
                    editorElements.size == 2 && editorElements.first().stickerTexts?.contains(editorElements.last()) == true

                val elementWithMaxVectorShapes = editorElements.maxByOrNull { it.vectorShapes.orEmpty().size }
                val vectorShapes = elementWithMaxVectorShapes?.vectorShapes
                // Shapes come from the element with the most vector shapes. A fill at index i is
                // kept only if every element that has a shape at i uses that same fill. Elements
                // with fewer shapes are ignored for that index.
                this.vectorShapes = if (elementWithMaxVectorShapes == null || vectorShapes == null) null else {
                    vectorShapes.mapIndexed { i, vectorShape ->
                        EditorElement(vectorShape.id, vectorShape.type).apply {
                            val fillColors = editorElements.mapNotNull { it.vectorShapes?.getOrNull(i)?.fillColor }
                            if (fillColors.all { it == vectorShape.fillColor })
                                fillColor = vectorShape.fillColor
                        }
                    }
                }

                val elementWithMaxVectorStrokes = editorElements.maxByOrNull { it.vectorStrokes.orEmpty().size }
                val vectorStrokes = elementWithMaxVectorStrokes?.vectorStrokes
                this.vectorStrokes = if (elementWithMaxVectorStrokes == null || vectorStrokes == null) null else {
                    vectorStrokes.mapIndexed { i, vectorShape ->
                        EditorElement(vectorShape.id, vectorShape.type).apply {
                            val strokes = editorElements.mapNotNull { it.vectorStrokes?.getOrNull(i)?.strokeColor }
                            if (strokes.all { it == vectorShape.strokeColor })
                                strokeColor = vectorShape.strokeColor
                        }
                    }
                }

                // Text settings come from the first element whose font picker is selected, else
                // the first with any text settings. They are edited below, so a clone is taken.
                textSettings = (
                        editorElements.firstOrNull { it.textSettings?.fontSettings?.selected == true }
                            ?: editorElements.firstOrNull { it.textSettings != null }
                        )?.textSettings?.clone()

                // Each style flag is on if any element has it.
                textSettings?.bold = editorElements.any { it.textSettings?.bold == true }
                textSettings?.italic = editorElements.any { it.textSettings?.italic == true }
                textSettings?.underline = editorElements.any { it.textSettings?.underline == true }
                textSettings?.uppercase = editorElements.any { it.textSettings?.uppercase == true }

                // Alignment becomes unknown as soon as one text element differs from the chosen
                // settings. Elements without text are skipped.
                for (it in editorElements) {
                    val ts = it.textSettings ?: continue

                    if (ts.alignment != textSettings?.alignment) {
                        textSettings?.alignment = TextSettings.Alignment.unknown
                        break
                    }
                }

                val sharedTextSettings = editorElements.mapNotNull { it.textSettings }

                textSettings?.paragraphSpacing = sharedTextSettings.minOf { it.paragraphSpacing }
                textSettings?.lineHeight = sharedTextSettings.minOf { it.lineHeight }
                textSettings?.wordSpacing = sharedTextSettings.minOf { it.wordSpacing }
                textSettings?.letterSpacing = sharedTextSettings.minOf { it.letterSpacing }
                textSettings?.shadowRadius = sharedTextSettings.minOf { it.shadowRadius }

                autoPlay = editorElements.any { it.autoPlay }
                moveToNext = editorElements.any { it.moveToNext }
                videoControls = editorElements.any { it.videoControls }
                fullscreen = editorElements.any { it.fullscreen }
                loop = editorElements.any { it.loop }
                mute = editorElements.any { it.mute }

                for (source in editorElements) {
                    for (action in source.applicableActions) {
                        // Outside a sticker pair, single-element actions are dropped. Group,
                        // Delete, Duplicate, Lock, Unlock and Alignment survive only when at least
                        // as many elements are selected as are given.
                        if (!isStickerPair()) {
                            when (action.type) {
                                ElementActionType.EditText -> continue
                                ElementActionType.LayerOrderAll -> continue
                                ElementActionType.Filters -> continue
                                ElementActionType.UseAsBackground -> continue
                                ElementActionType.Crop -> continue
                                ElementActionType.RemoveBackground -> continue
                                ElementActionType.ReplaceImage -> continue
                                ElementActionType.ReplaceElement -> continue
                                ElementActionType.ConvertToImageBox -> continue
                                ElementActionType.Ungroup -> continue
                                ElementActionType.ReplaceVideo -> continue
                                ElementActionType.ViewVideo -> continue
                                ElementActionType.AddLink -> continue
                                ElementActionType.RemoveLink -> continue

                                ElementActionType.Group,
                                ElementActionType.Delete,
                                ElementActionType.Duplicate,
                                ElementActionType.Unlock,
                                ElementActionType.Lock,
                                ElementActionType.Alignment -> if (selectedElements.size < editorElements.size) continue
                                else -> Unit
                            }
                        }

                        // Actions are deduplicated by type and index, so an action offered by
                        // several elements appears once.
                        if (applicableActions.none { it.type == action.type && it.index == action.index }) {
                            if (isStickerPair()) {
                                // In a sticker pair each action keeps its source element as target
                                // instead of the merged one.
                                applicableActions.add(ElementAction(this@EditorActivity, action.type, source, action.index).also { a ->
                                    action.subActions.forEach { a.subActions.add(ElementAction(this@EditorActivity, it.type, source, it.index)) }
                                })
                            } else {
                                applicableActions.add(ElementAction(this@EditorActivity, action.type, this, action.index).also { a ->
                                    action.subActions.forEach { a.subActions.add(ElementAction(this@EditorActivity, it.type, this, it.index)) }
                                })
                            }

                        }
                    }
                }

                applicableActions.apply {
                    // TextStyleAll replaces the individual bold, italic, underline and uppercase
                    // toggles.
                    if (any { it.type == ElementActionType.TextStyleAll })
                        removeAll {
                            it.type in listOf(
                                ElementActionType.TextStyleBold,
                                ElementActionType.TextStyleItalic,
                                ElementActionType.TextStyleUnderline,
                                ElementActionType.TextStyleUppercase
                            )
                        }

                    // Alignment and spacing actions need a selection where every element type
                    // holds the "<type>_position" permission.
                    if (selectedElements.isEmpty() || selectedElements.any { !"%s_position".format(it.type.inPermissions).hasPermission }) {
                        removeAll { a -> a.type in listOf(
                            ElementActionType.AlignTop,
                            ElementActionType.AlignCenterVertically,
                            ElementActionType.AlignBottom,
                            ElementActionType.AlignLeft,
                            ElementActionType.AlignCenterHorizontally,
                            ElementActionType.AlignRight,
                            ElementActionType.SpaceVertically,
                            ElementActionType.SpaceHorizontally,
                            ElementActionType.EqualWidth,
                            ElementActionType.EqualHeight,
                            ElementActionType.EqualWidthAndHeight
                        ) }
                    }

                    if (isStickerPair()) {
                        removeAll { a -> a.type in listOf(
                            ElementActionType.TransformYourText,
                            ElementActionType.ChangeColor,
                            ElementActionType.AddStroke,
                            ElementActionType.AddShadow,
                            ElementActionType.Layers,
                            ElementActionType.Replace
                        ) }

                        sortBy { it.type }
                    } else {
                        val sameCount = selectedElements.size == editorElements.size

                        val sheetIsOpen = sheetFragment != null

                        // Group may already be in the list from a source element. The removeAll at
                        // the reordering step collapses duplicates to one.
                        if (sameCount && !isInCompanyFlow)
                            add(ElementAction(this@EditorActivity, ElementActionType.Group, this@element))

                        // Layers is offered only while no sheet fragment is open.
                        if (sameCount && !sheetIsOpen)
                            add(ElementAction(this@EditorActivity, ElementActionType.Layers, this@element))

                        sortBy { it.type }

                        if (sameCount) {
                            // Moves the group action to the front, right after the layers action if present
                            firstOrNull { it.type == ElementActionType.Group }?.let { groupAction ->
                                removeAll { it.type == ElementActionType.Group }
                                // When a sheet is open, Layers was never added, so Group goes
                                // first. Otherwise it goes right after Layers: [Layers, A, Group,
                                // B] becomes [Layers, Group, A, B].
                                add(if (sheetIsOpen) 0 else indexOfFirst { it.type == ElementActionType.Layers } + 1, groupAction)
                            }
                        }
                    }
                }
            }

            // For a sticker pair the pickers reflect the text element (the second one), while the
            // actions still come from the merged element.
            updatePickers(
                if (editorElements.size == 2 && editorElements.first().stickerTexts?.contains(editorElements.last()) == true)
                    editorElements.last()
                else
                    element,
                isInUiTransition,
                element.applicableActions
            )

            return element.applicableActions
        } else {
            // Single selection
            return editorElements.single().let { element ->
                element.applicableActions.let {
                    if (sheetFragment == null) {
                        val subElements = element.subElements
                        val stickerTexts = element.stickerTexts

                        // Layers is prepended only for groups with more than one sub-element or
                        // elements with sticker texts. It is added to a copy, so the element's own
                        // action list is left unchanged.
                        if ((element.type == ElementType.group && subElements != null && subElements.size > 1) || !stickerTexts.isNullOrEmpty()) {
                            it.toMutableList().apply { add(0, ElementAction(this@EditorActivity, ElementActionType.Layers, element)) }

                        } else it

                    } else it
                }.also { updatePickers(element, isInUiTransition, it) }
            }
        }
    }

}
