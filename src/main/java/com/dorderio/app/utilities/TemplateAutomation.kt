/*
 * Keeps a list of pending template automation requests in user preferences and reacts to
 * automation progress and results by updating the full-screen progress message, posting
 * notifications and EventBus events, and opening the created folder or the editor. Every
 * read-modify-write of the stored list in this object happens while holding the single
 * non-reentrant mutex. Several in-memory maps sit beside the stored list, keyed by company id or
 * request id. The context-based handleAutoCreationStatus picks one branch only, checking the
 * company id first, then the folder id, then the project id.
 */
package com.dorderio.app.utilities

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.Event
import com.dorderio.app.model.Folder
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.model.addProject
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.activityStops
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.addAction
import com.dorderio.core.util.channel
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.setHeading
import com.dorderio.core.util.withContextCatching
import com.dorderio.presentations.R
import de.greenrobot.event.EventBus
import org.jetbrains.anko.internals.AnkoInternals
import java.util.LinkedList
import java.util.Stack
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.dorderio.core.base.notificationManager

/**
 * Centralized utility for handling template/brand kit requests and their automation progress.
 */
object TemplateAutomation {
    /**
     * Mutex for all operations involving the pending requests in shared preferences to ensure synchronized
     * access. A single global mutex is used for all companies.
     */
    internal val mutex = Mutex()
    /**
     * Ids of requests still in flight; finishedItem drops an id when its request is removed from
     * storage.
     */
    val pendingDesignRequests = mutableSetOf<String>()
    /**
     * updatePropagationRequests treats a request as finished when its guid is a key in its
     * company's map. handleAutoCreationStatus drops the company's whole map when it posts the
     * ready notification.
     */
    val companyNotifications = WeakHashMap<Long, ConcurrentHashMap<String, JSONObject>>()
    /**
     * Written by updatePropagationRequests, keyed by the company passed in, but holding the list
     * that getPendingRequests filtered for the active company.
     */
    internal val weakCache = WeakHashMap<Long, Pair<Long, List<PendingDesignRequest>>?>() // Pending requests per company with the time they were read
    /**
     * Maps a request id to the queue of requests that follow it; finishedItem hands the rest of
     * the queue on to the id of its next entry.
     */
    internal val pendingFolders = mutableMapOf<String, LinkedList<PendingDesignRequest>>()

    /** The last progress (percent) shown per company whose content is being created. */
    internal val companyProgress = ConcurrentHashMap<Long, Int>()
    /** The companies whose progress notification already offers the workspace preview. */
    internal val previewedCompanies: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /** The progress notification of each company whose content is being created. */
    internal val progressNotifications = ConcurrentHashMap<Long, NotificationCompat.Builder>()
    /** The progress notification of each folder being filled. */
    internal val folderNotifications = ConcurrentHashMap<Long, NotificationCompat.Builder>()

    /**
     * Looks the folder up among the folders that are already cached.
     */
    internal suspend fun updateFolders(folderId: Long): Folder? = withContext(defaultDispatcher) {
        // Scans every cached stack on any screen, from the bottom of each stack, and skips entries
        // that are not Folders. It returns null when no cached folder has this id.
        Cache.folderStacks.values.firstNotNullOfOrNull { stack ->
            stack.filterIsInstance<Folder>().firstOrNull { it.id == folderId }
        }
    }

    private fun openFolder(context: Context, folderId: Long, folder: Folder) {
        // Both the id and the folder object are passed, so the target screen gets the folder even
        // when it is only a placeholder built by navigateToFolder.
        context.navigate(
            DrawerItem.APP_SPECIFIC_PROJECTS,
            Constants.ARG_FOLDER_ID to folderId,
            Constants.ARG_FOLDER to folder
        )
    }

    private fun notifyCompanyCreated(companyId: Long) {
        // The Long id is narrowed with toInt, which keeps only its low 32 bits.
        EventBus.getDefault().post(Event("cmdCompanyCreated", null, companyId.toInt(), null, null, AutomationType.TEMPLATE))
    }

    private fun onFolderNavigated(folderId: Long) {
        EventBus.getDefault().post(Event("cmdFolderCreated", null, folderId.toInt(), null, null, AutomationType.TEMPLATE))
    }

    /**
     * True when any one signal is present. isNull is true for a missing key as well as an explicit
     * null, so {"folder_id":5} gives true, while {"guid":""} alone gives false.
     */
    private fun handleStatusJson(json: JSONObject, context: Context, ensureOnMainThread: Boolean): Boolean {
        return json.optBoolean("ready") ||
            !json.isNull("company_id") ||
            !json.isNull("folder_id") ||
            json.optString("guid").isNotEmpty()
    }

