package com.dorderio.app.fragments

import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Folder
import com.dorderio.app.model.cacheProjectFolders
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.snakeToTitle
import com.dorderio.presentations.R
import org.json.JSONArray
import java.util.Stack

/**
 * The folders of the folder open in the projects list ("argFolderId", 0 for the top level), shown in
 * the list's folders row (FoldersViewHolder). They are cached under the keys FolderCreated adds a new
 * folder to. A tap opens the folder in the list (cmdOpenFolder); back leaves it. A design dragged
 * from the list (FolderDropAndScrollOnDragListener) drops on a folder (cmdUpdateParentIdOfElement).
 */
class ProjectFolders : RecyclerScreenFragment<Folder>(), FolderDragListener {

    override val screen = Screen.PROJECT_FOLDERS

    private val folderId: Long
        get() = arguments?.getLong("argFolderId") ?: 0L

    /** The open folders of the projects list, as Folder.currentFolderId reads them. */
    private val folderStack: Stack<Folder>
        get() = Cache.folderStacks.getOrPut(DrawerItem.APP_SPECIFIC_PROJECTS.screen.toString()) { Stack() }

    override val dataKey: String
        get() = "${screen.name.snakeToTitle()}_$activeCompanyIdString".let { if (folderId != 0L) "Folder_${it}_$folderId" else it }

    override fun getCache() = Cache.folderLists[dataKey]

    override fun getLayoutRes() = R.layout.fragment_horizontal_static_list

    override fun getItemLayoutId(viewType: Int) = R.layout.item_project_folder

    override fun createViewHolder(viewType: Int, view: View) = FolderViewHolder(view)

    override fun fetchItems(refresh: Boolean) {
        val key = dataKey

        FirestarterK<JSONArray>(lifecycleScope, "brand/companies/%s/designs-folders/%s/children".format(activeCompanyIdString, if (folderId != 0L) folderId else "root")) {
            // No content is a folder without folders.
            val folders = data?.toString()?.fromJsonOrNull<ArrayList<Folder>>() ?: if (code == 204) ArrayList() else null

            folders?.let { cacheProjectFolders(key, it) }
            if (key == dataKey) refreshFromCache()
            onDataLoaded()
        }
    }

    override fun onItemClick(position: Int, v: View) {
        val folder = items.getOrNull(position) ?: return

        folderStack.push(folder)
        Event("cmdOpenFolder", longValue = folder.id).postDelayed(0L)
    }

    override fun handleBackPress(): Boolean {
        if (folderStack.empty()) return super.handleBackPress()

        folderStack.pop()
        Event("cmdOpenFolder", longValue = Folder.currentFolderId).postDelayed(0L)
        return true
    }

    fun onEventMainThread(event: Event) {
        if (event.key == "cmdUpdateProjectFolders")
            refreshFromCache()
    }

    override val dragRecycler: Recycler<*> get() = this

    override var highlightedView: View? = null

    inner class FolderViewHolder(v: View) : BaseItemHolder(v), FolderDragListener.DropProvider {
        val name: TextView = v.findViewById(R.id.tvName)

        override val parent: Any? get() = items.getOrNull(bindingAdapterPosition)

        override val targetView: View? get() = null

        override val dropScale get() = 1.2f

        override fun isDropEnabled() = true

        override fun bind(position: Int, item: Folder) {
            name.text = item.name
        }
    }
}
