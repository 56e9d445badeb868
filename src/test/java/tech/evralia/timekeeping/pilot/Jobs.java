package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    /** Lets time pass until the screen shows the text (at most 20 s), and returns the screen. */
    static String await(Start phone, String text) {
        for (int i = 0; i < 100 && !screen(phone).contains(text); i++) phone.command("wait 0.2");
        String screen = screen(phone);
        assertTrue(screen, screen.contains(text));
        return screen;
    }

    static void signIn(Start phone, String company, String username, String password) {
        run(phone, "type COMPANY1 " + company, "type Username " + username, "type Password " + password,
                "tap Sign in");
    }

    /** The employee signs in, unlocks and secures the phone, and reaches onboarding's face step. */
    static void secure(Start phone, String company, String username, String password) {
        signIn(phone, company, username, password);
        await(phone, "Unlock with fingerprint");
        run(phone, "tap Unlock with fingerprint", "biometric ok");
        await(phone, "Use phone PIN or biometric");
        run(phone, "tap Use phone PIN or biometric", "wait 0.5", "biometric ok");
        await(phone, "2 · Submit your face photo");
    }

    /**
     * The seeded BAYSIDE employee signs in, unlocks, secures the phone, submits a face photo that
     * HR approves, and continues to the Home screen, once its attendance preparation has ended.
     */
    static void home(Start phone) {
        secure(phone, "BAYSIDE", "carlo.dizon", "Bayside-pilot-2025!");
        await(phone, "Submit photo for HR review");
        run(phone, "tap Submit photo for HR review", "tap I agree · Open camera");
        await(phone, "Capture selfie");
        run(phone, "tap Capture selfie");
        await(phone, "Submit to HR");
        run(phone, "tap Submit to HR");
        await(phone, "Continue to app");
        run(phone, "server approve-face BAYSIDE carlo.dizon", "tap OK", "tap Continue to app");
        await(phone, "Client Visits");
        openHome(phone);
    }

    /**
     * Closes the "Attendance not ready" dialog Home shows when its preparation fails (no face models
     * on this host); none shows when preparation ended at once, before the approved face synced.
     */
    static void openHome(Start phone) {
        for (int i = 0; i < 100 && screen(phone).contains("Preparing attendance"); i++) phone.command("wait 0.2");
        for (int i = 0; i < 25 && !screen(phone).contains("Open Home"); i++) phone.command("wait 0.2");
        if (screen(phone).contains("Open Home")) run(phone, "tap Open Home");
    }
}
