/*
 * Keeps one shared websocket for pending design requests, so several screens can share it. The
 * socket is opened only while requests are outstanding and closed when none remain or after the
 * app stays stopped. subscribe cancels any delayed close and launches work on the caller's
 * lifecycle scope. subscribeSuspending first replays a held completion message, then reuses,
 * rewires or opens the socket. The completion handlers clear caches and notices, then either hold
 * a message in pendingRequest for the next subscriber or pass it to TemplateAutomation. The
 * socket, pendingRequest, subscriberContext and unsubscribeJob are shared state, changed from both
 * the main and io dispatchers.
 */
package com.dorderio.app.network.ws

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.userId
import com.dorderio.core.base.activityStops
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.getLifecycleScopeFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchCatchingAll
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.snakeToTitle
import com.dorderio.core.util.withContextCatching
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PendingDesignWsPinger {
    /**
     * Replaced only through resetSocketBuilder, which disposes the old builder first.
     */
    internal var socketBuilder: SocketBuilder = createSocketBuilder()
    internal var socket: WsSocket? = null
    internal var pendingRequest: AutomationMessage? = null

    private fun createSocketBuilder() =
        SocketBuilder.with(
            // The pending-designs socket is served by the configured server (http -> ws, https -> wss).
            ServerConfig.serverUrl.replaceFirst("http", "ws")
        ).setPingInterval(30, TimeUnit.SECONDS)

    /**
     * Only the builder is swapped here; an already open socket stays as it is until closeSocket
     * runs.
     */
    fun resetSocketBuilder() {
        socketBuilder.dispose()
        this.socketBuilder = createSocketBuilder()
    }

    /**
     * Held weakly so that keeping the last subscriber does not keep a finished Activity in memory.
     */
    internal var subscriberContext: WeakReference<Context>? = null
    internal var unsubscribeJob: Job? = null

    /**
     * Sends the normal closure code 1000, then cancels the connection and drops all handlers and
     * the listener, so the old socket object keeps no callbacks.
     */
    suspend fun closeSocket() {
        withContextCatching(ioDispatcher) {
            Logger2.log("PendingDesignWsPinger closeSocket")
            socket?.run {
                webSocket?.close(1000, null)
                closed = true
                webSocket?.cancel()
                webSocket = null
                handlers.clear()
                messageListener = null
            }
            socket = null
        }
    }

    fun subscribe(
        listener: Context,
        checkFirst: Boolean = false,
        onReady: (suspend () -> Unit)? = null
    ) {
        // Stops a delayed close started by unsubscribe, so moving to another screen within its 7
        // second wait keeps the socket open.
        unsubscribeJob?.cancel(CancellationException("New subscriber $listener"))

        listener.getLifecycleScope().launchOnMain {
            loadRequestsAndSubscribe(listener, checkFirst, onReady)
        }
    }

    internal suspend fun subscribeSuspending(context: Context, checkFirst: Boolean, onReady: (suspend () -> Unit)?) {
        Logger2.log("PendingDesignWsPinger socket subscribe")
        val lifecycleScope = context.getLifecycleScope()

        subscriberContext = WeakReference(context)

        // A completion that arrived while no screen was subscribed is delivered once to this new
        // subscriber on the main thread.
        pendingRequest?.let { am ->
            withContext(mainDispatcher) {
                replayCompletedRequest(context, am)
            }
        }

        pendingRequest = null

        val pending = TemplateAutomation.getPendingRequests()

        // With nothing pending the socket is closed, unless checkFirst asks to keep going anyway.
        if (pending.isEmpty() && !checkFirst) {
            closeSocket()
            return
        }

        val socket = socket

        if (socket != null) {
            // If the socket is still connecting, it is not subscribed now: the open handler runs
            // onReady once the socket is open, and messages are bound to the new subscriber's
            // scope.
            if (checkFirst && socket.state != SocketState.OPEN) {
                socket.handlers["open"] = SocketOpenListener(lifecycleScope, onReady)
                socket.messageListener = PendingDesignMessageListener(lifecycleScope)
            } else {
                withContext(ioDispatcher) {
                    subscribeOnExistingSocket(onReady, lifecycleScope, pending)
                }
            }
        } else {
            // No socket exists yet, so a new one is opened with this subscriber's scope.
            withContextCatching(ioDispatcher) {
                openWsSocket(lifecycleScope, onReady)
            }
        }
    }

    fun unsubscribe() {
        Logger2.log("PendingDesignWsPinger socket unsubscribe")
        // Runs on the process scope so that it outlives the Activity. After 7 seconds it closes
        // the socket only when activityStops is above zero.
        unsubscribeJob = (ProcessLifecycleOwner.get().lifecycleScope).launchCatchingAll(ioDispatcher, {
            delay(7000)

            if (activityStops > 0) {
                subscriberContext = null
                closeSocket()
            }
        }, onComplete = onUnsubscribeComplete())
    }

    // Message handling ------------------------------------------------------------------------------------------

    suspend fun onPendingDesignRequestCompleted(context: Context, am: AutomationMessage, ignoreCreating: Boolean) {
        // Company messages that have a formatId return here with no further handling. Company
        // messages without one skip cleanup and go straight to handleAutoCreationStatus.
        if (am.companyId != null) {
            if (am.formatId != null) return
        } else {
            // A socket's done message has "done" for status: its notice is the one the submit posted under the campaign's
            // (or template's) id
            (am.status.toIntOrNull() ?: (am.campaignId ?: am.templateId)?.toInt())?.let { status ->
                am.folderId?.let {
                    TemplateAutomation.weakCache.remove(it)
                    withContext(mainDispatcher) { refreshProjectsForFolder(it) }
                }

                withContext(defaultDispatcher) {
                    cancelNotification(context, status)
                }
            }
        }

        // A non-company message is held for the next subscriber unless ignoreCreating is set.
        if (!ignoreCreating && am.companyId == null) {
            // Kept until the next subscriber handles it
            pendingRequest = am
        } else {
            TemplateAutomation.handleAutoCreationStatus(context, am.projectId, am.folderId, am.companyId)
        }
    }

    /**
     * @return Returns whether this was a pending request.
     */
    suspend fun removePendingDesignRequest(payload: String, am: AutomationMessage, context: Context?): Boolean {
        // A null source passes both checks, because == false is true only for a non-null source
        // that lacks the text.
        if (am.companyId != null) {
            if (am.source?.contains("linked_workspace_templates_forced_propagation") == false) {
                return false
            }
        } else if (am.folderId != null && am.formatId != null) {
            if (am.source?.contains("designs_from_campaign_automation") == false) {
                return false
            }
        }

        // Messages that TemplateAutomation was not tracking stop here and cause no cache changes.
        val isPending = TemplateAutomation.removePendingDesignRequest(payload, am)

        if (!isPending)
            return false

        if (am.folderId != null) {
            // Dropping this folder's pagination state makes the folder list load again from the
            // start.
            Cache.paginationStates.remove("Folder_${Screen.USER_PROJECTS.name.snakeToTitle()}_${userId}_${activeCompanyIdString}_${am.folderId}")
        }

        val companyId = am.companyId
        var categoryUpdated: Boolean? = null
        var elementsVisible: Boolean? = null

        // A company message without a format only refetches the company in the background. A
        // message with no company does nothing in this branch, and both result flags stay null.
        if (companyId == null || am.formatId == null) {
            if (companyId != null) {
                context.getLifecycleScopeFor().launch { refetchCompany(companyId) }
            }
        } else {
            val formatsRepository = Dorderio.formatsRepository
            val formats = formatsRepository.getFormats("$companyId${Cache.buildSuffix}")
            val format = formats.firstOrNull { it.id == am.formatId?.toString() }
            // When the format is found, its cached children are dropped and it is collapsed. Cache
            // entries for the all-formats key and for each child format are removed. After a 3
            // second wait the formats are fetched again, and the fetch result becomes
            // categoryUpdated.
            categoryUpdated = if (format != null) {
                format.cachedFormats = null
                format.setExpanded(false)
                "${Screen.TEMPLATES.name.snakeToTitle()}_${companyId}_${format.name}_ALL_FORMATS".let {
                    Cache.generatedTemplates.remove(it)
                    Cache.paginationStates.remove(it)
                }

                format.formats.forEach {
                    "${Screen.TEMPLATES.name.snakeToTitle()}_${companyId}_${it.name}".let {
                        Cache.generatedTemplates.remove(it)
                        Cache.paginationStates.remove(it)
                    }
                }

                // Wait before updating the category
                delay(3000)
                formatsRepository.fetchFormats(companyId.toString(), format)
            } else
                null

            // True when no format in the list is visible. It is computed even when the matching
            // format was not found.
            elementsVisible = formats.none { it.visible }
        }

        withContext(mainDispatcher) {
            notifyRemovalCompleted(
                message = am,
                propagationFinished = elementsVisible,
                refreshedFormats = categoryUpdated,
            )
        }

        withContext(ioDispatcher) {
            // Once this request is removed, the socket is closed if no other requests are left.
            closeSocketIfNoPendingRequests()
        }

        return true
    }
}
