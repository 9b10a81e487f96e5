/*
 * Holds one language's parsed legal documents, together with the time they were fetched and a
 * global version number, as an immutable value. The cache replaces a bundle as a whole rather than
 * editing it. The constructor fixes the contents, and lookups go through a lowercased
 * document-type key.
 */
package com.fenravan.iv.client.legal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable snapshot of the legal-texts payload for a single language. Stored
 * by {@link LegalTextCache} keyed by language code.
 */
public final class LegalTextBundle {

    /**
     * Has no documents and a zero timestamp; parseBundle returns it on unusable input, and isEmpty
     * then lets callers treat it as no data.
     */
    public static final LegalTextBundle EMPTY = new LegalTextBundle(
            "en", 0L, 0, Collections.emptyMap()
    );

    private final String language;
    private final long fetchedAtMillis;
    private final int globalVersion;
    private final Map<String, LegalDocument> documents;

    public LegalTextBundle(String language, long fetchedAtMillis, int globalVersion,
                           Map<String, LegalDocument> documents) {
        this.language = language == null ? "en" : language;
        this.fetchedAtMillis = fetchedAtMillis;
        this.globalVersion = globalVersion;
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches the bundle
        // from later changes to the passed map.
        this.documents = documents == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(documents));
    }

    public String language() { return language; }
    public long fetchedAtMillis() { return fetchedAtMillis; }
    public int globalVersion() { return globalVersion; }
    public Map<String, LegalDocument> documents() { return documents; }

    public LegalDocument get(String docType) {
        if (docType == null) return null;
        // Lowercasing lets a request for "Privacy" find a document stored under "privacy"; a null
        // type yields null instead of throwing.
        return documents.get(docType.toLowerCase());
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }
}
