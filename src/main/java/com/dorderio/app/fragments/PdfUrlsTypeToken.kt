/*
 * Supplies Gson the full generic type for reading a list of strings.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class PdfUrlsTypeToken : TypeToken<List<String>>()
