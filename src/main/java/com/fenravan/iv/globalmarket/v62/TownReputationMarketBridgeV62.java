/*
 * Turns one city reputation event into a one-element JSON batch and posts it asynchronously to the
 * market backend's "marketTownReputationBatchV62" endpoint. Both public overloads reduce the actor
 * to an id and a display name, then pass everything to one private method. That method checks
 * online mode and the server API key, normalizes the type, cleans numbers and text, adds snapshots
 * of both cities and their relationship, and attaches the caller's metadata. Failures inside the
 * build-and-send block are logged and swallowed, and callers get no result back.
 */
package com.fenravan.iv.globalmarket.v62;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.city.CityRelationshipSystem;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.WixMarketApiClient;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends IV city reputation events to the online market backend. */
public final class TownReputationMarketBridgeV62 {
    private static final Logger LOGGER = LoggerFactory.getLogger(TownReputationMarketBridgeV62.class);

    private TownReputationMarketBridgeV62() {}

    /**
     * A null actor sends neither a UUID nor a name, because an empty name is skipped when the
     * event is built.
     */
    public static void submitCityEvent(ServerLevel level, ServerPlayer actor, String eventType, UUID cityId, UUID counterpartyCityId,
                                       double reputationDelta, double severity, String reason, JsonObject metadata) {
        UUID actorId = actor == null ? null : actor.getUUID();
        String actorName = actor == null ? "" : actor.getName().getString();
        submitCityEvent(level, actorId, actorName, eventType, cityId, counterpartyCityId, reputationDelta, severity, reason, metadata);
    }

    /**
     * The empty name passed on means the event never carries "minecraftName" from this overload.
     */
    public static void submitCityEvent(ServerLevel level, UUID actorPlayerId, String eventType, UUID cityId, UUID counterpartyCityId,
                                       double reputationDelta, double severity, String reason, JsonObject metadata) {
        submitCityEvent(level, actorPlayerId, "", eventType, cityId, counterpartyCityId, reputationDelta, severity, reason, metadata);
    }

    private static void submitCityEvent(ServerLevel level, UUID actorPlayerId, String actorName, String eventType, UUID cityId, UUID counterpartyCityId,
                                       double reputationDelta, double severity, String reason, JsonObject metadata) {
        // Returns before any JSON work is done, so a disabled online economy, a null level or a
        // blank API key costs nothing and logs nothing.
        if (level == null || !OnlineModeManager.isOnlineEconomyEnabled(level)) return;
        String serverKey = OnlineModeManager.config().getServerApiKey();
        if (serverKey == null || serverKey.isBlank()) return;
        try {
            JsonObject event = new JsonObject();
            // The same normalized type goes under both "type" and "eventType", and the delta under
            // both "delta" and "reputationDelta", so a receiver reading either key gets the same
            // value.
            String type = normalizeType(eventType);
            event.addProperty("type", type);
            event.addProperty("eventType", type);
            event.addProperty("cityId", id(cityId));
            event.addProperty("counterpartyCityId", id(counterpartyCityId));
            event.addProperty("delta", finite(reputationDelta, 0.0));
            event.addProperty("reputationDelta", finite(reputationDelta, 0.0));
            // A non-finite severity becomes 1.0 before clamping, so NaN gives 1.0, 12.3 gives 10.0
            // and -2 gives 0.0.
            event.addProperty("severity", clamp(finite(severity, 1.0), 0.0, 10.0));
            event.addProperty("reason", safeText(reason, 300));
            event.addProperty("source", "MOD_TOWN_REPUTATION_V62");
            event.addProperty("createdAtClientMs", System.currentTimeMillis());
            if (actorPlayerId != null) event.addProperty("minecraftUuid", actorPlayerId.toString());
            if (actorName != null && !actorName.isBlank()) event.addProperty("minecraftName", safeText(actorName, 80));
            // This runs after "cityId" and "counterpartyCityId" are set, so a city that is found
            // overwrites those keys with its own stored id.
            enrichWithCityData(level, event, cityId, counterpartyCityId);
            if (metadata != null) event.add("metadata", metadata);

            JsonArray events = new JsonArray();
            events.add(event);
            JsonObject body = new JsonObject();
            body.add("events", events);

            // The post runs asynchronously and this method returns at once. Only an explicit "ok":
            // false counts as a rejection; an empty result or a body without "ok" is logged as
            // sent.
            new WixMarketApiClient(OnlineModeManager.config())
                    .post("marketTownReputationBatchV62", body)
                    .thenAccept(result -> {
                        if (result.isPresent() && result.get().has("ok") && !result.get().get("ok").getAsBoolean()) {
                            LOGGER.warn("[v62] Town reputation signal rejected: {}", result.get());
                        } else {
                            LOGGER.debug("[v62] Town reputation signal sent: {}", type);
                        }
                    })
                    .exceptionally(ex -> {
                        // Returning null ends the future normally, so a network failure is only
                        // logged.
                        LOGGER.warn("[v62] Town reputation signal failed: {}", ex.toString());
                        return null;
                    });
        } catch (Throwable t) {
            LOGGER.debug("[v62] Town reputation event skipped: {}", t.toString());
        }
    }

