/*
 * Nine project categories as plain constants, with OTHER_PROJECTS as the catch-all choice.
 */
package com.dorderio.app.model;

public enum UserProjectsType {
    SCHOOL_AND_UNIVERSITY,
    JOB_HUNTING,
    PARTY_PLANNING,
    FAMILY,
    PERSONAL_PLANNING_AND_GOAL_SETTING,
    ARTISTIC_AND_CREATIVE_PROJECTS,
    RELIGIOUS_PROJECTS,
    ASPIRING_ENTREPRENEUR,
    OTHER_PROJECTS,

}
