/*
 * Single-expression extension that only delegates to setSearchExpandedByDefault on the Create
 * screen.
 */
package com.dorderio.app.fragments.create

internal fun Create.onCreateViewSearchExpand() = setSearchExpandedByDefault()
