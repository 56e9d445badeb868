package tech.evralia.timekeeping.pilot;

/**
 * Decides which server origins the app may talk to. Only https origins are approved, always in the
 * canonical ServerAddress form "https://host:port", because server strings are compared exactly and
 * hashed into the account scope.
 */
final class ConnectionPolicy {
    private ConnectionPolicy() {}

    static final class Decision {
        final String origin;
        /** True when a saved company or server exists and differs from the new one. */
        final boolean confirmation;

        Decision(String origin, boolean confirmation) { this.origin = origin; this.confirmation = confirmation; }
    }

    /**
     * Returns the canonical origin, for example "https://web.company.example" becomes
     * "https://web.company.example:443". Anything ServerAddress refuses, and plain http, throws
     * with a message the user can act on.
     */
    static String approvedHttpsOrigin(String server) {
        ServerAddress address;
        try {
            address = ServerAddress.parse(server);
        } catch (IllegalArgumentException e) {
            address = null;
        }
        if (address == null || !address.base.startsWith("https://")) {
            throw new IllegalArgumentException("The company server address is not an approved secure address. Contact HR.");
        }
        return address.base;
    }

    /**
     * oldServer and oldCode are "" when nothing is saved. A change of company or server while
     * records wait on this phone is refused before any sign-in, since saving the new session would
     * fail anyway.
     */
    static Decision decide(String oldServer, String oldCode, String company, String origin, int pendingCount) {
        String approved = approvedHttpsOrigin(origin);
        boolean changed = !oldServer.isEmpty() && !oldServer.equals(approved)
                || !oldCode.isEmpty() && !oldCode.equals(company);
        if (changed && pendingCount > 0) {
            throw new IllegalStateException("Sync pending records before changing company, server or employee account.");
        }
        return new Decision(approved, changed);
    }

    /**
     * Never throws: it runs at click time outside any try. The URL must be https on the public
     * server or on the saved company server; savedServer is "" when signed out.
     */
    static boolean downloadAllowed(String url, String publicServer, String savedServer) {
        return allows(publicServer, url) || allows(savedServer, url);
    }

    private static boolean allows(String server, String url) {
        try {
            return url != null && ServerAddress.parse(approvedHttpsOrigin(server)).allows(url);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
