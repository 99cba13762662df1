package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

// Fix type erasure
class StringListTypeToken : TypeToken<List<String>>()
