package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/** Gson type of the stored list of video project ids, used when writing it back. */
class ProjectIdListTokenCopy : TypeToken<List<String>>()
