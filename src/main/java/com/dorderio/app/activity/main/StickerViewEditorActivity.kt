/*
 * Runs a sticker-based editor on top of EditorActivity. In onCreate it puts the subclass layout
 * into the app bar's first group, makes itself the StickerView listener, and then calls
 * prepareEditor and loadEditorContent. Added, moved, deleted and edited stickers become
 * StickerActionRecord entries on undoStack. undo and redo move those entries between the two
 * stacks and replay them, and undoRedoInProgress blocks a second replay while an async restore
 * runs. Picker and licence events go through addOrReplaceDrawableSticker or the SVG helpers. Those
 * key each load in pendingDownloads, which holds the loading state and the licensed flag until the
 * last load settles.
 */
package com.dorderio.app.activity.main

import android.content.ComponentCallbacks2
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontSettings
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.StandardText
import com.dorderio.app.model.StickerElements
import com.dorderio.app.model.TextSettings
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.utilities.Fonts as FontCatalog
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.parseFloatOrNull
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.core.base.displayMetrics
import com.dorderio.core.base.pauseUi
import com.dorderio.core.base.resString
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.WeakHolder
import com.dorderio.core.util.inflate
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.launchWeak
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logError
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.parseJson
import com.dorderio.core.util.prepareWindow
import com.dorderio.core.util.readAsString
import com.dorderio.core.util.reportException
import com.dorderio.core.util.checkBoxDialog
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.dorderio.core.util.ViewHelpers
import com.dorderio.core.base.isTablet
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Stack
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Subclasses supply the layout and the page handling through the abstract members. The sticker
 * callbacks, the undo history and media placement are implemented here, and most of those
 * overrides are final.
 */
abstract class StickerViewEditorActivity(vararg topBarTypes: EditorTopBarActionType) : EditorActivity(*topBarTypes), StickerView.OnStickerOperationListener, StickerElements.StickerHost {
  /**
   * Fixed to true for every subclass, because the whole class works through a StickerView.
   */
  final override val isStickerSupported: Boolean = true
  /**
   * onCreate inflates this layout into the first child of contentContainer after removing that
   * group's views. The layout must contain R.id.stickerView.
   */
  abstract val editorLayoutRes: Int

  /** Sets the editor up once its layout is in place (onCreate). */
  abstract fun prepareEditor()

  /** Loads what the editor shows into the prepared editor (onCreate, after [prepareEditor]). */
  abstract fun loadEditorContent()

  /** Lets go of what [prepareEditor] set up (onDestroy). */
  abstract fun releaseEditor()

  /** The number of pages the editor holds (the bottom bar's Pages count). */
  abstract val pageCount: Int

  /** The scale the editor shows its content at. */
  abstract val scale: Float

  /**
   * Places [loadedElement] (made from [item]) on the page at [position] ([nextPosition] for the one
   * after it), into an existing element when [intoExistingElement]; [reloadCell] redraws the action
   * cell. Returns whether it was placed.
   */
  abstract fun addElementToPage(item: EditorElement, nextPosition: Int, loadedElement: EditorElement, position: Int, intoExistingElement: Boolean, elements: List<EditorElement>, reloadCell: () -> Unit): Boolean

  /**
   * Keeps the ids already resolved by findCachedViewById. Only found views are stored, so an id
   * that resolves to null is searched again on every call.
   */
  private val viewCache = LinkedHashMap<Int, View>()

  /**
   * Looks the id up with findViewById the first time, then answers from viewCache. stickerView and
   * the layers container in onCreate both go through here.
   */
  override fun findCachedViewById(id: Int): View? {
    var view = viewCache[id]
    if (view == null) {
      view = findViewById<View>(id)
      if (view != null) viewCache[id] = view
    }
    return view
  }

  /**
   * Non-null cast: if the layout has no R.id.stickerView, every access throws. Accesses that must
   * tolerate a missing view (onTextSizeScaleChanged, onElementChanged) look it up with a nullable
   * cast instead.
   */
  val stickerView: StickerView
    get() = findCachedViewById(com.dorderio.app.R.id.stickerView) as StickerView

  /** The id of the selected sticker, which picked media replaces; null when none is selected. */
  val selectedStickerId: String?
    get() = stickerView.currentSticker?.id

  /**
   * Text size multiplier. onTextSizeScaleChanged sets it from a percentage, so 150 becomes 1.5. It
   * enters every text size conversion through getStickerScale.
   */
  var textScale = 1f

  /**
   * Holds one entry per sticker load that has not settled, keyed as in
   * addOrReplaceDrawableSticker. The IO coroutine in addOrReplaceExternalSvgSticker reads it to
   * check that its load is still the current one.
   */
  val pendingDownloads = ConcurrentHashMap<String, Media>()

  /**
   * Settles one load. It removes the key, then redraws the sticker view from a weakly held
   * coroutine, so a destroyed activity is skipped.
   */
  fun completeStickerDownload(downloadId: String) {
    pendingDownloads -= downloadId
    launchWeak(lifecycleScope) { holder ->
      holder.ref.get()?.stickerView?.invalidate()
    }

    // The map is already empty at this point, so the overridden setLoading passes false on to
    // super. If the canvas has no paid media left, licensed is also reset.
    if (pendingDownloads.isEmpty()) {
      setLoading(false)

      if (licensed && shoppingCart.isEmpty())
        licensed = false
    }
  }

  /** Tablets get the editor's tablet pages. */
  val isTab: Boolean get() = isTablet

  /** The app bar, whose first child (the page area's group, above the pull-out) takes the editor layout. */
  val contentContainer: ViewGroup? get() = appBarLayout

  /**
   * Path prefix chosen by device class: "/tab/" on tablets, "/mobile/" elsewhere.
   */
  val editorUrlPrefix: String get() = if (isTab) "/tab/" else "/mobile/"

  /**
   * Shared with StickerElements.updateElement by toEditorElement. onStickerDeleted removes the
   * entries whose id matches a deleted sticker.
   */
  val selectableElementsCache = ArrayList<EditorElement>()

  fun toEditorElement(sticker: Sticker): EditorElement = StickerElements.updateElement(sticker, this, selectableElementsCache)

