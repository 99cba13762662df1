package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.ViewIds
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.applyImmersiveMode
import com.dorderio.app.utilities.getYouTubeVideoId
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.hideKeyboardDefault
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import helpers.putArgs
import org.json.JSONObject

abstract class EditorActivity : RecyclerActivity<ElementAction>() {
    var canEdit = false
    
    open fun refresh() {
        resetEditor()
    }
    
    lateinit var restrictions: JSONObject
    
    var secondaryToolsView: View? = null
    
    var selectedElements: List<EditorElement> = emptyList()
    
    var elements: List<EditorElement> = emptyList()
    
    var editorText: String? = null
    
    /** Set to ignore the next selection callback once. */
    var skipNextSelection = false
    
    val pullOutState = BottomSheetCallback()
    
    @SuppressLint("SetTextI18n")
    fun onSelected(elements: List<EditorElement>, doubleTap: Boolean) {
        // The flag is consumed by exactly one callback. That whole callback is dropped, including
        // the selection event posted at the end.
        if (skipNextSelection) {
            skipNextSelection = false
            return
        }
        
        var selection = elements
        
        if (selection.isNotEmpty()) {
            val element = selection.singleOrNull()
            // A sticker holding text is selected together with its inner text element
            val editingStickerText = element != null && element.type == ElementType.sticker &&
                !element.stickerTexts.isNullOrEmpty() && element.innerElementDict?.optString("type") == "text"
            
            if (editingStickerText) {
                // The inner dict's "index" picks which of the sticker's texts is being edited.
                // getInt throws if the key is absent.
                val stickerText = element!!.stickerTexts!![element.innerElementDict!!.getInt("index")]
                // The selection becomes [text, sticker]. While a sheet fragment is open, the text
                // is dropped, leaving only [sticker].
                selection = listOf(stickerText, element).drop(if (sheetFragment != null) 1 else 0).toMutableList()
            }
            
            this.elements = selection
            selectedElements = selection
            val firstElement = selection.first()
            
            // Actions are rebuilt only on a single tap, and only when there is no bottom bar or
            // text is being edited.
            if (!doubleTap && (!hasBottomBar() || isEditingText()))
                setItems(getApplicableActionsForElements(includeHidden = true))
            
            // A double tap on sticker text may carry two elements (text plus sticker), so the
            // limit rises from 1 to 2.
            if (doubleTap && selectedElements.size <= (if (editingStickerText) 2 else 1)) {
                if (firstElement.type.isText()) {
                    hideSecondaryToolsIfOpen()
                    Analytics.track("Tapped editor action", mapOf("action" to "EditText", "from_double_tap" to "true"))
                    editElement(firstElement, true)
                } else if (firstElement.type == ElementType.group) {
                    showLayers(false)
                } else if (firstElement.type == ElementType.video && firstElement.isYouTubeVideo) {
                    toggleToolMenu(true)
                    // The stored url is prefixed so that it parses as a youtu.be link when the id
                    // is extracted.
                    val youTubeId = "www.youtu.be/${firstElement.url}".getYouTubeVideoId()
                    if (youTubeId != null) {
                        lifecycleScope.launchOnMain {
                            val context = this@EditorActivity
                            val hasYouTubeApp = App.YOUTUBE.isInstalled(context)
                            // The vnd.youtube scheme opens the installed app. Otherwise the web
                            // watch page is used.
                            context.openUrl((if (hasYouTubeApp) "vnd.youtube:" else "https://www.youtube.com/watch?v=") + youTubeId)
                        }
                    }
                }
            } else {
                Analytics.track("Selected editor element", mapOf("type" to firstElement.type.name))
                val screen = currentFragment?.screen
                if (screen == Screen.PULL_OUT_ANIMATIONS) {
                    findViewById<TextView>(ViewIds.tvPickerTitle).setText(animationsTitleRes)
                } else if (screen != Screen.PULL_OUT_TEXT_EDITOR && screen != Screen.PULL_OUT_AI_TEXT
                    && screen != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT) {
                    if (isEditingText() && selectedElements.any { !it.isEditableInPrintFlow })
                        toggleToolMenu(false)
                    else
                        toggleToolMenu(true)
                } else {
                    toggleToolMenu(false)
                }
            }
        } else if (currentFragment?.screen == Screen.PULL_OUT_ANIMATIONS) {
            selectedElements = emptyList()
            findViewById<TextView>(ViewIds.tvPickerTitle).setText(R.string.page_animations)
        } else if (!hasBottomBar() || isEditingText()) {
            if (currentFragment?.screen != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT)
                resetEditor()
        }
        
        // This posts even for an empty selection. A fresh mutable copy is sent rather than the
        // field itself.
        Event("cmdEditorElementsSelected", selectedElements.toMutableList()).post(0L)
    }
    
