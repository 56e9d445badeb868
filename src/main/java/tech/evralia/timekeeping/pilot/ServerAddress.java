/*
 * Validates a user-entered server address and records its scheme, host and effective port so later
 * URLs can be checked against it. parse fills in a default scheme and port, accepts plain http
 * only for private IPv4 hosts and https for those or for public DNS names, and rejects user info,
 * queries, fragments and non-root paths. The two static host tests are the gates parse uses.
 * allows then accepts only URLs whose scheme, host and effective port equal the stored ones.
 */
package tech.evralia.timekeeping.pilot;

import java.net.URI;
import java.net.URISyntaxException;

public final class ServerAddress {
    private final String scheme;
    private final String host;
    private final int port;
    public final String base;

    private ServerAddress(String scheme, String host, int port) { this.scheme = scheme; this.host = host; this.port = port; base = scheme + "://" + host + ":" + port; }

    public static ServerAddress parse(String raw) {
        try {
            String text = raw.trim();
            if (!text.contains("://")) text = "http://" + text + (text.contains(":") ? "" : ":8088");
            URI u = new URI(text);
            String scheme = u.getScheme(), host = u.getHost();
            // Rule checks throw a bare IllegalArgumentException that escapes the catch below; only
            // a null input or a syntax error produces the "Invalid local address" message.
            if (!("http".equals(scheme) || "https".equals(scheme)) || (!privateIpv4(host) && !("https".equals(scheme) && publicHostname(host)))
                    || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null
                    || (u.getRawPath() != null && !u.getRawPath().isEmpty() && !u.getRawPath().equals("/"))) throw new IllegalArgumentException();
            // An absent port takes the scheme default, so the stored port is never -1.
            int requested = u.getPort() == -1 ? (scheme.equals("https") ? 443 : 80) : u.getPort();
            if (requested < 1 || requested > 65535) throw new IllegalArgumentException();
            return new ServerAddress(scheme, host, requested);
        } catch (URISyntaxException | NullPointerException e) { throw new IllegalArgumentException("Invalid local address"); }
    }

    static boolean publicHostname(String host) {
        // Requires at least one dot, labels of 1 to 63 letters, digits or inner hyphens, and an
        // alphabetic final label of 2 to 63 characters.
        return host != null && host.length() <= 253 && host.matches("(?i)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")
                && !host.endsWith(".local") && !host.endsWith(".localhost");
    }

    static boolean privateIpv4(String host) {
        // The -1 limit keeps empty trailing parts, so "10.0.0." has five parts and fails.
        if (host == null) return false; String[] parts = host.split("\\.", -1); if (parts.length != 4) return false; int[] octets = new int[4];
        // Leading zeros are refused, so "010" fails while "0" passes.
        for (int i = 0; i < 4; i++) { if (!parts[i].matches("0|[1-9][0-9]{0,2}")) return false; octets[i] = Integer.parseInt(parts[i]); if (octets[i] > 255) return false; }
        return octets[0] == 10 || octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31 || octets[0] == 192 && octets[1] == 168;
    }

    public boolean allows(String url) { try { URI u = new URI(url); int p = u.getPort() == -1 ? ("https".equals(u.getScheme()) ? 443 : 80) : u.getPort(); return scheme.equals(u.getScheme()) && host.equals(u.getHost()) && port == p && u.getRawUserInfo() == null; } catch (Exception e) { return false; } }
}