  /**
   * Takes the parent's actions and removes some. Layers and Group are always removed.
   * LayerOrderAll is removed when the selection covers every sticker. RemoveBackground is removed
   * when licensed, when any selected element is still loading, or when any selected mediaId is in
   * shoppingCart. For example, when unlicensed, with nothing pending and a selection whose media
   * is not in the cart, RemoveBackground stays.
   */
  final override fun getApplicableActionsForElements(editorElements: List<EditorElement>, menu: Boolean): MutableList<ElementAction> {
    return super.getApplicableActionsForElements(editorElements, menu).toMutableList().also { list ->
      // Action types that are not offered for the current selection
      val types = mutableListOf(ElementActionType.Layers, ElementActionType.Group)

      // Compares counts only: with 3 stickers, a selection of 3 elements counts as all of them.
      if (stickerView.stickerCount == editorElements.size) {
        types += ElementActionType.LayerOrderAll
      }

      // Checks pending loads by element id and the paid cart by mediaId. A hit in either removes
      // RemoveBackground.
      if (!licensed) {
        if (editorElements.map { it.id }.intersect(pendingDownloads.keys).isEmpty()) {
          if (editorElements.mapNotNull { it.mediaId }.intersect(shoppingCart.mapNotNull { it.mediaId }.toSet()).isNotEmpty())
            types += ElementActionType.RemoveBackground
        } else {
          types += ElementActionType.RemoveBackground
        }
      } else {
        types += ElementActionType.RemoveBackground
      }

      // Every action matched by the filter built from the collected types is dropped from the
      // parent's list.
      list.removeAll(RemoveActionTypeFilter(types))
    }
  }

  /**
   * The paid media on the canvas still to be licensed ([ShoppingCartPaidMediaFilter]). Entries are deduplicated by
   * mediaId, so the same paid image placed twice counts once.
   */
  val shoppingCart: List<Media>
    get() = stickerView.stickers.mapNotNull(ShoppingCartStickerMedia).filter(ShoppingCartPaidMediaFilter).distinctBy(ShoppingCartMediaId)

  /**
   * The font size conversion factor: textScale times the view height over 1080. With a 2160 px
   * tall view and textScale 1.5, the result is 1.5 × 2160 / 1080 = 3.0. Before layout the height
   * is 0, and so is the result.
   */
  fun getStickerScale() = textScale * stickerView.height / 1080f

  /**
   * One undoable change. A null oldElement means an add, and a null newElement means a delete. A
   * shared id with different indices means a move. Anything else is a replace, including edits
   * recorded at a single index. init rejects the case where both are null.
   */
  class StickerActionRecord(
    var oldElement: EditorElement?,
    var newElement: EditorElement?,
    val oldIndex: Int,
    val newIndex: Int
  ) : StickerAction {
    init {
      if (oldElement == null && newElement == null)
        throw IllegalArgumentException("old and new must not both be null")
    }

    /**
     * Reverses the record. An add is undone by removing the new sticker. A delete is undone by
     * rebuilding oldElement and inserting it at oldIndex. A move puts the sticker back at
     * oldIndex. Any other record rebuilds oldElement and swaps it in for the new sticker. The
     * rebuilds are asynchronous, and undoRedoInProgress stays true until their callback runs.
     */
    override fun undo(activity: StickerViewEditorActivity) {
      val oldId = oldElement?.id
      val newId = newElement?.id

      // Finds the live sticker by id rather than keeping a reference, because replays create new
      // sticker objects with the same ids.
      val newSticker = newId?.let { id -> activity.stickerView.stickers.firstOrNull { it.id == id } }

      when {
        oldId == null && newId == null -> throw IllegalStateException()

        newId != null && oldId == null -> activity.stickerView.removeSticker(newSticker, true, false, true)

        oldId != null && newId == null -> activity.launchWeak(activity.lifecycleScope) { holder ->
          holder.ref.get()?.undoRedoInProgress = true
          val host = holder.ref.get() ?: return@launchWeak
          // restoreSticker hands the rebuilt sticker to the callback later. The callback checks
          // the weak reference again because the activity may be gone by then.
          StickerElements.restoreSticker(host, oldElement!!) { sticker ->
            holder.ref.get()?.let {
              it.stickerView.addSticker(sticker, oldIndex)
              it.undoRedoInProgress = false
            }
          }
        }

        else -> {
          // A move is reversed by looking up the sticker's current index, since other changes may
          // have shifted it, and moving it to oldIndex. The index is -1 if the sticker is not
          // found.
          if (oldId == newId && oldIndex != newIndex) {
            val view = activity.stickerView
            view.moveSticker(if (newSticker != null) view.stickerItems.indexOf(newSticker) else -1, oldIndex, false, true)
            return
          }

          activity.launchWeak(activity.lifecycleScope) { holder ->
            holder.ref.get()?.undoRedoInProgress = true
            val host = holder.ref.get() ?: return@launchWeak
            StickerElements.restoreSticker(host, oldElement!!) { sticker ->
              holder.ref.get()?.let {
                it.stickerView.replaceSticker(newSticker, sticker, false)
                it.undoRedoInProgress = false
              }
            }
          }
        }
      }
    }

    /**
     * Mirrors undo with the roles swapped. It removes the old sticker, or rebuilds newElement at
     * newIndex, or moves the sticker to newIndex, or swaps the rebuilt new element in for the old
     * sticker.
     */
    override fun redo(activity: StickerViewEditorActivity) {
      val oldId = oldElement?.id
      val newId = newElement?.id

      val oldSticker = oldId?.let { id -> activity.stickerView.stickers.firstOrNull { it.id == id } }

      when {
        oldId == null && newId == null -> throw IllegalStateException()

        oldId != null && newId == null -> activity.stickerView.removeSticker(oldSticker, true, false, false)

        // Reached only when newId is set, because the first branch has already handled the case
        // where both ids are null.
        oldId == null -> activity.launchWeak(activity.lifecycleScope) { holder ->
          holder.ref.get()?.undoRedoInProgress = true
          val host = holder.ref.get() ?: return@launchWeak
          StickerElements.restoreSticker(host, newElement!!) { sticker ->
            holder.ref.get()?.let {
              it.stickerView.addSticker(sticker, newIndex)
              it.undoRedoInProgress = false
            }
          }
        }

        else -> {
          if (oldId == newId && oldIndex != newIndex) {
            val view = activity.stickerView
            view.moveSticker(if (oldSticker != null) view.stickerItems.indexOf(oldSticker) else -1, newIndex, false, false)
            return
          }

          activity.launchWeak(activity.lifecycleScope) { holder ->
            holder.ref.get()?.undoRedoInProgress = true
            val host = holder.ref.get() ?: return@launchWeak
            StickerElements.restoreSticker(host, newElement!!) { sticker ->
              holder.ref.get()?.let {
                it.stickerView.replaceSticker(oldSticker, sticker, false)
                it.undoRedoInProgress = false
              }
            }
          }
        }
      }
    }
  }

  /**
   * The activity is passed in on every call, so records never hold it between replays.
   */
  interface StickerAction {
    fun undo(activity: StickerViewEditorActivity)
    fun redo(activity: StickerViewEditorActivity)
  }

