package tech.evralia.timekeeping.pilot;

final class EnrollmentPolicy {
    /**
     * Protocol tag that liveCapture and challengeValid both require an exact match on.
     */
    static final String PROTOCOL = "enrollment-blink-pad-v1";
    /**
     * 7 * 1024 * 1024 = 7,340,032 bytes is the inclusive upper bound used by requestFits.
     */
    static final int MAX_REQUEST_BYTES = 7 * 1024 * 1024;
    /**
     * challengeValid requires the server's maximum frame count to equal this value exactly.
     */
    static final int FRAME_COUNT = 20;
    static final int FRAME_INTERVAL_MS = 250;
    static final int MAX_CAPTURE_MS = 15000;

    private EnrollmentPolicy() {}

    /**
     * Zero and negative sizes are rejected, so an empty or unknown-length request never fits.
     */
    static boolean requestFits(long bytes) {
        return bytes > 0 && bytes <= MAX_REQUEST_BYTES;
    }

    /**
     * All five conditions must hold. A null or empty state counts the same as "not_enrolled".
     */
    static boolean liveCapture(
            String mode, boolean credentialReady, String state,
            boolean pendingUpdate, String protocol) {
        return "automatic".equals(mode)
                && credentialReady
                && !pendingUpdate
                && (state == null || state.isEmpty() || "not_enrolled".equals(state))
                && PROTOCOL.equals(protocol);
    }

    /**
     * Order matters: a profile problem outranks approval, approval outranks pending or a pending
     * update, and only after those is the server's next step considered.
     */
    static String action(
            String next, String mode, boolean credentialReady,
            String state, boolean pendingUpdate) {
        if ("check_profile".equals(next) || "unavailable".equals(state)) {
            return "check_profile";
        }
        if ("approved".equals(state)) return "sync";
        if ("pending".equals(state) || pendingUpdate) return "pending";

        // With no next step, the result is chosen locally: a ready credential wins, then HR mode or
        // an HR-review or rejected state, else retry.
        if (next == null || next.isEmpty()) {
            if (credentialReady) return "automatic";
            if ("hr".equals(mode)
                    || "needs_hr_review".equals(state)
                    || "rejected".equals(state)) {
                return "hr_review";
            }
            return "retry";
        }
        // "automatic" is only honoured when a credential is ready; otherwise it downgrades to
        // retry.
        if ("automatic".equals(next)) return credentialReady ? "automatic" : "retry";
        if ("hr_review".equals(next) || "verify_email".equals(next)
                || "acknowledge_privacy".equals(next) || "retry".equals(next)
                || "pending".equals(next) || "sync".equals(next)) {
            return next;
        }
        // Any unrecognised next step falls back to retry.
        return "retry";
    }

    /**
     * The challenge id must be a hyphenated 8-4-4-4-12 hex string and the nonce 64 lowercase hex
     * digits. expiresInSec must be 15–180 s, and minFrames must be 6..FRAME_COUNT.
     */
    static boolean challengeValid(
            String protocol, String challengeId, String nonce, int expiresInSec,
            int minFrames, int maxFrames) {
        return PROTOCOL.equals(protocol)
                && challengeId != null
                && challengeId.matches(
                "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                && nonce != null
                && nonce.matches("[0-9a-f]{64}")
                && expiresInSec >= 15
                && expiresInSec <= 180
                && minFrames >= 6
                && minFrames <= FRAME_COUNT
                && maxFrames >= FRAME_COUNT
                && maxFrames <= FRAME_COUNT;
    }

    /**
     * Offsets below 1250 give "look", 1250–2749 give "blink", and anything later gives "open".
     */
    static String instruction(long offset) {
        if (offset < 1250) return "Look straight at the camera";
        if (offset < 2750) return "Close both eyes briefly, then open them";
        return "Open your eyes and look straight ahead";
    }
}
