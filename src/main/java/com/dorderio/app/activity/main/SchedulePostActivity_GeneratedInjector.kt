package com.dorderio.app.activity.main

/** Injection of [SchedulePostActivity] (Hilt_SchedulePostActivity); it has no injected fields. */
interface SchedulePostActivity_GeneratedInjector {
    fun injectSchedulePostActivity()
}