  /**
   * Newest record on top. onTrimMemory removes records from the bottom, so the oldest go first.
   */
  val undoStack = Stack<StickerAction>()
  /**
   * Filled by undo. clearRedoStack empties it on copy-flagged callbacks and on every
   * recordStickerEdit.
   */
  val redoStack = Stack<StickerAction>()

  /**
   * Ignored while an async replay is running. Otherwise it moves the top record to the redo stack,
   * enables UNDO only if records remain, enables REDO, pauses the UI for 300 ms, and clears the
   * sticker selection before the record replays.
   */
  final override fun undo() {
    if (undoRedoInProgress)
      return

    if (undoStack.isNotEmpty()) {
      val action = undoStack.pop()
      redoStack.push(action)
      selectionFlow.update {
        it.map {
          when (it.type) {
            EditorTopBarActionType.UNDO -> it.copy(enabled = undoStack.isNotEmpty())
            EditorTopBarActionType.REDO -> it.copy(enabled = true)
            else -> it
          }
        }
      }
      pauseUi(300L)
      clearStickerSelection()
      action.undo(this)
    }
  }

  /**
   * Redraws only when a sticker was actually selected.
   */
  final override fun clearStickerSelection() {
    if (stickerView.currentSticker != null) {
      stickerView.currentSticker = null
      stickerView.invalidate()
    }
  }

  /** Drops the selection: the selected sticker and elements, and their actions. */
  final override fun clearSelection() {
    clearSelection(true)
  }

  /**
   * Drops the selected sticker and elements; returns whether anything was selected. With
   * [updateActions] the action row empties and hides too.
   */
  fun clearSelection(updateActions: Boolean): Boolean {
    // Read before anything is cleared, because the result tells handleBackPress whether the press
    // was used up.
    val hadSelection = stickerView.currentSticker != null || selectedElements.isNotEmpty()
    clearStickerSelection()
    selectedElements = listOf()
    selectedElement = null
    if (updateActions) {
      setItems(createActions(selected = false))
      toggleActions(false)
    }
    return hadSelection
  }

  /**
   * Snapshot of the selected sticker, taken on selection, crop, element change and every recorded
   * edit. recordStickerEdit uses it as the before side of a record and then advances it, so
   * consecutive edits chain from one to the next.
   */
  var stickerElement: EditorElement? = null

  fun Sticker.setStickerElement() {
    stickerElement = StickerElements.toElement(this, this@StickerViewEditorActivity, true)
  }

  /**
   * Set when a replay starts an async restore and cleared in the restore callback. undo and redo
   * return at once while it is true.
   */
  var undoRedoInProgress = false

  /**
   * Takes the snapshot that later edits are recorded against.
   */
  final override fun onStickerSelected(sticker: Sticker) {
    sticker.setStickerElement()
  }

  /**
   * Passes the tapped sticker to onSelected as a one-element selection built through the shared
   * element cache.
   */
  final override fun onStickerTapped(sticker: Sticker) {
    onSelected(mutableListOf(toEditorElement(sticker)), true)
  }

  /**
   * Leaves redoStack alone; callers clear it where a new branch of history starts. It enables UNDO
   * and pauses the UI for 300 ms.
   */
  fun pushUndoAction(action: StickerActionRecord) {
    undoStack += action
    selectionFlow.update {
      it.map {
        when (it.type) {
          EditorTopBarActionType.UNDO -> it.copy(enabled = true)
          else -> it
        }
      }
    }
    pauseUi(300L)
  }

  /**
   * A copy-flagged callback starts a new history branch and clears redo. Callbacks flagged
   * recovered are not recorded. The same element is stored on both sides, so undo and redo treat
   * the record as a move between fromPosition and toPosition.
   */
  final override fun onStickerMoved(fromPosition: Int, toPosition: Int, sticker: Sticker, isCopy: Boolean, recovered: Boolean) {
    if (isCopy)
      clearRedoStack()

    if (!recovered) {
      val element = StickerElements.toElement(sticker, this, false)
      pushUndoAction(StickerActionRecord(element, element, fromPosition, toPosition))
    }
  }

  /**
   * Records an add with a null old side and oldIndex -1, unless the callback is recovered. The new
   * sticker's element is always pushed to the editor afterwards.
   */
  final override fun onStickerAdded(position: Int, sticker: Sticker, isCopy: Boolean, recovered: Boolean) {
    if (isCopy)
      clearRedoStack()

    if (!recovered) {
      val element = StickerElements.toElement(sticker, this, false)
      pushUndoAction(StickerActionRecord(null, element, -1, position))
    }

    updateStickerElement(sticker)
  }

  /**
   * Updates the REDO button only when there was something to clear.
   */
  fun clearRedoStack() {
    if (redoStack.isNotEmpty()) {
      redoStack.clear()
      selectionFlow.update {
        it.map {
          when (it.type) {
            EditorTopBarActionType.REDO -> it.copy(enabled = false)
            else -> it
          }
        }
      }
    }
  }

  /**
   * Does not clear the sticker selection, unlike undo. The record is popped, not pushed back onto
   * the undo stack here; pushes come from the sticker callbacks that the replay triggers.
   */
  final override fun redo() {
    if (undoRedoInProgress)
      return

    if (redoStack.isNotEmpty()) {
      val action = redoStack.pop()
      selectionFlow.update {
        it.map {
          when (it.type) {
            EditorTopBarActionType.UNDO -> it.copy(enabled = true)
            EditorTopBarActionType.REDO -> it.copy(enabled = redoStack.isNotEmpty())
            else -> it
          }
        }
      }
      pauseUi(300L)
      action.redo(this)
    }
  }

  /**
   * If the deleted sticker's id is a pending load key, the load is settled and no undo record is
   * made. This is the case when a sticker is deleted while its replacement loads. The cache
   * entries for the sticker are dropped, and onEditorChanged also clears the sticker selection.
   */
  final override fun onStickerDeleted(position: Int, sticker: Sticker, isCopy: Boolean, recovered: Boolean) {
    if (isCopy)
      clearRedoStack()

    if (pendingDownloads.containsKey(sticker.id)) {
      completeStickerDownload(sticker.id)
    } else if (!recovered) {
      val element = StickerElements.toElement(sticker, this, false)
      pushUndoAction(StickerActionRecord(element, null, position, -1))
    }

    selectableElementsCache.removeAll(StickerIdMatches(sticker))

    onEditorChanged()
  }

