package com.fenravan.iv.client.legal;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/**
 * Hosts a link in a legal text may open: the publisher's own site and the official bodies the
 * texts refer to (EU online dispute resolution). Only https, no user info.
 */
final class LegalLinkWhitelist {
    private static final Set<String> HOSTS = Set.of("sample-studio.example", "ec.europa.eu");

    private LegalLinkWhitelist() {}

    /**
     * Accepts only https URLs with no user info whose host is one of HOSTS or a subdomain of one.
     */
    static boolean isTrusted(String url) {
        try {
            URI uri = URI.create(url.trim());
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) return false;
            for (String trusted : HOSTS) {
                // The added dot makes only real subdomains match, not hosts that merely end in the
                // same letters.
                if (host.equals(trusted) || host.endsWith("." + trusted)) return true;
            }
            return false;
        } catch (RuntimeException e) {
            // A null or malformed URL ends here as not trusted.
            return false;
        }
    }
}
