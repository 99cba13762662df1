/*
 * Shows a sheet dialog that loads a social account's boards page by page from the Pinterest v1
 * API, filters them by a debounced search query, creates new boards, and posts the chosen board as
 * an event. Each fetched list is stored in Cache.pendingRequests under dataKey, built from title,
 * network and query, so every query keeps its own list. Responses compare the key captured when
 * the request started with the current key before changing the visible list. target must be set in
 * onCreate before fetchItems, dataKey or accessTokenParam are read.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.setPaginationState
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.fragments.PaginatedRecyclerDialogFragment
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.model.getRecyclerState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SocialNetworkAuthenticator
import org.json.JSONObject
import com.dorderio.app.utilities.mapObjectsTo as fillWith
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.test.boardPicker
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logException
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.showViewToastRes
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.SuggestionAdapter
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.dialog_board_picker.*
import okhttp3.FormBody
import java.net.URLEncoder

/**
 * Paginated picker whose items are ScheduledPost.Board values for the account in target.
 */
class BoardPicker : PaginatedRecyclerDialogFragment<ScheduledPost.Board>() {

    companion object {

        private const val ITEM_LAYOUT = R.layout.item_board

        /**
         * Acts only when the hosting activity implements SocialNetworkAuthenticator; otherwise the
         * dialog stays open.
         */
        fun reauthorize(picker: BoardPicker) {
            (picker.activity as? SocialNetworkAuthenticator)?.run {
                // Re-authenticate the target's account
                authenticate(picker.target.app, false)
                picker.dismiss()
            }
        }
    }

    /**
     * Filled in onCreate from the "item" argument, or with an empty SocialTarget when that
     * argument is absent.
     */
    lateinit var target: SocialTarget
    override val layoutRes = R.layout.dialog_board_picker
    override val screenName = "Board Picker"
    override val dialogType = DialogScreenFragment.Type.SHEET

    /**
     * Starts the query string with '?', so every other parameter is appended with '&'.
     */
    val accessTokenParam: String
        get() = "?access_token=${target.accessToken}"

    override fun fetchItems(refresh: Boolean) {
        // Captured now so a reply that arrives after the query has changed is stored under the key
        // it was requested for, not the new one.
        val dataKey = this.dataKey
        val paginationData = getRecyclerState()
        // Refresh or a missing cursor asks for the first page; otherwise a stored cursor "abc"
        // gives "&cursor=abc".
        var args = if (refresh || paginationData.cursor == null) "" else "&cursor=${paginationData.cursor}"

        val url = if (query.isNotEmpty()) {
            // The query is URL-encoded, so "my art" is sent as "my+art".
            args += "&query=${URLEncoder.encode(query, "UTF-8")}"
            "me/search/boards/$accessTokenParam$args"
        } else {
            "me/boards/$accessTokenParam$args"
        }

        FirestarterK<JSONObject>(lifecycleScope, url, env = "https://api.pinterest.com/v1/") {
            // A reply without a "data" array is handled as a failure through the status code
            // below.
            val data = json?.takeIf { it.has("data") }?.getJSONArray("data")

            if (data != null) {
                val boards = mutableListOf<ScheduledPost.Board>()

                data.fillWith(boards) {
                    with(it) {
                        ScheduledPost.Board(getString("id"), getString("name"), target.socialId)
                    }
                }

                // More pages are reported exactly when the reply carries a page cursor.
                paginationData.cursor = json?.optJSONObject("page")?.optStringNull("cursor")
                paginationData.hasMore = paginationData.cursor != null

                if (refresh) {
                    // A refresh replaces the cached list for this key with the first page.
                    setPaginationState(dataKey, 2)

                    Cache.pendingRequests[dataKey] = boards

                    if (dataKey == this@BoardPicker.dataKey)
                        setItems(boards)
                } else {
                    // Later pages are appended to the cached list; if none exists, nothing is
                    // stored and the mismatch is logged.
                    Cache.pendingRequests[dataKey]?.let {
                        @Suppress("UNCHECKED_CAST")
                        val list = it as MutableList<ScheduledPost.Board?>
                        list.addAll(boards)
                    } ?: logException(Exception("Broken pagination for key $dataKey, now is ${this@BoardPicker.dataKey}"))

                    if (dataKey == this@BoardPicker.dataKey)
                        addItems(boards)
                }

                onRefreshFinished()
            } else {
                // Every failure branch affects the UI only when the key captured at request time
                // is still current.
                when (code) {
                    401 -> {
                        if (dataKey == this@BoardPicker.dataKey)
                            reauthorize(this@BoardPicker)
                    }
                    429 -> {
                        if (dataKey == this@BoardPicker.dataKey) {
                            showFragmentToast(getTextResource(R.string.terrible_failure) + "\n" +
                                    getTextResource(R.string.please_try_again_soon))
                        }
                    }
                    else ->
                        if (dataKey == this@BoardPicker.dataKey)
                            showErrorMessage()
                }

                // Runs after both success and failure so the refreshing state always ends.
                onRefreshFinished()
            }
        }
    }

    val isSearchEnabled get() = true

    var query = ""

