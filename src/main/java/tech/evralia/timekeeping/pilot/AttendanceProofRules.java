/*
 * Checks a face-check ticket before attendance is recorded, throwing IllegalStateException with a
 * user-facing message when a check fails. requireProof first checks the outer protocol tag. It
 * then passes the inner "challenge" object to requireTicket, which checks the action, type, mode,
 * id, token length, request UUID (online mode only) and time window. On success requireProof
 * returns the inner ticket.
 */
package tech.evralia.timekeeping.pilot;

import org.json.JSONObject;

final class AttendanceProofRules {
    static final String PROTOCOL = "sface-minifas-random-v2";
    static boolean validAction(String action) {
        return "blink".equals(action) || "left".equals(action) || "right".equals(action);
    }
    static JSONObject requireProof(JSONObject challenge, String type, String requestUuid, long now) {
        if (challenge == null || !PROTOCOL.equals(challenge.optString("protocol"))) {
            throw new IllegalStateException("Complete the random face check before recording attendance.");
        }
        JSONObject ticket = challenge.optJSONObject("challenge");
        // The expected mode is read from the ticket itself, so the mode-equality test in
        // requireTicket always passes here, but the online/offline restriction still applies.
        requireTicket(ticket, type, requestUuid, ticket == null ? "" : ticket.optString("mode"), now);
        return ticket;
    }
    static void requireTicket(JSONObject ticket, String type, String requestUuid, String expectedMode, long now) {
        // parseTime returns 0 for text it cannot parse, so a malformed or missing timestamp fails
        // the issuedAt <= 0 or expiresAt <= issuedAt test.
        long issuedAt = ticket == null ? 0 : AttendanceState.parseTime(ticket.optString("issued_at"));
        long expiresAt = ticket == null ? 0 : AttendanceState.parseTime(ticket.optString("expires_at"));
        if (ticket == null || !validAction(ticket.optString("action")) || !type.equals(ticket.optString("type"))
            || !expectedMode.equals(ticket.optString("mode"))
            || !"online".equals(expectedMode) && !"offline".equals(expectedMode)
            || ticket.optString("id").isEmpty()
            || ticket.optString("token").length() < 32
            || ("online".equals(expectedMode) && !requestUuid.equals(ticket.optString("request_uuid")))
            || now <= 0 || issuedAt <= 0 || expiresAt <= issuedAt || expiresAt <= now
            || issuedAt > now + 30_000) {
            throw new IllegalStateException(
                "The face check permission expired or could not be verified. Connect and try again."
            );
        }
    }
}
