package tech.evralia.timekeeping.pilot;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Maps a company code to that company's approved server. The public server answers the lookup, so
 * a company can move servers without an app update; MainActivity then asks the user to confirm.
 */
final class CompanyDirectory {
    private CompanyDirectory() {}

    static final class Route {
        final String company;
        final String origin;

        Route(String company, String origin) { this.company = company; this.origin = origin; }
    }

    /**
     * Runs on a worker thread. code is already normalised. An unknown code comes back as the
     * server's ApiClient.Failure; a reply for another company, or an origin that is not approved,
     * is refused with IllegalStateException or IllegalArgumentException text.
     */
    static Route resolve(String code) throws Exception {
        JSONObject reply = ApiClient.request(new JSONObject().put("server", AppRelease.PUBLIC_SERVER),
                "/mobile/v1/company-directory?company_code=" + URLEncoder.encode(code, "UTF-8"), null);
        if (!code.equals(reply.optString("company_code"))) {
            throw new IllegalStateException("The company directory answered for another company. Try again.");
        }
        return new Route(code, ConnectionPolicy.approvedHttpsOrigin(reply.optString("origin")));
    }
}
