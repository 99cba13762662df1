package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/** Gson type of the stored list of video project ids. */
class ProjectIdListToken : TypeToken<List<String>>()
