/*
 * Gson type token that carries the Media type for parsing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.google.gson.reflect.TypeToken

class MediaTypeToken : TypeToken<Media>()
