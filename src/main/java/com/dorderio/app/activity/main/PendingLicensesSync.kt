/*
 * Reads the elements array of joParams into an ordered, duplicate-free set of (id, externalId)
 * pairs, then re-keys the activity's backgroundRemovalJobs using each pair.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.mapJsonObjectsTo as mappedNotNullTo
import org.json.JSONObject

internal class PendingLicensesSync(private val joParams: JSONObject, private val activity: DesignEditorActivity) {
    operator fun invoke() {
        val pendingLicenses = LinkedHashSet<Pair<String, String>>()
        joParams.getJSONArray("elements").mappedNotNullTo(pendingLicenses, PendingLicenseMapper)

        pendingLicenses.forEach { (licenseToUpdateId, updatedLicenseId) ->
            val current = activity.backgroundRemovalJobs[licenseToUpdateId]

            // If the job keyed by the id lacks that licenseId, the one job whose licenseId equals
            // externalId is moved under the id; no match or several matches change nothing.
            if (current?.licenseId != licenseToUpdateId)
                activity.backgroundRemovalJobs.entries.singleOrNull { updatedLicenseId == it.value.licenseId }?.let { (key, value) ->
                    if (key != licenseToUpdateId) {
                        activity.backgroundRemovalJobs.remove(key)
                        activity.backgroundRemovalJobs[licenseToUpdateId] = value
                    }
                }
        }
    }
}