    /**
     * With title T and network N this gives "T_N", and dataKey with query "art" gives "T_N_art".
     */
    val baseKey: String get() = "${title}_${target.network}"

    override val dataKey: String get() = if (query.isNotEmpty()) "${baseKey}_$query" else baseKey

    /**
     * Returns an empty list when nothing is cached for the current key or the entry is not a list.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getCache(): List<ScheduledPost.Board> = Cache.pendingRequests[dataKey] as? List<ScheduledPost.Board> ?: emptyList()

    // -1 is the pagination progress row
    override fun getItemLayoutId(layoutType: Int) = if (layoutType == -1) super.getItemLayoutId(layoutType) else ITEM_LAYOUT

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        boardPicker.boardList.set(recyclerView)

        boardPicker.textField.search.set(etSearch)
        boardPicker.textField.createNewBoard.set(etName)
        boardPicker.button.confirm.set(bCreateBoard)

        // Keeps the keyboard hidden when the sheet opens.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // Each text change schedules a check 500 ms later; typing "ar" then "art" within that time
        // skips the "ar" check because the field no longer matches it.
        etSearch.addAfterTextChangedListener { s, _, _, _ ->
            val queryText: String = s.toString().trim()

            // Only search once the text has stayed the same for a moment
            runDelayed(500) {
                if (etSearch.trimmedText == queryText) {
                    query = queryText
                    reloadItems()
                }
            }
        }

        etSearch.clearFocusOnImeAction()
        // Pressing the keyboard action on the name field behaves like tapping the create button.
        etName.setOnImeAction {
            bCreateBoard?.callOnClick()
        }

        bCreateBoard.setOnClickListener {
            etName?.trimmedText?.let {
                when {
                    it.isEmpty() -> etName?.showViewToastRes(R.string.must_not_be_empty)
                    // Creation proceeds only while canLoadMore is true; otherwise the click does
                    // nothing.
                    canLoadMore -> {
                        setRefreshing(true)

                        FirestarterK<JSONObject>(
                            url = "boards/$accessTokenParam",
                            body = FormBody.Builder().add("name", it).build(),
                            server = "https://api.pinterest.com/v1/",
                            scope = lifecycleScope
                        ) {
                            // A reply without a "data" object falls through to the status code
                            // branch.
                            val data = json?.takeIf { it.has("data") }?.getJSONObject("data")

                            if (data != null) {
                                etName?.setText(null)

                                val board = ScheduledPost.Board(data.getString("id"), data.getString("name"), target.socialId)

                                // The new board goes to the front of each cached list whose key
                                // has no query segment or whose query matches its name: "T_N" has
                                // no third part, so the check yields null, which is not false, and
                                // the board is added; "T_N_art" adds it only if the matcher
                                // accepts "art".
                                Cache.pendingRequests.forEach {
                                    if (it.key.split('_').getOrNull(2)?.let { q -> SuggestionAdapter.defaultMatcher.matches(board.name, q) } != false) {
                                        @Suppress("UNCHECKED_CAST")
                                        val items = it.value as MutableList<ScheduledPost.Board>
                                        items.add(0, board)

                                        // Only the list for the current key is also added to the
                                        // adapter.
                                        if (it.key == this@BoardPicker.dataKey)
                                            add(0, board)
                                    }
                                }
                            } else {
                                when (code) {
                                    // Unlike fetchItems, these errors are shown without checking
                                    // whether the key changed.
                                    401 -> reauthorize(this@BoardPicker)
                                    429 -> showFragmentToast(getTextResource(R.string.terrible_failure) + "\n" +
                                            getTextResource(R.string.please_try_again_soon))
                                    else -> showErrorMessage()
                                }
                            }

                            // Ends the refreshing state started by setRefreshing(true) on both
                            // outcomes.
                            onRefreshFinished()
                        }
                    }
                }
            }
        }
    }

    override fun onItemClick(position: Int, view: View) {
        // The selected board is posted as an event before the dialog closes.
        Event("cmdBoardSelected", items[position]).postDelayed(0L)
        dismiss()
    }

    override fun createViewHolder(layoutType: Int, view: View): RecyclerViewHolder<ScheduledPost.Board> =
        if (layoutType == -1) super.createViewHolder(layoutType, view) else BoardViewHolder(view)

    override fun setItems(items: Collection<ScheduledPost.Board>?) {
        super.setItems(items)

        lifecycleScope.launchOnMain {
            // The search field is shown only when the unfiltered list for baseKey holds boards, so
            // an account with no boards never sees it.
            flSearch?.visibility = if (!(Cache.pendingRequests[baseKey] as? List<*>).isNullOrEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Subclass keeps the generic type so getExtra can deserialize a SocialTarget.
     */
    class TargetTypeToken : TypeToken<SocialTarget>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        target = arguments?.getExtra<SocialTarget>("item", TargetTypeToken())
            ?: SocialTarget(App.THIS, "", "", null, "", null, null, 0)
    }

    /**
     * Binds a board row by showing its name.
     */
    inner class BoardViewHolder(v: View) : ViewHolder(v) {

        private val nameView = v.findViewById<TextView>(R.id.tvName)

        override fun bind(position: Int, item: ScheduledPost.Board) {
            nameView.text = item.name
        }
    }
}
