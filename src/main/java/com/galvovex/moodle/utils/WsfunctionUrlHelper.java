/*
 * Supplies the web service function names and the service name that requests use, chosen by a
 * version number copied from MoodleApplication. Every getter reads the shared static VERSION at
 * call time and returns either a prefixed or a plain form of one of the name fields below.
 * editVersion is the one shown writer of VERSION, and it also updates MoodleApplication.version,
 * so the two stay equal when it is used. Callers should go through the getters rather than the raw
 * fields, because only the getters apply the version rule.
 */
package com.galvovex.moodle.utils;

import com.galvovex.moodle.MoodleApplication;

/**
 * Maps each web service function name to the form the server expects. When VERSION is 2 every name
 * gets PREFIX. Otherwise the plain name is used, except for two functions that take "local_".
 */
public class WsfunctionUrlHelper {
    /**
     * getSERVICE does not read this field. It chooses between PRI_SERVICE and NOW_SERVICE, so
     * assigning SERVICE does not change what getSERVICE returns.
     */
    public static String SERVICE = "moodle_mobile_app";
    public static final String PRI_SERVICE = "moodle_mobile_app";
    public static final String NOW_SERVICE = "founder_mobile_app";
    /**
     * Prepended for version 2, e.g. PREFIX + COURSE_ADD_LOG gives "local_founder_course_add_log".
     */
    public static final String PREFIX = "local_founder_";
    /**
     * These name fields are public and not final. Assigning one anywhere changes what its getter
     * returns under either version, because every getter concatenates the field's current value.
     */
    public static String CORE_COURSE_GET_CONTENTS = "core_course_get_contents";
    public static String CORE_CALENDAR_GET_CALENDAR_EVENTS = "core_calendar_get_calendar_events";
    public static String CORE_COHORT_GET_COHORT_MEMBERS = "core_cohort_get_cohort_members";
    public static String GRADEREPORT_OVERVIEW_VIEW_GRADE_REPORT = "gradereport_overview_view_grade_report";
    public static String CORE_USER_GET_USERS_BY_ID = "core_user_get_users_by_id";
    public static String GET_REPORT_BY_COURSE_ID = "get_report_by_course_id";
    public static String MOODLE_ENROL_GET_USERS_COURSES = "moodle_enrol_get_users_courses";
    public static String MOODLE_WEBSERVICE_GET_SITEINFO = "moodle_webservice_get_siteinfo";
    public static String CORE_MESSAGE_GET_MESSAGES = "core_message_get_messages";
    public static String MOD_FORUM_ADD_FORUM_DISCUSSION = "mod_forum_add_forum_discussion";
    public static String GRADEREPORT_USER_GET_GRADES_TABLE = "gradereport_user_get_grades_table";
    public static String CORE_USER_UPDATE_USERS = "core_user_update_users";
    public static String MOODLE_USER_GET_USERS_BY_COURSEID = "moodle_user_get_users_by_courseid";
    public static String MOD_FORUM_ADD_FORUM_DISCUSSION_POSTS = "mod_forum_add_forum_discussion_posts";
    public static String MOD_FORUM_GET_FORUM_DISCUSSION_POSTS = "mod_forum_get_forum_discussion_posts";
    public static String CORE_MESSAGE_SEND_INSTANT_MESSAGES = "core_message_send_instant_messages";
    public static String CORE_MESSAGE_GET_CONTACTS = "core_message_get_contacts";
    public static String MOD_FORUM_GET_FORUM_DISCUSSIONS = "mod_forum_get_forum_discussions";
    public static String GET_VERIFICATION_CODE = "get_verification_code";
    public static String COURSE_ADD_LOG = "course_add_log";


    /**
     * This is copied once, when the class is initialized. A later write to
     * MoodleApplication.version is only seen here if it goes through editVersion.
     */
    static int VERSION = MoodleApplication.version;

    /**
     * Example: with VERSION 2 this returns "local_founder_core_course_get_contents"; with any
     * other value, including 0 or a negative number, it returns "core_course_get_contents".
     */
    public static String getCORE_COURSE_GET_CONTENTS() {
        // Only an exact match on 2 takes the prefixed branch, so every other int falls through to
        // the plain name.
        if (VERSION == 2) {
            return PREFIX + CORE_COURSE_GET_CONTENTS;
        } else {
            return CORE_COURSE_GET_CONTENTS;
        }
    }

    public static String getCORE_CALENDAR_GET_CALENDAR_EVENTS() {
        if (VERSION == 2) {
            return PREFIX + CORE_CALENDAR_GET_CALENDAR_EVENTS;
        } else {
            return CORE_CALENDAR_GET_CALENDAR_EVENTS;
        }
    }

    public static String getCORE_COHORT_GET_COHORT_MEMBERS() {

        if (VERSION == 2) {
            return PREFIX + CORE_COHORT_GET_COHORT_MEMBERS;
        } else {
            return CORE_COHORT_GET_COHORT_MEMBERS;
        }
    }

    public static String getGRADEREPORT_OVERVIEW_VIEW_GRADE_REPORT() {
        if (VERSION == 2) {
            return PREFIX + GRADEREPORT_OVERVIEW_VIEW_GRADE_REPORT;
        } else {
            return GRADEREPORT_OVERVIEW_VIEW_GRADE_REPORT;
        }
    }

    public static String getCORE_USER_GET_USERS_BY_ID() {
        if (VERSION == 2) {
            return PREFIX + CORE_USER_GET_USERS_BY_ID;
        } else {
            return CORE_USER_GET_USERS_BY_ID;
        }
    }

