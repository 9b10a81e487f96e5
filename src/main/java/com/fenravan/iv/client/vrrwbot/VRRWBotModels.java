/*
 * Defines immutable records for VRRW bot sources, knowledge bundles, chat turns and answers. Their
 * compact constructors normalize input: null strings become empty, other strings are stripped,
 * lists become unmodifiable copies with null read as empty, and numbers are clamped.
 */
package com.fenravan.iv.client.vrrwbot;

import java.net.URI;
import java.util.List;
import java.util.Locale;

/** Small immutable records used by the VRRW bot. */
public final class VRRWBotModels {
    private VRRWBotModels() {}

    public record Source(String id, String sourceType, String source, String title,
                         String snippet, String url, int authority, int score) {
        public Source {
            id = safe(id);
            sourceType = safe(sourceType);
            source = safe(source);
            title = safe(title);
            snippet = safe(snippet);
            url = safe(url);
            // Authority is kept within 0 to 100: 150 becomes 100 and -5 becomes 0. Score only has
            // a floor of 0.
            authority = Math.max(0, Math.min(100, authority));
            score = Math.max(0, score);
        }

        /**
         * A source is official if its type starts with official_, or if its URL is https on the
         * listed domain or one of its subdomains. The leading dot in the suffix check stops a host
         * that only shares the trailing letters from matching. A malformed URL gives false.
         */
        public boolean isOfficial() {
            if (sourceType.startsWith("official_")) return true;
            try {
                URI u = URI.create(url);
                String host = u.getHost();
                if (!"https".equalsIgnoreCase(u.getScheme()) || host == null) return false;
                host = host.toLowerCase(Locale.ROOT);
                return host.equals("knowledge-hub.example") || host.endsWith(".knowledge-hub.example");
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    public record KnowledgeBundle(List<Source> sources, boolean remoteUsed, String status) {
        public KnowledgeBundle {
            // List.copyOf also rejects null elements.
            sources = sources == null ? List.of() : List.copyOf(sources);
            status = safe(status);
        }
    }

    public record ChatTurn(String role, String text) {
        public ChatTurn {
            // Any role other than exactly "assistant", including null, becomes "user".
            role = "assistant".equals(role) ? "assistant" : "user";
            text = safe(text);
        }
    }

    public record Answer(String text, String provider, List<Source> sources, String retrievalStatus) {
        public Answer {
            text = safe(text);
            provider = safe(provider);
            sources = sources == null ? List.of() : List.copyOf(sources);
            retrievalStatus = safe(retrievalStatus);
        }

        /** Older name for {@link #provider()}. */
        @Deprecated(forRemoval = false)
        public String backend() {
            // Returns the same value as provider().
            return provider;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.strip();
    }
}
