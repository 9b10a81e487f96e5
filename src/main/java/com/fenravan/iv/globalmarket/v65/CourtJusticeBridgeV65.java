/*
 * Reports court activity to the market backend as one-event batches posted to
 * "marketCourtCaseBatchV65". It covers city court cases, alliance or civil cases, and issued
 * sentences. Each public method rejects null inputs, starts from a shared base object, then adds
 * case fields, a severity from 0 to 10 and optional metadata. It passes the result to submit,
 * which checks online mode and the server API key only after the event is built, then posts
 * asynchronously and logs rejections or failures instead of throwing. Alliance details and the
 * cited law paragraph are looked up on a best-effort basis and dropped quietly on error.
 */
package com.fenravan.iv.globalmarket.v65;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.LawParagraph;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.WixMarketApiClient;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CourtJusticeBridgeV65 {
    private static final Logger LOGGER = LoggerFactory.getLogger(CourtJusticeBridgeV65.class);

    /**
     * Holds only static methods; the private constructor prevents instances.
     */
    private CourtJusticeBridgeV65() {}

    /**
     * The phase goes through safeType in base, so a null or blank phase is sent as "UNKNOWN", and
     * citySeverity compares it in the same normalized form.
     */
    public static void submitCityCaseEvent(ServerLevel level, String phase, CityCourtCase c, JsonObject metadata) {
        if (level == null || c == null) return;
        JsonObject event = base(level, "CITY_COURT", phase, c.getCaseId());
        event.addProperty("jurisdiction", "CITY");
        event.addProperty("status", name(c.getStatus()));
        event.addProperty("verdict", name(c.getVerdict()));
        event.addProperty("defendantUuid", id(c.getDefendantUUID()));
        event.addProperty("defendantName", safe(c.getDefendantName(), 80));
        event.addProperty("defendantKind", c.isPlayerDefendant() ? "PLAYER_RESIDENT" : "NPC_CITIZEN");
        event.addProperty("caseType", name(c.getCrimeType()));
        // Without a crime type the label is empty, while "caseType" is also empty through name().
        event.addProperty("chargeLabel", c.getCrimeType() == null ? "" : safe(c.getCrimeType().getDisplayName(), 120));
        event.addProperty("description", safe(c.getCrimeDescription(), 300));
        // String.valueOf writes "null" when the case has no court position.
        event.addProperty("courtPos", String.valueOf(c.getCourtPos()));
        // Divides by the 24000 ticks of a Minecraft day using whole-number division, so 60000
        // ticks gives 2 days, and a negative value is floored at 0.
        event.addProperty("sentenceDays", Math.max(0, c.getSentenceTicks() / 24000));
        event.addProperty("severity", citySeverity(c, phase));
        if (metadata != null) event.add("metadata", metadata);
        submit(level, event);
    }

    /**
     * isAllianceCase picks both the court type and the jurisdiction. Any other case is reported as
     * CIVIL_COURT / CIVIL.
     */
    public static void submitAllianceCaseEvent(ServerLevel level, String phase, CourtCase c, JsonObject metadata) {
        if (level == null || c == null) return;
        JsonObject event = base(level, c.isAllianceCase() ? "ALLIANCE_COURT" : "CIVIL_COURT", phase, c.getCaseId());
        event.addProperty("jurisdiction", c.isAllianceCase() ? "ALLIANCE" : "CIVIL");
        event.addProperty("status", name(c.getStatus()));
        event.addProperty("verdict", name(c.getVerdict()));
        event.addProperty("plaintiffUuid", id(c.getPlaintiffId()));
        event.addProperty("plaintiffName", safe(c.getPlaintiffName(), 80));
        event.addProperty("defendantUuid", id(c.getDefendantId()));
        event.addProperty("defendantName", safe(c.getDefendantName(), 80));
        event.addProperty("caseType", name(c.getCaseType()));
        // Falls back to the case title only when the charge label is null. An empty label is kept
        // as is.
        event.addProperty("chargeLabel", safe(c.getChargeLabel() != null ? c.getChargeLabel() : c.getCaseTitle(), 160));
        event.addProperty("description", safe(c.getCaseDescription(), 500));
        event.addProperty("plaintiffArgument", safe(c.getPlaintiffArgument(), 600));
        event.addProperty("defendantArgument", safe(c.getDefendantArgument(), 600));
        // Negative money amounts and vote counts are floored at 0 before sending.
        event.addProperty("disputedAmount", Math.max(0L, c.getDisputedAmount()));
        event.addProperty("awardedAmount", Math.max(0L, c.getAwardedAmount()));
        event.addProperty("juryVotesPlaintiff", Math.max(0, c.getJuryVotesPlaintiff()));
        event.addProperty("juryVotesDefendant", Math.max(0, c.getJuryVotesDefendant()));
        event.addProperty("totalJuryVotes", Math.max(0, c.getTotalJuryVotes()));
        event.addProperty("verdictReason", safe(c.getVerdictReason(), 500));
        event.addProperty("allianceId", id(c.getAllianceId()));
        // Adds alliance and law-book fields only for alliance cases that carry an alliance id.
        enrichAlliance(event, c);
        if (c.hasSentence()) addSentence(event, c.getSentence());
        event.addProperty("severity", allianceSeverity(c, phase));
        if (metadata != null) event.add("metadata", metadata);
        submit(level, event);
    }

    /**
     * Sends a fixed phase of SENTENCE_ISSUED with the given sentence nested under "sentence". Jury
     * votes, arguments and money amounts are left out. Severity still comes from allianceSeverity,
     * which reads the case's own sentence rather than this parameter.
     */
    public static void submitSentenceEvent(ServerLevel level, CourtCase c, Sentence sentence, JsonObject metadata) {
        if (level == null || c == null || sentence == null) return;
        JsonObject event = base(level, c.isAllianceCase() ? "ALLIANCE_COURT" : "CIVIL_COURT", "SENTENCE_ISSUED", c.getCaseId());
        event.addProperty("jurisdiction", c.isAllianceCase() ? "ALLIANCE" : "CIVIL");
        event.addProperty("status", name(c.getStatus()));
        event.addProperty("verdict", name(c.getVerdict()));
        event.addProperty("plaintiffUuid", id(c.getPlaintiffId()));
        event.addProperty("plaintiffName", safe(c.getPlaintiffName(), 80));
        event.addProperty("defendantUuid", id(c.getDefendantId()));
        event.addProperty("defendantName", safe(c.getDefendantName(), 80));
        event.addProperty("caseType", name(c.getCaseType()));
        event.addProperty("chargeLabel", safe(c.getChargeLabel() != null ? c.getChargeLabel() : c.getCaseTitle(), 160));
        event.addProperty("description", safe(c.getCaseDescription(), 500));
        event.addProperty("allianceId", id(c.getAllianceId()));
        enrichAlliance(event, c);
        addSentence(event, sentence);
        event.addProperty("severity", allianceSeverity(c, "SENTENCE_ISSUED"));
        if (metadata != null) event.add("metadata", metadata);
        submit(level, event);
    }

    /**
     * The court type and phase are normalized with safeType. The dimension is the level's resource
     * location, cut to 120 characters.
     */
    private static JsonObject base(ServerLevel level, String courtType, String phase, UUID caseId) {
        JsonObject event = new JsonObject();
        event.addProperty("source", "MOD_COURT_JUSTICE_V65");
        event.addProperty("courtType", safeType(courtType));
        event.addProperty("phase", safeType(phase));
        event.addProperty("caseId", id(caseId));
        event.addProperty("dimension", safe(level.dimension().location().toString(), 120));
        event.addProperty("createdAtClientMs", System.currentTimeMillis());
        return event;
    }

    /**
     * Fields are added one by one inside the try, so an exception partway through leaves the
     * fields already written in the event, with nothing logged.
     */
    private static void enrichAlliance(JsonObject event, CourtCase c) {
        if (!c.isAllianceCase() || c.getAllianceId() == null) return;
        try {
            AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAllianceById(c.getAllianceId());
            if (alliance == null) return;
            event.addProperty("allianceName", safe(alliance.getName(), 120));
            event.addProperty("allianceBankBalance", Math.max(0L, alliance.getBankBalance()));
            event.addProperty("allianceMemberCount", alliance.getMembers().size());
            event.addProperty("lawBookEnabled", alliance.getLawBook().isEnabled());
            event.addProperty("lawParagraphCount", alliance.getLawBook().size());
            // A "lawParagraph" object appears only when the case cites a paragraph and the
            // alliance's law book can resolve it by id.
            if (c.getParagraphId() != null) {
                LawParagraph p = alliance.getLawBook().getById(c.getParagraphId());
                if (p != null) {
                    JsonObject law = new JsonObject();
                    law.addProperty("paragraphId", p.getParagraphId().toString());
                    law.addProperty("label", safe(p.getFormattedLabel(), 160));
                    law.addProperty("description", safe(p.getDescription(), 500));
                    law.addProperty("allowsPrison", p.allowsPrison());
                    law.addProperty("minPrisonDays", p.getMinPrisonDays());
                    law.addProperty("maxPrisonDays", p.getMaxPrisonDays());
                    law.addProperty("allowsFine", p.allowsFine());
                    law.addProperty("minFine", p.getMinFine());
                    law.addProperty("maxFine", p.getMaxFine());
                    law.addProperty("allowsDeath", p.allowsDeath());
                    event.add("lawParagraph", law);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the nested "sentence" object. Only the fine amount is floored at 0; prison days and
     * flags are copied unchanged.
     */
    private static void addSentence(JsonObject event, Sentence s) {
        JsonObject out = new JsonObject();
        out.addProperty("sentenceId", id(s.getSentenceId()));
        out.addProperty("convictUuid", id(s.getConvictId()));
        out.addProperty("convictName", safe(s.getConvictName(), 80));
        out.addProperty("type", name(s.getType()));
        out.addProperty("status", name(s.getStatus()));
        out.addProperty("hasPrison", s.hasPrisonSentence());
        out.addProperty("prisonDays", s.getPrisonDays());
        out.addProperty("isAlliancePrison", s.isAlliancePrison());
        out.addProperty("hasFine", s.hasFineSentence());
        out.addProperty("fineAmount", Math.max(0L, s.getFineAmount()));
        out.addProperty("fineRecipient", name(s.getFineRecipient()));
        out.addProperty("hasDeath", s.hasDeathSentence());
        out.addProperty("publicExecution", s.isPublicExecution());
        out.addProperty("reason", safe(s.getSentenceReason(), 500));
        event.add("sentence", out);
    }

    /**
     * The enable and key checks run here, after the caller has built the whole event, so a
     * disabled setup still pays for building the JSON.
     */
    private static void submit(ServerLevel level, JsonObject event) {
        if (!OnlineModeManager.isOnlineEconomyEnabled(level)) return;
        String serverKey = OnlineModeManager.config().getServerApiKey();
        if (serverKey == null || serverKey.isBlank()) return;
        try {
            JsonArray events = new JsonArray(); events.add(event);
            JsonObject body = new JsonObject(); body.add("events", events);
            new WixMarketApiClient(OnlineModeManager.config())
                    .post("marketCourtCaseBatchV65", body)
                    .thenAccept(result -> {
                        // As with the reputation bridge, only an explicit "ok": false is treated
                        // as rejected. Anything else, including an empty result, is logged at
                        // debug as sent.
                        if (result.isPresent() && result.get().has("ok") && !result.get().get("ok").getAsBoolean()) {
                            LOGGER.warn("[v65] Court justice signal rejected: {}", result.get());
                        } else {
                            LOGGER.debug("[v65] Court justice signal sent: {}", event.get("phase"));
                        }
                    })
                    .exceptionally(ex -> { LOGGER.warn("[v65] Court justice signal failed: {}", ex.toString()); return null; });
        } catch (Throwable t) {
            LOGGER.debug("[v65] Court justice event skipped: {}", t.toString());
        }
    }

    /**
     * The base score comes from the crime type, and a null type is scored as THEFT. A player
     * defendant adds 1. A GUILTY verdict in the VERDICT phase adds days/4, capped at 2. Example: a
     * player's ASSAULT, guilty, 96000 ticks (4 days) gives 6.5 + 1 + 1.0 = 8.5. The switch has no
     * default, so adding a CrimeType constant breaks compilation until it is scored here.
     */
    private static double citySeverity(CityCourtCase c, String phase) {
        double severity = switch (c.getCrimeType() == null ? CityCourtCase.CrimeType.THEFT : c.getCrimeType()) {
            case THEFT -> 3.5;
            case ASSAULT -> 6.5;
            case LOOTING -> 5.5;
            case VANDALISM -> 2.5;
        };
        if (c.isPlayerDefendant()) severity += 1.0;
        if ("VERDICT".equals(safeType(phase)) && c.getVerdict() == CityCourtCase.Verdict.GUILTY) severity += Math.min(2.0, c.getSentenceTicks() / 24000.0 / 4.0);
        return clamp(severity, 0, 10);
    }

    /**
     * A null case type is scored as JOB_DISPUTE. Alliance cases add 1, disputes of 10000 or more
     * add 1, prison adds days/10 capped at 2, a fine adds amount/10000 capped at 1.5, and the
     * SENTENCE_ISSUED phase adds 0.5. Example: an alliance THEFT over 20000 with 15 prison days
     * and a 5000 fine gives 5.5+1+1+1.5+0.5+0.5 = 10.0. A death sentence sets 10, and later
     * bonuses are cut back by the clamp.
     */
    private static double allianceSeverity(CourtCase c, String phase) {
        double severity = switch (c.getCaseType() == null ? CourtCase.CaseType.JOB_DISPUTE : c.getCaseType()) {
            case THEFT, FRAUD -> 5.5;
            case PROPERTY_DAMAGE -> 4.5;
            case JOB_DISPUTE, CONTRACT_BREACH -> 4.0;
        };
        if (c.isAllianceCase()) severity += 1.0;
        if (c.getDisputedAmount() >= 10_000) severity += 1.0;
        if (c.hasSentence()) {
            Sentence s = c.getSentence();
            if (s.hasDeathSentence()) severity = 10;
            else if (s.hasPrisonSentence()) severity += Math.min(2.0, s.getPrisonDays() / 10.0);
            if (s.hasFineSentence()) severity += Math.min(1.5, s.getFineAmount() / 10_000.0);
        }
        if ("SENTENCE_ISSUED".equals(safeType(phase))) severity += 0.5;
        return clamp(severity, 0, 10);
    }

    /**
     * Same normalization as the event type in TownReputationMarketBridgeV62, but blank input becomes UNKNOWN.
     */
    private static String safeType(String value) { String s = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_-]", "_"); return s.isBlank() ? "UNKNOWN" : s; }
    /**
     * A null enum is sent as an empty string, which differs from safeType's "UNKNOWN".
     */
    private static String name(Enum<?> value) { return value == null ? "" : value.name(); }
    private static String id(UUID value) { return value == null ? "" : value.toString(); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Replaces the '§' formatting-code character with a space before collapsing whitespace, so
     * color codes do not reach the backend. The result is then cut to max characters.
     */
    private static String safe(String value, int max) { String s = value == null ? "" : value.replace('§', ' ').replaceAll("\\s+", " ").trim(); return s.length() <= max ? s : s.substring(0, max); }
}
