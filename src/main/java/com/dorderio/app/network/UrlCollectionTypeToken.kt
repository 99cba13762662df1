/*
 * Gives Gson the generic type Collection<String> for serialising URL values.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class UrlCollectionTypeToken : TypeToken<Collection<String>>()
