/*
 * Gson type token for a mutable list of nullable strings, used when reading preferences.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class ReadStringListToken : TypeToken<MutableList<String?>>()