  /**
   * Without a selected element nothing is recorded or reset. A text edit is recorded only when the
   * pull-out text editor closes and the sticker's text differs from the snapshot. Both checks have
   * to pass.
   */
  final override fun onPullOutTextEditorClosed(fragment: ScreenFragment?) {
    if (selectedElement == null)
      return

    val currentSticker = stickerView.currentSticker

    if (currentSticker is TextSticker && fragment?.screen == Screen.PULL_OUT_TEXT_EDITOR) {
      if (currentSticker.text != stickerElement?.text)
        recordStickerEdit(currentSticker)
    }

    selectedElement = null
    editorText = ""
  }

  /**
   * Records the edit first, so the snapshot is advanced before the editor element is refreshed.
   */
  final override fun onStickerEdited(sticker: Sticker) {
    recordStickerEdit(sticker)
    updateStickerElement(sticker)
  }

  /**
   * The override adds clearing the sticker selection to the parent's handling.
   */
  final override fun onEditorChanged() {
    super.onEditorChanged()
    clearStickerSelection()
  }

  /**
   * Posts the selected text sticker's size in picker units: fontSize × sticker scale /
   * getStickerScale. For example, font 40 at scale 1.5 with factor 2 posts 30. Without a text
   * sticker it posts 0. cmdTextSizeChanged converts back: 2 × 30 / 1.5 = 40.
   */
  final override fun onTextSizeScaleChanged(value: Int) {
    // The picker's value is a percentage: 100 leaves text sizes as they are.
    textScale = value.toFloat() / 100f

    // Uses a nullable cast, so a layout without the sticker view gives null instead of throwing.
    val currentSticker = (findCachedViewById(com.dorderio.app.R.id.stickerView) as StickerView?)?.currentSticker as? TextSticker
    val scaledTextSize = currentSticker?.let { sticker ->
      sticker.textSettings.fontSize * sticker.scale() / getStickerScale()
    } ?: 0f

    // onEventMainThread below also handles this command, updating the element while the text size
    // picker is open.
    Event("cmdTextSizeScaleChanged", progress = scaledTextSize).postDelayed(0L)
  }

  /**
   * Becomes true on a cmdOnLicensedPing event for this instance. completeStickerDownload resets it
   * once all loads have settled and no paid media is left.
   */
  var licensed = false

