/*
 * Pure predicates over session and draft state that return decisions about sign-in, availability,
 * renewal and invalidation, with no shared state between them.
 */
package tech.evralia.timekeeping.pilot;

final class SessionRules {
    static boolean requiresDeviceSignIn(String ownerId, String currentId, boolean hasSubmittedDraft, boolean activeReview) {
        // An empty ownerId skips the owner comparison, so only a submitted draft outside an active
        // review forces sign-in.
        return (!ownerId.isEmpty() && !ownerId.equals(currentId)) || (hasSubmittedDraft && !activeReview);
    }

    static boolean available(boolean signedOut, boolean hasDraft, boolean hasPending, boolean hasLeaveForm, boolean leaveFormSigned, long leaveFormExpiresAtMillis, long leaveFormGeneratedAtMillis, long nowMillis) {
        if (signedOut || !(hasDraft || hasPending || hasLeaveForm)) return false;
        // An expiry of zero or less means none is set; past expiry, only a signed form generated
        // after now keeps it available.
        return leaveFormExpiresAtMillis <= 0 || nowMillis < leaveFormExpiresAtMillis || (leaveFormSigned && leaveFormGeneratedAtMillis > nowMillis);
    }

    static boolean needsRenewal(boolean hasSession, long expiresAtMillis, long nowMillis) {
        // True within five minutes of expiry or after it: expiring at now+299999 ms returns true.
        return hasSession && expiresAtMillis > 0 && expiresAtMillis - nowMillis <= 5 * 60_000L;
    }

    static boolean invalidate(int httpCode, boolean hasSession) { return hasSession && httpCode == 401; }
}
