/*
 * Runs queued jobs from start intents in an Android service, one at a time, and keeps one
 * notification per uri-derived id to show each job's progress, failure or success. onStartCommand
 * handles every intent under the service's monitor: it treats the intent as a cancel, queues it
 * behind a running job, or passes it to receiveIntent and handleIntent. Subclasses end a job
 * through the success, failure or hide methods, which detach or remove the foreground notification
 * and may start the next queued intent. The companion keeps state shared across instances: the
 * uri-to-id map, the classes now processing (read by the static cancel helpers), and the
 * id-to-class map. A cancel sets a filter that running work checks through matchesPendingUri.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.annotation.CallSuper
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.sanitizeForLog
import com.dorderio.app.utilities.userId
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.hasSystemAppTitle
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.addNotificationAction
import com.dorderio.core.util.applyTitle
import com.dorderio.core.util.ensureChannel
import com.dorderio.core.util.ensureChannelNow
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.log
import com.dorderio.core.util.logEvent
import com.dorderio.core.util.logException
import com.dorderio.core.util.pendingServiceIntent
import com.dorderio.core.util.withNotificationManager
import com.dorderio.presentations.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import com.dorderio.core.base.notificationManager as getNotificationManager
import java.util.Collections
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Subclasses supply handleIntent and may override the foreground flag, icons, titles and the
 * receiving and queueing hooks.
 */
@StabilityInferred(parameters = 0)
abstract class NotificationService : Service() {
    /**
     * Process-wide state and helpers that work without a reference to a running service.
     */
    companion object {
        /**
         * Boolean extra: clears the queue and ends the current job.
         */
        const val CANCEL_ALL = "NotificationService:Internal:CANCEL_ALL"
        /**
         * Either an Int notification id or a boolean true meaning the current job; onStartCommand
         * reads both forms.
         */
        const val CANCEL_NOTIFICATION = "NotificationService:Internal:CANCEL_NOTIFICATION"
        /**
         * Marks intents fired by the "next" action, so onStartCommand handles them at once and
         * drops the matching queue head.
         */
        const val FROM_QUEUE_PENDING_INTENT = "NotificationService:Internal:FROM_QUEUE_PENDING_INTENT"

        /**
         * Guarded by its own lock in getNotificationId, which is called both inside and
         * outside the service lock.
         */
        val notificationIds = LinkedHashMap<String, Int>()
        /**
         * Filled when showNotification detaches a finished notification: its id maps to the class
         * name of the service that showed it.
         */
        val serviceClassById = ConcurrentHashMap<Int, String>()
        /**
         * Class names of the services whose isProcessing is true, kept in sync by that property's
         * setter; concurrent so the static helpers can read it from any thread.
         */
        val foregroundServices: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

        /**
         * The first call for a uri stores its hashCode and later calls return the stored value, so
         * the id stays the same for the life of the process; a uri hashing to 0 gets 1.
         */
        fun getNotificationId(uri: String): Int = synchronized(notificationIds) {
            if (!notificationIds.containsKey(uri)) // Store notification id
                notificationIds[uri] = uri.hashCode().let { if (it == 0) 1 else it } // 0 is never used as an id

            // Cannot be null: the entry was inserted above under the same lock if it was missing.
            notificationIds[uri]!!
        }

        /**
         * Registers the info and priority channels with their localized names; the error channel
         * is created when a failure is first shown.
         */
        suspend fun initDefaultNotificationChannels(dorderio: Dorderio) {
            val manager = dorderio.getNotificationManager()

            manager.ensureChannel("2.info", getTextResource(R.string.system))
            manager.ensureChannel("5.priority", getTextResource(R.string.error))
        }

        /**
         * Goes straight to the notification manager, so no service is started or told about it.
         */
        fun cancelNotification(context: Context, notificationId: Int) {
            context.withNotificationManager {
                it.cancel(notificationId)
            }
        }

        /**
         * Same value as getNotificationId; the uri is registered if new.
         */
        fun notificationIdFor(uri: String): Int = getNotificationId(uri)

        /** The request code of this uri's pending intents: its notification id. */
        fun requestCode(uri: String): Int = getNotificationId(uri)

        /** The notification id of this uri (see [getNotificationId]). */
        @get:JvmName("idOfUri")
        val String.id: Int get() = getNotificationId(this)

        /**
         * Same value as getNotificationId, under another name.
         */
        fun notificationId(uri: String): Int = getNotificationId(uri)

        /**
         * Cancels a notification of service [T]: a running service is sent the cancel request, so
         * it also stops that work; otherwise the notification is removed.
         */
        @JvmName("cancelServiceNotification")
        inline fun <reified T : NotificationService> cancelNotification(context: Context, notificationId: Int?) {
            // getNotificationId never returns 0, and onStartCommand reads 0 as "no id", so null
            // and 0 name nothing to cancel.
            if (notificationId == null || notificationId == 0)
                return

            // A class that is processing gets the intent, so its onStartCommand can stop the job;
            // otherwise only the notification is removed and no service is started.
            if (T::class.java.name in foregroundServices)
                context.startService(Intent(context, T::class.java).putExtra(CANCEL_NOTIFICATION, notificationId))
            else
                cancelNotification(context, notificationId)
        }

        /** As cancelNotification<T>(context, id) for the notification of [uri] shown by [serviceClass]. */
        fun cancelNotification(context: Context, uri: String, serviceClass: Class<out NotificationService>) {
            // Looking up the id registers the uri if it was not yet known.
            val notificationId = getNotificationId(uri)

            if (serviceClass.name in foregroundServices)
                context.startService(Intent(context, serviceClass).putExtra(CANCEL_NOTIFICATION, notificationId))
            else
                cancelNotification(context, notificationId)
        }

        /** The notification id of this uri (see [getNotificationId]). */
        @get:JvmName("notificationIdOf")
        val String.notificationId: Int get() = getNotificationId(this)

        /** The receiver form of cancelNotification<T>(context, notificationId). */
        @JvmName("cancelServiceNotificationFrom")
        inline fun <reified T : NotificationService> Context.cancelNotification(notificationId: Int?) =
            cancelNotification<T>(this, notificationId)
    }

