/*
 * Classifies tenant access statuses and maps them to user messages. Two statuses count as blocked,
 * and "active" is the only other valid one. next keeps a blocked tenant from going straight back
 * to active.
 */
package tech.evralia.timekeeping.pilot;

final class TenantAccessPolicy {
  static final String SUSPENDED =
      "Company access is suspended. Contact HR. Your saved records remain protected on this phone.";
  static final String REAUTH =
      "Sign in again to restore company access. Your saved records and photos are preserved.";

  static boolean blocked(String status) {
    return "suspended".equals(status) || "reauth_required".equals(status);
  }

  static boolean valid(String status) {
    return "active".equals(status) || blocked(status);
  }

  static String message(String status) {
    // Any status other than "suspended" gets the sign-in text, including "active" and unknown
    // values.
    return "suspended".equals(status) ? SUSPENDED : REAUTH;
  }

  /** A blocked state does not become active from an active status alone; it requires reauthentication. */
  static String next(String current, String received) {
    // Example: current "suspended" with received "active" gives "reauth_required"; received
    // "suspended" or any other value is returned unchanged.
    return blocked(current) && "active".equals(received) ? "reauth_required" : received;
  }
}
