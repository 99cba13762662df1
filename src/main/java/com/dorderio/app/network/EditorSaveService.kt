/*
 * Turns save-state reports from the design editor into a single status notification per project.
 * Each Intent, arriving through handleIntent or as an Event on the main thread, carries extras
 * that pick one outcome: progress, failure with discard and save actions, a discard confirmation,
 * a stored-locally notice, or hiding the notification. Three preference flags (showingFailure,
 * showingProgress, killedBeforeSuccessfulSave) persist what is on screen outside this instance, so
 * a later kill can tell whether work might be lost. project and projectUri carry over between
 * intents, and projectUri starts as this object's toString(), which later checks treat as meaning
 * no project id is known.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.prefs
import com.dorderio.core.base.put
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.addAction
import com.dorderio.core.util.log
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.reportException
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException

class EditorSaveService : NotificationService() {

    private var project: Project? = null
    /**
     * Compared against toString() before building editor intents, so the sentinel is never passed
     * to the editor as a project id.
     */
    private var projectUri: String = toString()

    /**
     * Flags live in preferences, so handleIntent and handleAppOrEditorKilled read back the last
     * value written on any path.
     */
    companion object {
        fun setShowingFailure(b: Boolean) {
            prefs(null).put("EditorSaveService_showingFailure", b)
        }

        fun setShowingProgress(b: Boolean) {
            prefs(null).put("EditorSaveService_showingProgress", b)
        }
    }

    /**
     * Built again on every read, with a random UUID string as its first argument; it sends
     * CONFIRM_DISCARD back to this service, which selects the confirmation branch of handleIntent.
     */
    private val confirmDiscardIntent: PendingIntent
        get() = createPendingIntent(
            UUID.randomUUID().toString(),
            AnkoInternals.createIntent(this, EditorSaveService::class.java, arrayOf<Pair<String, Any?>>("CONFIRM_DISCARD" to true))
        )
    
    /**
     * Falls back to the last edited project name in preferences. CancellationException is rethrown
     * so coroutine cancellation is not swallowed, while other errors are logged and yield null,
     * which callers replace with a generic string.
     */
    private val projectTitle: String?
        get() = project?.title ?: try {
            getUserPreferences().getString("prefsKeyLastEditedProjectName", null)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logThrowable(6, t)
            null
        }

    /**
     * The request code is derived from projectUri. SINGLE_TOP with REORDER_TO_FRONT brings a
     * running editor forward instead of stacking a new one.
     */
    private val editorIntent: PendingIntent
        get() {
            val id = NotificationService.getNotificationId(projectUri)
            val intent = AnkoInternals.createIntent(
                this,
                DesignEditorActivity::class.java,
                arrayOf<Pair<String, Any?>>(
                    "argProjectId" to if (projectUri != toString()) projectUri else null,
                    "argProjectIsPdf" to (project?.isPdf == true),
                    "FROM_ERROR_NOTIFICATION" to true
                )
            ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            return PendingIntent.getActivity(this, id, intent, pendingIntentFlags)
        }
    
    override fun handleIntent(intent: Intent) {
        // Uses the "item" extra first, then the last edited project in preferences, and keeps the
        // current value if neither is present.
        projectUri = intent.getStringExtra("item") ?: getUserPreferences().getString("prefsKeyLastEditedDesignProject", projectUri)!!
        // An intent without a project keeps the one remembered from an earlier intent.
        project = intent.projectFromIntent() ?: project

        val title = intent.getStringExtra("ERROR_TITLE").orEmpty()
        val message = intent.getStringExtra("ERROR_MESSAGE").orEmpty()
        val saved = intent.getBooleanExtra("SAVED", false)
        val storedLocally = intent.getBooleanExtra("STORED_LOCALLY", false)
        val killed = intent.getBooleanExtra("KILLED", false)
        val cancel = intent.getBooleanExtra("CANCEL", false)
        val confirmDiscard = intent.getBooleanExtra("CONFIRM_DISCARD", false)
        val discard = intent.getBooleanExtra("DISCARD", false)

        // A successful save clears the kill marker, so later error messages are no longer
        // escalated.
        if (saved)
            prefs(null).put("EditorSaveService_killedBeforeSuccessfulSave", false)

        // Terminal states: saved, killed, cancelled, or an error message arriving after an earlier
        // kill during a save.
        if (
            saved || killed || cancel ||
            (prefs(null).getBoolean("EditorSaveService_killedBeforeSuccessfulSave") && message.isNotEmpty())
        ) {
            // && binds tighter than ||, so this reads (killed and failure showing) or (killed
            // earlier and a message now). Either case shows the permanent failure notice.
            if (killed && prefs(null).getBoolean("EditorSaveService_showingFailure") ||
                prefs(null).getBoolean("EditorSaveService_killedBeforeSuccessfulSave") && message.isNotEmpty()
            ) {
                log("Editor was killed, project $projectUri")
                handleAppOrEditorKilled(true)
            }
            else if (killed && prefs(null).getBoolean("EditorSaveService_showingProgress")) {
                // Killed while only progress was showing, so the notice stays as progress, but
                // this marker turns the next error message into the failure case above.
                prefs(null).put("EditorSaveService_killedBeforeSuccessfulSave", true)

                showProgressNotification(
                    projectUri,
                    projectTitle ?: getStringResource(R.string.the_project),
                    indeterminate = false
                )
            } else {
                setShowingFailure(false)
                setShowingProgress(false)

                // This branch runs only when no flag matched, so killed is true here only if
                // neither progress nor failure was showing.
                prefs(null).put("EditorSaveService_killedBeforeSuccessfulSave", killed)

                // DISCARD is always sent together with CANCEL by the confirmation action, so it
                // lands in this branch.
                if (discard) {
                    reportException(Exception("User chose to discard work on project after saving issue"))
                    log("User chose to discard work on project $projectUri last modified ${project?.let { DateSerialization.DATE_FORMAT.format(Date(it.updatedAt)) }}")
                }

                hideNotification(projectUri, true)
            }
        } else if (confirmDiscard) {
            // Ongoing confirmation. Dismissing it posts the same confirmation again through the
            // delete intent, Discard sends DISCARD with CANCEL, and Save opens the editor.
            setShowingFailure(true)
            setShowingProgress(false)

            Event("cmdNotifyEditorSaveServiceActive", this).postDelayed(0L)

            showFailureNotification(projectUri, getStringResource(R.string.are_you_sure_q), null, ongoing = true, additionalSetup = {
                val title = projectTitle ?: getStringResource(R.string.app_name_full)
                it.setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(getStringResource(R.string.are_you_sure_q)).bigText(getFormattedString(R.string.do_you_really_want_to_discard_your_recent_work_on_s_q, title)))
                it.setDeleteIntent(confirmDiscardIntent)
                it.addAction(R.drawable.ic_close_24dp, R.string.discard, createPendingIntent(UUID.randomUUID().toString(), AnkoInternals.createIntent(this@EditorSaveService, EditorSaveService::class.java, arrayOf<Pair<String, Any?>>("DISCARD" to true, "CANCEL" to true))))
                it.addAction(R.drawable.ic_save_24dp, R.string.save, editorIntent)
            })
        } else if (storedLocally && message.isNotEmpty()) {
            // Work kept on the device counts as neither a failure nor a save in progress, so a
            // later kill shows no loss warning.
            setShowingFailure(false)
            setShowingProgress(false)

            Event("cmdNotifyEditorSaveServiceActive", this).postDelayed(0L)

            val cleanTitle = title.ifEmpty { getStringResource(R.string.we_are_having_trouble_saving_your_project) }

            showSuccessNotification(cleanTitle, uri = projectUri, additionalSetup = {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(cleanTitle)
                        .bigText(message))
            })
        } else if (message.isNotEmpty()) {
            // A plain save error. Both swiping the notification away and pressing Discard lead to
            // the confirmation step rather than discarding directly.
            setShowingFailure(true)
            setShowingProgress(false)

            Event("cmdNotifyEditorSaveServiceActive", this).postDelayed(0L)

            val cleanTitle = title.ifEmpty { getStringResource(R.string.we_are_having_trouble_saving_your_project) }
            // Read once so the delete intent and the Discard action use the same PendingIntent
            // instead of two fresh ones.
            val discardIntent = confirmDiscardIntent
            val editIntent = editorIntent

            showFailureNotification(projectUri, cleanTitle, editIntent, true, {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(cleanTitle)
                        .bigText(message)
                )
                it.setDeleteIntent(discardIntent)
                it.addAction(R.drawable.ic_close_24dp, R.string.discard, discardIntent)
                it.addAction(R.drawable.ic_save_24dp, R.string.save, editIntent)
            })
        } else {
            // No outcome and no message means a save is under way. Setting showingProgress lets a
            // kill in this state be caught as possible data loss.
            setShowingFailure(false)
            setShowingProgress(true)

            Event("cmdNotifyEditorSaveServiceActive", this).postDelayed(0L)

            showProgressNotification(
                projectUri,
                projectTitle ?: getStringResource(R.string.the_project),
                indeterminate = false
            )
        }
    }

    override val processingText: String get() = getStringResource(R.string.saving)

    override val hasProgress = false

    /**
     * Reloads the project from preferences, then shows the definitive loss notice only if a
     * failure was already on screen.
     */
    override fun onAppKilled() {
        projectUri = getUserPreferences().getString("prefsKeyLastEditedDesignProject", projectUri)!!

        log("App was killed, project $projectUri")

        handleAppOrEditorKilled(prefs(null).getBoolean("EditorSaveService_showingFailure"))
    }

    private fun handleAppOrEditorKilled(showFailure: Boolean) {
        // Tapping or dismissing these notices sends CANCEL, which handleIntent treats as terminal,
        // clearing the flags and hiding the notice.
        val intent = createPendingIntent(
            UUID.randomUUID().toString(),
            AnkoInternals.createIntent(this, EditorSaveService::class.java, arrayOf<Pair<String, Any?>>("CANCEL" to true))
        )

        if (showFailure) {
            setShowingFailure(true)
            setShowingProgress(false)

            showFailureNotification(projectUri, getStringResource(R.string.terrible_failure), intent, false, {
                it.setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(getStringResource(R.string.terrible_failure)).bigText(getFormattedString(R.string.your_recent_work_on_s1_was_discarded_because_s2_was_stopped, projectTitle ?: "???", getStringResource(R.string.app_name_full))))
                it.setDeleteIntent(intent)
            })
        } else if (prefs(null).getBoolean("EditorSaveService_showingProgress")) {
            // Now marked as failure, so a further kill takes the showFailure branch with the
            // definite discarded wording.
            setShowingFailure(true)
            setShowingProgress(false)
            val id = NotificationService.getNotificationId(projectUri)
            val editorActivityIntent = AnkoInternals.createIntent(
                this,
                DesignEditorActivity::class.java,
                arrayOf<Pair<String, Any?>>(
                    "argProjectId" to if (projectUri != toString()) projectUri else null,
                    "argProjectIsPdf" to (project?.isPdf == true),
                    "FROM_ERROR_NOTIFICATION" to true
                )
            )
            // CLEAR_TASK with NEW_TASK starts the editor in a fresh task, since the old task is
            // gone after the kill.
            editorActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            editorActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val editIntent = PendingIntent.getActivity(this, id, editorActivityIntent, pendingIntentFlags)

            showFailureNotification(projectUri, getStringResource(R.string.terrible_failure), editIntent, false, {
                it.setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(getStringResource(R.string.terrible_failure)).bigText(getFormattedString(R.string.your_recent_work_on_s1_might_have_been_discarded_because_s2_was_suddenly_stopped, projectTitle ?: "???", getStringResource(R.string.app_name_full))))
                it.setDeleteIntent(intent)
                // The Edit action is added only when a real project id is known.
                if (projectUri != toString())
                    it.addAction(R.drawable.ic_edit_24dp, R.string.edit, editIntent)
            })
        } else {
            // Neither flag was set, so nothing about a save was visible.
            setShowingFailure(false)

            hideNotification(toString(), true)
        }
    }

    /**
     * Subscriber for the app's event bus. The event data must be an Intent, since the cast throws
     * otherwise.
     */
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdNotifyEditorSaveService")
            handleIntent(event.data as Intent)
    }

    /**
     * Removing the app's task is handled like an app kill.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        onAppKilled()
    }

    override fun onCreate() {
        super.onCreate()
        // The onServiceCreated hook runs only on API levels above 30, paired with
        // onServiceDestroyed, which runs before super.onDestroy.
        if (Build.VERSION.SDK_INT > 30) onServiceCreated()
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT > 30) onServiceDestroyed()
        super.onDestroy()
    }
}
