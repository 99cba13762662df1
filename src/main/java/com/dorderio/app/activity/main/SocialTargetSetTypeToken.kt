/*
 * Gson type token that captures Set<SocialTarget> for generic deserialization.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.google.gson.reflect.TypeToken

internal class SocialTargetSetTypeToken: TypeToken<Set<SocialTarget>>()
