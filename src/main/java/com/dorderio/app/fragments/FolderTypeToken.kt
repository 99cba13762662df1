/*
 * A Gson TypeToken for Folder, passed to fromJsonOrNull when handleFolderCreated parses the
 * response.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Folder
import com.google.gson.reflect.TypeToken

class FolderTypeToken : TypeToken<Folder>()
