package com.fenravan.iv.client.legal;

/**
 * Parsed representation of a downloaded legal body. All four legal types
 * (privacy, terms, cookies, impressum) map to one of these. {@code statusLabel}
 * is a localised caption shown alongside the title.
 */
public record LegalDocument(String docType, String title, String statusLabel, int version, String bodyMarkdown) {

    /**
     * Null strings become empty so callers can render any field without null checks; version is a
     * primitive and needs no default.
     */
    public LegalDocument {
        if (docType == null) docType = "";
        if (title == null) title = "";
        if (statusLabel == null) statusLabel = "";
        if (bodyMarkdown == null) bodyMarkdown = "";
    }
}
