package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

/** The Gson type of a [Project], for reading one from arguments or prefs. */
fun projectTypeToken(): TypeToken<Project> = object : TypeToken<Project>() {}
