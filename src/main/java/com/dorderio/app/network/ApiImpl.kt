package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Industry
import com.dorderio.app.model.Project
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.appName
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.userAgent
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userToken
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.asJsonBody
import com.dorderio.core.util.jsonContentType
import com.dorderio.core.util.serialize
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.toLocaleCode
import com.google.gson.reflect.TypeToken
import okhttp3.Credentials
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlin.Result

class ApiImpl
{
    suspend fun batchApiRequestBody(
        calls: List<Triple<String, MethodType, Any?>>,
        doNotAppendCredentials: Boolean,
        parseErrorResponse: Boolean,
        ignore403: Boolean
    ): Pair<List<ApiResult<Any?>>, ApiResult<Any?>> {
        if (calls.isEmpty())
            // No calls means no request; an empty list with 207 keeps the same shape as a real
            // batch result.
            return emptyList<ApiResult<Any?>>() to ApiResult(null, 207)

        return if (calls.size == 1) {
            // A single call goes straight to its own endpoint instead of the batch endpoint
            val t = calls.last()
            val endpoint = t.first
            val method = t.second
            val body = when (val v = t.third) {
                // Unit is treated like null so callers with no payload send no body.
                null, kotlin.Unit -> null
                is JSONObject -> v.toJsonBody()
                is JSONArray -> v.toString().asJsonBody()
                is okhttp3.r -> v
                else -> v.toString().asJsonBody()
            }

            val result = execute(
                endpoint = endpoint,
                params = body,
                env = ServerConfig.apiUrl(),
                doNotAppendCredentials = doNotAppendCredentials,
                method = method,
                parseErrorResponse = parseErrorResponse,
                ignore403 = ignore403
            )

            // The overall status mirrors a batch response: 403 and 5xx of the single call are
            // surfaced, anything else becomes 207 so callers read per-call statuses from the list.
            listOf(result) to ApiResult(null,
                when {
                    result.status == 403 -> result.status
                    result.status >= 500 -> result.status
                    else -> 207
                }
            )
        } else {
            val token = userToken()
            val hash = userHash()
            // Each inner call carries its own session headers because the batch endpoint replays
            // them per call; the flavour entry is appended only when non-empty.
            val cookie = "mobile=android; user_token=$token; user_hash=$hash; ver=5.1.9; locale=${appLocale().toLocaleCode()}; app_name=${appName}${if (flavour.isEmpty()) "" else "; flavour=$flavour"}"
            val agent = userAgent()
            // Token and hash are sent as Basic credentials encoded in ISO-8859-1.
            val authorization = Credentials.basic(token, hash, StandardCharsets.ISO_8859_1)

            val innerCalls = JSONArray().apply {
                calls.forEachIndexed { i, t ->
                    put(
                        JSONObject()
                            .put("id", i)
                            .put("url", ServerConfig.apiUrl() + t.first)
                            .put("method", t.second.serialize())
                            .put(
                                "headers", JSONObject()
                                    .put("Cookie", cookie)
                                    .put("User-Agent", agent)
                                    .put("Authorization", authorization)
                                    .let {
                                        // A RequestBody keeps its own content type, JSON objects
                                        // and arrays get the JSON type, and any other value is
                                        // sent without a content-type header.
                                        t.third.let { b: Any? ->
                                            if (b is RequestBody) {
                                                it.put("content-type", b.contentType())
                                            } else if (b is JSONObject || b is JSONArray) {
                                                it.put("content-type", jsonContentType)
                                            } else {
                                                it
                                            }
                                        }
                                    }
                            )
                            .let {
                                t.third.let { b: Any? ->
                                    if (b != null && b != kotlin.Unit) {
                                        // Bodies are embedded as strings, so null and Unit mean no
                                        // body at all rather than an empty one.
                                        it.put("body", b.toString())
                                    } else it
                                }
                            }
                    )
                }
            }

            val response = execute(
                endpoint = "business/batch",
                params = innerCalls.toString().asJsonBody(),
                env = ServerConfig.apiUrl(),
                doNotAppendCredentials = doNotAppendCredentials,
                method = MethodType.POST,
                parseErrorResponse = parseErrorResponse,
                ignore403 = ignore403
            )

            val responses = response.value as JSONArray?
            val results: List<ApiResult<Any?>>
            if (responses != null) {
                val list = ArrayList<ApiResult<Any?>>()
                var i = 0
                responses.mapJsonObjectsTo(list) { joResponse ->
                    val status = joResponse.getInt("status")
                    // Results are matched to calls by position, so the batch response must list
                    // entries in the same order as the submitted ids; a response longer than calls
                    // would index past the end.
                    val (endpoint, method) = calls[i++]
                    var value: Any? = null
                    // With parseErrorResponse false, bodies of non-2xx entries are dropped and
                    // only the status is kept, so value stays null for failures.
                    if (parseErrorResponse || status in 200 until 300) {
                        val body = stringOrNull("body", null, joResponse)
                        if (body != null) {
                            val parsed = try {
                                Result.success(JSONTokener(body).nextValue().let {
                                    // A body that parses to a bare primitive (number, boolean,
                                    // quoted string) is returned as the raw text rather than the
                                    // parsed value; only objects and arrays are kept parsed.
                                    if (it !is JSONObject && it !is JSONArray) body else it
                                })
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Throwable) {
                                Result.failure(e)
                            }
                            val error = parsed.exceptionOrNull()
                            if (error == null) {
                                value = parsed.getOrNull()
                            } else {
                                // Building the preview may itself throw; that is logged and
                                // replaced by a fixed text so the original parse error is still
                                // reported.
                                val description = try {
                                    responsePreview(body)
                                } catch (e: Throwable) {
                                    if (e is CancellationException) throw e
                                    Logger2.logThrowable(6, e)
                                    "Invalid result"
                                }
                                Logger2.report(Exception("$endpoint $method: $description", error))
                            }
                        }
                    }
                    ApiResult(value, status)
                }
                results = list
            } else {
                // When the batch returns no array, every call gets the batch's own status, so a
                // transport failure shows up once per call.
                results = calls.map { ApiResult<Any?>(null, response.status) }
            }

            results to response
        }
    }

