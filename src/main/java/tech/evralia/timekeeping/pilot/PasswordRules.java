/*
 * Accepts a non-null password of 15 or more code points and at most 72 UTF-8 bytes; fifteen
 * four-byte emoji, 60 bytes, pass.
 */
package tech.evralia.timekeeping.pilot;

import java.nio.charset.StandardCharsets;

final class PasswordRules {
    static final String HELP = "Use a passphrase of at least 15 characters, up to 72 UTF-8 bytes.";
    private PasswordRules() {}

    static boolean validNew(String value) {
        return value != null && value.codePointCount(0, value.length()) >= 15
                && value.getBytes(StandardCharsets.UTF_8).length <= 72;
    }
}
