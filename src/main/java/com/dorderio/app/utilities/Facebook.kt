package com.dorderio.app.utilities

import com.dorderio.core.base.DrawerItemSpec

/** The key naming a drawer [item] in logs and tracking: its constant name, as a Screen's key is its name. */
fun keyOf(item: DrawerItemSpec): String = item.getName()
