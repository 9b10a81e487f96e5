package com.fenravan.iv.citycourt;

import com.fenravan.iv.crime.CrimeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Deterministic core of the court procedure. Collects the facts for the prosecution and the
 * defense and produces a fully explainable {@link Deliberation}; the same case always yields
 * the same verdict.
 */
public final class CityJusticeEngine {

    /**
     * The clamp bounds keep every case both winnable and losable. Even a heavily favoured
     * defendant faces at least a 45 % chance of conviction, and no case goes above 90 %.
     */
    private static final double MIN_CONVICTION = 0.45;
    private static final double MAX_CONVICTION = 0.90;
    /** 'Innocent until proven guilty' gives the player defendant a little buffer. */
    private static final double PLAYER_BENEFIT_OF_DOUBT = 0.10;
    /** Court level raises the chance of conviction slightly. */
    private static final double COURT_LEVEL_BONUS = 0.015;
    /**
     * The court level adds 1.5 % per level, but never more than 8 %. For example, level 3 adds
     * 0.045, and level 6 or higher adds the full 0.08.
     */
    private static final double COURT_LEVEL_BONUS_CAP = 0.08;

    private CityJusticeEngine() {}

    /** Weighted fact listed in the case file for the prosecution or the defense. */
    public record Factor(String translationKey, Object arg, double weight) {}

    /** Completely explainable result of a determination. */
    public record Deliberation(
        boolean guilty,
        double guiltProbability,
        int juryGuiltyVotes,
        int juryTotalVotes,
        /** Severity position between 0 (light) and 1 (severe). Only meaningful with {@code guilty}. */
        double severityPosition,
        int prisonDays,
        long fineAmount,
        boolean death,
        List<Factor> prosecution,
        List<Factor> defense,
        /** Law (standard paragraph or paragraph of the law book) on which the sentence is based. */
        CityLawParagraph paragraph) {

        public boolean hasPenalty() {
            return guilty && (prisonDays > 0 || fineAmount > 0 || death);
        }
    }

    /**
     * Determines the case without a jury.
     */
    public static Deliberation deliberate(ServerLevel level, CityCourtCase courtCase, int courtLevel,
                                          CityLawParagraph paragraph) {
        // An empty juror list sends the case down the single stable-roll path of the full
        // overload.
        return deliberate(level, courtCase, courtLevel, paragraph, java.util.List.of());
    }

    /**
     * Determines the case by jury: each juror casts a deterministic vote (hash of case and juror)
     * and the majority decides. Without jurors a single stable roll per case decides, so a
     * case always produces the same result.
     *
     * @param paragraph Law from which the sentence is drawn; null for the built-in standard values.
     */
    public static Deliberation deliberate(ServerLevel level, CityCourtCase courtCase, int courtLevel,
                                          CityLawParagraph paragraph, java.util.List<java.util.UUID> jurorIds) {
        // Both lists end up in the returned Deliberation, so they are the case file shown to the
        // user. They are also summed below to get the probability and the severity position.
        List<Factor> prosecution = new ArrayList<>();
        List<Factor> defense = new ArrayList<>();

        boolean playerDefendant = courtCase.isPlayerDefendant();
        CityPenalty penalty = paragraph != null ? paragraph.penaltyFor(playerDefendant) : null;

        collectProsecutionFacts(level, courtCase, paragraph, prosecution);
        collectDefenseFacts(level, courtCase, defense);

        // Conviction chance from base value, court level and effective facts.
        double base = penalty != null
            ? penalty.getBaseConvictionChance()
            : builtInBaseConviction(courtCase.getCrimeType());
        // Defense weights are negative, so adding them lowers the chance. Example: base 0.68,
        // court level 3 gives +0.045, one prior conviction gives +0.03, and first offender gives
        // -0.045. The result is 0.71, or 0.61 after the player buffer.
        double probability = base
            + Math.min(COURT_LEVEL_BONUS_CAP, courtLevel * COURT_LEVEL_BONUS)
            + sumWeights(prosecution) * 0.03
            + sumWeights(defense) * 0.03;
        if (playerDefendant) {
            probability -= PLAYER_BENEFIT_OF_DOUBT;
        }
        // The clamp comes after the player buffer, so a player can never fall below
        // MIN_CONVICTION.
        probability = clamp(probability, MIN_CONVICTION, MAX_CONVICTION);

        // Each juror decides individually whether to follow the prosecution. Without
        // a jury a single stable roll per case decides.
        int guiltyVotes = 0;
        // A null juror list counts the same as an empty one.
        int totalVotes = jurorIds == null ? 0 : jurorIds.size();
        boolean guilty;
        if (totalVotes > 0) {
            for (java.util.UUID jurorId : jurorIds) {
                if (jurorRoll(courtCase.getCaseId(), jurorId) < probability) {
                    guiltyVotes++;
                }
            }
            // This needs a strict majority, so a tie acquits. For example, 2 guilty votes out of 4
            // gives not guilty.
            guilty = guiltyVotes * 2 > totalVotes;
        } else {
            // The case ID is the only input, so re-running the same case always gives the same
            // outcome.
            guilty = stableRoll(courtCase.getCaseId()) < probability;
        }
        // An acquittal keeps severity and all penalties at zero. The vote counts are still kept so
        // the result can be explained.
        if (!guilty) {
            return new Deliberation(false, probability, guiltyVotes, totalVotes, 0, 0, 0, false,
                prosecution, defense, paragraph);
        }

        // Penalty height: Weighting of effective factors. Without paragraph, the standard mapping from the CrimeType.
        double position = clamp(0.5 + sumWeights(prosecution) * 0.06 - 0 + sumWeights(defense) * 0.06, 0.0, 1.0);

        int prisonDays;
        long fineAmount;
        boolean death;
        if (penalty != null) {
            prisonDays = penalty.resolvePrisonDays(position);
            fineAmount = penalty.resolveFine(position);
            // Death is only possible when the penalty allows it and the position is in the upper
            // third, at 0.67 or above.
            death = penalty.allowsDeath() && position >= 0.67;
        } else {
            CityCourtCase.CrimeType type = courtCase.getCrimeType();
            int min = type.getMinSentenceDays();
            int max = type.getMaxSentenceDays();
            // Max(0, ...) keeps an inverted range from going below min. Example: THEFT with 1 to 3
            // days at position 0.47 gives 1 + round(0.94) = 2 days.
            prisonDays = min + (int) Math.round(position * Math.max(0, max - min));
            fineAmount = 0;
            death = false;
        }
        return new Deliberation(true, probability, guiltyVotes, totalVotes, position,
            prisonDays, fineAmount, death, prosecution, defense, paragraph);
    }

