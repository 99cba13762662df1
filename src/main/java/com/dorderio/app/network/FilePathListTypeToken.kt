/*
 * Gives Gson the generic type List<String> for serialising lists of file paths.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class FilePathListTypeToken : TypeToken<List<String>>()
