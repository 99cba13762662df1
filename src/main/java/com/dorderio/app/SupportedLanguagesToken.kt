/*
 * Gson type token that lets the language list be parsed as a Set<String>.
 */
package com.dorderio.app

import com.google.gson.reflect.TypeToken

class SupportedLanguagesToken : TypeToken<Set<String>>()
