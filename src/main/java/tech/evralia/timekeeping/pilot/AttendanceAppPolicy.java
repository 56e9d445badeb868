/*
 * Chooses the message that blocks attendance recording, returning "" when recording is allowed.
 */
package tech.evralia.timekeeping.pilot;

final class AttendanceAppPolicy {
    private AttendanceAppPolicy() {}

    static String denial(boolean authorizedForTenant, boolean scopedOfflinePackage,
                         boolean online,
                         String foreignSessionMessage, String employeeRequiredMessage) {
        // Tenant authorization is checked first, so an unauthorized session is denied even when
        // online or holding an offline package.
        if (!authorizedForTenant) {
            return useful(foreignSessionMessage)
                    ? foreignSessionMessage
                    : "Use the attendance app assigned by HR. Saved records are preserved.";
        }
        // Allowed when the device holds a scoped offline package or is online.
        if (scopedOfflinePackage || online) return "";
        return useful(employeeRequiredMessage)
                ? employeeRequiredMessage
                : "Connect to record attendance. Another app may hold offline authorization.";
    }

    private static boolean useful(String message) {
        // Null, empty and the literal text "null" all count as absent, so the caller's message
        // gives way to the built-in text.
        return message != null && !message.isEmpty() && !"null".equals(message);
    }
}
