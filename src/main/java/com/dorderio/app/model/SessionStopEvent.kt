package com.dorderio.app.model

/**
 * Posted on the event bus when the app's last visible activity ([activityHashCode]) stops;
 * [applicationBackgrounded] tells that the whole app went to the background.
 */
class SessionStopEvent(val activityHashCode: Int, val applicationBackgrounded: Boolean)