  /**
   * Dispatches on event.command. Commands not listed here go to the parent. cmdOnLicensedPing,
   * when accepted, and cmdFontSelected are also forwarded after local handling.
   */
  override fun onEventMainThread(event: Event) {
    val payload = event.payload
    val secondaryPayload = event.secondaryPayload
    val flag = event.flag

    when (event.command) {
      "cmdElementSelected" -> {
        // The picker closes only when nothing is selected. With a selection, the picked item
        // replaces the selected sticker and the picker stays open.
        if (selectedStickerId == null)
          closePullOutPicker()

        val element = payload as EditorElement

        when (element.type) {
          // A shape becomes an SVG asset built from the element's inline svg. The modify hook
          // copies the licence data onto the sticker's media and returns true so the sticker is
          // placed.
          ElementType.shape -> {
            addOrReplaceDrawableSticker(
              Media(Media.typeAsset).apply {
                svgString = element.svgString
                // The element must carry a size; the !! throws otherwise.
                size = Size(element.size!!.currentWidth, element.size!!.currentHeight)
              },
              DrawableSticker.Type.SVG,
              modify = { sticker, _ ->
                sticker.media.copyLicenseDataFrom(element)
                true
              }
            )
          }

          // Inline svg text goes straight to parsing. A ".svg" url or a vector element is added
          // directly when cleanIcon is set; otherwise the user is first asked about colour
          // editing. Anything else loads as a bitmap element.
          ElementType.sticker -> {
            val media = Media(Media.typeOnlineUrl).apply {
              copyLicenseDataFrom(element)
              url = element.url
              thumbUrl = element.thumbUrl
              svgString = element.svgString
              size = Size(element.size!!.currentWidth, element.size!!.currentHeight)
            }

            if (media.svgString != null) {
              addOrReplaceSvgSticker(media.svgString!!, media)
            } else if (element.url?.endsWith(".svg", true) == true || element.isVector) {
              if (element.cleanIcon)
                addSvgSticker(media)
              else
                addOrReplaceSvgStickerWithConfirmation(media)
            } else {
              addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
            }
          }

          // The StandardText entry is found by the element's id, and its sp size is turned into
          // pixels. For example, 24 sp at scaledDensity 2.0 gives 48. A size of 0 stays 0. The
          // first font family is used with its weight 400, non-italic variant, and the sticker is
          // placed once the typeface has loaded.
          ElementType.text -> {
            val textSizeSp = StandardText.valueOf(element.id).textSizeSp
            val fontSize = if (textSizeSp == 0) 0f else displayMetrics.scaledDensity * textSizeSp
            val family = FontCatalog.families.first()
            val fontSettings = FontSettings(family, family.variantName(400, false)!!)
            val sticker = TextSticker(TextSettings(fontSettings, fontSize), resString(R.string.double_tap_on_text_to_edit))
            Fonts.loadTypeface(this, fontSettings.family, fontSettings.variant, StickerTypefaceUpdate(sticker, this))
          }

          else -> {}
        }
      }

      "cmdOnLicensedPing" -> {
        // Only a ping carrying this instance's hashCode counts, so pings meant for another
        // activity are ignored.
        if (event.value == hashCode()) {
          licensed = true
          super.onEventMainThread(event)
        }
      }

      "cmdOnLicensed" -> {
        // Each licensed item's licenseId must be a key in the assets map; getValue throws
        // otherwise. A BrandKitAsset is preferred over other elements in the set. Every
        // DrawableSticker the licence filter matches is swapped in place for the licensed media,
        // without recording the swap and without adding it to the collection.
        @Suppress("UNCHECKED_CAST")
        val licenseables = payload as List<Licenseable>
        @Suppress("UNCHECKED_CAST")
        val assets = secondaryPayload as Map<String, Set<BrandKitElement>>

        for (licenseable in licenseables) {
          val brandKitElements = assets.getValue(licenseable.licenseId)

          val licensedElement = brandKitElements.firstOrNull { it is BrandKitAsset } ?: brandKitElements.firstOrNull()

          if (licensedElement != null) {
            val licensedStickers = stickerView.stickers.asSequence()
              .filter(LicenseMatchFilter(licenseable))
              .filterIsInstance<DrawableSticker>()
            for (sticker in licensedStickers) {
              val media = licensedElement.toMedia()
              val asset = licensedElement as? BrandKitAsset
              addOrReplaceDrawableSticker(
                media,
                if (asset != null && asset.assetType == 1) DrawableSticker.Type.ELEMENT else sticker.type,
                false,
                sticker,
                false
              )
            }
          } else {
            val separator = { asset: BrandKitElement -> asset.toString() }.toString()
            Exception("License ${licenseable.purchaseJson} returned invalid assets: ${brandKitElements.joinToString(separator)}").let {
              reportException(it)
              reportError("editor_error", it, null)
            }
          }
        }
      }

      "cmdTextSizeChanged" -> {
        // Uses the sticker in the payload, or else the selected text sticker; with neither it
        // returns. It turns the picker value into an on-screen font size on both the selected
        // element and the sticker. Only events with flag true create an undo record.
        val tappedSticker = payload as? TextSticker ?: stickerView.currentSticker as? TextSticker ?: return
        val scaledTextSize = getStickerScale() * (event.progress / tappedSticker.scale())

        selectedElement?.textSettings?.fontSize = scaledTextSize
        tappedSticker.textSettings.fontSize = scaledTextSize
        tappedSticker.refresh()

        if (flag == true)
          recordStickerEdit(tappedSticker)

        stickerView.invalidate()
      }

      "cmdBrandKitElementSelected" -> {
        // Brand kit picks from contexts outside the editor are ignored.
        val context = secondaryPayload as? BrandKitContext
        if (context != null && context.isForEditor()) {
          if (selectedStickerId == null)
            closePullOutPicker()

          when (payload) {
            is BrandKitText -> {
              // A brand kit text needs non-null text. The sticker is refreshed once its typeface
              // has loaded.
              val sticker = TextSticker(payload.textSettings, payload.text!!, payload.textStyle)
              val fontSettings = sticker.textSettings.fontSettings
              Fonts.loadTypeface(this, fontSettings.family, fontSettings.variant, StickerTypefaceRefresh(sticker, this))
            }

            is BrandKitIcon -> {
              val asset: BrandKitAsset = payload
              val media = asset.toMedia()
              // Format 2 goes through the colour-change confirmation; other icons load as bitmap
              // elements. Logos below follow the same rule.
              if (asset.assetType == 2)
                addOrReplaceSvgStickerWithConfirmation(media)
              else
                addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
            }

            is BrandKitLogo -> {
              val asset: BrandKitAsset = payload
              val media = asset.toMedia()
              if (asset.assetType == 2)
                addOrReplaceSvgStickerWithConfirmation(media)
              else
                addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
            }

            is BrandKitImage -> addOrReplaceDrawableSticker(payload.toMedia(), DrawableSticker.Type.IMAGE)
          }
        }
      }

      "cmdTextSizeScaleChanged" -> {
        if (secondaryToolsView?.tag == R.layout.editor_text_size_picker) {
          stickerView.currentSticker?.let {
            updateStickerElement(it)
          }
        }
      }

      "cmdFontSelected" -> {
        // Needs a selected element, a FontSettings payload and an editor context. The element gets
        // the new font at once, while the selected text sticker gets it, and an undo record, only
        // after the typeface loads.
        if (selectedElement == null || payload !is FontSettings || (secondaryPayload as? BrandKitContext)?.isForEditor() != true)
          return

        val sticker = stickerView.currentSticker as? TextSticker ?: return
        val fontSettings: FontSettings = payload

        selectedElement!!.textSettings!!.fontSettings = fontSettings

        Fonts.loadTypeface(this, fontSettings.family, fontSettings.variant) {
          SelectedStickerTypefaceUpdate(sticker, this)(it)
          recordStickerEdit(sticker)
        }
        super.onEventMainThread(event)
      }

      "cmdProceedUnlicensed" -> finish()

      "cmdTextChanged" -> {
        // A null text clears the sticker's text to "" while the selected element receives null. As
        // with text size, only events with flag true are recorded.
        val tappedSticker = payload as? TextSticker ?: stickerView.currentSticker as? TextSticker ?: return

        selectedElement?.text = event.text
        tappedSticker.text = event.text ?: ""
        tappedSticker.refresh()

        if (flag == true)
          recordStickerEdit(tappedSticker)

        stickerView.invalidate()
      }

      "cmdMediaSelected" -> {
        // Handles only the editor image and background picking flows; picks for other flows are
        // left alone.
        if (event.pickingFlow != MediaPickingFlow.EDITOR_IMAGE && event.pickingFlow != MediaPickingFlow.EDITOR_BACKGROUND)
          return

        if (selectedStickerId == null)
          closePullOutPicker()

        hideOverlays(null, true)

        // Works on a copy of the picked media
        val media = parseJson(event.media!!.toJson(), object : TypeToken<Media>() {}, "")!!

        // A vector is detected by the confirmed extension or a ".svg" url. Other media load as
        // ELEMENT when flag is true and as IMAGE otherwise.
        if (media.confirmedExtension == "svg" || media.url?.endsWith(".svg", true) == true) {
          addOrReplaceSvgStickerWithConfirmation(media)
        } else {
          addOrReplaceDrawableSticker(
            media,
            if (flag == true) DrawableSticker.Type.ELEMENT else DrawableSticker.Type.IMAGE
          )
        }
      }

      else -> super.onEventMainThread(event)
    }
  }

  /**
   * Opens a live bug support contact carrying the error type, the message and the JSON state.
   */
  fun showFeedback(message: String, error: String, json: JSONObject) {
    contactSupport(Support.LIVE_BUG, true) {
      it.put("error_type", error)
      it.put("error_message", message)
      it.put("data_state", json)
    }
  }

  /**
   * The default target is the selected sticker when it is a DrawableSticker. A selected text
   * sticker gives null, so a new sticker is added instead. The load is registered in
   * pendingDownloads before any work starts, and the element tools are hidden.
   */
  fun addOrReplaceDrawableSticker(
    media: Media,
    type: DrawableSticker.Type,
    addToCollection: Boolean = false,
    stickerToReplace: DrawableSticker? = selectedStickerId?.let { id -> stickerView.stickers.firstOrNull { it.id == id } } as? DrawableSticker,
    recordReplace: Boolean = true,
    modify: (suspend (DrawableSticker, WeakHolder<StickerViewEditorActivity>) -> Boolean)? = null
  ) {
    // Wrapped so the coroutine reads the key; the key is set once, before the launch.
    val downloadId = Ref.ObjectRef<String>()
    // The key is the replaced sticker's id if there is one. Otherwise it is the first non-null of
    // url, fileUrl, svgString and the media's text form. For example, replacing sticker "s1" gives
    // "s1", and a new url-based sticker is keyed by its url.
    downloadId.element = stickerToReplace?.id ?: media.url ?: media.fileUrl ?: media.svgString ?: media.toString()
    pendingDownloads[downloadId.element] = media

    showElementTools(false)

    launchWeak(lifecycleScope, ioDispatcher) { holder ->
      // A vector sticker without its svg text is read from its file or fetched first, then comes back here with it
      if (type == DrawableSticker.Type.SVG && media.svgString == null) {
        holder.ref.get()?.addOrReplaceExternalSvgSticker(media, type, downloadId.element, stickerToReplace, media.fileUrl?.let { File(it) }, modify, recordReplace)
        return@launchWeak
      }
      // Prepares the sticker off the main thread, then adds it or swaps it in for the one it replaces;
      // a download that fails shows its error and is settled
      val newSticker = try {
        // Built on the IO dispatcher. An IOException reports the failed load on the main thread
        // and ends the coroutine.
        DrawableSticker(media, type, addToCollection)
      } catch (e: IOException) {
        withContext(mainDispatcher) { holder.ref.get()?.onDrawableStickerDownloaded(downloadId) }
        return@launchWeak
      }
      // The hook can stop placement by returning false.
      if (modify != null && !modify(newSticker, holder))
        return@launchWeak

      // Placement runs on the main thread and is skipped if the activity is gone. A replace is
      // followed by the completion notice; an add goes through addStickerAndNotify with the same
      // key.
      withContext(mainDispatcher) {
        val activity = holder.ref.get() ?: return@withContext
        if (stickerToReplace != null) {
          activity.stickerView.replaceSticker(stickerToReplace, newSticker, recordReplace)
          activity.notifyStickerDownloadCompleted(downloadId)
        } else
          activity.addStickerAndNotify(newSticker, downloadId)
      }
    }
  }

