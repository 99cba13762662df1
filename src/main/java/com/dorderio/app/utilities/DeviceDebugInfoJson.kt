/*
 * Builds a JSON object of device, app and account debug details. A Feedback model is assembled
 * from the current time, the activity and fixed app metadata. getDeviceAndAppInfoMap turns it into
 * a map, which is wrapped in a JSONObject. Account details are then added in place, followed by
 * network info, the Chrome version and the user name.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.BuildConfig
import com.dorderio.core.base.appId
import com.dorderio.core.base.getChromeVersion
import com.dorderio.core.util.networkDebugInfo
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import org.rm3l.maoni.common.model.Feedback

/**
 * The receiver scope's simple class name fills the first Feedback.App field; the current time in
 * milliseconds, as a string, is the first Feedback argument.
 */
suspend fun CoroutineScope.deviceDebugInfoJson(activity: Activity) =
    JSONObject(
        getDeviceAndAppInfoMap(
            Feedback(
                System.currentTimeMillis().toString(),
                activity,
                Feedback.App(
                    this@deviceDebugInfoJson.javaClass.simpleName,
                    false,
                    appId,
                    BuildConfig.VERSION_CODE,
                    "dorderioPres",
                    "release",
                    "5.1.9"
                ),
                null,
                false,
                null,
                null,
                false,
                null,
                null,
                null
            )
        )
    ).apply {
        // addAccountDebugInfo works on this object, so it runs inside apply before the chained put
        // calls, each of which returns the same object.
        addAccountDebugInfo(this)
    }.put(
        "network",
        networkDebugInfo(activity)
    ).put(
        "chrome_version",
        getChromeVersion()
    ).put("name", getUserName())
