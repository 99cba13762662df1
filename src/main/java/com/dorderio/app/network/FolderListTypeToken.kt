/*
 * A Gson type token for a single Folder, used when parsing folder JSON.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Folder
import com.google.gson.reflect.TypeToken

internal class FolderListTypeToken : TypeToken<Folder>()