  /**
   * Returns null, without calling the parent, for a null element, and also when no sticker is
   * selected. Otherwise it refreshes the snapshot after the parent's handling.
   */
  final override fun onElementChanged(element: EditorElement?, recordHistory: Boolean): Unit? {
    if (element == null)
      return null

    super.onElementChanged(element, recordHistory)

    val currentSticker = (findCachedViewById(com.dorderio.app.R.id.stickerView) as StickerView?)?.currentSticker ?: return null
    currentSticker.setStickerElement()
    return Unit
  }

  /**
   * Acts only when a text sticker is selected. It first closes the pull-out text editor, which may
   * record a text edit, and takes a new snapshot. The parent then receives the font size in picker
   * units, and the element's own size is restored afterwards. For example, 40 at scale 1.5 with
   * factor 2 is passed as 30, then reset to 40.
   */
  final override fun onTextElementChanged(element: EditorElement?, recordHistory: Boolean): Unit? {
    if (element == null)
      return null

    val currentSticker = stickerView.currentSticker

    if (currentSticker is TextSticker) {
      val fragment = currentScreen
      if (fragment?.screen == Screen.PULL_OUT_TEXT_EDITOR)
        onPullOutTextEditorClosed(fragment)

      currentSticker.setStickerElement()

      // The element is handed over with the on-screen size, then gets its own size back
      val originalFontSize = element.textSettings!!.fontSize
      val textSettings = element.textSettings!!
      textSettings.fontSize = currentSticker.scale() / getStickerScale() * textSettings.fontSize
      super.onTextElementChanged(element, recordHistory)
      element.textSettings!!.fontSize = originalFontSize
    }

    return Unit
  }

  /**
   * Gets svg text either by fetching media.url, when there is no fileUrl or no file, or by reading
   * the file. Text arrives only if pendingDownloads still maps downloadId to this same media, so a
   * settled or superseded load is dropped.
   */
  suspend fun addOrReplaceExternalSvgSticker(
    media: Media,
    type: DrawableSticker.Type,
    downloadId: String,
    stickerToReplace: DrawableSticker?,
    file: File?,
    modify: (suspend (DrawableSticker, WeakHolder<StickerViewEditorActivity>) -> Boolean)?,
    recordReplace: Boolean
  ) {
    if (media.fileUrl == null || file == null) {
      // media.url must be set on this path. A null result is reported through
      // onExternalSvgDownloaded on the main thread.
      val svgString = Dorderio.repository.fetch(media.url!!, data = "", asString = true).data as String?

      if (svgString == null) {
        withContext(mainDispatcher) { onExternalSvgDownloaded(downloadId) }
        return
      }

      if (pendingDownloads[downloadId] == media) {
        withContext(mainDispatcher) {
          addOrReplaceSvgStickerFromString(svgString, media, type, stickerToReplace, downloadId, modify, recordReplace)
        }
      }
      return
    }

    // Any failure while reading or placing is logged and reported through onExternalSvgFailed.
    // Coroutine cancellation is rethrown so it still propagates.
    val error = try {
      val svgString = FileInputStream(file).readAsString()

      if (pendingDownloads[downloadId] == media) {
        withContext(mainDispatcher) {
          addOrReplaceSvgStickerFromString(svgString, media, type, stickerToReplace, downloadId, modify, recordReplace)
        }
      }
      null
    } catch (e: Throwable) {
      if (e is CancellationException)
        throw e
      logThrowable(6, e)
      e
    }

    if (error != null) {
      withContext(mainDispatcher) { onExternalSvgFailed(downloadId) }
    }
  }

  /**
   * Normalises the text, then takes the viewBox's third and fourth numbers as the media size. For
   * example, viewBox="0 0 24 24" becomes viewBox='0 0 24 24' and a 24 × 24 size. With fewer than
   * four numbers it shows a generic error and settles the load.
   */
  fun addOrReplaceSvgStickerFromString(
    svgString: String,
    media: Media,
    type: DrawableSticker.Type,
    stickerToReplace: DrawableSticker?,
    downloadId: String,
    modify: (suspend (DrawableSticker, WeakHolder<StickerViewEditorActivity>) -> Boolean)?,
    recordReplace: Boolean
  ) {
    // Normalizes quotes and the spacing around separators so that the viewBox can be parsed
    val svgStringPreprocessed = svgString
      .replace('"', '\'')
      .let {
        // The " *" patterns strip all spaces on both sides of the separator. For example,
        // "a : b" becomes "a:b".
        it.replace(" *; *".toRegex(), ";")
      }
      .let {
        // The companion patterns depend on these steps: they expect single quotes and no spaces
        // around "=" and ":".
        it.replace(" *: *".toRegex(), ":")
      }
      .let {
        it.replace(" *= *".toRegex(), "=")
      }
      .let {
        // The leading lazy group still takes the spaces before a quote, while the trailing one
        // matches nothing. So "24 '" becomes "24'", but the spaces after a quote stay.
        it.replace(" *?' *?".toRegex(), "'")
      }

    // Only spaces separate the values, so a comma-separated viewBox yields one piece and fails the
    // size check. Values that parseFloatOrNull rejects are dropped by mapNotNull.
    val bounds = svgStringPreprocessed.substringAfter("viewBox='")
      .substringBefore('\'')
      .split(' ')
      .mapNotNull { it.parseFloatOrNull() }

    // Once parsed, the media becomes an asset carrying its own svg text. It is added to the
    // collection, and the caller's hook, or true when there is none, runs after the svg attributes
    // are applied.
    if (bounds.size >= 4) {
      media.type = Media.typeAsset
      media.size = Size(bounds[2], bounds[3])
      media.svgString = svgStringPreprocessed

      // The sticker's colours, stroke and fills are read from the svg (applySvgStickerAttributes)
      addOrReplaceDrawableSticker(media, type, true, stickerToReplace, recordReplace) { sticker, holder ->
        sticker.media.svgString = svgStringPreprocessed
        sticker.applySvgStickerAttributes(AsyncContext(holder.ref), this, svgStringPreprocessed) { s, ac -> modify?.invoke(s, WeakHolder(ac.weakRef)) ?: true }
      }
      return
    }

    showGenericError()
    completeStickerDownload(downloadId)
  }