    /**
     * Returns true in every case except a status in IN_PROGRESS or equal to FINISHED that carries
     * a final result, as traced below. Progress from 1 to 97, or an empty status, only updates the
     * message.
     */
    private suspend fun handleProgress(message: AutomationMessage, context: Context, ensureOnMainThread: Boolean, requestId: String): Boolean {
        // Handle case where we should be able to move forward but no status callback exists
        if (message.status.isEmpty() || (message.progress < 98 && message.progress > 0)) {
            // The message update runs on the main dispatcher only when the caller asks for it, and
            // otherwise on the default dispatcher.
            withContext(if (ensureOnMainThread) mainDispatcher else defaultDispatcher) {
                Dorderio.fullScreenProgress.setMessage(
                    if (message.description.isEmpty())
                        context.getString(R.string.we_are_building_your_workspace)
                    else message.description
                )
            }

            return true
        }

        // Handle real progress updates via status callbacks
        return when (message.status) {
            in Constants.Automation.IN_PROGRESS, Constants.Automation.FINISHED -> {
                // Progress from 1 to 97 returned earlier, so here progress is at most 0 or at
                // least 98. For example, 100 with data ready=true gives false, 98 with a null
                // result gives true, and 98 with a result gives false.
                if (message.progress >= 99) !message.data.optBoolean("ready")
                else message.progress < 98 || message.result == null
            }

            in Constants.Automation.NOT_FAILED -> true
            else -> true
        }
    }

    /**
     * Drops the pending requests of the given company that were already reported as finished.
     */
    suspend fun updatePropagationRequests(
        context: Context,
        company: Company = getCurrentCompany(),
        ensureOnMainThread: Boolean = false
    ) {
        // Company id 1 is never processed.
        if (company.companyId == 1L) return

        withContextCatching(ioDispatcher) {
            val myId = company.companyId
            // getPendingRequests takes and releases the mutex itself, so the lock is not held
            // during the loop below.
            val pendingRequests = getPendingRequests()
            weakCache[myId] = System.currentTimeMillis() to pendingRequests
            for (request in pendingRequests) {
                val guid = request.guid ?: continue
                if (companyNotifications[myId]?.containsKey(guid) == true)
                    // removePendingDesignRequest takes the mutex on its own, so it must not be
                    // called while the mutex is held, because Mutex is not reentrant. Each call
                    // rereads and rewrites the stored list.
                    removePendingDesignRequest(request.id, null)
            }
        }
    }

    /**
     * The updated request is moved to the end. For example, [A, B, C] with a new B is saved as [A,
     * C, B'].
     */
    private suspend fun addOrUpdatePendingDesignRequestInternal(request: PendingDesignRequest) {
        mutex.withLock {
            val newRequests = getPendingRequestsInternal().toMutableList()

            // Replace an earlier entry of the same request
            newRequests.removeAll { it.id == request.id }
            newRequests.add(request)

            // Save updated list
            savePendingRequests(newRequests)
        }
    }

    /**
     * Adds or updates a pending design request with duplicate detection.
     * Checks for matching requests to prevent redundant creation attempts.
     */
    suspend fun addOrUpdatePendingDesignRequest(request: PendingDesignRequest) {
        // Any failure inside is left to withContextCatching, and its result is discarded.
        withContextCatching(ioDispatcher) { addOrUpdatePendingDesignRequestLocked(request) }
    }

