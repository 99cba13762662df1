package com.dorderio.app.network

import com.dorderio.app.Dorderio
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.toJsonRequestBody
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import org.json.JSONObject

/** The server calls made through [NetworkManager]: the path on the app's server, the method and whether credentials go along. */
enum class API(val path: String, val method: MethodType = MethodType.POST, val authenticate: Boolean = false) {
    /** Asks the server to send a password reset email to the address in "email". */
    USER_RESET_PASSWORD("business/users/reset-password")
}

/** One call of [api] with its arguments, sent as the fields of a JSON object. */
class ApiRequest(val api: API, val args: List<Pair<String, Any?>> = emptyList()) {
    fun body(): RequestBody = JSONObject().apply {
        args.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
    }.toString().toJsonRequestBody()
}

object NetworkManager {
    /**
     * Sends [request] to the app's server off the main thread and hands the answer to [callback]
     * on the main thread: the JSON object body (null when there was none or it was no object)
     * with the HTTP status.
     */
    fun request(request: ApiRequest, callback: (ApiResponse<JSONObject>) -> Unit): Job =
        Dorderio.appScope.launch(ioDispatcher) {
            val response = Dorderio.repository.request(
                request.api.path,
                request.body(),
                authenticate = request.api.authenticate,
                method = request.api.method
            )

            withContext(mainDispatcher) {
                callback(ApiResponse(response.result as? JSONObject, response.code))
            }
        }
}