  /**
   * Replaces the selected DrawableSticker when there is one and records the swap. It derives its
   * key the same way as addOrReplaceDrawableSticker.
   */
  fun addOrReplaceSvgSticker(svgString: String, media: Media) {
    val stickerToReplace = selectedStickerId?.let { id -> stickerView.stickers.firstOrNull { it.id == id } } as? DrawableSticker
    val downloadId = stickerToReplace?.id ?: media.url ?: media.fileUrl ?: media.svgString ?: media.toString()
    addOrReplaceSvgStickerFromString(svgString, media, DrawableSticker.Type.SVG, stickerToReplace, downloadId, null, true)
  }

  /**
   * A web url has its extension switched to svg, and a missing thumbnail is derived with png. For
   * example, "icon.eps" becomes "icon.svg" with thumbnail "icon.png". A url without a dot is left
   * unchanged. Other urls become fileUrl unless one is already set, and the url fields are
   * cleared, so loading reads the file.
   */
  fun addSvgSticker(media: Media) {
    val url = media.url
    if (url != null && url.isWebUrl()) {
      media.url = media.url!!.replaceAfterLast('.', "svg")

      if (media.thumbUrl == null) {
        media.thumbUrl = media.url!!.replaceAfterLast('.', "png")
      }
    } else {
      if (media.fileUrl == null)
        media.fileUrl = media.url

      media.url = null
      media.thumbUrl = null
    }
    addOrReplaceDrawableSticker(media, DrawableSticker.Type.SVG)
  }

  /**
   * Picks the image url shown for the as-image choice. Paid media use the thumbnail. Otherwise the
   * first of url and thumbUrl that does not end in ".svg" is used; for example, "a.svg" and
   * "a.png" give "a.png", and two svg urls give null. The thumbnail is filled only when missing.
   * The checkbox starts unchecked, and its state is shared with the confirm handler through
   * changeColors.
   */
  fun addOrReplaceSvgStickerWithConfirmation(media: Media) {
    val imageUrlReplacedWithThumbIfVector =
      if (media.paid)
        media.thumbUrl
      else
        media.url.takeUnless { it == null || it.endsWith(".svg", true) }
          ?: media.thumbUrl.takeUnless { it == null || it.endsWith(".svg", true) }

    if (media.thumbUrl == null) media.thumbUrl = imageUrlReplacedWithThumbIfVector

    val changeColors = Ref.BooleanRef()
    checkBoxDialog(
      R.string.i_want_to_be_able_to_change_colors_etc,
      R.string.want_to_change_any_colors_q,
      R.string.if_not_tap_ok_to_add_the_sticker_as_an_image_etc,
      changeColors.element,
      SvgStickerConfirmDialog(changeColors, media, imageUrlReplacedWithThumbIfVector, this),
      SvgTermsCheckChanged(changeColors)
    )
  }

  // Records the change of the sticker against the element remembered before editing started
  fun recordStickerEdit(sticker: Sticker) {
    // Looked up before anything changes, and used as both indices, so undo and redo treat the
    // record as a replace at that position. Redo is cleared even when no snapshot exists.
    val index = stickerView.stickerItems.indexOf(sticker)
    clearRedoStack()
    val oldElement = stickerElement
    // Without a snapshot nothing is recorded. Otherwise the new element becomes the next edit's
    // before side.
    if (oldElement != null) {
      val element = StickerElements.toElement(sticker, this, true)
      element.svgString = null
      pushUndoAction(StickerActionRecord(oldElement, element, index, index))
      stickerElement = element
    }
  }

  /**
   * Pushes the sticker's current element to the editor, through the shared cache.
   */
  fun updateStickerElement(sticker: Sticker) {
    updateElement(toEditorElement(sticker))
  }

  final override val density: Float get() = resources.displayMetrics.density

  /**
   * Both sizes come from the sticker view and are 0 before it has been laid out.
   */
  final override val width: Int get() = stickerView.width

  final override val height: Int get() = stickerView.height

  /**
   * Tries the parent first. Only when no fragment is on the back stack does it close, in turn, the
   * secondary tools, the pull-out picker and then the selection. Clearing the selection leaves the
   * action row as it is and then calls onEditorChanged.
   */
  final override fun handleBackPress(): Boolean {
    if (super.handleBackPress())
      return true

    if (supportFragmentManager.backStackEntryCount <= 0) {
      if (hideSecondaryToolsIfOpen() || closePullOutPicker())
        return true

      if (clearSelection(false)) {
        onEditorChanged()
        return true
      }
    }

    return false
  }

  /**
   * While loads are pending, both true and false are ignored.
   */
  final override fun setLoading(loading: Boolean) {
    // Loading changes are suppressed while any download is pending. completeStickerDownload then
    // clears the loading state when the last download finishes.
    if (pendingDownloads.isEmpty()) super.setLoading(loading)
  }

