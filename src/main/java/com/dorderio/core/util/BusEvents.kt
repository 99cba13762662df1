package com.dorderio.core.util

/** An object posted on the event bus (EventBus takes any object as an event). */
typealias BusEvent = Any
