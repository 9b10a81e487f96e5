/*
 * Decides whether a problem with a stored cloud model should interrupt the player, and makes sure
 * each model-and-problem pair does so only once. Callers pass either a catalog availability or a
 * reason string; both are reduced to one of three problem words before the shared set of shown
 * keys is checked and updated.
 */
package com.fenravan.iv.citizen;

import java.util.LinkedHashSet;
import java.util.Set;

/** Remembers which stored cloud model issues have already interrupted the player. */
public final class OllamaModelNoticePolicy {
    /**
     * Caps the remembered keys so the set cannot grow without limit.
     */
    private static final int MAX_NOTICES = 32;

    /**
     * LinkedHashSet keeps insertion order, so the first element from the iterator is always the
     * oldest key.
     */
    private final Set<String> shown = new LinkedHashSet<>();

    public boolean claim(boolean localSelected, String storedModel,
                         OllamaCloudCatalog.Availability availability,
                         boolean fullyInitialized) {
        // Only RETIRED and UNLISTED lead to a notice; every other availability maps to null, which
        // the other overload rejects.
        String reason = availability == OllamaCloudCatalog.Availability.RETIRED
                ? "retired"
                : availability == OllamaCloudCatalog.Availability.UNLISTED
                ? "unlisted" : null;
        return claim(localSelected, storedModel, reason, fullyInitialized);
    }

    public boolean claim(boolean localSelected, String storedModel, String reason,
                         boolean fullyInitialized) {
        String normalizedReason = normalizeReason(reason);
        // No notice unless local is selected, setup is complete, the stored model is a cloud
        // model, and the reason is one of the three known problems.
        if (!localSelected || !fullyInitialized
                || !OllamaCloudCatalog.isCloudModel(storedModel) || normalizedReason == null) {
            return false;
        }
        String key = OllamaCloudCatalog.cloudKey(storedModel) + "|" + normalizedReason;
        // add returns false for a key that is already present, so a repeat claim returns false and
        // changes nothing.
        if (!shown.add(key)) return false;
        // When the 33rd key is added, the oldest one is dropped, and that pair can then trigger a
        // notice again.
        if (shown.size() > MAX_NOTICES) shown.remove(shown.iterator().next());
        return true;
    }

    /**
     * Accepts both the long failure codes and the short words, so "model_retired" and "retired"
     * produce the same key.
     */
    private static String normalizeReason(String reason) {
        return switch (reason == null ? "" : reason) {
            case "model_retired", "retired" -> "retired";
            case "model_unlisted", "unlisted" -> "unlisted";
            case "model_missing", "missing" -> "missing";
            default -> null;
        };
    }
}
