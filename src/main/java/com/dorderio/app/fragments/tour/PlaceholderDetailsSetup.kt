/*
 * Base for a setup step that shows placeholder details, taking them from Cache when present and
 * otherwise fetching them behind a progress indicator. Subclasses supply the error and content
 * views and render the map of items. Refresh hides both views while the request runs and then
 * reveals one of them, and moving on in the flow resets Cache first.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.fetchPlaceholderDetails
import com.dorderio.app.utilities.showError
import com.dorderio.presentations.R
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.fragments.tour.SetupFlow
import com.dorderio.app.fragments.tour.SetupStep
import com.dorderio.core.util.toolbarActivity

abstract class PlaceholderDetailsSetup : SetupStep() {
    companion object {
        const val DEF_ERROR_VIEW_INDEX = 0
    }

    init {
        BrandKitContext.current()
    }

    override fun onSetupView(savedInstanceState: Bundle?) {
        SetupFlow.attach(this)

        view?.findViewById<View>(R.id.bRefresh)?.setOnClickListener { refresh() }

        // Cached details are shown without a request; a null cache triggers a fetch.
        Cache.placeholderDetails?.let {
            showItems(it)
        } ?: refresh()
    }

    override fun continueFlow(i: Int, flow: List<DialogScreen>) {
        // Resets Cache before handing control to the next step of the flow.
        Cache.reset()
        super.continueFlow(i, flow)
    }

    abstract val errorView: View?
    abstract val contentView: View?

    abstract fun showItems(items: Map<String, Collection<String>>)

    fun refresh() {
        errorView?.visibility = View.GONE
        contentView?.visibility = View.GONE
        setProgressVisibility(View.VISIBLE)

        // Needs the toolbar activity, and without one it returns before fetching. A null result
        // shows the error view instead of the content.
        fetchPlaceholderDetails(toolbarActivity ?: return) { _: ApiResponse<*>, result: Map<String, Collection<String>>? ->
            setProgressVisibility(View.GONE)

            if (result != null) {
                showItems(result)
                contentView?.visibility = View.VISIBLE
            } else {
                showError(this)
                errorView?.visibility = View.VISIBLE
            }
        }
    }

}
