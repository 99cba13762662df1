/*
 * Gson type token for reading a PrintOrder back through getObject.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken

import com.dorderio.app.model.PrintOrder

class PrintOrderTypeToken : TypeToken<PrintOrder>()
