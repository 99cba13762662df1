/*
 * Answers with whether the activity is still alive; the string argument is not consulted.
 */
package com.dorderio.app.activity

import com.dorderio.core.util.isAlive

class ImageAccessibleCheck {
    operator fun invoke(activity: TemplateAutomationActivity, it: String) =
        activity.isAlive()
}
