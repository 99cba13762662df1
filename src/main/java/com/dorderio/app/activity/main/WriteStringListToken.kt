/*
 * Same Gson list type as the read token, passed when saving preferences.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class WriteStringListToken : TypeToken<MutableList<String?>>()
