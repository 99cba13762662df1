/*
 * Downloading templates here only hands the receiver to Logger2.log.
 */
package com.dorderio.app.fragments.template

import com.dorderio.core.util.Logger2

fun GeneratedTemplates.downloadTemplates(from: String?) = Logger2.log(this)
