package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/** Type of the country centre list (asset country_center_locations.json) read by the address suggestions. */
class CountryCenterListParser : TypeToken<List<Country>>()
