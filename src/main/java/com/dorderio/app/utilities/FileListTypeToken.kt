/*
 * Gives Gson the List<String> type used to serialize file path lists.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

class FileListTypeToken : TypeToken<List<String>>()
