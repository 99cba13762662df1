/*
 * Renders the editor's top bar in Compose from state collected off the activity, and sends every
 * user action back to the activity. A long press shows a toast with the action's label. A tap runs
 * the matching activity method and then logs the button name. When an action is laid out, its rect
 * is stored in the activity's topBarActionBounds map and is later shifted into screen coordinates.
 */
package com.dorderio.app.activity.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorderio.app.ui.compose.DorderioTheme
import com.dorderio.app.ui.compose.editor.EditorTopBar
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.core.base.dpToPx
import com.dorderio.core.util.capitalize
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.showViewToast
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.app.ui.compose.editor.EditorTopBarState

class EditorInitBarsContent(
    private val activity: EditorActivity,
    private val composeView: ComposeView,
) {

    @Composable
    operator fun invoke() {
        // The state starts from a default EditorTopBarState() until the flow emits. Collection
        // follows the activity lifecycle, so updates stop while the activity is not active.
        val state by activity.editorTopBarState.collectAsStateWithLifecycle(EditorTopBarState(), activity.lifecycle)
        DorderioTheme {
            EditorTopBar(
                state,
                onLongClick = { action ->
                    composeView.showViewToast(action.label)
                },
                onClick = { type ->
                    when (type) {
                        EditorTopBarActionType.PRINT -> activity.print()
                        // If the activity is not a DesignEditorActivity, the safe call gives null,
                        // so the elvis falls back to a plain save().
                        EditorTopBarActionType.DOWNLOAD -> (activity as? DesignEditorActivity)?.performSaveAction(DesignEditorActivity.ActionOnSave.DOWNLOAD, false) ?: activity.save()
                        EditorTopBarActionType.SHARE -> activity.done()
                        EditorTopBarActionType.DONE -> activity.done()
                        EditorTopBarActionType.UNDO -> activity.undo()
                        EditorTopBarActionType.REDO -> activity.redo()
                        EditorTopBarActionType.SAVE -> activity.save()
                        EditorTopBarActionType.MORE -> activity.showMore()
                        EditorTopBarActionType.LAYERS -> {
                            // With the pull-out collapsed, the overlay is shown at once. Otherwise
                            // the visible app bar height (height plus verticalOffset) must be
                            // under 16dp. For example, a height of 168px and an offset of -150
                            // leave 18px, which is below 48px at density 3.
                            if (!activity.pullOutState.expanded)
                                activity.setOverlayVisible(true)
                            else {
                                // Only hide the overlay once the app bar is almost fully scrolled away
                                if ((activity.appBarLayout?.height ?: 0) + activity.verticalOffset < dpToPx(16).toInt())
                                    activity.setOverlayVisible(true)
                            }

                            // This check runs after either branch, so bars that checkBars()
                            // rejects are hidden on every LAYERS tap.
                            if (!activity.checkBars())
                                activity.hideBars(false)
                        }
                        EditorTopBarActionType.ANIMATION -> {
                            activity.showAnimations()
                        }

                        else -> {
                        }
                    }
                    activity.logEditorButton(type.name.toLowerCaseUS().capitalize())
                },
                onPositioned = { type, rect ->
                    activity.topBarActionBounds[type] = rect

                    composeView.onLaidOut {
                        // The rect is stored before layout completes. Once the ComposeView is laid
                        // out, its on-screen origin is added to that same rect, so the map entry
                        // ends up in screen coordinates.
                        val location = IntArray(2)
                        getLocationOnScreen(location)
                        rect.offset(location[0], location[1])
                    }
                }
            )
        }
    }
}