  /**
   * When request 203 returns OK, the crop result is applied to the selected DrawableSticker,
   * provided a Crop action is listed. If the sticker's size differs from the image that was
   * cropped, the rect is rescaled. For example, a crop made on a 500 px wide image for a 2000 px
   * wide sticker has ratio 4, so left 50 becomes 200.
   */
  final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (requestCode == 203 && resultCode == RESULT_OK) {
      val result: CropImageView.CropResult = data?.getParcelableExtra<CropImage.ActivityResult>("CROP_IMAGE_EXTRA_RESULT") ?: return
      val newRect = result.cropRect ?: return
      val sticker = stickerView.currentSticker as? DrawableSticker ?: return
      val cropAction = items.firstOrNull { it.type == ElementActionType.Crop } ?: return

      val stickerWidth = sticker.media.size.currentWidth
      val stickerHeight = sticker.media.size.currentHeight

      val wholeImageRect = result.wholeImageRect
      val widthRatio = stickerWidth / wholeImageRect.width()
      val heightRatio = stickerHeight / wholeImageRect.height()

      if (widthRatio != 1f || heightRatio != 1f) {
        logWarning("Image size has changed since cropping started (probably because user started crop on thumbnail), scaling by $widthRatio x $heightRatio")

        newRect.set(
          (newRect.left * widthRatio).roundToInt(),
          (newRect.top * heightRatio).roundToInt(),
          (newRect.right * widthRatio).roundToInt(),
          (newRect.bottom * heightRatio).roundToInt()
        )
      }

      // The snapshot is refreshed before the crop rect changes.
      sticker.setStickerElement()

      // A crop covering the whole image means no crop at all
      val appliedRect = if (newRect.width() == stickerWidth.roundToInt() && newRect.height() == stickerHeight.roundToInt())
        null
      else
        newRect

      sticker.cropRect = appliedRect

      // The Crop action's element mirrors the sticker's crop: it gets a copy of the rect, or null
      // when the crop was cleared. Its description is rebuilt before the item refreshes.
      val element = cropAction.element
      if (appliedRect != null) {
        if (element.cropArea == null) element.cropArea = RectF()
        element.cropArea!!.set(sticker.cropRect!!)
      } else {
        element.cropArea = null
      }

      cropAction.description = cropAction.describe(this)
      updateItem(cropAction)

      // If the reload fails, the sticker's crop is dropped again.
      sticker.reload(this) { success ->
        if (!success) sticker.cropRect = null
      }
    }
  }

  /**
   * prepareWindow runs before the parent's onCreate.
   */
  final override fun onCreate(savedInstanceState: Bundle?) {
    prepareWindow()

    super.onCreate(savedInstanceState)

    val group = contentContainer!!.getChildAt(0) as ViewGroup
    // Looked up before the group is emptied and added back after the editor layout, so it draws
    // above the editor.
    val layersContainer = findCachedViewById(com.dorderio.app.R.id.layersContainer) as FragmentContainerView

    group.removeAllViews()
    group.inflate(editorLayoutRes, true)
    group.addView(layersContainer)

    // The listener is attached before prepareEditor and loadEditorContent, so stickers added while
    // loading already reach the callbacks here. The page count is set only after loading.
    stickerView.setOnStickerOperationListener(this)
    ViewHelpers.setUp(stickerView)

    prepareEditor()
    loadEditorContent()
    bottomBarPage.value = pageCount
  }

  /**
   * The subclass releases its resources before the parent tears down.
   */
  override fun onDestroy() {
    releaseEditor()
    super.onDestroy()
  }

  /**
   * Levels not listed return without trimming. Moderate keeps 50 records, while running-low and
   * the background moderate level keep 20. For example, 80 records at running-low lose the oldest
   * 60. The critical and complete levels clear both stacks and disable UNDO and REDO. The partial
   * trims leave redo as it is.
   */
  final override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)

    // Number of undo steps to keep, 0 clears the history
    val maxUndoSteps = when (level) {
      ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> 50
      ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> 20
      ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> 0
      ComponentCallbacks2.TRIM_MEMORY_MODERATE -> 20
      ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> 0
      else -> return
    }

    if (maxUndoSteps > 0) {
      while (undoStack.size > maxUndoSteps) {
        logDebug("Low memory, undo stack trimmed to $maxUndoSteps entries")
        // firstElement is the bottom of the stack, so the oldest record goes first.
        undoStack.remove(undoStack.firstElement())
      }
    } else {
      logError("Critically low memory, clearing redo and undo stacks")
      undoStack.clear()
      redoStack.clear()
      selectionFlow.update {
        it.map {
          when (it.type) {
            EditorTopBarActionType.UNDO, EditorTopBarActionType.REDO -> it.copy(enabled = false)
            else -> it
          }
        }
      }
    }
  }

  /**
   * A no-op here that subclasses may override; resetEditor below is final and does nothing.
   */
  override fun refreshEditor() {}

  final override fun resetEditor() {}

  /**
   * Static entry points that forward to the instance methods for callers holding an activity.
   */
  companion object {
    /** Adds (or puts in the selected sticker's place) the vector sticker drawn by [svgString]. */
    fun addSvgStickerFromString(activity: StickerViewEditorActivity, svgString: String, media: Media) = activity.addOrReplaceSvgSticker(svgString, media)

    /** Adds (or puts in the selected sticker's place) a sticker of [media]'s image. */
    fun addStickerFromMedia(activity: StickerViewEditorActivity, media: Media, type: DrawableSticker.Type) = activity.addOrReplaceDrawableSticker(media, type)

    val SVG_FILL_ATTRIBUTES = listOf("fill", "stop-color", "flood-color", "lighting-color")
    /**
     * Matches an opening tag of the listed elements with a colour or stroke attribute whose value
     * does not start with 'none or 'url. It relies on the single quotes and tight "=" produced by
     * addOrReplaceSvgStickerFromString. For example, <path fill='#000'> matches and <path
     * fill='none'> does not.
     */
    val SVG_TAG_FILL_PATTERN: Pattern =
      Pattern.compile("<(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)[^>]*? (fill|color|stop-color|flood-color|lighting-color|stroke)=(?!'none|'url)[^>]+?>")
    /**
     * Matches a CSS rule block for the listed selectors that sets a colour or stroke property to
     * something other than none or url; it expects no spaces around ":".
     */
    val CSS_FILL_PATTERN: Pattern =
      Pattern.compile("(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting) *?\\{[^}]*?(fill|color|stop-color|flood-color|lighting-color|stroke):(?!none|url)[^}]+?\\}")
    /**
     * Matches an inline style attribute, optionally wrapped in braces, that sets a colour or
     * stroke property other than none or url on one of the listed elements.
     */
    val STYLE_ATTRIBUTE_FILL_PATTERN: Pattern =
      Pattern.compile("<(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)[^>]*? style=' *?\\{?[^}']*?(fill|color|stop-color|flood-color|lighting-color|stroke):(?!none|url)[^}']+?\\}?'")
  }
}

/**
 * The number the sticker editor tells brand kit assets apart by: a licensed element's placement
 * type (1 = placed as an element), an icon's or logo's file format (2 = SVG); 0 for other assets.
 */
private val BrandKitAsset.assetType: Int
  get() = when (this) {
    is BrandKitElement -> type
    is BrandKitIcon -> format
    is BrandKitLogo -> format
    else -> 0
  }

/** Adds the PNG version of a vector sticker added as an image, once it is found to exist ([checkPngVersion]). */
suspend fun Media.downloadSvgSticker(activity: StickerViewEditorActivity) = AsyncContext(activity).checkPngVersion(this, activity)
