/*
 * Gson type token describing List<Folder> for generic deserialization.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Folder
import com.google.gson.reflect.TypeToken

class UpdateFoldersTypeToken : TypeToken<List<Folder>>()