    /**
     * Two separate try blocks keep a failed city lookup from blocking the relationship fields.
     * Relationship fields are added whenever both ids are non-null, even if neither city was
     * found.
     */
    private static void enrichWithCityData(ServerLevel level, JsonObject event, UUID cityId, UUID counterpartyCityId) {
        try {
            CityDataManager cityDataManager = CityDataManager.getInstance(level);
            City city = cityId == null ? null : cityDataManager.getCity(cityId);
            City counterparty = counterpartyCityId == null ? null : cityDataManager.getCity(counterpartyCityId);
            if (city != null) addCity(event, "", city);
            if (counterparty != null) addCity(event, "counterparty", counterparty);
        } catch (Throwable ignored) {}
        if (cityId != null && counterpartyCityId != null) {
            try {
                CityRelationshipSystem relationships = CityRelationshipSystem.getInstance();
                event.addProperty("relationshipReputation", relationships.getReputation(cityId, counterpartyCityId));
                event.addProperty("status", relationships.getStatus(cityId, counterpartyCityId).name());
            } catch (Throwable ignored) {}
        }
    }

    /**
     * A blank prefix writes plain keys such as "reputation". Otherwise the prefix is joined to
     * each capitalized field, e.g. "counterpartyReputation". The owner key is the exception: the
     * capitalized prefix goes at the end, giving "ownerUuidCounterparty".
     */
    private static void addCity(JsonObject event, String prefix, City city) {
        String p = prefix == null || prefix.isBlank() ? "" : prefix;
        String cap = p.isBlank() ? "" : Character.toUpperCase(p.charAt(0)) + p.substring(1);
        event.addProperty(p.isBlank() ? "cityId" : p + "CityId", id(city.getCityId()));
        event.addProperty(p.isBlank() ? "cityName" : p + "CityName", safeText(city.getCityName(), 120));
        event.addProperty(p.isBlank() ? "reputation" : p + "Reputation", finite(city.getReputation(), 0.0));
        event.addProperty(p.isBlank() ? "population" : p + "Population", city.getTotalPopulation());
        event.addProperty(p.isBlank() ? "soldiers" : p + "Soldiers", city.getMilitarySoldiers());
        event.addProperty(p.isBlank() ? "riotRisk" : p + "RiotRisk", finite(city.getRiotRisk(), 0.0));
        if (city.getOwnerId() != null) event.addProperty(p.isBlank() ? "ownerUuid" : "ownerUuid" + cap, city.getOwnerId().toString());
    }

    /**
     * A null or blank type becomes REPUTATION_CHANGE. Otherwise the value is trimmed and
     * upper-cased, and every character outside A-Z, 0-9, _ and - becomes "_", so " trade deal! "
     * becomes "TRADE_DEAL_".
     */
    private static String normalizeType(String value) {
        String s = value == null ? "REPUTATION_CHANGE" : value.trim().toUpperCase(Locale.ROOT);
        s = s.replaceAll("[^A-Z0-9_-]", "_");
        return s.isBlank() ? "REPUTATION_CHANGE" : s;
    }
    /**
     * A null UUID is sent as an empty string rather than JSON null.
     */
    private static String id(UUID id) { return id == null ? "" : id.toString(); }
    private static double finite(double value, double fallback) { return Double.isFinite(value) ? value : fallback; }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Whitespace runs, including newlines, collapse to one space before trimming, and the text is
     * then cut to max characters, so "a\n\n b" becomes "a b".
     */
    private static String safeText(String value, int max) { String s = value == null ? "" : value.replaceAll("\\s+", " ").trim(); return s.length() <= max ? s : s.substring(0, max); }
}