    /**
     * Reacts to a finished automation: notifies that a workspace is ready, opens the created folder
     * or opens the created project in the editor.
     */
    suspend fun handleAutoCreationStatus(context: Context, projectId: String?, folderId: Long?, companyId: Long?) {
        val projectsDrawerItem = DrawerItem.APP_SPECIFIC_PROJECTS
        // Only the first non-null id is handled. A call with both a company id and a folder id
        // does not navigate to the folder.
        when {
            companyId != null -> withContext(defaultDispatcher) {
                withContext(mainDispatcher) {
                    notifyCompanyCreated(companyId)
                    notifyCompanyAutomationSucceeded(companyId)
                }

                val companyIdInt = companyId.toInt()
                val notificationManager = context.notificationManager
                // When the company is the active one and activityStops is above zero, any
                // notification for it is cancelled and no new one is posted.
                if (companyId == getActiveCompanyIdLong() && activityStops > 0) {
                    notificationManager.cancel(companyIdInt)
                } else {
                    // The intent carries the Long company id and the same Int that is used as the
                    // notification id below.
                    val changeCompanyPendingIntent = PendingIntent.getActivity(
                        context,
                        companyIdInt,  // Unique request code per company
                        AnkoInternals.createIntent(
                            context,
                            AppReopenActivity::class.java,
                            arrayOf("argCompanyId" to companyId, "OPENED_FROM_NOTIFICATION_ID" to companyIdInt)
                        ),
                        pendingIntentFlags()
                    )
                    // Cleared only when a ready notification is posted, not in the cancel branch.
                    companyNotifications.remove(companyId)

                    val notificationChannel = notificationManager.channel("2.info", getTextResource(R.string.system))
                    val builder = NotificationCompat.Builder(context, notificationChannel)
                        .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                        .setColor(context.accentColor)
                        .setHeading(getTextResource(R.string.your_workspace_is_ready))
                        .setContentIntent(changeCompanyPendingIntent)
                    // It uses the same id as the cancel call above, so a later cancel for this
                    // company removes it. The tap and the action button fire the same intent.
                    notificationManager.notify(
                        companyIdInt,
                        builder.addAction(R.drawable.ic_launch_24dp, R.string.lets_start, changeCompanyPendingIntent).build()
                    )
                }
            }

            folderId != null -> withContext(defaultDispatcher) {
                // With ensureOnMainThread set, navigation is skipped when this folder is already
                // on top of the projects stack, but the events below are still posted.
                navigateToFolder(context, folderId, ensureOnMainThread = true)
                withContext(mainDispatcher) {
                    onFolderNavigated(folderId)
                    notifyFolderAutomationSucceeded(folderId)
                }
            }

            else -> {
                // When the launch-data flag is on, the editor opens from the id alone, without
                // looking the project up.
                if (
                    projectId != null &&
                    Dorderio.launchData?.optJSONObject("templates")?.optBoolean("redirect_automation_to_editor") == true
                ) {
                    withContext(mainDispatcher) {
                        RedirectTarget.OPEN_EDITOR.go(context, projectId, "auto_create")
                        EventBus.getDefault().post(projectsDrawerItem)
                        Event("cmdAutomationSuccess", projectId, automation = AutomationType.TEMPLATE).postDelayed(0L)
                    }
                } else if (projectId != null) {
                    withContext(mainDispatcher) {
                        val dr = Dorderio.designRepository
                        // The lookup runs inside the main-dispatcher block.
                        val existingProject = dr.getProject(projectId)

                        if (existingProject != null) {
                            val folderId = existingProject.folderId

                            // Add to the cached projects of its folder
                            context.addProject(existingProject, folderId)

                            // Template projects get their permissions loaded first
                            if (!existingProject.isTemplateLinked) {
                                RedirectTarget.OPEN_EDITOR.go(
                                    context,
                                    projectId,
                                    "auto_create",
                                    project = existingProject
                                )
                                projectsDrawerItem.let(EventBus.getDefault()::post)
                                Event("cmdAutomationSuccess", projectId, automation = AutomationType.TEMPLATE).postDelayed(0L)
                            } else {
                                // The path is filled with the active company id and the project's
                                // template. If the request gives no result, no restrictions event
                                // is posted, but the editor still opens.
                                Dorderio.repository.request(
                                    "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(
                                        getActiveCompanyId(),
                                        existingProject.template
                                    ),
                                    baseUrl = ServerConfig.apiUrl()
                                ).result?.let {
                                    Event("cmdRestrictionsLoaded", payload = it, delay = existingProject.template).postDelayed(0L)
                                }

                                RedirectTarget.OPEN_EDITOR.go(
                                    context,
                                    projectId,
                                    "auto_create",
                                    project = existingProject
                                )
                                projectsDrawerItem.let(EventBus.getDefault()::post)
                                Event("cmdAutomationSuccess", projectId, automation = AutomationType.TEMPLATE).postDelayed(0L)
                            }
                        } else {
                            // The project is not in the repository, so the editor gets only its
                            // id.
                            RedirectTarget.OPEN_EDITOR.go(context, projectId, "auto_create")
                            projectsDrawerItem.let(EventBus.getDefault()::post)
                            Event("cmdAutomationSuccess", projectId, automation = AutomationType.TEMPLATE).postDelayed(0L)
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes a pending design request.
     */
    private suspend fun removeFromPending(requestId: String): Boolean {
        // Callers hold the mutex. finishedItem runs even when the id is not stored, so the
        // in-memory state is always cleared, while storage is rewritten only when an entry was
        // actually removed.
        val currentRequests = getPendingRequestsInternal().toMutableList()
        val removed = currentRequests.removeAll { it.id == requestId }
        finishedItem(requestId)
        if (removed)
            savePendingRequests(currentRequests)
        return removed
    }

    /**
     * For example, with pendingFolders["r"] = [X, Y], X is taken off the queue, the remaining [Y]
     * is stored under X.id, and then "r" is removed. With an empty queue, only "r" is removed.
     */
    private fun finishedItem(requestId: String?) {
        if (requestId == null)
            return
        pendingDesignRequests.remove(requestId)
        pendingFolders[requestId]?.removeFirstOrNull()?.let {
            pendingFolders[it.id] = pendingFolders[requestId] ?: return@let
        }
        pendingFolders.remove(requestId)
    }

    /**
     * Removes a pending design request from the list.
     * Called when a request completes (either success or error) to prevent stale pending requests.
     */
    suspend fun removePendingDesignRequest(
        requestId: String,
        request: AutomationMessage?
    ): Boolean = withContextCatching(ioDispatcher) {
        // A null result from withContextCatching, for instance after a failure, becomes false
        // through the comparison with true.
        mutex.withLock {
            removeFromPending(requestId)
        }
    } == true

    /**
     * Handles progress updates for template automation, on approvals or status callbacks.
     */
    suspend fun handleAutoCreationProgress(
        message: AutomationMessage,
        context: Context,
        ensureOnMainThread: Boolean,
        requestId: String
    ): Boolean = withContextCatching(defaultDispatcher) {
        // requestId is passed through as it is, and a null result is reported as false.
        handleProgress(message, context, ensureOnMainThread, requestId)
    } == true

    /**
     * Handles JSON responses for template automation
     * Returns true if this was a successful final state
     */
    suspend fun handleAutoCreationStatus(
        data: JSONObject,
        context: Context,
        ensureOnMainThread: Boolean
    ): Boolean = withContextCatching(defaultDispatcher) {
        // A null result from withContextCatching is reported as false, just like a non-final
        // state.
        checkAutoCreationStatus(data, context, ensureOnMainThread)
    } == true

    /**
     * Navigates to the PROJECTS tab and opens the specified folder.
     * With [ensureOnMainThread] set, nothing happens if that folder is already the current one.
     */
    suspend fun navigateToFolder(context: Context, folderId: Long, ensureOnMainThread: Boolean) {
        // The flag works here only as a switch for skipping a folder that is already open.
        if (ensureOnMainThread) {
            val stack = Cache.folderStacks[DrawerItem.APP_SPECIFIC_PROJECTS.screen.toString()]
            if (stack != null && !stack.empty()) {
                // A top entry that is not a Folder makes the cast throw, which yields null so that
                // navigation goes ahead. CancellationException is rethrown so that coroutine
                // cancellation still propagates.
                val currentFolderId = try {
                    (stack.peek() as Folder).id
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    null
                }
                if (currentFolderId == folderId)
                    return
            }
        }

        // An unknown id gets a placeholder Folder with an empty name.
        val folder = updateFolders(folderId) ?: Folder(folderId, "")

        // The whole projects stack is replaced by a one-entry stack, so any parent folders that
        // were on it are dropped.
        Cache.folderStacks[DrawerItem.APP_SPECIFIC_PROJECTS.screen.toString()] = Stack<Folder>().apply {
            push(folder)
        }

        // Only the navigation itself is moved to the main dispatcher.
        withContext(mainDispatcher) {
            openFolder(context, folderId, folder)
        }
    }

    /**
     * Null deletes the key, while an empty list is stored as an empty list. The callers shown here
     * always pass a list while holding the mutex.
     */
    internal fun savePendingRequests(requests: List<PendingDesignRequest>?) {
        if (requests != null)
            Prefs.put(
                userPreferences,
                "prefsKeyAutoCreateRequests",
                requests,
                PendingRequestsTypeToken()
            )
        else
            Prefs.remove(userPreferences, "prefsKeyAutoCreateRequests")
    }

    /**
     * readPendingRequests never returns null, so the fallback runs only when withContextCatching
     * yields null. In that case the value of clearPendingRequests becomes the list.
     */
    internal suspend fun getPendingRequestsInternal(): List<PendingDesignRequest> =
        withContextCatching(ioDispatcher) { readPendingRequests() }
            ?: withContext(ioDispatcher) {
                // Stored requests could not be read, start over
                clearPendingRequests()
            }

    /**
     * Reads pending design template requests from SharedPreferences.
     */
    private fun readPendingRequests(): List<PendingDesignRequest> =
        Prefs.get<List<PendingDesignRequest>>(userPreferences, "prefsKeyAutoCreateRequests", PendingRequestsTypeToken())
            ?: emptyList()

    /**
     * Gets pending design requests for the active company, filtering out requests that belong to
     * another company.
     */
    suspend fun getPendingRequests(): List<PendingDesignRequest> = withContext(ioDispatcher) {
        // The mutex covers only the read, and filtering runs after it is released.
        mutex.withLock {
            // A request is kept if it has no guid or no path, or if it belongs to the active
            // company. For example, guid "g", path "p" and company 7 while company 3 is active is
            // dropped, and the same request with a null path is kept.
            getPendingRequestsInternal()
        }.filter { r ->
            r.guid == null || r.path == null || r.companyId == activeCompanyId
        }
    }
}
