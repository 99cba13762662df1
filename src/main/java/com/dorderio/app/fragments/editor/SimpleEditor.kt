/*
 * Hosts a pager with one layers tab per LayerType, plus a search-and-replace bar that steps
 * through the current design page's layers whose text contains the query, ignoring case. Layer
 * lists arrive in the "cmdShowLayers" event and are stored in layers. Typing resets matchIndex and
 * runs onQueryTextSubmit, which calls findNext. findNext and findPrevious move matchIndex through
 * layers, wrap around within the page, and offer another page through a snackbar that opens
 * DesignEditorActivity. All coordination goes through Event objects handled in onEventMainThread;
 * a hashCode in each event's value lets this fragment drop the events it posted itself. When a
 * page change is announced, pageChanged and searchBackward let the search carry on in the same
 * direction once the new page's layers arrive.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.ActionClickListener
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayerType
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.projectFrom
import com.dorderio.app.utilities.test.layers as testLayers
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.cacheDir
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getFragmentColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.hide
import com.dorderio.core.base.hideKeyboardFromView
import com.dorderio.core.base.postOnMain
import com.dorderio.core.base.show
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.Search
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.args
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.view.Button
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SimpleEditor : PagerScreenFragment(), Searchable {
    companion object {}

    override val screen = Screen.SIMPLE_EDITOR

    override fun getLayoutRes() = R.layout.fragment_simple_editor

    /**
     * findNext uses this as its default term and findPrevious always reads it, so when it is empty
     * both return at once.
     */
    override var query = ""

    fun onQueryEdited(query: String) = Unit

    lateinit var project: Project
    /**
     * The page number counts from 1, because it is read as project.pages[page - 1]. With 3 pages,
     * the next page after 3 wraps to 1 and the previous page before 1 wraps to 3.
     */
    var currentDesignPage = 1
    /**
     * The setter is renamed because, after erasure, it would have the same JVM signature as the
     * setSelectedElements(MutableList) method below.
     */
    @set:JvmName("assignSelectedElements")
    var selectedElements: List<EditorElement> = ArrayList()
    /**
     * Only group-type layers from each "cmdShowLayers" event are put here, and nothing is removed.
     * forEachAncestor walks parentId through this map, and it is sent as secondaryPayload with
     * "cmdSelectElements".
     */
    val elementsById = LinkedHashMap<String, EditorElement>()
    /**
     * The key is id.hashCode(), and the value is true while a thumbnail request is in flight. Two
     * ids with the same hash share one slot.
     */
    val thumbnailLoading = SparseBooleanArray()

    /**
     * This stays null until the first "cmdShowLayers" arrives; until then findNext and
     * findPrevious return without doing anything.
     */
    var layers: List<EditorElement>? = null
    /**
     * This keeps requestLayers to one outstanding request; it is cleared when "cmdShowLayers"
     * delivers the list.
     */
    var layersRequested = false
    /**
     * Set by "cmdUpdateCurrentPage" and consumed by "cmdShowLayers", which then resumes the search
     * on the new page.
     */
    var pageChanged = false
    var searchJob: Job? = null
    var seeAllVisible = false
    /**
     * When true, the next setSelectedElements call clears it instead of updating the select-all
     * label.
     */
    var skipSelectionUpdate = false
    /**
     * The direction of the last search. showSearchMatch uses it to pick the analytics action, and
     * "cmdShowLayers" uses it to choose between findNext and findPrevious after a page change.
     */
    var searchBackward = false
    /**
     * The index in layers of the current match, or -1 for none. It is reset on every text change
     * and every new layer list.
     */
    var matchIndex = -1

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        tabLayout?.elevation = 0f

        initPager(savedInstanceState)

        // These views are registered with testLayers before any listeners are attached.
        testLayers.button.close.set(requireView().findViewById<View>(R.id.bClose))
        testLayers.button.undo.set(requireView().findViewById<View>(R.id.bUndo))
        testLayers.button.redo.set(requireView().findViewById<View>(R.id.bRedo))
        testLayers.button.previous.set(requireView().findViewById<View>(R.id.bPrevious))
        testLayers.button.next.set(requireView().findViewById<View>(R.id.bNext))
        testLayers.button.replace.set(requireView().findViewById<View>(R.id.bReplace))
        testLayers.button.replaceAll.set(requireView().findViewById<View>(R.id.bReplaceAll))
        testLayers.button.seeAll.set(requireView().findViewById<View>(R.id.bSeeAll))
        testLayers.button.selectAll.set(requireView().findViewById<View>(R.id.bSelectAll))
        testLayers.button.selectAllResults.set(requireView().findViewById<View>(R.id.bSelectAllResults))

        testLayers.textField.search.set(requireView().findViewById<View>(R.id.etSearch))
        testLayers.textField.replace.set(requireView().findViewById<View>(R.id.etReplace))

        // currentDesignPage is already set from the arguments in onCreate, so the hint names the right
        // page.
        requireView().findViewById<TextInputEditText>(R.id.etSearch).hint = formatString(R.string.search_page_d, currentDesignPage)

        requireView().findViewById<TextInputEditText>(R.id.etSearch).setText(query)

        requireView().findViewById<ImageView>(R.id.bClose).setOnClickListener(ActionClickListener(16))
        requireView().findViewById<ImageView>(R.id.bUndo).setOnClickListener(ActionClickListener(17))
        requireView().findViewById<ImageView>(R.id.bRedo).setOnClickListener(ActionClickListener(18))

        // Undo and redo visibility is read back from arguments, which "cmdUpdateUndoRedo" writes,
        // so a recreated view shows the last known state.
        requireView().findViewById<ImageView>(R.id.bUndo).visibility =
            if (arguments?.getBoolean("argShowUndo") == true) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.bRedo).visibility =
            if (arguments?.getBoolean("argShowRedo") == true) View.VISIBLE else View.INVISIBLE

        requireView().findViewById<Button>(R.id.bSeeAll).setOnClickListener(SimpleEditorClickListener(this, 1))
        requireView().findViewById<Button>(R.id.bSelectAll).setOnClickListener(SimpleEditorClickListener(this, 2))
        requireView().findViewById<TextInputEditText>(R.id.etSearch).setOnFocusChangeListener(EditorFocusChangeListener(2, this))

        requireView().findViewById<TextInputEditText>(R.id.etSearch).addAfterTextListener { text, _, _, _ ->
            matchIndex = -1

            if (!isAlive)
                return@addAfterTextListener

            val query = text.toString().trim()
            // Cancelling the previous job means only the last edit within 500 ms goes on to log
            // and to offer another page.
            searchJob?.cancel(CancellationException("new query"))
            searchJob = null

            if (query.isNotEmpty()) {
                searchJob = lifecycleScope.launch(defaultDispatcher) {
                    delay(500)
                    Analytics.logEvent("Layers search", mapOf(
                        "action" to if (matchIndex < 0) "new_query_no_results" else "new_query",
                        "query_length" to query.length.toString()
                    ))

                    if (matchIndex < 0) {
                        withContext(mainDispatcher) {
                            // With 3 pages and current page 3 this offers page 1. With a single
                            // page, offerSearchingPage shows only the message, with no page
                            // action.
                            offerSearchingPage(
                                if (currentDesignPage < project.pages.size) currentDesignPage + 1 else 1,
                                R.string.no_results
                            )
                        }
                    }

                    searchJob = null
                }
            }

            // This runs at once on every change, with the trimmed text; an empty query hides the
            // navigation and replace controls.
            onQueryTextSubmit(query)
        }

        requireView().findViewById<ImageView>(R.id.bPrevious).setOnClickListener {
            findPrevious()
        }

        requireView().findViewById<ImageView>(R.id.bNext).setOnClickListener {
            findNext()
        }

        requireView().findViewById<Button>(R.id.bReplace).setOnClickListener(SimpleEditorClickListener(this, 5))

        requireView().findViewById<Button>(R.id.bReplaceAll).setOnClickListener(SimpleEditorClickListener(this, 6))

        // The IME action on the replace field does the same as tapping the Replace button.
        setOnImeAction(requireView().findViewById<TextInputEditText>(R.id.etReplace)) {
            view?.findViewById<Button>(R.id.bReplace)?.callOnClick()
        }

        requireView().findViewById<Button>(R.id.bSelectAllResults).setOnClickListener(SimpleEditorClickListener(this, 0))
    }

    /**
     * Recurses through parentId lookups, calling operation from the nearest ancestor outward, and
     * stops at the first parent id not in elementsById, for example a top-level layer or a parent
     * that is not a group.
     */
    fun EditorElement.forEachAncestor(operation: (EditorElement) -> Unit) {
        val ancestor = elementsById[parentId]

        if (ancestor != null) {
            operation(ancestor)
            ancestor.forEachAncestor(operation)
        }
    }

    /**
     * Searches forward from the current match. silent suppresses the no-result analytics and
     * snackbar, and also the found-match analytics, as onQueryTextSubmit needs.
     */
    fun findNext(search: String = query, replace: Boolean = false, silent: Boolean = false) {
        if (search.isEmpty())
            return

        searchBackward = false
        val layers = layers ?: return
        var match = -1

        // indexOf on the result of firstOrNull yields -1 when nothing matched. For example, with 5
        // layers, matchIndex 1 and matches at 1 and 3, the sublist from index 2 finds the layer at
        // index 3.
        if (matchIndex < 0)
            match = layers.indexOf(layers.firstOrNull { it.text?.contains(search, ignoreCase = true) == true })
        else if (matchIndex < layers.size - 1)
            match = layers.indexOf(layers.subList(matchIndex + 1, layers.size).firstOrNull { it.text?.contains(search, ignoreCase = true) == true }) // If the match is the last layer on the page, there is no match after it and the next page is offered

        if (match > -1) {
            matchIndex = match
            showSearchMatch(search, replace, silent)
        } else {
            // Wrap around to the first match on this page and offer searching the next page
            val firstMatch = layers.firstOrNull { it.text?.contains(search, ignoreCase = true) == true }
            val firstMatchIndex = layers.indexOf(firstMatch)

            // The next page number wraps from the last page to page 1.
            val nextPage = if (currentDesignPage < project.pages.size) currentDesignPage + 1 else 1

            // With replace set, this branch runs even when the page has no match at all:
            // matchIndex becomes -1 and showSearchMatch then posts nothing, but the end-reached
            // offer is still shown.
            if (firstMatchIndex > -1 || replace) {
                matchIndex = firstMatchIndex

                offerSearchingPage(nextPage, R.string.end_reached)
                showSearchMatch(search, replace, silent, true)
            } else if (!silent) {
                Analytics.logEvent("Layers search", mapOf(
                    "action" to "next_no_results",
                    "query_length" to search.length.toString()
                ))
                offerSearchingPage(nextPage, R.string.no_results)
            }
        }
    }

    /**
     * Mirrors findNext backwards and always reads query. It has no silent mode, so every call
     * reports its result.
     */
    fun findPrevious(replace: Boolean = false) {
        val search = query
        if (search.isEmpty())
            return

        searchBackward = true
        val layers = layers ?: return
        var match = -1

        if (matchIndex < 0)
            match = layers.indexOf(layers.lastOrNull { it.text?.contains(search, ignoreCase = true) == true })
        else if (matchIndex > 0)
            // The sublist stops before matchIndex, so the current match is never found again.
            match = layers.indexOf(layers.subList(0, matchIndex).lastOrNull { it.text?.contains(search, ignoreCase = true) == true })

        if (match > -1) {
            matchIndex = match

            showSearchMatch(search, replace)
        } else {
            // Wrap around to the last match on this page and offer searching the previous page
            val firstMatch = layers.lastOrNull { it.text?.contains(search, ignoreCase = true) == true }
            val firstMatchIndex = layers.indexOf(firstMatch)

            // The previous page number wraps from page 1 to the last page.
            val previousPage = if (currentDesignPage > 1) currentDesignPage - 1 else project.pages.size

            if (firstMatchIndex > -1 || replace) {
                matchIndex = firstMatchIndex

                offerSearchingPage(previousPage, R.string.start_reached)
                showSearchMatch(search, replace, endReached = true)
            } else {
                Analytics.logEvent(
                    "Layers search", mapOf(
                        "action" to "previous_no_results",
                        "query_length" to search.length.toString()
                    )
                )
                offerSearchingPage(previousPage, R.string.no_results)
            }
        }
    }

    /**
     * Does nothing when matchIndex is -1. Otherwise it logs the action unless silent, then posts
     * the match index.
     */
    fun showSearchMatch(search: String, replace: Boolean, silent: Boolean = false, endReached: Boolean = false) {
        if (matchIndex > -1) {
            if (!silent) {
                // The when branches are ordered from most to least specific, so replace,
                // endReached and searchBackward all true gives "replace_previous_start_reached"
                // rather than a shorter label.
                val action = when {
                    replace && endReached && searchBackward -> "replace_previous_start_reached"
                    replace && searchBackward -> "replace_previous"
                    replace && endReached -> "replace_next_end_reached"
                    replace -> "replace_next"
                    endReached && searchBackward -> "previous_start_reached"
                    searchBackward -> "previous"
                    endReached -> "next_end_reached"
                    else -> "next"
                }

                Analytics.logEvent(
                    "Layers search", mapOf(
                        "action" to action,
                        "query_length" to search.length.toString()
                    )
                )
            }

            Event("cmdFoundLayerMatch", matchIndex).postDelayed(0)
        }
    }

    /**
     * With more than one page, hides the keyboard, clears the selection and shows a snackbar whose
     * action opens the given page. With one page, it shows only the message.
     */
    fun offerSearchingPage(page: Int, messageRes: Int) {
        if (project.pages.size > 1) {
            view?.findViewById<TextInputEditText>(R.id.etSearch)?.let { etSearch ->
                hideKeyboardFromView(etSearch)
            }

            setSelectedElements(ArrayList())

            // The event carries this fragment's hashCode, so its own "cmdSelectElements" handler
            // ignores it; other receivers get the emptied selection.
            Event("cmdSelectElements", null, this@SimpleEditor.hashCode(), payload = selectedElements,
                    secondaryPayload = elementsById, flag = false
            ).postDelayed(0)

            // The action looks up the page's remoteId at page - 1 and passes a JS call to move the
            // editor to that design, together with the project cache key and page number.
            toolbarActivity?.showSnackbarText(getTextResource(messageRes), tint = getFragmentColor(R.color.gray_themed),
                actionLbl = formatString(R.string.search_page_d, page), action = {
                val designId = project.pages[page - 1].remoteId
                val jsStringToRun = "AppBridge.editor.call('page', 'move_to', {'design_id': $designId} )"

                Analytics.logEvent("Layers search", mapOf(
                    "action" to "page_navigation",
                    "page" to page.toString()
                ))

                activity?.let {
                    // SINGLE_TOP with REORDER_TO_FRONT brings an existing DesignEditorActivity
                    // forward instead of stacking a new one.
                    Intent(it, DesignEditorActivity::class.java)
                        .putExtra("argProject", project.cacheKey)
                        .putExtra("argEditorCurrentPage", page)
                        .putExtra("argOnEditorLoadedJsStringToRun", jsStringToRun)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                }?.let { startActivity(it) }
            })
        } else
            toolbarActivity?.showSnackbarRes(messageRes, tint = getFragmentColor(R.color.gray_themed))
    }

    override fun getSubmitType(suggestion: Any) = Search.Submit.SUGGESTION

    override fun getSuggestions(query: String): List<Any>? = null

    override fun isMatch(term: String, query: String) =
        Searchable.SearchMatcher.matches(this, term, query)

    override fun onSearchSubmit(query: String): Boolean {
        onQueryTextSubmit(query)
        return true
    }

    override fun onSearchStarted(query: String) {
    }

    override fun hasNoTabs() = true

    /**
     * The project argument is required because of the !! assertion. The page keeps its default of
     * 1 when the argument is absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        project = args.projectFrom()!!
        currentDesignPage = args.getInt("argEditorCurrentPage", currentDesignPage)
        Searchable.SearchMatcher.restore(this, arguments, savedInstanceState)
    }

    /**
     * Resets these view-related flags, so a recreated view starts without a stale See all or skip
     * state.
     */
    override fun onDestroyView() {
        seeAllVisible = false
        skipSelectionUpdate = false
        super.onDestroyView()
    }

    override fun getElevatedView() = view?.findViewById<LinearLayout>(R.id.llButtons)

    fun setupToolbar() {
    }

    fun hasOwnToolbar() = true

    override val isPagerVisible get() = true

    override val isTrackable get() = false

    override fun getOffscreenPageLimit() = getTabColumns() + 1

    /**
     * Each child tab gets a copy of this fragment's arguments plus its own page index.
     */
    override fun insertPage(index: Int, caller: PagerScreen, f: ScreenFragment) {
        arguments?.let { f.args.putAll(it) }
        f.args.putInt("page", index)
        f.index = index
    }

    /**
     * Adds one Screen.LAYERS tab per LayerType in enum order. onPageSelected maps the position
     * back through LayerType.values(), so the two must stay in the same order.
     */
    override fun onPagesReset() {
        for (layerType in LayerType.values())
            addPageRes(Screen.LAYERS, layerType.title, 0, 0, layerType.tabTestKey.key)
    }

    override fun onPause() {
        Fonts.quitRequestThread(requireActivity())
        super.onPause()
    }

    /**
     * Shows the search controls with a 300 ms animation and jumps silently to the first match, or
     * hides them when the query is empty.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        Searchable.SearchMatcher.search(this, this, query, openingKeyboard = false)

        if (query.isNotEmpty()) {
            requireView().findViewById<ImageView>(R.id.bPrevious).show(300)
            requireView().findViewById<ImageView>(R.id.bNext).show(300)
            requireView().findViewById<Button>(R.id.bReplace).show(300)
            requireView().findViewById<Button>(R.id.bReplaceAll).show(300)
            requireView().findViewById<Button>(R.id.bSelectAllResults).show(300)
            requireView().findViewById<ImageView>(R.id.ivReplace).show(300)
            requireView().findViewById<TextInputEditText>(R.id.etReplace).show(300)
            findNext(query, silent = true)
        } else {
            requireView().findViewById<ImageView>(R.id.bPrevious).hide(300)
            requireView().findViewById<ImageView>(R.id.bNext).hide(300)
            requireView().findViewById<Button>(R.id.bReplace).hide(300, true)
            requireView().findViewById<Button>(R.id.bReplaceAll).hide(300, true)
            requireView().findViewById<Button>(R.id.bSelectAllResults).hide(300, true)
            requireView().findViewById<ImageView>(R.id.ivReplace).hide(300, true)
            requireView().findViewById<TextInputEditText>(R.id.etReplace).hide(300, true)
        }

        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem) = true

    override fun onMenuItemActionExpand(item: MenuItem) = true

    override fun onSearchStopped() {
    }

    override fun onQueryTextChange(newText: String) = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        Searchable.SearchMatcher.save(this, outState)
    }

    /**
     * Marks the id as loading, deletes its cached PNG on the IO dispatcher, resets the element's
     * thumb state and broadcasts the request. After 5 seconds the flag is cleared even if
     * "cmdShowThumbnail" never arrives, so a later request is not blocked for good.
     */
    fun requestThumbnail(id: String) {
        lifecycleScope.launchOnMain {
            thumbnailLoading.put(id.hashCode(), true)

            // Drop the cached thumbnail file so that a fresh one gets rendered
            withContext(ioDispatcher) {
                File(File(cacheDir, "editor_thumbnails").apply { mkdirs() }, "$id.png").delete()
            }

            layers?.firstOrNull { it.id == id }?.let { it.setThumbState(it.baseThumbState) }

            activity?.let {
                // The event carries the activity's hashCode, and the "cmdRequestThumbnail" handler
                // drops events with that value, so this fragment does not handle its own request
                // again.
                Event("cmdRequestThumbnail", id, it.hashCode()).postDelayed(0)
            }

            delay(5000)
            thumbnailLoading.put(id.hashCode(), false)
        }
    }

    /**
     * Handles every editor event on the main thread, dispatching on event.command; commands not
     * listed are ignored.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdRequestThumbnail" -> {
                if (event.value == activity?.hashCode())
                    return

                val id = event.text!!
                // SparseBooleanArray returns false for a missing key, so an id never requested
                // counts as not loading.
                if (!thumbnailLoading[id.hashCode()])
                    requestThumbnail(id)
            }
            "cmdEditorElementsSelected" -> {
                setSelectedElements(event.payload as MutableList<EditorElement>)
            }
            "cmdAddLayers" -> {
                (event.secondaryPayload as? MutableList<EditorElement>)?.also { payload ->
                    setSelectedElements(payload)
                }
            }
            "cmdUpdateProjectInEditor" -> {
                // The event's project is swapped in only when it equals the current one.
                if (event.project == project)
                    project = event.project!!
            }
            "cmdUpdateCurrentPage" -> {
                // A page change clears the thumbnail cache and requests the whole page's layers.
                // The resulting "cmdShowLayers" then resumes the search because pageChanged is
                // set.
                if (event.project == project) {
                    currentDesignPage = event.value
                    pageChanged = true

                    EditorElement.deleteEditorThumbsCache()

                    requestLayers(false)
                }
            }
            "cmdShowThumbnail" -> {
                // A shown thumbnail ends the loading state early, so the next request for this id
                // is not blocked.
                thumbnailLoading.put(event.text!!.hashCode(), false)
            }
            "cmdRequestLayers" -> {
                if (event.value == activity?.hashCode())
                    return

                // The request is scoped to the selection when asked for, or while the See all
                // button is visible after the tabs were shown.
                requestLayers(event.flag == true || (seeAllVisible && view?.findViewById<Button>(R.id.bSeeAll)?.visibility == View.VISIBLE))
            }
            "cmdReloadLayer" -> {
                if (event.value == hashCode())
                    return

                lifecycleScope.launch(mainDispatcher) {
                    val id = event.text!!
                    val element = layers?.firstOrNull { it.id == id }
                    thumbnailLoading.put(id.hashCode(), false)
                    element?.url = null
                    element?.thumbUrl = null
                    element?.thumbFile?.delete()

                    // With flag set, only the element itself is cleared and its ancestors are left
                    // as they are.
                    if (event.flag == true)
                        return@launch

                    // Each ancestor is cleared the same way, and its own "cmdReloadLayer" is
                    // posted for the other receivers.
                    element?.forEachAncestor {
                        thumbnailLoading.put(it.id.hashCode(), false)
                        it.url = null
                        it.thumbUrl = null
                        it.thumbFile.delete()

                        // The follow-up event is posted from the main thread.
                        postOnMain {
                            Event("cmdReloadLayer", it.id, this@SimpleEditor.hashCode()).postDelayed(0)
                        }
                    }
                }
            }
            "cmdSelectElements" -> {
                if (event.value == hashCode())
                    return

                setSelectedElements(event.payload as MutableList<EditorElement>)
            }
            "cmdShowLayers" -> {
                // flag marks a list limited to the selection, which shows See all instead of
                // Select all.
                if (event.flag == true) {
                    requireView().findViewById<TextView>(R.id.tvTitle).setText(R.string.layers_in_selection)
                    requireView().findViewById<Button>(R.id.bSeeAll).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.bSelectAll).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.tvTitle).setText(R.string.layers)
                    requireView().findViewById<Button>(R.id.bSeeAll).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.bSelectAll).visibility = View.VISIBLE
                }

                // A new layer list makes the old index meaningless, so any search below starts
                // afresh on it.
                matchIndex = -1

                // The list is replaced wholesale, and only its group layers are added to
                // elementsById for ancestor lookups.
                layers = (event.payload as List<EditorElement>).also {
                    for (layer in it.asSequence().filter { it.type == ElementType.group }) {
                        elementsById[layer.id] = layer
                    }
                }
                setSelectedElements(event.secondaryPayload as MutableList<EditorElement>)

                Logger2.v("Showing layers: ${layers!!.takeIf { it.isNotEmpty() }?.joinToString { it.id } ?: "none"}")
                // Clearing the guard lets the next requestLayers call post again.
                layersRequested = false

                if (pageChanged) {
                    pageChanged = false

                    // matchIndex was reset above, so findNext starts at the first match on the new
                    // page and findPrevious at the last one.
                    if (searchBackward)
                        findPrevious()
                    else
                        findNext()
                }
            }
            "cmdUpdateUndoRedo" -> {
                // A payload that is not a Boolean counts as false.
                val hasUndo = event.payload as? Boolean ?: false
                val hasRedo = event.secondaryPayload as? Boolean ?: false
                // Stored in arguments so that onScreenCreated restores the same visibility when
                // the view is recreated.
                arguments?.putBoolean("argShowUndo", hasUndo)
                arguments?.putBoolean("argShowRedo", hasRedo)
                requireView().findViewById<ImageView>(R.id.bUndo).visibility =
                    if (hasUndo) View.VISIBLE else View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.bRedo).visibility =
                    if (hasRedo) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    override fun onPageSelected(position: Int) {
        // Analytics is logged only when a different tab is chosen, named by its LayerType.
        if (position != selectedPage) {
            Analytics.logEvent("Switched layers tab", mapOf(
                "tab" to LayerType.values()[position].name.toLowerCaseUS()
            ))
        }

        // A selection made while pages are reloading turns on seeAllVisible, which
        // "cmdRequestLayers" then uses to scope the request to the selection.
        if (isReloadingPages)
            seeAllVisible = true

        onPageChanged(position)
    }

    /**
     * Posts at most one request until "cmdShowLayers" answers it, and only while attached to an
     * activity. The activity hashCode in value makes this fragment's own "cmdRequestLayers"
     * handler ignore the request.
     */
    fun requestLayers(inSelection: Boolean = false) {
        if (!layersRequested) {
            activity?.let {
                layersRequested = true
                Event("cmdRequestLayers", flag = inSelection, value = it.hashCode()).postDelayed(0)
            }
        }
    }

    /**
     * Stores the selection, then compares the multi-selectable layers with it using list equality,
     * so order matters. With layers A and B multi-selectable and C not, a selection of [A, B]
     * shows Deselect, while [B, A] shows Select all.
     */
    fun setSelectedElements(elements: MutableList<EditorElement>) {
        selectedElements = elements

        when {
            skipSelectionUpdate -> skipSelectionUpdate = false
            else -> layers?.filter { it.allowMultiSelect() }.let {
                if (it == selectedElements)
                    view?.findViewById<Button>(R.id.bSelectAll)?.setText(R.string.action_deselect)
                else
                    view?.findViewById<Button>(R.id.bSelectAll)?.setText(R.string.select_all)
            }
        }
    }
}
