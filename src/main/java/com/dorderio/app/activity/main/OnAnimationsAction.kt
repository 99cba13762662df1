/*
 * Dismisses the progress dialog, and only when that call returns true and a project is loaded does
 * it open the animations screen through doWhenRunning.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class OnAnimationsAction(private val activity: DesignEditorActivity) : Lambda<Unit>(0), Function0<Unit> {

                        override fun invoke() {

                            activity.run {
                                if (dismissProgressDialog()) {
                                    if (project != null) {
                                        doWhenRunning { openAnimations() }
                                    }
                                }
                            }
                        }
                    }
