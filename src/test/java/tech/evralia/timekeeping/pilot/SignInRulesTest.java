/*
 * Pins down the input rules that sign-in and account setup depend on, with plain JUnit assertions
 * and no device. The rules covered are company code normalization, server address parsing and URL
 * matching, new-password length limits, and the approved-origin, company-change and download
 * decisions in ConnectionPolicy. Each test calls static methods directly and checks either the
 * returned value or the exception type thrown for refused input, so the tests share no state.
 */
package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The company code, server address and password rules that sign-in and account setup rest on. */
public class SignInRulesTest {
    /**
     * Surrounding spaces are trimmed and letters upper-cased; a two-character code and one holding
     * an underscore both throw IllegalArgumentException.
     */
    @Test public void companyCodeIsTrimmedUpperCasedAndBounded() {
        assertEquals("AB-12", TenantIdentity.normalizeCode(" ab-12 "));
        assertThrows(IllegalArgumentException.class, () -> TenantIdentity.normalizeCode("ab"));
        assertThrows(IllegalArgumentException.class, () -> TenantIdentity.normalizeCode("AB_12"));
    }

    @Test public void namedServersNeedHttpsAndLoopbackIsRefused() {
        // An https address without a port gains :443 in its base, so bases compare in one
        // explicit-port form.
        assertEquals("https://web.company.example:443", ServerAddress.parse("https://web.company.example").base);
        // allows matches a URL that omits :443 against the port-explicit base, but refuses the
        // same URL with user info before the host.
        assertTrue(ServerAddress.parse("https://web.company.example:443").allows("https://web.company.example/mobile/v1/login"));
        assertFalse(ServerAddress.parse("https://web.company.example:443").allows("https://u@web.company.example/mobile/v1/login"));
        // Plain http to a named host is refused, and loopback is refused both by name under https
        // and by address under http.
        assertThrows(IllegalArgumentException.class, () -> ServerAddress.parse("http://web.company.example"));
        assertThrows(IllegalArgumentException.class, () -> ServerAddress.parse("https://localhost"));
        assertThrows(IllegalArgumentException.class, () -> ServerAddress.parse("http://127.0.0.1:8088"));
        // A bare private address with no scheme is accepted and becomes http on port 8088.
        assertEquals("http://192.168.1.5:8088", ServerAddress.parse("192.168.1.5").base);
    }

    @Test public void newPasswordsCountCodePointsAndCapUtf8Bytes() {
        // "fourteen chars" has 14 characters and fails while "fifteen chars!!" has 15 and passes,
        // so 15 is the minimum.
        assertFalse(PasswordRules.validNew("fourteen chars"));
        assertTrue(PasswordRules.validNew("fifteen chars!!"));
        // Fifteen emoji are 30 UTF-16 chars, so substring(0, 30) keeps all 15 code points; with 12
        // letters that is 27 code points and 15×4+12 = 72 UTF-8 bytes, which passes, while 73
        // one-byte letters fail.
        assertTrue(PasswordRules.validNew("\ud83d\ude00".repeat(15).substring(0, 30) + "a".repeat(12)));
        assertFalse(PasswordRules.validNew("a".repeat(73)));
    }

    @Test public void onlyCanonicalHttpsOriginsAreApproved() {
        // The result has the same port-explicit form as ServerAddress.parse, yet the http private
        // address that parse accepts is refused here, as is an empty string.
        assertEquals("https://web.company.example:443", ConnectionPolicy.approvedHttpsOrigin("https://web.company.example"));
        assertThrows(IllegalArgumentException.class, () -> ConnectionPolicy.approvedHttpsOrigin("http://192.168.1.5:8088"));
        assertThrows(IllegalArgumentException.class, () -> ConnectionPolicy.approvedHttpsOrigin(""));
    }

    @Test public void companyChangesNeedConfirmationAndNoPendingRecords() {
        String origin = "https://web.company.example:443";
        // With no saved origin or code, a first sign-in needs no confirmation even though 3
        // records are pending.
        assertFalse(ConnectionPolicy.decide("", "", "ACME", origin, 3).confirmation);
        // The same company on the same server written without :443 counts as unchanged, so origins
        // are compared after normalizing.
        assertFalse(ConnectionPolicy.decide(origin, "ACME", "ACME", "https://web.company.example", 3).confirmation);
        // Switching company, or keeping the company but switching server, with zero pending
        // records asks for confirmation.
        assertTrue(ConnectionPolicy.decide(origin, "ACME", "BETA", origin, 0).confirmation);
        assertTrue(ConnectionPolicy.decide(origin, "ACME", "ACME", "https://web.timeclock.example", 0).confirmation);
        // The same company switch with one pending record is refused with IllegalStateException
        // rather than offered for confirmation.
        assertThrows(IllegalStateException.class, () -> ConnectionPolicy.decide(origin, "ACME", "BETA", origin, 1));
    }

    @Test public void downloadsOnlyFromThePublicOrSavedServerAndNeverThrow() {
        String pub = "https://web.timeclock.example:443";
        // The URL must match the public origin or the saved one; an empty saved origin still lets
        // the public server through.
        assertTrue(ConnectionPolicy.downloadAllowed("https://web.timeclock.example/app.apk", pub, ""));
        assertTrue(ConnectionPolicy.downloadAllowed("https://web.company.example/app.apk", pub, "https://web.company.example:443"));
        // A foreign host, plain http, a null URL with a null saved origin, and user info in the
        // URL all give false without throwing.
        assertFalse(ConnectionPolicy.downloadAllowed("https://evil.example/app.apk", pub, "https://web.company.example:443"));
        assertFalse(ConnectionPolicy.downloadAllowed("http://web.timeclock.example/app.apk", pub, ""));
        assertFalse(ConnectionPolicy.downloadAllowed(null, pub, null));
        assertFalse(ConnectionPolicy.downloadAllowed("https://u:p@web.timeclock.example/app.apk", pub, ""));
    }
}
