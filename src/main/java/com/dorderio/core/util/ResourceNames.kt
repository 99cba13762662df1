package com.dorderio.core.util

/**
 * The resource name for a constant's name: lower case, as the menu ids are named
 * (DrawerItem.IMPORT_PDF -> "import_pdf").
 */
fun resourceName(name: String): String = name.toLowerCaseUs()
