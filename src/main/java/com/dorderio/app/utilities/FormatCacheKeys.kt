package com.dorderio.app.utilities

/** The part of a format-sections cache key before the build suffix: the active company's id (the key FormatsRepository keeps its sections under). */
fun getCacheKeyPrefix(): String = getActiveCompanyId()

/** The ids in [ids] that are numbers, as numbers (others are skipped). */
fun toLongList(ids: List<String>): List<Long> = ids.mapNotNull { it.trim().toLongOrNull() }
