/*
 * Turns a queued attendance event and its server receipt into one display outcome, then maps that
 * outcome to a title and a detail line. A missing `_state` counts as pending and a missing receipt
 * as an empty one.
 */
package tech.evralia.timekeeping.pilot;

import org.json.JSONObject;

final class CaptureFeedback {
    enum Outcome { WAITING, ACCEPTED, REVIEW, OFFLINE, RETRY_FACE, OTHER }

    static Outcome forEvent(JSONObject event, boolean online) {
        String state = event.optString("_state", "pending");
        JSONObject receipt = event.optJSONObject("_receipt");
        if (receipt == null) receipt = new JSONObject();
        // An event counts as approved only when the receipt carries a positive `attendance_id` or
        // `visit_id`.
        boolean approved = receipt.optLong("attendance_id", 0L) > 0L
                || receipt.optLong("visit_id", 0L) > 0L;
        // This is checked before review, so a rejected or for-review event whose face check failed
        // and which asks for a retry prompts a recapture instead.
        if (!approved && ("rejected".equals(state) || "for_review".equals(state))
                && receipt.optBoolean("retry_capture", false)
                && "face_check_failed".equals(receipt.optString("failure_kind"))) {
            return Outcome.RETRY_FACE;
        }
        // Types for which `StrictFaceRules.attendanceType` returns true also need a "matched" face
        // result; other types skip that check.
        boolean trustedFace = !StrictFaceRules.attendanceType(event.optString("type"))
                || "matched".equals(receipt.optString("face_result"));
        if ("accepted".equals(state) && approved && trustedFace
                && !receipt.optBoolean("retry_capture", false)) return Outcome.ACCEPTED;
        if ("for_review".equals(state) || "held_locked".equals(state)) return Outcome.REVIEW;
        if ("pending".equals(state)) {
            // A pending event shows as offline if it was recorded offline or the device is offline
            // now.
            return event.optBoolean("was_offline") || !online ? Outcome.OFFLINE : Outcome.WAITING;
        }
        return Outcome.OTHER;
    }

    static String title(Outcome outcome, String type) {
        if (outcome == Outcome.ACCEPTED) return AttendanceState.label(type) + " successful";
        if (outcome == Outcome.REVIEW) return "Submitted";
        if (outcome == Outcome.OFFLINE) return "Saved offline";
        // WAITING, RETRY_FACE and OTHER share this title and the detail below.
        return "Checking attendance";
    }

    static String detail(Outcome outcome) {
        if (outcome == Outcome.ACCEPTED) return "Confirmed by the company server.";
        if (outcome == Outcome.REVIEW) return "For HR review.";
        if (outcome == Outcome.OFFLINE) return "Will sync automatically.";
        return "Waiting for server verification.";
    }
}
