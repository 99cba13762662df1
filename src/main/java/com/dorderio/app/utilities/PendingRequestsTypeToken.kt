/*
 * Carries the full generic list type so Gson can deserialize pending requests.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PendingDesignRequest
import com.google.gson.reflect.TypeToken

class PendingRequestsTypeToken : TypeToken<List<PendingDesignRequest>>()