    /**
     * Applies an AI discretion to an existing, guilty determination: The AI suggestion will be
     * followed, limited to the point of discretion of the paragraph (see
     * {@link CityPenalty#applyAiDiscretion}). Guilt and jury votes do not change - the AI only
     * assesses the seriousness of the offence, not guilt or innocence.
     */
    public static Deliberation withAiPosition(Deliberation base, boolean playerDefendant, double aiPosition) {
        // Acquittals and a null input are returned unchanged, because the AI never touches guilt.
        if (base == null || !base.guilty()) {
            return base;
        }
        CityLawParagraph paragraph = base.paragraph();
        CityPenalty penalty = paragraph != null ? paragraph.penaltyFor(playerDefendant) : null;
        // Without a paragraph there is no discretion range to apply, so the built-in sentence
        // stands.
        if (penalty == null) {
            return base;
        }
        double position = penalty.applyAiDiscretion(base.severityPosition(), aiPosition);
        // If the position did not change, the same instance is returned. Callers can compare
        // references to see whether anything changed.
        if (position == base.severityPosition()) {
            return base;
        }
        return new Deliberation(true, base.guiltProbability(), base.juryGuiltyVotes(), base.juryTotalVotes(),
            position,
            penalty.resolvePrisonDays(position), penalty.resolveFine(position),
            penalty.allowsDeath() && position >= 0.67,
            base.prosecution(), base.defense(), paragraph);
    }

    /** True if the sanction of this (guilty) determination may be varied by the AI. */
    public static boolean hasAiDiscretion(Deliberation result, boolean playerDefendant) {
        if (result == null || !result.guilty() || result.paragraph() == null) {
            return false;
        }
        CityPenalty penalty = result.paragraph().penaltyFor(playerDefendant);
        // Discretion needs a positive AI share, RANGE mode, and at least one sanction whose amount
        // can vary.
        return penalty != null
            && penalty.getAiDiscretion() > 0
            && penalty.getMode() == CityPenalty.PenaltyMode.RANGE
            && (penalty.hasPrisonDiscretion() || penalty.hasFineDiscretion());
    }

    // --- Prosecution -----------------------------------------------------------------------

    private static void collectProsecutionFacts(ServerLevel level, CityCourtCase courtCase,
                                                CityLawParagraph paragraph, List<Factor> out) {
        // Each prior guilty verdict weighs 1.0, up to a total of 3.0.
        int priorConvictions = countPriorConvictions(level, courtCase);
        if (priorConvictions > 0) {
            out.add(new Factor("court.fact.prior_convictions", priorConvictions,
                Math.min(3.0, priorConvictions * 1.0)));
        }
        int threat = npcThreatLevel(level, courtCase);
        if (threat > 0) {
            // The threat weight is 0.15 per level, capped at 2.5. That cap is reached at level 17.
            out.add(new Factor("court.fact.threat_level", threat, Math.min(2.5, threat * 0.15)));
        }
        double severity = paragraph != null ? paragraph.getSeverity() : builtInSeverity(courtCase.getCrimeType());
        // Only severities of 6 and above count. Example: severity 8 gives (8 - 5) * 0.3 = 0.9.
        if (severity >= 6) {
            out.add(new Factor("court.fact.grave_offence", Math.round(severity), (severity - 5.0) * 0.3));
        }
        if (courtCase.getCrimeLocation() != null && !courtCase.getCrimeLocation().isBlank()) {
            out.add(new Factor("court.fact.crime_scene", courtCase.getCrimeLocation(), 0.4));
        }
    }