    final override fun createViewHolder(ui: View): BaseItemViewHolder = ElementViewHolder(ui)
    
    fun openPullOutPicker(softInputMode: Int, screen: ScreenFragment) {
        var zoomInsets: Int? = null
        if (screen.screen == Screen.PULL_OUT_AI_TEXT) {
            zoomInsets = R.drawable.ai_stars
        }
        
        if (zoomInsets != null) {
            findViewById<ImageView>(ViewIds.ivPickerIcon).setImageResource(zoomInsets)
        }
        
        findViewById<ImageView>(ViewIds.ivPickerIcon).visibility = if ((zoomInsets != null)) View.VISIBLE else View.GONE
        
        if (secondaryToolsView != null) {
            reloadEditor()
        }
        
        lockPullOutPicker(false)
        
        Event("cmdToggleNestedScrollingLock", value = false).post(0L)
        
        window.setSoftInputMode(softInputMode)
        
        // Only the text editor and AI text pickers keep a distance from the keyboard, of 96dp and
        // 200dp respectively. Every other picker clears it to null.
        pullOutState.offsetFromKeyboard = when (screen.screen) {
            Screen.PULL_OUT_TEXT_EDITOR -> dpToPx(96).toInt()
            Screen.PULL_OUT_AI_TEXT -> dpToPx(200).toInt()
            else -> null
        }
        
        logDebug("Adding fragment to pullOutPicker: ${screen.screenName}")
        
        // Restrictions are passed as a JSON string, so restrictions must be initialised before any
        // picker opens.
        screen.ensureArguments().putString("argRestrictions", restrictions.toString())
        
        super.showScreen(Transition.OPEN, false, screen, false, R.id.rlPullOutContainer, true)
        
        applyImmersiveMode()
        
        // The height is forced only when an offset from the keyboard was set above.
        if (pullOutState.hasOffsetFromKeyboard())
            togglePullOutPicker(true, forceHeight = true)
    }
    
    fun logEditorButton(button: String) {
        Analytics.track("Editor button clicked", mapOf("button" to button))
    }
    
    fun logEditorAction(action: String) {
        Analytics.track("Editor action clicked", mapOf("action" to action))
    }
    
    fun showError(filter: String?, message: Throwable?) {
        logEvent(filter, message?.stackTraceString(), null)
    }
    
    /**
     * The view's tag holds its layout id. Requesting the current layout with keepSame returns it.
     * Without keepSame, the same layout returns null. A different layout with keepSame hides the
     * open tools and returns null. Otherwise the old view is replaced.
     */
    fun showSecondaryTools(layoutResId: Int, keepSame: Boolean): View? {
        dismissPopupsExcept(null)
        
        val previous = secondaryToolsView
        if (previous != null) {
            if (keepSame && previous.tag == layoutResId)
                return previous
            if (previous.tag == layoutResId)
                return null
            if (keepSame) {
                hideSecondaryToolsIfOpen()
                return null
            }
            secondaryToolsView = null
            val parent = previous.parent as ViewGroup
            parent.removeView(previous)
        }
        
        // Inflating against the editor view without attaching gives RelativeLayout params, which
        // updateSecondaryToolsLayout requires.
        val layout = layoutInflater.inflate(layoutResId, findViewById<RelativeLayout>(ViewIds.rlEditorView), false)
        
        secondaryToolsView = layout.apply {
            tag = layoutResId
        }
        
        updateSecondaryToolsLayout()
        
        hidePullOutPicker()
        
        // Alpha is zeroed before attaching so the fade-in starts from invisible.
        secondaryToolsView!!.alpha = 0f
        findViewById<RelativeLayout>(ViewIds.rlEditorView).addView(secondaryToolsView)
        
        secondaryToolsView!!.fadeIn()
        
        // The rules are applied again once the view has real dimensions.
        secondaryToolsView!!.onLaidOut {
            updateSecondaryToolsLayout()
        }
        
        return secondaryToolsView!!
    }
    
