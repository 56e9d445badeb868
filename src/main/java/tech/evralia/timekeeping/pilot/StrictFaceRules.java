package tech.evralia.timekeeping.pilot;

import java.util.List;

/** Which records need the strict face check, and when such a record counts or blocks punching. */
final class StrictFaceRules {
    private StrictFaceRules() {}

    /** True for Time In, Time Out, Lunch Out and Lunch In. Client visits, null and "" are false. */
    static boolean attendanceType(String type) {
        return "in".equals(type) || "out".equals(type) || "break_out".equals(type) || "break_in".equals(type);
    }

    /**
     * Rejected and conflict-blocked records never count. A visit, or any record while the strict
     * check is off, counts as AttendanceState says for a queued record. A strict punch counts while
     * pending only with its face proof, and once final only when the server confirmed it.
     */
    static boolean contributesToState(boolean saved, String type, String state, boolean serverConfirmed,
            boolean hasChallengeToken, boolean strictRequired, boolean localVerified) {
        if (!AttendanceState.contributesToState(saved, state, true)) return false;
        if (!strictRequired || !attendanceType(type)) return true;
        return "pending".equals(state) ? localVerified || hasChallengeToken : saved || serverConfirmed;
    }

    /**
     * True while a strict punch is still waiting for the server or for HR to resolve a conflict, so
     * no further punch may start.
     */
    static boolean pendingAttendance(String type, String state, boolean strictRequired,
            boolean hasChallengeToken) {
        return attendanceType(type) && ("pending".equals(state) || "blocked_conflict".equals(state))
            && (strictRequired || hasChallengeToken);
    }

    /** A null list means the profile names no offline types, so every type is allowed. */
    static boolean offlineTypeAllowed(String type, List<String> types) {
        return types == null || types.contains(type);
    }

    /** One status line for Recent activity, worded as the result screen words each state. */
    static String resultLabel(String state, boolean strictFace, String faceResult) {
        switch (state) {
            case "accepted": return strictFace && !"matched".equals(faceResult)
                ? "Accepted · face confirmation incomplete" : "Accepted by the company server";
            case "for_review": return "Submitted for HR review";
            case "held_locked": return "Held for HR review";
            case "rejected": return "Declined";
            case "blocked_conflict": return "Record needs HR review";
            default: return "Saved on this phone · waiting to sync";
        }
    }
}
