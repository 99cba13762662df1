/*
 * Renders the editor's bottom bar in Compose from the activity's bottom-bar state flow and turns
 * each tap into a call on the activity. A tap first toggles the selected action in
 * bottomBarActionFlow, then opens the matching picker or panel, and then logs the action's name.
 * Each item's reported bounds are stored in bottomBarActionRects and are shifted into screen
 * coordinates once the host view is laid out.
 */
package com.dorderio.app.activity.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorderio.app.Screen
import com.dorderio.app.ui.compose.DorderioTheme
import com.dorderio.app.ui.compose.editor.EditorBottomBar
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.core.util.capitalize
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toLowerCaseUS
import kotlinx.coroutines.flow.update
import com.dorderio.app.ui.compose.editor.EditorBottomBarState

class InitBarsContent(
    private val activity: EditorActivity,
    private val view: ComposeView
) {


    @Composable
    operator fun invoke() {
        // Collection follows the activity's lifecycle. Until a value arrives, the bar draws from a
        // default EditorBottomBarState.
        val bottomBarState = activity.editorBottomBarState.collectAsStateWithLifecycle(
            initialValue = EditorBottomBarState(),
            lifecycle = activity.lifecycle
        )

        DorderioTheme {
            EditorBottomBar(
                state = bottomBarState.value,
                onClick = { action ->
                    // Tapping the selected action again deselects it
                    activity.bottomBarActionFlow.update {
                        // With IMAGES selected, tapping IMAGES again stores null, while tapping
                        // TEXT stores TEXT.
                        if (it == action)
                            null
                        else
                            action
                    }

                    when (action) {
                        EditorBottomBarAction.ELEMENTS -> {
                            // A picker is opened unless it is already the current screen and the
                            // pull-out is shown, so a repeat tap on an open picker does nothing
                            // here.
                            if (activity.currentScreen?.screen !=
                                Screen.PULL_OUT_ELEMENT_PICKER || !activity.pullOutState.shown ) {
                                activity.showElementPicker(null, false)
                            }
                        }
                        EditorBottomBarAction.IMAGES ->
                            if (activity.currentScreen?.screen != Screen.PULL_OUT_PHOTO_PICKER || !activity.pullOutState.shown ) {
                                activity.showPhotoPicker(null, false, false, null)
                            }
                        EditorBottomBarAction.VIDEOS -> {
                            if (activity.currentScreen?.screen != Screen.PULL_OUT_VIDEO_PICKER || !activity.pullOutState.shown ) {
                                activity.showVideoPicker(null, null, false)
                            }
                        }
                        // pendingText is cleared only when the activity is a DesignEditorActivity,
                        // whether or not the text picker is then shown.
                        EditorBottomBarAction.TEXT -> {
                            (activity as? DesignEditorActivity)?.pendingText = null
                            if (activity.currentScreen?.screen != Screen.PULL_OUT_TEXT_PICKER || !activity.pullOutState.shown ) {
                                activity.showTextPicker(null, silentUpdate = false)
                            }
                        }
                        EditorBottomBarAction.PAGES -> {
                            activity.openPagesPanel()
                        }
                        EditorBottomBarAction.AUDIO -> {
                            activity.openPagesPanel()
                        }
                        EditorBottomBarAction.QR -> {
                            // The QR flow starts only when the activity is not busy, and it is run
                            // through doWhenRunning.
                            if (!activity.isBusy)
                                activity.doWhenRunning { EditorOnQr(activity) }
                        }
                        else -> {}
                    }

                    activity.logEvent(action.name.toLowerCaseUS().capitalize())
                }, onPositioned = { action, rect ->
                    activity.bottomBarActionRects[action] = rect
                    // Convert the bounds to screen coordinates once the view is laid out
                    view.onLaidOut {
                        val location = intArrayOf(0, 0)
                        // getLocationOnScreen writes the x and y screen position into location.
                        getLocationOnScreen(location)
                        // Offsetting changes the same Rect that is stored in bottomBarActionRects,
                        // so the map entry ends up in screen coordinates: a rect of (10, 20, 50,
                        // 60) with location (0, 100) becomes (10, 120, 50, 160).
                        rect.offset(location[0], location[1])
                    }
                }
            )
        }
    }
}
