/*
 * Picks the single next progression step for a city by testing a fixed chain of conditions and
 * returning the stage for the first one not yet met, or ESTABLISHED when all of them hold.
 */
package com.fenravan.iv.citizen.progression;

public final class CityProgressionAdvice {
    private CityProgressionAdvice() {}

    public static Stage selectStage(Facts facts) {
        if (!facts.hasTownHall) return Stage.TOWN_HALL;
        if (!facts.ownershipVerified) return Stage.OWNERSHIP_REVIEW;
        if (!facts.hasBuildersHut) return Stage.BUILDERS_HUT;
        if (!facts.coreInfrastructure) return Stage.CORE_INFRASTRUCTURE;
        if (!facts.hasMarketplace) return Stage.MARKETPLACE;
        if (!facts.hasResearchCenter) return Stage.RESEARCH_CENTER;
        if (!facts.staffingKnown) return Stage.STAFFING_STATUS_UNKNOWN;
        // Counts are consulted only once staffingKnown is true, so zero professors with unknown
        // staffing yields STAFFING_STATUS_UNKNOWN; a negative count is not treated as zero.
        if (facts.professors == 0) return Stage.PROFESSOR;
        if (facts.students == 0) return Stage.STUDENTS;
        return Stage.ESTABLISHED;
    }

    public enum Stage {
        TOWN_HALL,
        OWNERSHIP_REVIEW,
        BUILDERS_HUT,
        CORE_INFRASTRUCTURE,
        MARKETPLACE,
        RESEARCH_CENTER,
        STAFFING_STATUS_UNKNOWN,
        PROFESSOR,
        STUDENTS,
        ESTABLISHED
    }

    public record Facts(
            boolean hasTownHall,
            boolean ownershipVerified,
            boolean hasBuildersHut,
            boolean coreInfrastructure,
            boolean hasMarketplace,
            boolean hasResearchCenter,
            boolean staffingKnown,
            int professors,
            int students
    ) {
    }
}
