/*
 * Draws the editor's action bar as a strip whose orientation follows isPortrait: a full-width row
 * of fixed height in portrait, or a full-height column of fixed width in landscape. EditorTopBar
 * sizes the Box and passes its scope to Content, which splits the actions into three overlapping
 * groups anchored at the start, the centre and the end of the bar. ContentGroup lays each group
 * out as a Row or Column, and Elements draws one icon per action. Each drawn icon reports its
 * root-relative bounds through onPositioned, forwards a click as the action type, and forwards a
 * long click as the whole action.
 */
package com.dorderio.app.ui.compose.editor

import com.dorderio.app.activity.main.ExportActionVisible
import android.graphics.Rect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import com.dorderio.app.ui.compose.components.CoreImage
import com.dorderio.app.ui.compose.components.ImageParams
import com.dorderio.app.ui.compose.utils.borderlessClickable
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getPrimaryForegroundColor
import com.dorderio.presentations.R
import kotlin.math.roundToInt
import com.dorderio.app.ui.compose.editor.EditorTopBarState

@Composable
fun EditorTopBar(
    state: EditorTopBarState,
    onLongClick: (EditorTopBarAction) -> Unit = { },
    onClick: (EditorTopBarActionType) -> Unit = { },
    onPositioned: (EditorTopBarActionType, Rect) -> Unit = { _, _ -> }
) {
    // Brings isPortrait and actions from the state into scope for the layout below.
    with(state) {
        val barSize = dimensionResource(id = R.dimen.editor_bar_size)

        // The bar's thickness is the same dimension in both orientations; only the axis it is
        // applied to changes.
        Box(
            if (isPortrait) {
                Modifier
                    .fillMaxWidth()
                    .height(barSize)
            } else {
                Modifier
                    .fillMaxHeight()
                    .width(barSize)
            }
        ) {
            // Content is not a BoxScope extension, so the Box's scope is passed explicitly; the
            // groups need it to call align.
            Content(this, isPortrait, actions, onLongClick, onClick, onPositioned)
        }
    }
}

@Composable
fun Content(
    boxScope: BoxScope,
    isPortrait: Boolean,
    actions: List<EditorTopBarAction>,
    onLongClick: (EditorTopBarAction) -> Unit,
    onClick: (EditorTopBarActionType) -> Unit,
    onPositioned: (EditorTopBarActionType, Rect) -> Unit
) {
    val leftMargin = dimensionResource(id = R.dimen.editor_margin_to_back_button)

    // All three groups are placed in the same Box and are separated only by their alignment. If
    // the groups grow wide enough, they can overlap.
    boxScope.apply {
        // Invisible multimedia actions are filtered out here, so they take no slot and the start
        // group shrinks.
        with(
            actions.filter { it.isVisible && it.type in EditorTopBarActionType.multimedia }
        ) {
            // In portrait the group is inset from the start edge by leftMargin; in landscape the
            // same margin moves to the top edge.
            ContentGroup(
                modifier = Modifier.wrapContentSize().align(
                    alignment = if (isPortrait) Alignment.CenterStart else Alignment.TopCenter
                ).padding(
                    start = if (isPortrait) leftMargin else 0.dp,
                    top = if (isPortrait) 0.dp else leftMargin
                ),
                isPortrait,
                this@with,
                onLongClick, onClick, onPositioned
            )
        }

        // This filter keeps hidden undo/redo actions, so Elements gives each one a Spacer. The
        // centred group therefore keeps its size when an action is hidden.
        with(
            actions.filter { it.type in EditorTopBarActionType.undoRedo }
        ) {
            ContentGroup(
                modifier = Modifier.wrapContentSize().align(Alignment.Center),
                isPortrait,
                this@with,
                onLongClick, onClick, onPositioned
            )
        }

        with(actions.filter(ExportActionVisible)) {
            // The end group is inset 4dp from the end edge in portrait and 4dp from the bottom
            // edge in landscape.
            ContentGroup(
                modifier = Modifier.wrapContentSize().align(
                    alignment = if (isPortrait) Alignment.CenterEnd else Alignment.BottomCenter
                ).padding(
                    end = if (isPortrait) 4.dp else 0.dp,
                    bottom = if (isPortrait) 0.dp else 4.dp,
                ),
                isPortrait,
                this@with,
                onLongClick, onClick, onPositioned
            )
        }
    }
}

@Composable
fun ContentGroup(
    modifier: Modifier,
    isPortrait: Boolean,
    elements: List<EditorTopBarAction>,
    onLongClick: (EditorTopBarAction) -> Unit,
    onClick: (EditorTopBarActionType) -> Unit,
    onPositioned: (EditorTopBarActionType, Rect) -> Unit
) {
    // The group runs along the bar's axis: a Row for a horizontal bar and a Column for a vertical
    // one.
    if (isPortrait) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Elements(isPortrait, elements, onLongClick, onClick, onPositioned)
        }
    } else {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Elements(isPortrait, elements, onLongClick, onClick, onPositioned)
        }
    }
}

@Composable
fun Elements(
    isPortrait: Boolean,
    elements: List<EditorTopBarAction>,
    onLongClick: (EditorTopBarAction) -> Unit,
    onClick: (EditorTopBarActionType) -> Unit,
    onPositioned: (EditorTopBarActionType, Rect) -> Unit
) {
    // The default tint is read once and shared by every icon that does not use the accent colour.
    val defaultColor = getPrimaryForegroundColor(LocalContext.current)

    with(elements) {
        // Each element takes a 44x48dp slot in portrait or a 48x48dp slot in landscape. The Spacer
        // for a hidden element uses the same size.
        forEach { element ->
            val modifier = Modifier.width(if (isPortrait) 44.dp else 48.dp).height(48.dp)

            if (element.isVisible) {
                CoreImage(
                    modifier = modifier
                        .onGloballyPositioned { coordinates ->
                            val offset = coordinates.positionInRoot()
                            // Pixel offsets are rounded to whole pixels for android.graphics.Rect.
                            // For example, an offset of (10.6, 3.2) with a size of 132x144px gives
                            // Rect(11, 3, 143, 147).
                            val (x, y) = offset.x.roundToInt() to offset.y.roundToInt()
                            val rectangle = Rect(x, y, x + coordinates.size.width, y + coordinates.size.height)
                            // This runs each time the icon is globally positioned, not just once.
                            // Callers may therefore receive the same action type many times with
                            // the same or an updated rectangle.
                            onPositioned(element.type, rectangle)
                        }
                        .borderlessClickable(
                            onLongClick = { onLongClick(element) },
                            onClick = { onClick(element.type) }
                        ),
                    iconId = element.iconResId,
                    params = ImageParams(
                        tint = if (element.type.alwaysAccentColor) {
                            // Action types flagged alwaysAccentColor are tinted with the accent or
                            // custom colour instead of the foreground colour.
                            getAccentOrCustomColor(LocalContext.current)
                        } else {
                            defaultColor
                        }
                    )
                )
            } else {
                // Hidden actions keep their slot so the layout doesn't shift
                Spacer(modifier = modifier)
            }
        }
    }
}