    // --- Defense ------------------------------------------------------------------------

    private static void collectDefenseFacts(ServerLevel level, CityCourtCase courtCase, List<Factor> out) {
        // This runs the same lookup as the prosecution side. A defendant with no record is
        // therefore always listed as a first offender.
        if (countPriorConvictions(level, courtCase) == 0) {
            out.add(new Factor("court.fact.first_offender", null, -1.5));
        }
        long ageMs = System.currentTimeMillis() - courtCase.getCrimeTime();
        // Only whole days count, so evidence less than 24 hours old adds nothing. The bonus is 0.3
        // per day, capped at 1.5 from day 5 on.
        long ageDays = ageMs / 86_400_000L;
        if (ageDays >= 1) {
            out.add(new Factor("court.fact.stale_evidence", ageDays, -Math.min(1.5, ageDays * 0.3)));
        }
        String statement = courtCase.getDefenseStatement();
        if (statement != null && !statement.isBlank()) {
            // A filed statement counts slightly in the defendant's favour.
            out.add(new Factor("court.fact.defendant_statement", null, -0.8));
        }
    }

    // --- Facts -------------------------------------------------------------------------

    private static int countPriorConvictions(ServerLevel level, CityCourtCase courtCase) {
        UUID defendant = courtCase.getDefendantUUID();
        if (defendant == null) {
            return 0;
        }
        int count = 0;
        // The case being decided is skipped, and only GUILTY verdicts count, so open or acquitted
        // cases do not count.
        for (CityCourtCase other : CityCourtManager.get(level).getCasesForDefendant(defendant)) {
            if (other.getCaseId().equals(courtCase.getCaseId())) {
                continue;
            }
            if (other.getVerdict() == CityCourtCase.Verdict.GUILTY) {
                count++;
            }
        }
        return count;
    }

    private static int npcThreatLevel(ServerLevel level, CityCourtCase courtCase) {
        // Player defendants have no criminal data record, so they never get a threat factor.
        if (courtCase.isPlayerDefendant()) {
            return 0;
        }
        UUID defendantUUID = courtCase.getDefendantUUID();
        if (defendantUUID == null) {
            return 0;
        }
        CrimeManager.CriminalData data = CrimeManager.get(level).getCriminalData(defendantUUID);
        return data != null ? data.getThreatLevel() : 0;
    }

    // --- Built-in fallback values when no paragraph is stored -------------------

    private static double builtInBaseConviction(CityCourtCase.CrimeType type) {
        if (type == null) {
            return 0.68;
        }
        // These values match the seeded NPC default paragraphs, so a city without a law book
        // judges the same way.
        return switch (type) {
            case VANDALISM -> 0.62;
            case THEFT -> 0.68;
            case LOOTING -> 0.78;
            case ASSAULT -> 0.74;
        };
    }

    private static double builtInSeverity(CityCourtCase.CrimeType type) {
        if (type == null) {
            return 3.5;
        }
        return switch (type) {
            case VANDALISM -> 2.5;
            case THEFT -> 3.5;
            case LOOTING -> 5.5;
            case ASSAULT -> 6.5;
        };
    }

    // --- Helpers ------------------------------------------------------------------------

    private static double sumWeights(List<Factor> factors) {
        double sum = 0;
        for (Factor factor : factors) {
            sum += factor.weight();
        }
        return sum;
    }

    /** Reproducible roulette per juror: same case + same juror → always the same vote. */
    private static double jurorRoll(UUID caseId, UUID jurorId) {
        if (caseId == null) {
            return 0.5D;
        }
        if (jurorId == null) {
            return stableRoll(caseId);
        }
        // XOR of the two IDs gives each juror in a case its own seed, and the result stays
        // reproducible. A null juror falls back to the case's own roll.
        return stableRoll(new UUID(
            caseId.getMostSignificantBits() ^ jurorId.getMostSignificantBits(),
            caseId.getLeastSignificantBits() ^ jurorId.getLeastSignificantBits()));
    }

    /** Reproducible roulette result (0..1) per case. Same case → same verdict. */
    private static double stableRoll(UUID caseId) {
        if (caseId == null) {
            return 0.5D;
        }
        // This is a 64-bit bit mix so that similar IDs spread evenly. The top 53 bits are then
        // scaled into [0, 1), which matches the precision of a double.
        long mixed = caseId.getMostSignificantBits() ^ caseId.getLeastSignificantBits();
        mixed ^= (mixed >>> 33);
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= (mixed >>> 33);
        mixed *= 0xc4ceb9fe1a85ec53L;
        mixed ^= (mixed >>> 33);
        return (mixed >>> 11) / (double) (1L << 53);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
