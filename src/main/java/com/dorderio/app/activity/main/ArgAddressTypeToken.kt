/*
 * Gives Gson the nullable Address type, passed when reading the "argPrintAddress" intent extra.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

class ArgAddressTypeToken : TypeToken<Address?>()
