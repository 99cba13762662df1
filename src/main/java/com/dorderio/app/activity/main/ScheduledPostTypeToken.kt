/*
 * Gson type token that captures ScheduledPost for Gson deserialization.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ScheduledPost
import com.google.gson.reflect.TypeToken

internal class ScheduledPostTypeToken: TypeToken<ScheduledPost>()
