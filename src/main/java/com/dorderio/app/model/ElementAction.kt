/*
 * Builds what one editor action button shows for an element. The constructor takes the action
 * type, the element and, for vector recolouring, a shape index. From these it takes the icon from
 * the iconFor table and the swatch colour from the element's colour values. It also sets enabled,
 * selected, label and description from the element's current state. Those four are stored
 * snapshots: the compute methods read the element afresh and, for grouping actions, recurse into
 * subActions. A caller therefore refreshes a button by assigning their results again after the
 * element changes or sub-actions are added.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.presentations.R
import com.dorderio.core.base.parseColorOrNull

/**
 * One action the editor offers for an element: its type, the element it acts on, the index of the
 * vector shape it colours (VectorFillColor) and, for grouping actions ("...All"), its sub-actions.
 * enabled, selected, label and description are recomputed from the element's current state.
 */
class ElementAction(
    context: Context?,
    val type: ElementActionType,
    val element: EditorElement,
    val index: Int = 0
) {
    val actionType: ElementActionType get() = type

    /** The vector shape index a VectorFillColor action recolours. */
    val shapes: Int get() = index

    /** The element whose data the action reads (e.g. the YouTube id in its url). */
    val data: EditorElement get() = element

    /**
     * Filled after construction for grouping actions. It must stay declared above enabled and
     * selected, because Kotlin initialises properties in order and computeEnabled reads this list
     * during construction; declared later, it would still be null there. Because the list is empty
     * at that point, a grouping action starts enabled and unselected until its flags are
     * recomputed.
     */
    val subActions: MutableList<ElementAction> = mutableListOf()

    /**
     * Returns the same list on each read, so it reflects sub-actions added later; moreActions
     * below does the same.
     */
    val children: List<ElementAction> get() = subActions

    val moreActions: List<ElementAction> get() = subActions

    /**
     * The getter gets its own JVM name because the property's default getter, getIcon(), would
     * clash with the getIcon() function below.
     */
    @get:JvmName("iconValue") @set:JvmName("iconValue")
    var icon: Int = getIcon()

    /** The colour shown in the swatch of the colour actions; 0 when there is none. */
    @get:JvmName("iconColorValue") @set:JvmName("iconColorValue")
    var iconColor: Int = getIconColor(context)

    /** The icon for the action's type */
    fun getIcon(): Int = iconFor(type)

    /** The swatch colour from the element's current colours; 0 when there is none. */
    @Suppress("UNUSED_PARAMETER")
    fun getIconColor(context: Context?): Int = when (type) {
        // Text colour reads the element's fill colour, the same value FillColor shows.
        ElementActionType.TextColor, ElementActionType.FillColor -> element.fillColor
        ElementActionType.StrokeColor -> element.strokeColor
        // An index past the end of vectorShapes, or an element with no shapes, gives null and so a
        // swatch of 0. A colour value that parseColorOrNull cannot read also gives 0.
        ElementActionType.VectorFillColor -> element.vectorShapes?.getOrNull(index)?.fillColor
        else -> null
    }?.parseColorOrNull() ?: 0

    var enabled: Boolean = computeEnabled()

    var selected: Boolean = computeSelected()

    var label: String = computeLabel(context)

    var description: String = describe(context)

    /**
     * Only RotateClear and RemoveLink depend on the element. Any other type is enabled when it has
     * no sub-actions, and a grouping action is enabled when at least one sub-action is; each
     * sub-action is judged by calling computeEnabled on it, not by reading its stored flag.
     */
    fun computeEnabled(): Boolean = when (type) {
        // Enabled while the rotation is not a whole number of turns: 450 leaves 90 and enables it,
        // while 720 leaves 0 and disables it.
        ElementActionType.RotateClear -> element.rotation % 360f != 0f
        ElementActionType.RemoveLink -> element.link != null
        else -> subActions.isEmpty() || subActions.any { it.computeEnabled() }
    }

    /**
     * Toggle types report the element's own flag. Grouping and other types are selected when any
     * sub-action computes as selected, so with no sub-actions they are never selected.
     */
    fun computeSelected(): Boolean {
        // Every text toggle reads these settings; when the element has none, all of them are
        // unselected.
        val text = element.textSettings
        return when (type) {
            ElementActionType.Bold -> text?.bold == true
            ElementActionType.Italic -> text?.italic == true
            ElementActionType.Underline -> text?.underline == true
            ElementActionType.UpperCase -> text?.uppercase == true
            // Each alignment type compares against a different value, so at most one of these
            // seven is selected at a time.
            ElementActionType.TextAlignmentLeft -> text?.alignment == TextSettings.Alignment.left
            ElementActionType.TextAlignmentCenter -> text?.alignment == TextSettings.Alignment.center
            ElementActionType.TextAlignmentRight -> text?.alignment == TextSettings.Alignment.right
            ElementActionType.JustifyLeft -> text?.alignment == TextSettings.Alignment.justifiedLeft
            ElementActionType.JustifyCenter -> text?.alignment == TextSettings.Alignment.justifiedCenter
            ElementActionType.JustifyRight -> text?.alignment == TextSettings.Alignment.justifiedRight
            ElementActionType.JustifyFull -> text?.alignment == TextSettings.Alignment.justifiedFull
            ElementActionType.FlipHorizontal -> element.flippedHorizontally
            ElementActionType.FlipVertical -> element.flippedVertically
            ElementActionType.LockImage -> element.imageLocked
            ElementActionType.Lock -> element.locked
            ElementActionType.RemoveBackground -> element.backgroundRemoved
            ElementActionType.Autoplay -> element.autoPlay
            ElementActionType.Mute -> element.mute
            ElementActionType.MoveToNext -> element.moveToNext
            ElementActionType.VideoControls -> element.videoControls
            ElementActionType.Fullscreen -> element.fullscreen
            ElementActionType.Loop -> element.loop
            ElementActionType.Cut -> element.cut
            ElementActionType.Reverse -> element.reverse
            ElementActionType.FitStretch -> element.fitStretch
            else -> subActions.any { it.computeSelected() }
        }
    }

    /** The short text under the icon; state-dependent actions show the element's current value. */
    fun computeLabel(context: Context?): String = when (type) {
        // Shows the font size rounded to a whole number, so 12.6 becomes "13"; with no size set,
        // the label falls back to the type's name.
        ElementActionType.FontSize -> element.textSettings?.fontSize?.let { Math.round(it).toString() } ?: describe(context)
        // Opacity is scaled by 100 and rounded: 0.456 gives 45.6, shown as "46%".
        ElementActionType.Opacity -> "${Math.round(element.opacity * 100f)}%"
        else -> describe(context)
    }

    /** The readable name of the action: its type name in words ("TextAlignmentLeft" -> "Text alignment left"). */
    fun describe(context: Context?): String =
        type.name.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ").lowercase().replaceFirstChar { it.uppercaseChar() }

    companion object {
        /**
         * Several types share one drawable; for example, deleting an element, a page or a part all
         * show the same delete icon. Any type not listed, such as Bold or Opacity, falls to the
         * format-paint icon.
         */
        fun iconFor(type: ElementActionType): Int = when (type) {
            ElementActionType.Layers, ElementActionType.ManageLayers, ElementActionType.LayerOrderAll -> R.drawable.editor_layers
            ElementActionType.Animate, ElementActionType.PageAnimation -> R.drawable.editor_animation
            ElementActionType.AiWriteText -> R.drawable.editor_ai_write
            ElementActionType.TextColor, ElementActionType.FillColor, ElementActionType.VectorFillColor,
            ElementActionType.StrokeColor, ElementActionType.HighlightColor -> R.drawable.editor_fill_color
            ElementActionType.Delete, ElementActionType.PageDelete, ElementActionType.PartDelete -> R.drawable.ic_delete_24dp
            ElementActionType.Duplicate, ElementActionType.PageDuplicate, ElementActionType.PartDuplicate -> R.drawable.ic_content_copy_24dp
            ElementActionType.Lock, ElementActionType.Unlock, ElementActionType.LockImage -> R.drawable.ic_lock_24dp
            ElementActionType.Fade -> R.drawable.ic_fade_24dp
            ElementActionType.DisplayTime, ElementActionType.Duration, ElementActionType.StartTime -> R.drawable.ic_access_time_24dp
            ElementActionType.Filters -> R.drawable.ic_filter_24dp
            ElementActionType.EditText, ElementActionType.ReplaceText -> R.drawable.ic_edit_24dp
            ElementActionType.TextFont, ElementActionType.FontSize -> R.drawable.editor_add_text
            ElementActionType.PageAdd, ElementActionType.PartAdd -> R.drawable.ic_add_24dp
            ElementActionType.ReplaceAudio -> R.drawable.ic_audiotrack_24dp
            ElementActionType.ReplaceVideo -> R.drawable.ic_video_library_24dp
            ElementActionType.ViewVideo, ElementActionType.Autoplay, ElementActionType.VideoControls -> R.drawable.ic_play_24dp
            ElementActionType.ReplaceImage, ElementActionType.SwapImage -> R.drawable.ic_photo_library_24dp
            ElementActionType.ReplaceElement -> R.drawable.editor_add_elements
            ElementActionType.AddLink, ElementActionType.RemoveLink -> R.drawable.ic_launch_24dp
            ElementActionType.RemoveBackground -> R.drawable.tools_remove_background
            ElementActionType.UseAsBackground -> R.drawable.ic_images_24dp
            ElementActionType.Crop, ElementActionType.ConvertToImageBox, ElementActionType.FitStretch,
            ElementActionType.Fullscreen, ElementActionType.PageResize -> R.drawable.ic_add_rect_outline_24dp
            ElementActionType.Group -> R.drawable.ic_group_add_24dp
            ElementActionType.RotateLeft -> R.drawable.ic_undo_24dp
            ElementActionType.RotateRight -> R.drawable.ic_redo_24dp
            ElementActionType.RotateAll, ElementActionType.RotateClear, ElementActionType.Reverse,
            ElementActionType.Loop -> R.drawable.ic_refresh_24dp
            ElementActionType.BringToFront -> R.drawable.ic_keyboard_arrow_up_24dp
            ElementActionType.SendToBack -> R.drawable.ic_keyboard_arrow_down_24dp
            ElementActionType.SendToTop -> R.drawable.ic_expand_less_24dp
            ElementActionType.SendToBottom -> R.drawable.ic_expand_more_24dp
            ElementActionType.TextAlignmentLeft, ElementActionType.JustifyLeft -> R.drawable.ic_keyboard_arrow_start_24dp
            ElementActionType.TextAlignmentRight, ElementActionType.JustifyRight -> R.drawable.ic_keyboard_arrow_end_24dp
            ElementActionType.MoveToNext -> R.drawable.ic_next_24dp
            ElementActionType.Cut, ElementActionType.Trim -> R.drawable.ic_call_split_24dp
            ElementActionType.Speed -> R.drawable.ic_trending_up_24dp
            ElementActionType.PageChangeTemplate -> R.drawable.ic_templates_24dp
            else -> R.drawable.ic_format_paint_24dp
        }
    }
}
