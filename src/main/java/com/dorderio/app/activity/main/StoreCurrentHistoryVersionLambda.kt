/*
 * Writes a page's SVG markup to its version file on the IO dispatcher, then records that version
 * number in user preferences under a key built from the page ID. Instances serve as a
 * three-argument callback, but only the string argument is read; the JSON arguments are ignored.
 * The work runs in the activity's lifecycle scope, so closing the activity cancels an unfinished
 * write.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Page
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.set
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import com.dorderio.app.utilities.useSuspending
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

class StoreCurrentHistoryVersionLambda(
    private val activity: DesignEditorActivity,
    private val page: Page,
    private val version: Int
) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(jsonObject: JSONObject?, jsonArray: JSONArray?, svg: String?) {
        activity.lifecycleScope.launch(ioDispatcher) {
            try {
                FileOutputStream(page.versionFile).useSuspending { fos ->
                    val byteData = svg!!.toByteArray()
                    val byteStream = ByteArrayInputStream(byteData)
                    byteStream.useSuspending {
                        it.copyTo(fos, DEFAULT_BUFFER_SIZE)
                    }
                }

                // Set only after the write completed, so the recorded version matches a file that
                // was fully written.
                userPreferences.set("prefsKeyLatestVersionStoredForId_${page.id}", version)
                Logger2.debug("Successfully stored version $version")
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine ends as cancelled rather than being
                // logged as a storage failure.
                if (t is CancellationException) throw t
                Logger2.logException(
                    Exception(
                        "Unable to store current version $version for" +
                        " project ${activity.project} (ID ${activity.projectId}) and design" +
                        " ${page.id}", t
                    )
                )
            }
        }
    }
}
