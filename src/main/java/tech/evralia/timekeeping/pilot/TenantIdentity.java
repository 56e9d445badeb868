/*
 * Normalizes company codes and derives account scope strings as lowercase SHA-256 hex digests of
 * pipe-joined identity fields. scope includes a version prefix, the tenant code, the tenant id and
 * the employee id. legacyScope hashes only a recorded subdomain and the employee id.
 */
package tech.evralia.timekeeping.pilot;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class TenantIdentity {
  private TenantIdentity() {}

  static String normalizeCode(String value) {
    // A null value becomes an empty string, which fails the pattern, so null throws the same
    // message. " ab-12 " becomes "AB-12" and passes.
    String code = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    if (!code.matches("[A-Z0-9-]{3,32}")) {
      throw new IllegalArgumentException(
          "Enter the 3–32 character company code from HR (letters, numbers or hyphens).");
    }
    return code;
  }

  static String scope(String tenantCode, long tenantId, long employeeId) {
    // A zero or negative id for either tenant or employee is rejected before hashing.
    if (tenantId <= 0 || employeeId <= 0) {
      throw new IllegalArgumentException("The server did not identify your company and employee account.");
    }
    // The prefix, field order and separators are part of the hashed text, so changing any of them
    // changes every scope derived from it.
    return digest("tenant-v1|" + tenantCode + '|' + tenantId + '|' + employeeId);
  }

  /** Scope digest without the tenant id. */
  static String legacyScope(String recordedSubdomain, long employeeId) {
    return digest(recordedSubdomain + '|' + employeeId);
  }

  static String digest(String input) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256")
          .digest(input.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      // Each byte becomes two hex digits, and negative bytes format as their unsigned value, so
      // the result is always 64 characters.
      for (byte b : hash) hex.append(String.format(Locale.US, "%02x", b));
      return hex.toString();
    } catch (Exception e) {
      // Every Java platform must provide SHA-256, so this is reached only on an unexpected
      // platform failure.
      throw new IllegalStateException(e);
    }
  }
}
