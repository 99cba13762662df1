/*
 * Declares a Gson type token so JSON can be parsed as AutomationMessage.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AutomationMessage
import com.google.gson.reflect.TypeToken

class MessageTypeToken : TypeToken<AutomationMessage>()