    var isClosingPicker = false
    
    /**
     * Returns false and changes nothing when no sheet fragment is open. isClosingPicker is true
     * only for the duration of the close.
     */
    fun closePullOutPicker(isAnimating: Boolean = false, animateToolMenu: Boolean = pullOutState.visible && pullOutState.fullscreen): Boolean {
        sheetFragment?.also {
            isClosingPicker = true
            
            removeFragment(it)
            hideKeyboardDefault()
            findViewById<FragmentContainerView>(ViewIds.layersContainer).visibility = View.GONE
        } ?: return false
        
        with(pullOutState) {
            if (visible)
                // The picker is toggled again with its current height and fullscreen state.
                togglePullOutPicker(true, height, true, fullscreen, forceHeight)
        }
        
        if (!isAnimating)
            hideSecondaryToolsIfOpen()
        
        dismissPopupsExcept(null)
        
        // This restores the full selection, including the sticker text dropped while the sheet was
        // open.
        if (selectedElements.isNotEmpty() || elements.isNotEmpty()) {
            selectedElements = elements
            
            selectedElements.forEach {
                it.updateApplicableActions(this)
            }
            
            setItems(getApplicableActionsForElements())
        }
        
        setToolbarVisible(animateToolMenu)
        
        EditorElement.deleteEditorThumbsCache()
        
        isClosingPicker = false
        
        if (!canEdit)
            showcasePagesAndExport()
        
        return true
    }
    
    final override fun isLiftOnScroll(): Boolean = true
    
    fun updateSecondaryToolsLayout() {
        // Does nothing when there is no tools view or its params are not RelativeLayout params.
        val params = secondaryToolsView?.layoutParams as? RelativeLayout.LayoutParams ?: return
        
        // In landscape the tools sit at the bottom beside the action bar. In portrait they sit
        // above it.
        if (isLandscape()) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.removeRule(RelativeLayout.ABOVE)
            params.addRule(RelativeLayout.START_OF, R.id.rlElementActionsBar)
        } else {
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(RelativeLayout.ABOVE, R.id.rlElementActionsBar)
            params.addRule(RelativeLayout.START_OF, R.id.llEditorRightBar)
        }
    }
    
    open fun showPhotoPicker(imageElement: String?, background: Boolean, silentUpdate: Boolean, externalReferenceId: String?) {
        editorText = imageElement
        
        Screen.PULL_OUT_PHOTO_PICKER.create().apply {
            putArgs(
                "argMediaPickingFlow" to (if (background) MediaPickingFlow.EDITOR_BACKGROUND else MediaPickingFlow.EDITOR_IMAGE).name,
                "argDisableBackgroundPicker" to (!isSharing() || !background && imageElement != null),
                "argExternalReferenceId" to externalReferenceId
            )
            
            // A silent update only posts the arguments to an already open picker and shows nothing
            // new.
            if (silentUpdate) {
                ensureArguments().putString("argRestrictions", restrictions.toString())
                
                Event("cmdSilentUpdate", arguments).post(0L)
            } else {
                loadAndShowInPulloutPicker(this, imageElement == null && !background)
            }
        }
    }
    
    fun loadAndShowInPulloutPicker(screen: ScreenFragment, show: Boolean = false, showStyle: Int? = null) {
        doWhenRunning {
            if (show)
                hideSecondaryToolsIfOpen()
            
            openPullOutPicker(showStyle ?: WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, screen)
        }
    }
    
    fun showElementPicker(toolItem: EditorElement?, silentUpdate: Boolean) {
        editorText = toolItem?.id
        
        Screen.PULL_OUT_ELEMENT_PICKER.create().apply {
            if (toolItem != null)
                // The type travels as its enum ordinal, so reordering ElementType changes what the
                // receiver decodes.
                ensureArguments().putInt("argElementType", toolItem.type.ordinal)
            
            if (silentUpdate) {
                ensureArguments().putString("argRestrictions", restrictions.toString())
                
                Event("cmdSilentUpdate", arguments).post(0L)
            } else {
                loadAndShowInPulloutPicker(this, toolItem == null)
            }
        }
    }
}
