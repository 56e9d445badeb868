package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertFalse;

import stubs.device.Start;

/** Steps the job tests share, written as the start command's lines a user would type. */
final class Jobs {
    private Jobs() {}

    /** Runs the lines in order and fails at the first one the phone could not do. */
    static String run(Start phone, String... lines) {
        String last = "";
        for (String line : lines) {
            last = phone.command(line);
            assertFalse(line + " -> " + last, last.startsWith("error:"));
        }
        return last;
    }

    static String screen(Start phone) { return String.join(" | ", phone.texts()); }

    static void signIn(Start phone, String company, String username, String password) {
        run(phone, "type COMPANY1 " + company, "type Username " + username, "type Password " + password,
                "tap Sign in", "wait 2");
    }

    /**
     * The seeded BAYSIDE employee signs in, unlocks, secures the phone, submits a face photo that
     * HR approves, and continues to the Home screen.
     */
    static void home(Start phone) {
        signIn(phone, "BAYSIDE", "carlo.dizon", "Bayside-pilot-2025!");
        run(phone, "tap Unlock with fingerprint", "biometric ok", "wait 1", "tap Use phone PIN or biometric",
                "wait 1", "biometric ok", "wait 1", "tap Submit photo for HR review", "tap I agree · Open camera",
                "wait 2", "tap Capture selfie", "wait 3", "tap Submit to HR", "wait 3",
                "server approve-face BAYSIDE carlo.dizon", "tap OK", "tap Continue to app", "wait 3");
    }
}
