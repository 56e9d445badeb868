/*
 * Turns a request JSON object into the status shown to the user. Overtime and attendance forms
 * count as received when either document_status or status says so, and an older review outcome is
 * then kept as a history line.
 */
package tech.evralia.timekeeping.pilot;

import org.json.JSONObject;

/** Presents received forms separately from their review status. */
final class RequestPresentation {
    private RequestPresentation() {}

    static boolean received(JSONObject request) {
        String kind = request.optString("kind", "");
        // Only these two kinds can show as received; any other kind keeps its own status.
        return ("overtime".equals(kind) || "attendance_form".equals(kind))
                && ("received".equals(request.optString("document_status"))
                || "received".equals(request.optString("status")));
    }

    static String status(JSONObject request) {
        return received(request)
                ? "received" : request.optString("status", "pending");
    }

    /** A history outcome never becomes the current state of a received form. */
    static String receiptDetail(JSONObject request) {
        if (!received(request)) return "";
        String status = request.optString("status", "");
        // When received came from status itself, status here is received, so no history line is
        // added.
        return "rejected".equals(status) || "returned".equals(status)
                || "approved".equals(status)
                ? "\nAttendance and payable hours are decided separately."
                  + "\nPrevious document review: " + status + " (history)."
                : "\nAttendance and payable hours are decided separately.";
    }
}