    /**
     * IO work with a SupervisorJob, so one failing child does not cancel the others; it is
     * cancelled in onDestroy and passed to the notification manager calls as their lifecycle
     * scope.
     */
    val scope = CoroutineScope(ioDispatcher + SupervisorJob())

    /** The same scope, under the name some services use. */
    val serviceScope: CoroutineScope get() = scope

    /**
     * Start intents that arrive while a job runs; drained by processNextOrStop and
     * showSuccessNotification, cleared by a cancel-all.
     */
    val intentQueue = ConcurrentLinkedQueue<Intent>()

    /**
     * When true, notifications go through startForeground and are ongoing, and cancel
     * PendingIntents are made; when false they are auto-cancel, and every cancel PendingIntent is
     * null.
     */
    open val foregroundService = true

    /**
     * Whether the last notification shown was a progress one; a cancel calls onProgressDismissed
     * only then.
     */
    private var progressShown = false

    /**
     * Id of the notification showNotification last posted; null when no job notification is
     * current.
     */
    var currentNotificationId: Int? = null
        private set

    /**
     * Time of the last successful startForeground, used to show at most one final notification per
     * second; only the foreground branch sets it, so for other services it stays 0 and nothing is
     * delayed.
     */
    private var lastShownTime = 0L

    /**
     * The setter adds or removes the class name in foregroundServices only when the value changes.
     */
    var isProcessing = false
        set(value) {
            if (field != value) {
                field = value

                foregroundServices.let {
                    if (value)
                        it.add(javaClass.name)
                    else
                        it.remove(javaClass.name)
                }
            }
        }