    private suspend fun executeBody(
        env: String,
        endpoint: String,
        method: MethodType,
        params: RequestBody?,
        cookies: ((MutableMap<String, String>) -> Unit)?,
        doNotAppendCredentials: Boolean,
        parseErrorResponse: Boolean,
        ignore403: Boolean,
        doubleTimeouts: Boolean,
        grabRedirectUrl: Boolean
    ): ApiResult<Any> {
        Analytics.logEvent("${"$env$endpoint"} $method", "#26A69A")

        val result = callEndpoint(params, method, env, endpoint, cookies, doNotAppendCredentials,
            parseErrorResponse, ignore403, doubleTimeouts, null)
        val content = result.first

        // A null content means the HTTP call failed or returned nothing, while an empty string
        // means success with no body; both yield a null value but keep the response for its
        // status.
        if (content == null) {
            Logger2.logMessage("new api - OkHTTP Response unsuccessful or empty: $endpoint $method")
            Logger2.logMessage("new api - status code: ${result.second.code} : $endpoint $method")
            return createResult(null, method, env, endpoint, result.second)
        } else if (content.isEmpty()) {
            Logger2.logMessage("No content in response for: $endpoint $method")
            return createResult(null, method, env, endpoint, result.second)
        }
        // With grabRedirectUrl the body is ignored and the final request URL after redirects is
        // returned instead.
        if (grabRedirectUrl) {
            return createResult(result.second.request.url, method, env, endpoint, result.second)
        }

        val parsed = try {
            Result.success(JSONTokener(content).nextValue().let {
                if (it !is JSONObject && it !is JSONArray) content else it
            })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // A body that is not valid JSON gives a null value here, not an error.
        return createResult(parsed.getOrNull(), method, env, endpoint, result.second)
    }

    private suspend fun fetchProjectBody(id: String): Project? {
        // Positional format arguments: %1 is the company id, %2 the design id, giving
        // brand/companies/<company>/designs/<id>.
        val endpoint = String.format("brand/companies/%1\$s/designs/%2\$s", companyId(), id)

        val content = execute(
            env = ServerConfig.apiUrl(),
            endpoint = endpoint
        ).value as JSONObject? ?: return null
        // The raw JSON is cached under the full URL only when it converts to a Project, so
        // unparsable designs are never cached.
        return content.toProject(7, 2)?.apply {
            putCachedResult(ServerConfig.apiUrl() + endpoint, content)
        }
    }

    private inline fun logOutOnBan(context: Context) = context.logOut(logOutFlow = LogOutFlow.BAN)

    class IndustryListTypeToken : TypeToken<List<Industry>>()
}
