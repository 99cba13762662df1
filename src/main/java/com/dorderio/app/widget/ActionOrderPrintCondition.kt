/*
 * Order-print check for a project: printing enabled, the team data allowing print files, and a
 * design flagged printable with the professional print feature.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.hasProfessionalPrintFeature
import com.dorderio.app.utilities.isFunctionAllowed
import com.dorderio.app.utilities.isPrintEnabled
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionOrderPrintCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    /**
     * A null printable counts as false; p2 may be null here, so hasProfessionalPrintFeature takes
     * a nullable receiver.
     */
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        isPrintEnabled && isFunctionAllowed("function_print_file", p2) && p1.isDesign && p1.printable == true &&
            p2.hasProfessionalPrintFeature()
}
