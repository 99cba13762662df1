/*
 * Shows the saved versions of one page of a project in a grid, and lets the user pick one to
 * apply. onCreate reads the project and a 1-based page number from the arguments.
 * refreshFromNetwork first reloads the project's pages if it is flagged for reload, then requests
 * that page's versions and adds them to the list. Each ViewHolder shows a cover image, whose
 * address is built from the project's bucket folder and the version name, and an age label.
 * Tapping a version posts an apply command and leaves the screen.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.VersionItem
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.loadPageImage
import com.dorderio.app.utilities.projectFromBundle
import com.dorderio.app.utilities.showLoadError
import com.dorderio.app.utilities.test.versionHistory
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.extras
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.logException
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.toLowerCaseLocale
import com.dorderio.core.util.trimmedText
import com.dorderio.presentations.R
import org.json.JSONArray
import java.net.HttpURLConnection

class PullOutHistory : LockableRecyclerScreenFragment<VersionItem>() {

    /**
     * Set in onCreate from the arguments, or an empty Project if none was passed;
     * refreshFromNetwork replaces it after a page reload.
     */
    lateinit var project: Project

    /**
     * Holds views looked up by id; when the root view or the id is missing, the early return in
     * findViewByIdCached leaves nothing stored.
     */
    private val viewCache = mutableMapOf<Int, View>()
    override val screen: Screen = Screen.PULL_OUT_HISTORY

    /**
     * 1-based index into project.pages, so page 1 reads pages[0]; it defaults to 1 when the
     * argument is absent.
     */
    private var currentPage: Int = 1

    /**
     * Column count: 4 on large tablets in landscape and 3 in portrait, 3 and 2 on tablets, 2 and 1
     * on phones.
     */
    override val spanCount: Int
        get() = if (isLargeTablet) if (isLandscape) { 4 } else 3 else if (isTablet) if (isLandscape) { 3 } else 2 else if (isLandscape) { 2 } else { 1 }

    override fun getLayoutRes(): Int = R.layout.fragment_pull_out_history

    override fun canPaginate() = items.isEmpty() || project.needsReload

    override fun onScreenCreated(state: Bundle?) {
        super.onScreenCreated(state)

        // Hands the list view to the versionHistory.versionList holder.
        versionHistory.versionList.set(recyclerView)

        recyclerView.run {
            // Four dp of padding on every side; the cover width in bind subtracts the left and
            // right padding again.
            val p = dpToPx(4).toInt()
            setPadding(p, p, p, p)
        }

        (findViewByIdCached(ViewIds.tvTitle) as com.dorderio.core.view.TextView).text = (findViewByIdCached(ViewIds.tvTitle) as com.dorderio.core.view.TextView).trimmedText.toLowerCaseLocale()
    }

    override fun getElevatedView(): View? = findViewByIdCached(ViewIds.tvTitle) as com.dorderio.core.view.TextView?

    override fun isPaginationAllowed() = false

    override fun getItemLayoutId(viewType: Int) = R.layout.item_version

    /**
     * Runs in three steps: reload the pages, check the page range, then fetch the versions of one
     * page.
     */
    override fun refreshFromNetwork() {
        if (project.needsReload) {
            val activity = activity ?: return
            project.fillPages(activity, false) { updatedProject ->
                if (updatedProject != null) {
                    project = updatedProject
                    this@PullOutHistory.activity.updateProject(updatedProject, prenotifyNewProject = true)
                    // Runs again with the reloaded project so that the version request follows the
                    // reload.
                    refreshFromNetwork()
                } else {
                    showLoadError()
                    goBack2()
                }
            }
        } else if (currentPage > project.pages.size) {
            showFragmentToastRes(R.string.terrible_failure)
            logException(Exception("Invalid current page for design history: $currentPage > ${project.pages.size}"))
            100L.runDelayed {
                goBack2()
            }
        } else {
            // The path places the project's encodedId and the remoteId of pages[currentPage - 1],
            // giving business/projects/<encodedId>/pages/<remoteId>/versions.
            FirestarterK<JSONArray>(lifecycleScope, String.format("business/projects/%1\$s/pages/%2\$s/versions", project.encodedId, project.pages[currentPage - 1].remoteId), null, ServerConfig.apiCore) { job ->
                val response = job.data

                // A 204 No Content reply counts as success with no versions, so the empty text
                // shows instead of an error.
                if (response != null || job.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    addAllItems(response?.toString()?.fromJsonOrNull<List<VersionItem>>() ?: emptyList())
                } else {
                    showLoadError()
                }

                // The adapter refreshes after both success and error.
                notifyDataSetChanged()
            }
        }
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun findViewByIdCached(id: Int): View? = viewCache.getOrPut(id) { view?.findViewById(id) ?: return null }

    override fun onItemClick(position: Int, v: View) {
        Analytics.logEvent("Apply version", true, true)
        // The apply command carries the chosen version's id, and the screen then closes right
        // away.
        Event("cmdApplyVersion", items[position].id).postDelayed(0L)

        goBack2()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        project = arguments?.projectFromBundle ?: Project()

        val args = extras

        currentPage = args.getInt("argEditorCurrentPage", 1)
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        // A pro unlock reloads the list.
        if (event.command == "cmdNotifyProUnlocked")
            reloadItems()
    }

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        val cover: ImageView = v.findViewById(R.id.ivCover)
        val ageView: TextView = v.findViewById(R.id.tvAge)

        override fun bind(position: Int, item: VersionItem) {
            onLaidOut(position) {
                // The modification block sizes the preview from the list's inner width: with a
                // width of 1000 px, 8 px padding on each side and an 8 dp gap of 16 px, this gives
                // (1000 - 8 - 8 - 16) * 2 / 5 + 16 = 403 px.
                loadImage(
                    buildString {
                        // The folder comes from the master bucket name up to its first dot, looked
                        // up with getValue. The staging or beta flag picks the host that is
                        // formatted in, and the result is cut before its last slash, or to an
                        // empty string if it has no slash.
                        val cdn =
                            AppInfo.bucketFolders.getValue(project.getMasterBucket().split('.')
                                .first()
                            ).format(if (ServerConfig.isStaging || ServerConfig.isBeta) "virginia.files.example" else "singapore.files.example")
                                .substringBeforeLast('/', "")
                        append(cdn)
                        // Spaces in the version name become %20 so that the name can be used in
                        // the address.
                        append(item.name.replace(" ", "%20"))
                    }, cover, modification = {
                        // Size the page preview to two fifths of the list's inner width
                        val recycler = this
                        val g = dpToPx(8f)
                        val p = (
                                (recycler.recyclerView.width - recycler.recyclerView.paddingLeft -
                                        recycler.recyclerView.paddingRight - g) * 2 / 5 + g)

                        val history = recycler as PullOutHistory
                        it.loadPageImage(history.project.pages[history.currentPage - 1], recycler, p.toInt())
                    }
                )
            }

            // The age label is set at once, apart from the image load.
            ageView.text = item.ageText
        }
    }

    override val emptyTextRes: Int get() = R.string.previous_versions_of_your_design_will_appear_here

    fun isSwipeable(): Boolean = true

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<VersionItem> = ViewHolder(v)
}