    /**
     * This fallback differs from most getters because it adds "local_" instead of returning the
     * bare name. Version 2 gives "local_founder_get_report_by_course_id" and any other value gives
     * "local_get_report_by_course_id".
     */
    public static String getGET_REPORT_BY_COURSE_ID() {
        if (VERSION == 2) {
            return PREFIX + GET_REPORT_BY_COURSE_ID;
        } else {
            return "local_" + GET_REPORT_BY_COURSE_ID;
        }
    }

    public static String getMOODLE_ENROL_GET_USERS_COURSES() {
        if (VERSION == 2) {
            return PREFIX + MOODLE_ENROL_GET_USERS_COURSES;
        } else {
            return MOODLE_ENROL_GET_USERS_COURSES;
        }
    }

    public static String getMOODLE_WEBSERVICE_GET_SITEINFO() {
        if (VERSION == 2) {
            return PREFIX + MOODLE_WEBSERVICE_GET_SITEINFO;
        } else {
            return MOODLE_WEBSERVICE_GET_SITEINFO;
        }
    }

    public static String getCORE_MESSAGE_GET_MESSAGES() {
        if (VERSION == 2) {
            return PREFIX + CORE_MESSAGE_GET_MESSAGES;
        } else {
            return CORE_MESSAGE_GET_MESSAGES;
        }
    }

    public static String getMOD_FORUM_ADD_FORUM_DISCUSSION() {
        if (VERSION == 2) {
            return PREFIX + MOD_FORUM_ADD_FORUM_DISCUSSION;
        } else {
            return MOD_FORUM_ADD_FORUM_DISCUSSION;
        }
    }

    public static String getGRADEREPORT_USER_GET_GRADES_TABLE() {
        if (VERSION == 2) {
            return PREFIX + GRADEREPORT_USER_GET_GRADES_TABLE;
        } else {
            return GRADEREPORT_USER_GET_GRADES_TABLE;
        }
    }

    public static String getCORE_USER_UPDATE_USERS() {
        if (VERSION == 2) {
            return PREFIX + CORE_USER_UPDATE_USERS;
        } else {
            return CORE_USER_UPDATE_USERS;
        }
    }

    public static String getMOODLE_USER_GET_USERS_BY_COURSEID() {
        if (VERSION == 2) {
            return PREFIX + MOODLE_USER_GET_USERS_BY_COURSEID;
        } else {
            return MOODLE_USER_GET_USERS_BY_COURSEID;
        }
    }

    public static String getMOD_FORUM_ADD_FORUM_DISCUSSION_POSTS() {
        if (VERSION == 2) {
            return PREFIX + MOD_FORUM_ADD_FORUM_DISCUSSION_POSTS;
        } else {
            return MOD_FORUM_ADD_FORUM_DISCUSSION_POSTS;
        }
    }

    public static String getMOD_FORUM_GET_FORUM_DISCUSSION_POSTS() {
        if (VERSION == 2) {
            return PREFIX + MOD_FORUM_GET_FORUM_DISCUSSION_POSTS;
        } else {
            return MOD_FORUM_GET_FORUM_DISCUSSION_POSTS;
        }
    }

    public static String getCORE_MESSAGE_SEND_INSTANT_MESSAGES() {
        if (VERSION == 2) {
            return PREFIX + CORE_MESSAGE_SEND_INSTANT_MESSAGES;
        } else {
            return CORE_MESSAGE_SEND_INSTANT_MESSAGES;
        }
    }

    public static String getCORE_MESSAGE_GET_CONTACTS() {
        if (VERSION == 2) {
            return PREFIX + CORE_MESSAGE_GET_CONTACTS;
        } else {
            return CORE_MESSAGE_GET_CONTACTS;
        }
    }

    public static String getMOD_FORUM_GET_FORUM_DISCUSSIONS() {
        if (VERSION == 2) {
            return PREFIX + MOD_FORUM_GET_FORUM_DISCUSSIONS;
        } else {
            return MOD_FORUM_GET_FORUM_DISCUSSIONS;
        }
    }

    /**
     * This follows the same two-prefix rule as getGET_REPORT_BY_COURSE_ID. Version 2 gives
     * "local_founder_get_verification_code" and any other value gives
     * "local_get_verification_code".
     */
    public static String getGET_VERIFICATION_CODE() {
        if (VERSION == 2) {
            return PREFIX + GET_VERIFICATION_CODE;
        } else {
            return "local_" + GET_VERIFICATION_CODE;
        }
    }

    /**
     * This switches the whole service name instead of prefixing a function name. Version 2 gives
     * "founder_mobile_app" and every other value gives "moodle_mobile_app".
     */
    public static String getSERVICE() {
        if (VERSION == 2) {
            return NOW_SERVICE;
        } else {
            return PRI_SERVICE;
        }
    }

    /**
     * Example: with version 2 this returns "local_founder_course_add_log"; otherwise it returns
     * "course_add_log".
     */
    public static String getCOURSE_ADD_LOG() {
        if (VERSION == 2) {
            return PREFIX + COURSE_ADD_LOG;
        } else {
            return COURSE_ADD_LOG;
        }
    }

    /**
     * The application field is written first and then read back into VERSION, so both hold the
     * same value and every getter uses the new version on its next call. A null argument throws
     * NullPointerException when it is unboxed into an int.
     */
    public static void editVersion(Integer version) {
        MoodleApplication.version = version;
        VERSION = MoodleApplication.version;
    }

}
