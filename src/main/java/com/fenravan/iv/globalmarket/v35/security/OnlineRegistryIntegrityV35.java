/*
 * Scans the item, block and entity-type registries for ids whose namespace the policy does not
 * allow and which are not individually allow-listed, and summarises them in a report with a
 * SHA-256 digest. Every scan stores its report in LAST_REPORT. isCleanForOnline reuses that cached
 * report and scans only when none exists yet. reportIfDue rescans at most once every two minutes
 * and posts the report to the market API, together with world and server ids and the
 * registry-related policy flags. Any failure while reporting is swallowed.
 */
package com.fenravan.iv.globalmarket.v35.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.WixMarketApiClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class OnlineRegistryIntegrityV35 {
    /**
     * Overwritten by every scan and read without locking, so readers see whichever scan finished
     * last.
     */
    private static volatile RegistryReport LAST_REPORT;
    /**
     * Epoch millis of the last report attempt; it is set before posting, so a failed post still
     * waits the full interval.
     */
    private static final AtomicLong LAST_SENT = new AtomicLong(0);
    /**
     * Built on first report from the manager's config and reused afterwards.
     */
    private static volatile WixMarketApiClient client;

    private OnlineRegistryIntegrityV35() {
    }

    public record RegistryReport(List<String> untrustedItems,
                                 List<String> untrustedBlocks,
                                 List<String> untrustedEntities,
                                 String digest) {
        /**
         * Zero here is what isCleanForOnline treats as a clean registry.
         */
        public int untrustedTotal() {
            return untrustedItems.size() + untrustedBlocks.size() + untrustedEntities.size();
        }

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("digest", digest);
            o.addProperty("untrustedItemCount", untrustedItems.size());
            o.addProperty("untrustedBlockCount", untrustedBlocks.size());
            o.addProperty("untrustedEntityCount", untrustedEntities.size());
            o.addProperty("untrustedTotal", untrustedTotal());
            o.add("sampleItems", sample(untrustedItems));
            o.add("sampleBlocks", sample(untrustedBlocks));
            o.add("sampleEntities", sample(untrustedEntities));
            return o;
        }

        /**
         * Caps each sample at the first 100 ids, which are the alphabetically first because the
         * lists are sorted; e.g. 250 untrusted items give 100 entries in sampleItems while
         * untrustedItemCount stays 250.
         */
        private JsonArray sample(List<String> xs) {
            JsonArray a = new JsonArray();
            for (int i = 0; i < Math.min(100, xs.size()); i++) a.add(xs.get(i));
            return a;
        }
    }

    public static RegistryReport scan(OnlineSurvivalLockPolicyV35 policy) {
        List<String> items = new ArrayList<>();
        List<String> blocks = new ArrayList<>();
        List<String> entities = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            // Only the full id is lowercased before the allow-list lookup, so allowedItemIds
            // entries must be lowercase to match; the namespace is passed to isNamespaceAllowed
            // unchanged.
            if (!policy.isNamespaceAllowed(id.getNamespace()) && !policy.allowedItemIds.contains(id.toString().toLowerCase(Locale.ROOT))) {
                items.add(id.toString());
            }
        }
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            if (!policy.isNamespaceAllowed(id.getNamespace()) && !policy.allowedBlockIds.contains(id.toString().toLowerCase(Locale.ROOT))) {
                blocks.add(id.toString());
            }
        }
        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if (!policy.isNamespaceAllowed(id.getNamespace()) && !policy.allowedEntityIds.contains(id.toString().toLowerCase(Locale.ROOT))) {
                entities.add(id.toString());
            }
        }
        // Sorting makes the samples and the digest independent of registry iteration order, so the
        // same set of untrusted ids always yields the same digest.
        Collections.sort(items);
        Collections.sort(blocks);
        Collections.sort(entities);
        RegistryReport r = new RegistryReport(items, blocks, entities, digest(items, blocks, entities));
        LAST_REPORT = r;
        return r;
    }

    public static boolean isCleanForOnline() {
        OnlineSurvivalLockPolicyV35 p = OnlineSurvivalLockPolicyV35.current();
        // With the lock off or clean registries not required, this returns true without scanning.
        if (!p.enabled || !p.requireCleanRegistry) return true;
        // A cached report is reused even if the policy has changed since; a later scan refreshes
        // it.
        RegistryReport r = LAST_REPORT != null ? LAST_REPORT : scan(p);
        return r.untrustedTotal() == 0;
    }

    public static void reportIfDue() {
        if (!OnlineModeManager.isOnlineEconomyEnabled()) return;
        String serverKey = OnlineModeManager.config().getServerApiKey();
        if (serverKey == null || serverKey.isBlank()) return;
        long now = System.currentTimeMillis();
        long last = LAST_SENT.get();
        // 120_000 ms is two minutes; e.g. last = 1000 and now = 100000 give a gap of 99000, so the
        // method returns.
        if (now - last < 120_000L) return;
        // Among concurrent callers that read the same last value, only the one whose compareAndSet
        // succeeds goes on to scan and post.
        if (!LAST_SENT.compareAndSet(last, now)) return;
        try {
            OnlineSurvivalLockPolicyV35 p = OnlineSurvivalLockPolicyV35.current();
            RegistryReport r = scan(p);
            if (client == null) client = new WixMarketApiClient(OnlineModeManager.config());
            JsonObject body = r.toJson();
            body.addProperty("worldId", OnlineModeManager.config().getWorldId());
            body.addProperty("serverId", OnlineModeManager.config().getServerId());
            body.addProperty("requireCleanRegistry", p.requireCleanRegistry);
            body.addProperty("strictRegistryMode", p.strictRegistryMode);
            body.add("allowedNamespaces", toArray(p.allowedNamespaces));
            // The post result is not awaited or checked here.
            client.post("marketRegistryIntegrityReportV35", body);
        } catch (Throwable ignored) {
        }
    }

    private static JsonArray toArray(Collection<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    // SHA-256 over all untrusted ids, as a hex string
    private static String digest(List<String> items, List<String> blocks, List<String> entities) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (String x : items) md.update(x.getBytes(StandardCharsets.UTF_8));
            for (String x : blocks) md.update(x.getBytes(StandardCharsets.UTF_8));
            for (String x : entities) md.update(x.getBytes(StandardCharsets.UTF_8));
            byte[] hash = md.digest();
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 hash gives a
            // 64-character string.
            for (byte by : hash) sb.append(String.format("%02x", by));
            return sb.toString();
        } catch (Exception e) {
            // A fixed marker replaces the digest if hashing throws, so scan still returns a
            // report.
            return "digest_failed";
        }
    }
}
