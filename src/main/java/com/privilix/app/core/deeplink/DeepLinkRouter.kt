/*
 * Turns a push deep link and the signed-in role into an in-app route string. resolve returns the
 * link's url when it is not blank and otherwise the role's notification board. The private route
 * maps a canonical type onto per-role paths, adding the trimmed id to some of them, and sends
 * profile or unmatched types to the role's dashboard; that type comes from type, or else from
 * screen aliases. Every role comparison lowercases with Locale.US, and roles other than parent and
 * staff share the user paths.
 */
package com.privilix.app.core.deeplink

import java.util.Locale

/**
 * Maps a [PushDeepLink] (and/or the signed-in role) to a concrete in-app route.
 *
 * Resolution order:
 *  1. Backend-provided [PushDeepLink.url].
 *  2. The notification board for the role.
 */
object DeepLinkRouter {

    const val TYPE_NOTICE = "NOTICE"
    const val TYPE_ATTENDANCE = "ATTENDANCE"
    const val TYPE_RESULT = "RESULT"
    const val TYPE_TIMETABLE = "TIMETABLE"
    const val TYPE_FEES = "FEES_REMINDER"
    const val TYPE_HOMEWORK = "HOMEWORK"
    const val TYPE_EXAM = "EXAM"
    const val TYPE_EVENT = "EVENT"
    const val TYPE_HOLIDAY = "HOLIDAY"
    const val TYPE_PROFILE = "PROFILE"
    const val TYPE_DEFAULT = "DEFAULT"

    private const val ROLE_PARENT = "parent"
    private const val ROLE_STUDENT = "student"

    /**
     * Preferred landing route for a role when no specific deep link is present:
     * the notification board.
     */
    fun notificationBoardFor(role: String): String {
        // Locale.US keeps lowercasing independent of the device locale; for example "PARENT"
        // becomes "parent" and yields "parent/notification".
        val r = role.lowercase(Locale.US)
        return when {
            r == ROLE_PARENT -> "parent/notification"
            r == "staff" -> "admin/notification"
            // Student + unknown roles use the common, non-role-scoped board.
            else -> "user/notification"
        }
    }

    /**
     * Resolve a route. Prefer the backend-provided [PushDeepLink.url]; otherwise
     * fall back to the notification board for the role.
     */
    fun resolve(link: PushDeepLink, role: String, userId: String): String {
        // The url is returned as given, without trimming; a url of only spaces counts as blank and
        // falls back to the board.
        if (link.url.isNotBlank()) return link.url
        return notificationBoardFor(role)
    }

    private fun route(link: PushDeepLink, role: String, userId: String): String {
        val r = role.lowercase(Locale.US)
        // A blank or whitespace-only id selects the parent paths without an id suffix.
        val id = link.id.trim()
        val type = link.canonical()

        return when (type) {
            TYPE_NOTICE -> when (r) {
                "parent" -> "parent/notification"
                "staff" -> "admin/notification"
                else -> "user/notification"
            }
            // For role "Parent" and id " 42 " this gives "parent/parents/getattendence/42".
            TYPE_ATTENDANCE -> when (r) {
                "parent" -> if (id.isNotBlank()) "parent/parents/getattendence/$id" else "parent/parents/getattendence"
                "staff" -> "admin/stuattendence"
                else -> "user/attendence"
            }
            TYPE_RESULT -> when (r) {
                "parent" -> "parent/parents/getexamresult"
                "staff" -> "admin/mark"
                else -> "user/mark/marklist"
            }
            TYPE_TIMETABLE -> when (r) {
                "parent" -> if (id.isNotBlank()) "parent/parents/gettimetable/$id" else "parent/parents/gettimetable"
                "staff" -> "admin/timetable"
                else -> "user/timetable"
            }
            TYPE_FEES -> when (r) {
                "parent" -> if (id.isNotBlank()) "parent/parents/getfees/$id" else "parent/parents/getfees"
                "staff" -> "admin/fee"
                else -> "user/user/getfees"
            }
            TYPE_EXAM -> when (r) {
                "parent" -> if (id.isNotBlank()) "parent/parents/getexams/$id" else "parent/parents/getexams"
                "staff" -> "admin/examschedule"
                else -> "user/examschedule"
            }
            TYPE_EVENT, TYPE_HOLIDAY -> when (r) {
                "parent" -> "parent/calendar"
                "staff" -> "admin/calendar"
                else -> "user/calendar"
            }
            TYPE_HOMEWORK -> when (r) {
                "parent" -> if (id.isNotBlank()) "parent/homework/homework_detail/$id" else "parent/parents/homework"
                "staff" -> "admin/content"
                else -> if (id.isNotBlank()) "user/homework/homework_detail/$id" else "user/homework"
            }
            // PROFILE and every unmatched type land on the role's dashboard; this includes a raw
            // type such as "FEES", which is not FEES_REMINDER.
            TYPE_PROFILE -> dashboardFor(role, userId)
            else -> dashboardFor(role, userId)
        }
    }

    /** Map a type or screen string onto one of the canonical TYPE_* constants. */
    private fun PushDeepLink.canonical(): String {
        // A non-blank type wins and is returned uppercased even when it matches no TYPE_*
        // constant; screen is read only when type is blank.
        val t = type.uppercase(Locale.US).trim()
        if (t.isNotBlank()) return t
        // Screen aliases fold together, so "report_card" maps to TYPE_RESULT.
        return when (screen.uppercase(Locale.US).trim()) {
            "NOTICE", "NOTICE_BOARD" -> TYPE_NOTICE
            "ATTENDANCE" -> TYPE_ATTENDANCE
            "RESULT", "MARK", "REPORT_CARD" -> TYPE_RESULT
            "TIMETABLE" -> TYPE_TIMETABLE
            "FEES", "FEE", "FEES_REMINDER" -> TYPE_FEES
            "HOMEWORK" -> TYPE_HOMEWORK
            "EXAM", "EXAM_SCHEDULE" -> TYPE_EXAM
            "EVENT" -> TYPE_EVENT
            "HOLIDAY" -> TYPE_HOLIDAY
            "PROFILE" -> TYPE_PROFILE
            else -> TYPE_DEFAULT
        }
    }

    /**
     * userId is appended unchecked, so role "Staff" with "7" gives "admin/admin/dashboard/7";
     * student and unknown roles share the user dashboard.
     */
    fun dashboardFor(role: String, userId: String): String = when (role.lowercase(Locale.US)) {
        ROLE_PARENT -> "parent/parents/dashboard/$userId"
        "staff" -> "admin/admin/dashboard/$userId"
        ROLE_STUDENT -> "user/user/dashboard/$userId"
        else -> "user/user/dashboard/$userId"
    }
}
