// Stands in for Google Pay's result helper (com.google.android.gms.wallet.AutoResolveHelper): when a
// payment task ends, its outcome comes back to the activity's onActivityResult under the request code.
package com.google.android.gms.wallet

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task

object AutoResolveHelper {
    /** The result code of a failed task; its Status is in the Intent. */
    const val RESULT_ERROR = Activity.RESULT_FIRST_USER

    private const val EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status"

    @JvmStatic
    fun resolveTask(task: Task<PaymentData>, activity: Activity, requestCode: Int) {
        task.addOnCompleteListener { done ->
            val pending = activity.createPendingResult(
                requestCode, Intent(), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE
            ) ?: return@addOnCompleteListener
            when {
                done.isCanceled -> pending.send(Activity.RESULT_CANCELED)
                done.isSuccessful -> pending.send(activity, Activity.RESULT_OK, done.result.putInto(Intent()))
                else -> {
                    val error = done.exception
                    val status = (error as? ApiException)?.status
                        ?: Status(CommonStatusCodes.INTERNAL_ERROR, error?.toString())
                    pending.send(activity, RESULT_ERROR, Intent().putExtra(EXTRA_STATUS, status))
                }
            }
        }
    }

    /** The Status of a failed task from its result Intent, or null when there is none. */
    @JvmStatic
    fun getStatusFromIntent(data: Intent?): Status? {
        @Suppress("DEPRECATION")
        return data?.getParcelableExtra(EXTRA_STATUS)
    }
}
