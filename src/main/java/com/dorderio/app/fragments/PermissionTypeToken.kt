/*
 * Gson type token used to parse server JSON into a Permission.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Permission
import com.google.gson.reflect.TypeToken

class PermissionTypeToken : TypeToken<Permission>()