    /**
     * With the filter active and no id, every uri matches; with an id, only the uri of that id
     * matches.
     */
    private var uriFilterActive = false
    private var filterNotificationId: Int? = null

    /**
     * Small icon of the builders made by NotificationBuilder.
     */
    open val uploadIcon = android.R.drawable.stat_sys_upload
    /**
     * Small icon of success notifications.
     */
    open val uploadDoneIcon = android.R.drawable.stat_sys_upload_done
    /**
     * Small icon of failure notifications; unlike the other icons it cannot be overridden.
     */
    val warningIcon = android.R.drawable.stat_sys_warning

    open val notificationText: String get() = processingText

    /**
     * Localized default text and title for progress notifications.
     */
    open val processingText: String get() = getTextResource(R.string.processing)

    /** Whether the progress notification shows a progress bar (false for jobs with no measurable progress). */
    open val hasProgress: Boolean get() = true

    /** The title of the progress notification while a job runs. */
    open val progressTitle: String get() = processingText

    /** The title of the service's notifications (the progress title unless a service names its job). */
    open val title: String get() = progressTitle

    /**
     * Below Android N only the boolean overload exists; later, REMOVE drops the notification and
     * DETACH leaves it shown but no longer tied to the service.
     */
    fun stopForegroundCompat(removeNotification: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            @Suppress("DEPRECATION")
            stopForeground(removeNotification)
        else
            stopForeground(if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
    }

    /**
     * The service is started only, never bound.
     */
    final override fun onBind(intent: Intent): IBinder? = null

    /**
     * A subclass's job for one intent; every call in this class holds the service's monitor. The
     * queue moves on from showSuccessNotification, from hideNotification with stopForeground, or
     * from a cancel; after a failure the "next" action starts the queue head.
     */
    abstract fun handleIntent(intent: Intent)

    /**
     * A start request that is neither a cancel nor queued behind a running job: it is handled now.
     * Subclasses may take some requests another way (a download service's delayed sharing).
     */
    open fun receiveIntent(intent: Intent) {
        // Marked busy first, so later intents are queued and the static cancel helpers route to
        // this class; then the filter is cleared, so a previous cancel does not stop the new job.
        isProcessing = true
        setUriFilterActive(false)
        resetNotification(showPrepare = false)
        handleIntent(intent)
    }

    /**
     * Hook for how a queued intent is stored; by default it goes to the tail.
     */
    open fun enqueueIntent(intent: Intent) {
        intentQueue.offer(intent)
    }

    /**
     * A new random request code on each access keeps this PendingIntent from being matched to
     * another one of the same service that differs only in extras; it asks for a cancel-all.
     */
    val cancelIntent: PendingIntent?
        get() {
            val queuedCancelIntent = if (!foregroundService) null else
                pendingServiceIntent(
                    UUID.randomUUID().hashCode(),
                    Intent(
                        this,
                        javaClass
                    ).putExtra(CANCEL_ALL, true),
                    foregroundService
                )

            return queuedCancelIntent
        }

    /**
     * Boolean form of the cancel extra, which onStartCommand takes as a cancel of the current job.
     */
    fun createCancelNotificationIntent(): PendingIntent? {
        val queuedCancelIntent = if (!foregroundService) null else
            pendingServiceIntent(
                UUID.randomUUID().hashCode(),
                Intent(
                    this,
                    javaClass
                ).putExtra(CANCEL_NOTIFICATION, true),
                foregroundService
            )

        return queuedCancelIntent
    }

    /**
     * Carries this uri's id: onStartCommand stops the job only if that id is current; otherwise it
     * only removes that notification.
     */
    private fun cancelNotificationIntent(uri: String): PendingIntent? =
        if (!foregroundService) null else
            pendingServiceIntent(
                UUID.randomUUID().hashCode(),
                Intent(this, javaClass).putExtra(CANCEL_NOTIFICATION, getNotificationId(uri)),
                foregroundService
            )

    /**
     * Ensures the info channel at once; for foreground services the notification is ongoing and
     * not auto-cancel, so it cannot be swiped away.
     */
    fun NotificationBuilder(): NotificationCompat.Builder =
        NotificationCompat.Builder(this, getNotificationManager().ensureChannelNow("2.info", getTextResource(R.string.system)))
            .setSmallIcon(uploadIcon)
            .setColor(getAccentOrCustomColor()).apply {
                setAutoCancel(!foregroundService)
                setOngoing(foregroundService)
            }

    /**
     * The uri's notification id is the request code, so the PendingIntents of one uri share it.
     */
    fun createPendingIntent(uri: String, intent: Intent): PendingIntent =
        pendingServiceIntent(getNotificationId(uri), intent, foregroundService)

    /**
     * When the queue has a head, adds a "next" action that starts it. putExtra changes the queued
     * Intent itself, so the head also carries the flag that the check in onStartCommand looks for
     * when it removes it.
     */
    private fun addNextAction(notificationBuilder: NotificationCompat.Builder) {
        intentQueue.peek()?.let {
            val requestCode = it.hashCode()
            notificationBuilder.addNotificationAction(
                R.drawable.ic_send_24dp,
                R.string.next,
                pendingServiceIntent(requestCode, it.putExtra(FROM_QUEUE_PENDING_INTENT, true), foregroundService)
            )
        }
    }

    /**
     * Called for a null start intent: shows the loading placeholder, then runs the queue head or
     * stops.
     */
    open fun onAppKilled() {
        logEvent("Service $this was destroyed due to whole app being killed")

        // Shown under the service's own toString key, as a temporary notification.
        updateProgressNotification(toString(), getTextResource(R.string.loading), indeterminate = true, skipToNext = true)

        processNextOrStop()
    }

    /**
     * Shows the loading placeholder before any intent is handled, moving a foreground service into
     * the foreground at once.
     */
    override fun onCreate() {
        super.onCreate()

        resetNotification(showPrepare = true)
    }

    /**
     * Cancelled before super, so work still pending in the scope stops with the service.
     */
    override fun onDestroy() {
        scope.cancel()

        super.onDestroy()
    }

    /**
     * The whole decision runs under the service's monitor, the same lock as processNextOrStop, so
     * queue and job state change together.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        synchronized(this) {
            // A new request resets the throttle, so its first final notification is not delayed.
            lastShownTime = 0L

            log(sanitizeForLog("Handling notification service intent ${intent?.extras ?: intent} for service $this"))

            // Int form of the cancel extra; 0 when the extra is absent.
            val cancelNotificationId = if (intent != null && intent.hasExtra(CANCEL_NOTIFICATION))
                intent.getIntExtra(CANCEL_NOTIFICATION, 0)
            else 0
            val cancelNotification = cancelNotificationId != 0 || true == intent?.getBooleanExtra(CANCEL_NOTIFICATION, false)
            // A cancel-all also happens when no user is signed in (or the user id is empty),
            // unless the app is in offline mode.
            val cancelAll = true == intent?.getBooleanExtra(CANCEL_ALL, false) || (!isSignedIn() || userId().isEmpty()) && !isOfflineMode

            if (cancelAll || cancelNotification) {
                val currentNotificationId = currentNotificationId

                // Example: with job 42 shown, a cancel carrying 42, the boolean form or cancel-all
                // stops the job; one carrying 17 only removes notification 17 below.
                if (cancelAll || cancelNotificationId == 0 || cancelNotificationId == currentNotificationId) { // If the intent is a cancellation of this notification ...
                    // Replaces the foreground notification with a loading placeholder under a key
                    // other than the job's uri, so the job's own notification can be removed
                    // afterwards.
                    updateProgressNotification(
                        if (cancelNotificationId != 0) cancelNotificationId.toString() else toString(),
                        getTextResource(R.string.loading),
                        indeterminate = true,
                        skipToNext = true
                    )

                    // Activating the filter resets its id to null; the next statement narrows it.
                    setUriFilterActive(true)

                    // Cancel-all leaves the filter at null, which matches every uri, and empties
                    // the queue; otherwise the filter takes the current job's id, or null if none
                    // is shown.
                    filterNotificationId = when {
                        cancelAll -> {
                            intentQueue.clear()

                            null
                        }
                        currentNotificationId == cancelNotificationId -> cancelNotificationId
                        else -> currentNotificationId
                    }

                    if (progressShown)
                        onProgressDismissed()

                    // The cancelled job still runs; it sees the filter through matchesPendingUri,
                    // while the queue head, if any, starts now.
                    processNextOrStop()
                } else if (!isProcessing || !shouldRunForeground || currentNotificationId == null) {
                    hideNotification(toString(), true)

                    this.currentNotificationId = null
                }

                // Removes the requested notification, or the current one for the boolean form.
                val id = if (cancelNotificationId != 0) cancelNotificationId else currentNotificationId

                if (id != null && id != 0)
                    withNotificationManager(lifecycleScope = scope) {
                        it.cancel(id)
                    }
            } else {
                // Busy: the intent waits at the tail; the placeholder is shown again only if no
                // job notification is current.
                if (shouldRunForeground && isProcessing && intent != null) {
                    resetNotification(showPrepare = false)
                    enqueueIntent(intent)
                } else if (shouldRunForeground && intent != null && !intent.getBooleanExtra(FROM_QUEUE_PENDING_INTENT, false) && intentQueue.isNotEmpty()) {
                    isProcessing = true
                    setUriFilterActive(false)
                    resetNotification(showPrepare = false)
                    enqueueIntent(intent)
                    handleIntent(intentQueue.remove())
                } else if (intent != null) {
                    // From the "next" action: when it is the queue head (filterEquals, which
                    // ignores extras, plus the flag), it is removed first so it does not run
                    // twice.
                    if (intent.getBooleanExtra(FROM_QUEUE_PENDING_INTENT, false) && intentQueue.peek()?.let { it.filterEquals(intent) && it.getBooleanExtra(FROM_QUEUE_PENDING_INTENT, false) } == true)
                        intentQueue.poll()
                    receiveIntent(intent)
                } else {
                    // A null intent means the system restarted the service without one.
                    onAppKilled()
                }
            }

            // super's default return asks the system to restart a killed service with a null
            // intent.
            return super.onStartCommand(intent, flags, startId)
        }
    }

    /**
     * Hook: when false, new intents are never queued and are handled at once.
     */
    open val shouldRunForeground: Boolean
        get() = foregroundService

    /**
     * Hook: when false, resetNotification hides the placeholder straight after showing it.
     */
    open fun shouldStartForeground(): Boolean = foregroundService

    /** Removes the notification shown for [uri]. */
    fun cancelNotification(uri: String) = cancelNotification(this, getNotificationId(uri))

    /** Whether a cancel asked to stop the work on [uri] ([matchesPendingUri]). */
    fun isProcessing(uri: String): Boolean = matchesPendingUri(uri)

    /**
     * With a queue, the head runs at once. Otherwise the state is cleared, the foreground
     * notification is removed, and isProcessing goes false last so the class leaves
     * foregroundServices; on Android O and later a foreground service is not stopped here.
     */
    fun processNextOrStop() = synchronized(this) {
        if (intentQueue.isNotEmpty()) {
            isProcessing = true
            log("Service $this will process queued intent")
            handleIntent(intentQueue.remove())
        } else {
            currentNotificationId = null
            progressShown = false

            if (foregroundService) {
                try {
                    log("Service $this stopForeground(true)")
                    stopForegroundCompat(removeNotification = true)
                } catch (e: Throwable) {
                    // Cancellation is rethrown; any other failure of stopForeground is only
                    // logged.
                    if (e is CancellationException) throw e
                    logException(6, e)
                }
            }

            if (!foregroundService || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                stopSelf()

            isProcessing = false
        }
    }

    /**
     * When no job notification is current, a foreground service targets the placeholder of its
     * toString key. With stopForeground, a loading placeholder is shown, and processNextOrStop
     * runs.
     */
    fun hideNotification(uri: String, stopForeground: Boolean) {
        log("Hide notification for service $this, stopForeground $stopForeground")
        val currentNotificationId = currentNotificationId

        val notificationId = getNotificationId(
            if (currentNotificationId == null && foregroundService) toString() else uri
        )

        if (stopForeground) {
            updateProgressNotification(
                if (currentNotificationId == null) toString() else uri,
                getTextResource(R.string.loading),
                indeterminate = true,
                skipToNext = true
            )

            // showNotification has just overwritten currentNotificationId with the placeholder's
            // id, so the value saved before is compared.
            if (currentNotificationId != null && notificationId == currentNotificationId) {
                this.currentNotificationId = null
                progressShown = false
            }

            processNextOrStop()
        }

        // Cancels the id computed before the placeholder was posted.
        withNotificationManager(true, scope) {
            it.cancel(notificationId)
        }
    }

    /**
     * Hook run when a cancel ends a job that showed a progress notification.
     */
    open fun onProgressDismissed() { }

    /**
     * Activating clears the id, so the filter matches every uri until a caller narrows it.
     */
    fun setUriFilterActive(active: Boolean) {
        uriFilterActive = active

        if (active)
            filterNotificationId = null
    }

    /**
     * Example: with the filter active and id 42 set, only the uri whose id is 42 matches; with no
     * id, every uri matches; when inactive, none match. Overrides must call this.
     */
    @CallSuper
    open fun matchesPendingUri(uri: String): Boolean =
        uriFilterActive && filterNotificationId?.let { it == getNotificationId(uri) } != false

    /**
     * showPrepare forces the placeholder; otherwise it is shown only when no job notification is
     * current.
     */
    fun resetNotification(showPrepare: Boolean) {
        if (showPrepare || currentNotificationId == null) {
            updateProgressNotification(
                toString(),
                getTextResource(R.string.loading),
                indeterminate = true,
                skipToNext = true
            )

            // Cleared so hideNotification and later calls target the placeholder's key, not a
            // job's.
            currentNotificationId = null

            // For foreground services the hide also runs processNextOrStop; isProcessing is then
            // set again unless this is the onCreate call.
            if (!shouldStartForeground()) {
                synchronized(this) {
                    hideNotification(toString(), foregroundService)

                    this.currentNotificationId = null

                    if (!showPrepare)
                        isProcessing = true
                }
            }
        }
    }

    /**
     * Example: a final notification requested 300 ms after the last one is shown again 700 ms
     * later through runAfterDelay; progress and temporary ones are never delayed.
     */
    fun showNotification(
        uri: String,
        notificationBuilder: NotificationCompat.Builder,
        stopForeground: Boolean = false,
        isProgress: Boolean = false,
        temporary: Boolean = false
    ) {
        synchronized(this) {
            val timeSinceLastNotification = System.currentTimeMillis() - lastShownTime

            if (!isProgress && !temporary && timeSinceLastNotification < 1_000) // Show at most one final notification per second
                runAfterDelay(1_000L - timeSinceLastNotification) {
                    showNotification(uri, notificationBuilder, stopForeground, isProgress, temporary)
                }
            else {
                // Every shown notification becomes the current one, placeholders too.
                val notificationId = getNotificationId(uri)
                currentNotificationId = notificationId

                this@NotificationService.progressShown = isProgress

                var done = false

                // The foreground path posts through startForeground. If that throws, a temporary
                // placeholder is dropped, while any other notification falls back to a plain
                // notify.
                if (foregroundService) {
                    done = try {
                        startForeground(notificationId, notificationBuilder.build())

                        lastShownTime = System.currentTimeMillis()

                        true
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        logException(5, e)

                        temporary
                    }
                }

                if (!done) {
                    withNotificationManager(lifecycleScope = scope) {
                        it.notify(notificationId, notificationBuilder.build())
                    }
                }

                // Detaching keeps the finished notification on screen while the service leaves the
                // foreground; the class is recorded under that id.
                if (stopForeground) {
                    if (foregroundService) {
                        try {
                            log("Service $this stopForeground(false)")
                            serviceClassById[notificationId] = javaClass.name
                            stopForegroundCompat(removeNotification = false)
                            // Detaches again after 100 ms, but only if no new job has started in
                            // the meantime.
                            runAfterDelay(100L) {
                                if (!isProcessing) {
                                    try {
                                        stopForegroundCompat(removeNotification = false)
                                    } catch (e: Throwable) {
                                        if (e is CancellationException) throw e
                                        logException(6, e)
                                    }
                                }
                            }
                        } catch (e: Throwable) {
                            if (e is CancellationException) throw e
                            logException(6, e)
                        }
                    }

                    // Ends the job for every service, foreground or not, and drops the class from
                    // foregroundServices.
                    isProcessing = false
                }
            }
        }
    }

    /**
     * Sets the bar to progress out of 100 (when hasProgress), the text and the title. With
     * skipToNext the notification is a temporary placeholder, not marked as progress and exempt
     * from the throttle, and a non-foreground service only builds it. The returned builder can be
     * passed back to later updates.
     */
    open fun updateProgressNotification(
        uri: String,
        text: String,
        progress: Int = 100,
        indeterminate: Boolean = false,
        skipToNext: Boolean = false,
        notificationBuilder: NotificationCompat.Builder = NotificationBuilder(),
        showLog: Boolean = true
    ): NotificationCompat.Builder {
        val title = this.title

        notificationBuilder.run {
            if (hasProgress) setProgress(100, progress, indeterminate)
            setContentText(text)
            applyTitle(title)
        }

        if (foregroundService || !skipToNext) {
            showNotification(uri, notificationBuilder, isProgress = !skipToNext, temporary = skipToNext)

            if (showLog)
                log("Displayed progress notification for ${uri.hideUrl()}, text $title -- $text, for service $this")
        }

        return notificationBuilder
    }

    /**
     * Content intent: the given pendingIntent, else a retry with the uri's id as request code,
     * else a cancel for this uri. keepForeground picks the priority channel at max priority and
     * keeps the job running; otherwise the error channel is used and the notification is detached.
     * Dismissing it fires a cancel-all.
     */
    fun showFailureNotification(
        uri: String,
        text: String,
        heading: String? = null,
        retryIntent: Intent? = null,
        pendingIntent: PendingIntent? = null,
        keepForeground: Boolean = false,
        modify: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        withNotificationManager {
            var contentIntent = pendingIntent
                ?: if (retryIntent != null) pendingServiceIntent(getNotificationId(uri), retryIntent, foregroundService)
                else cancelNotificationIntent(uri)

            val notificationBuilder = NotificationCompat.Builder(
                this@NotificationService,
                it.ensureChannel(if (keepForeground) "5.priority" else "4.error", getTextResource(R.string.error))
            ).setSmallIcon(warningIcon)
                .setColor(getAccentOrCustomColor())
                .setAutoCancel(pendingIntent != null)
                .setOngoing(false)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setDeleteIntent(cancelIntent)
            notificationBuilder.setPriority(if (keepForeground) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)

            // Title precedence: a connection hint when offline, then the heading, then the app
            // name unless the system shows one.
            if (!isNetworkAvailable())
                notificationBuilder.applyTitle(getTextResource(R.string.please_check_your_connection))
            else if (heading != null)
                notificationBuilder.applyTitle(heading)
            else if (!hasSystemAppTitle())
                notificationBuilder.setContentTitle(getTextResource(R.string.app_name_full))

            // With a caller's pendingIntent, the retry action gets its own PendingIntent;
            // otherwise the content intent is already the retry one, so the assertion holds.
            if (retryIntent != null) {
                if (pendingIntent != null)
                    contentIntent = pendingServiceIntent(getNotificationId(uri), retryIntent, foregroundService)

                notificationBuilder.addNotificationAction(R.drawable.ic_refresh_24dp, R.string.retry, contentIntent!!)
            }

            modify?.invoke(notificationBuilder)

            // The queue is not advanced here; the "next" action lets the user start its head.
            addNextAction(notificationBuilder)

            showNotification(uri, notificationBuilder, stopForeground = !keepForeground)
            log("Displayed failure notification for ${uri.hideUrl()}, text $heading -- $text, for service ${this@NotificationService}")
        }
    }

    /**
     * A failure notification opening [pendingIntent]; an [ongoing] one cannot be swiped away and
     * keeps the service in the foreground. [additionalSetup] changes it before it is shown.
     */
    fun showFailureNotification(
        uri: String,
        text: String,
        pendingIntent: PendingIntent?,
        ongoing: Boolean = false,
        additionalSetup: ((NotificationCompat.Builder) -> Unit)? = null
    ) = showFailureNotification(uri, text, null, null, pendingIntent, ongoing) { builder ->
        builder.setOngoing(ongoing)
        // Runs after setOngoing, so it can override that setting.
        additionalSetup?.invoke(builder)
    }

    /** A success notification with [text] for [uri], changed by [additionalSetup] before it is shown. */
    fun showSuccessNotification(text: String, uri: String, additionalSetup: ((NotificationCompat.Builder) -> Unit)?) =
        showSuccessNotification(uri, text, modify = additionalSetup)

    /** The progress notification of [uri] with [text]; [indeterminate] while the progress is unknown. */
    fun showProgressNotification(uri: String, text: String, indeterminate: Boolean = true) =
        updateProgressNotification(uri, text, indeterminate = indeterminate)

    /**
     * The content intent opens pendingIntent, else a cancel for this uri, and dismissing the
     * notification also cancels for this uri. With expectUserAction the queue is kept and offered
     * through the "next" action; otherwise its head is taken and handled straight after.
     */
    fun showSuccessNotification(
        uri: String,
        text: String,
        pendingIntent: PendingIntent? = null,
        heading: String? = null,
        modify: ((NotificationCompat.Builder) -> Unit)? = null,
        expectUserAction: Boolean = false
    ) {
        withNotificationManager {
            val notificationBuilder = NotificationCompat.Builder(
                this@NotificationService,
                it.ensureChannel("2.info", getTextResource(R.string.system))
            ).setSmallIcon(uploadDoneIcon)
                .setColor(getAccentOrCustomColor())
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentText(text)
                .setContentIntent(pendingIntent ?: cancelNotificationIntent(uri))
                .setDeleteIntent(cancelNotificationIntent(uri))

            if (heading != null)
                notificationBuilder.applyTitle(heading)
            else if (!hasSystemAppTitle())
                notificationBuilder.setContentTitle(getTextResource(R.string.app_name_full))

            modify?.invoke(notificationBuilder)

            if (expectUserAction)
                addNextAction(notificationBuilder)

            // Polled under the lock, as onStartCommand changes the queue under it.
            val nextIntent = if (expectUserAction) null else
                synchronized(this) {
                    intentQueue.poll()
                }

            // Detaches the foreground notification only when nothing follows, so a chained job
            // keeps the service in the foreground and busy.
            showNotification(uri, notificationBuilder, stopForeground = nextIntent == null)
            log("Displayed success notification for ${uri.hideUrl()}, text $text, for service ${this@NotificationService}")

            if (nextIntent != null) {
                synchronized(this) {
                    handleIntent(nextIntent)
                }
            }
        }
    }
}
