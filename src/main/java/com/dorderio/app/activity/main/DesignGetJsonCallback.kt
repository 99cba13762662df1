package com.dorderio.app.activity.main

import android.webkit.WebView

import com.dorderio.core.util.log
import com.dorderio.core.util.reportException

import java.util.concurrent.CancellationException

import org.json.JSONObject

class DesignGetJsonCallback(
    private val view: WebView?,
    private val action: (JSONObject?) -> Unit,
    private val param1: String
) : (String) -> Unit {
    override fun invoke(jsonString: String) {
        log("WebView got data: $jsonString")

        // Any parse or action failure is reported; after a parse failure action is called with
        // null, so the caller always gets exactly one callback.
        var json: JSONObject? = null
        try {
            json = JSONObject(jsonString)
            action(json)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            reportException(Exception("designGet - Failed to create json from string: $jsonString, param: $param1", e))
            if (json == null) action(null)
        }
    }
}
