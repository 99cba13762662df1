/*
 * Draws the editor's action bar as a horizontal strip in portrait or a vertical strip otherwise,
 * with one clickable cell per action that the permissions map enables. EditorBottomBar reads
 * visibility, orientation, selection, permissions and page count from EditorBottomBarState. It
 * picks a Row or a Column sized by editor_bar_size and hands the per-cell drawing to Content.
 * Clicks and each cell's on-screen bounds go back to the caller through onClick and onPositioned.
 * Nothing here holds state of its own.
 */
package com.dorderio.app.ui.compose.editor

import android.graphics.Rect
import android.widget.ImageView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import com.dorderio.app.ui.compose.components.CoreImage
import com.dorderio.app.ui.compose.components.CoreText
import com.dorderio.app.ui.compose.components.ImageParams
import com.dorderio.app.ui.compose.components.TextParams
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getPrimaryForegroundColor
import com.dorderio.presentations.R
import androidx.appcompat.R.style.TextAppearance_AppCompat_Caption
import kotlin.math.roundToInt
import com.dorderio.app.ui.compose.editor.EditorBottomBarState

/**
 * Emits cells straight into the caller's Row or Column scope, so the weight inside modifier comes
 * from that scope. The same modifier is applied to every cell.
 */
@Composable
fun Content(
    modifier: Modifier,
    isPortrait: Boolean,
    selected: EditorBottomBarAction?,
    permissions: Map<EditorBottomBarAction, Boolean>,
    pagesAmount: Int = 0,
    onClick: (EditorBottomBarAction) -> Unit,
    onPositioned: (EditorBottomBarAction, Rect) -> Unit
) {
    // An action whose map entry is missing or false gets no cell. Cells follow the enum's
    // declaration order.
    EditorBottomBarAction.values().filter { permissions[it] == true }.map { action ->
        val isSelected = selected == action
        // The context is needed for the color lookups and to measure the title's length below.
        val context = LocalContext.current

        // The cell's root-space bounds are reported each time layout places it, so onPositioned
        // can fire many times for one action.
        Box(
            modifier.onGloballyPositioned { coordinates ->
                val topLeft = coordinates.positionInRoot()
                // The float position is rounded for android.graphics.Rect. For example, x = 10.6
                // with width 100 gives left 11 and right 111.
                val left = topLeft.x.roundToInt()
                val top = topLeft.y.roundToInt()

                onPositioned(action, Rect(left, top, left + coordinates.size.width, top + coordinates.size.height))
            }.clickable { onClick(action) },
            contentAlignment = if (isPortrait) Alignment.BottomCenter else Alignment.Center
        ) {
            // The icon, badge and caption all share this color: the accent color when this cell is
            // selected, the foreground color otherwise.
            val color = if (isSelected) getAccentOrCustomColor(context) else getPrimaryForegroundColor(context)
            // The value is null for every action except PAGES. Since pagesAmount defaults to 0,
            // the PAGES badge shows "0" unless a count is passed.
            val badge = pagesAmount.takeIf { action == EditorBottomBarAction.PAGES }

            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = if (isPortrait) Alignment.TopCenter else Alignment.Center
            ) {
                // The PAGES icon moves down 2dp by adding to the top padding and taking the same
                // amount from the bottom. Vertical padding therefore stays 24dp in both
                // orientations: 10+14 in portrait and 6+18 in landscape. That leaves a 24dp icon
                // area inside the 48dp height, and FIT_END pins the image to its end.
                CoreImage(
                    modifier = Modifier
                        .height(48.dp)
                        .padding(
                            start = 12.dp,
                            top = (if (isPortrait) 8 else 4).dp + (if (action == EditorBottomBarAction.PAGES) 2 else 0).dp,
                            end = 12.dp,
                            bottom = (if (isPortrait) 16 else 20).dp - (if (action == EditorBottomBarAction.PAGES) 2 else 0).dp
                        ),
                    iconId = action.iconId,
                    params = ImageParams(
                        tint = color,
                        scaleType = ImageView.ScaleType.FIT_END
                    )
                )

                if (badge != null) {
                    // requiredWidth keeps the badge 14dp wide whatever the parent allows.
                    // absoluteOffset shifts it 2dp right regardless of layout direction. The text
                    // shrinks between 4sp and 12sp to fit on one line.
                    CoreText(
                        modifier = Modifier
                            .requiredWidth(14.dp)
                            .height(48.dp)
                            .absoluteOffset(x = 2.dp)
                            .padding(bottom = (if (isPortrait) 9 else 16).dp),
                        text = badge.toString(),
                        params = TextParams(
                            appearanceRes = TextAppearance_AppCompat_Caption,
                            textColor = color,
                            maxLines = 1,
                            minTextSizeSp = 4,
                            maxTextSizeSp = 12
                        )
                    )
                }
            }

            // A title shorter than 11 characters gets one line and a longer one gets two; a
            // 10-character title stays on one line. In landscape the caption is offset 20dp down,
            // below the centered icon.
            CoreText(
                modifier = Modifier
                    .padding(
                        start = if (isPortrait) 0.dp else 1.dp,
                        end = (if (isPortrait) 0 else 1).dp,
                        bottom = if (isPortrait) 4.dp else 0.dp
                    )
                    .absoluteOffset(y = (if (isPortrait) 0 else 20).dp),
                textId = action.titleId,
                params = TextParams(
                    appearanceRes = TextAppearance_AppCompat_Caption,
                    textColor = color,
                    maxLines = if (context.getString(action.titleId).length < 11) 1 else 2,
                    minTextSizeSp = 8,
                    maxTextSizeSp = 12
                )
            )
        }
    }
}

@Composable
fun EditorBottomBar(
    state: EditorBottomBarState,
    onClick: (EditorBottomBarAction) -> Unit = {},
    onPositioned: (EditorBottomBarAction, Rect) -> Unit = { _, _ -> }
) {
    // A hidden bar emits no cells, so neither callback fires.
    if (state.visible) {
        // This value sets the bar's height in portrait and its width otherwise.
        val barSize = dimensionResource(R.dimen.editor_bar_size)

        if (state.portrait) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(barSize),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every permitted action gets weight 1f, so the cells split the row's width
                // equally.
                Content(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    isPortrait = true,
                    selected = state.selected,
                    permissions = state.permissions,
                    pagesAmount = state.pagesAmount,
                    onClick = onClick,
                    onPositioned = onPositioned
                )
            }
        } else {
            // Each cell again gets weight 1f, so the cells split the column's height equally.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(barSize),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Content(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    isPortrait = false,
                    selected = state.selected,
                    permissions = state.permissions,
                    pagesAmount = state.pagesAmount,
                    onClick = onClick,
                    onPositioned = onPositioned
                )
            }
        }
    }
}
