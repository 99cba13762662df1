/*
 * Confirming the remove alert shows a progress dialog, then posts action=start to the inkive
 * delete path for the project's encoded id. The reply goes to
 * removeYourselfAsCoCreatorAndFromTableView together with the activity.
 */
package com.dorderio.app.model

import android.content.DialogInterface
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R
import okhttp3.FormBody
import org.json.JSONObject

internal class RemoveProjectConfirm(private val project: Project, private val activity: ToolbarActivity) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        activity.showProgressDialog(R.string.processing)

        FirestarterK<JSONObject>(
            url = "inkive/delete/${project.getEncodedId()}",
            body = FormBody.Builder()
                .add("action", "start")
                .build()
        ) { response -> project.removeYourselfAsCoCreatorAndFromTableView(activity, response) }
    }
}
