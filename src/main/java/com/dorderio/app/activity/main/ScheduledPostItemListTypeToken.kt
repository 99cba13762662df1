/*
 * Gson type token that captures List<ScheduledPost.Board> for generic deserialization.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ScheduledPost
import com.google.gson.reflect.TypeToken

internal class ScheduledPostItemListTypeToken: TypeToken<List<ScheduledPost.Board>>()
