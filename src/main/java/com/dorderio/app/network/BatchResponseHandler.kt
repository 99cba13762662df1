/*
 * Splits one batch response into per-call responses for the completion. It pairs each entry of the
 * result JSONArray with the call at the same position in calls. A missing batch result fans its
 * status out to every call. Each entry's body is parsed as JSON. Bodies that fail to parse are
 * reported and become null.
 */
package com.dorderio.app.network

import com.dorderio.app.utilities.mapTo
import com.dorderio.core.util.logWithPriority
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.report
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import com.dorderio.app.network.ApiResponse

class BatchResponseHandler(
        private val completion: (List<ApiResponse<Any?>>, ApiResponse<*>) -> Unit,
        private val calls: Array<out Triple<String, MethodType, RequestBody?>>,
        private val parseErrorResponse: Boolean
) : (ApiResponse<*>) -> Unit {

    override fun invoke(response: ApiResponse<*>) {
        val responses: MutableList<ApiResponse<Any?>>

        // The batch result is expected to be a JSONArray of objects, each with a "status" and an
        // optional "body" string.
        if (response.result != null) {
            var i = 0
            responses = ArrayList()
            (response.result as JSONArray).mapTo(responses) { joResponse: JSONObject ->
                val statusCode = joResponse.getInt("status")

                // The index advances once per array entry, so entry n is attributed to calls[n];
                // an array longer than calls throws here.
                val (endpoint, method) = calls[i++]

                val result =
                    if ((parseErrorResponse || statusCode in 200..299)) {
                        joResponse.optStringOrNull("body")?.let {
                            try {
                                // JSONTokener yields a JSONObject or JSONArray for structured
                                // bodies; any other value, e.g. a bare number, falls back to the
                                // raw body string.
                                when (val any = JSONTokener(it).nextValue()) {
                                    is JSONObject, is JSONArray -> any
                                    else -> it
                                }
                            } catch (e: Throwable) {
                                "$endpoint $method: ${try { formatAsPreHtml(it) } catch (e: Throwable) { logWithPriority(6, e); "Invalid result" }}".let {
                                    Exception(it, e).report()
                                }
                                null
                            }
                        }
                    } else
                        null

                ApiResponse(result, statusCode)
            }
        } else
            responses = MutableList(this.calls.size) { ApiResponse(null, response.status) }

        // The completion receives the per-call list along with the original batch response.
        completion(responses, response)
    }
}
