package com.fenravan.iv.disease;

import net.minecraft.network.chat.Component;

/**
 * Disease - Enum representing all available diseases in the medical system.
 *
 * Diseases are categorized by severity (MILD, MODERATE, SEVERE, FATAL),
 * with each disease having specific properties like duration, self-healing,
 * and whether a paramedic or doctor can treat it.
 */
public enum Disease {
    // MILD - Self-healing or easily treatable
    COMMON_COLD("Erk\u00e4ltung", Severity.MILD, 2400, true, false, false),     // ~2 min, self-heals
    /**
     * Durations are in game ticks at 20 per second, so 1200 ticks is one minute. The flags are
     * selfHealing, nurseCanTreat and requiresDoctor, in that order.
     */
    HEADACHE("Kopfschmerzen", Severity.MILD, 1200, true, false, false),     // ~1 min, self-heals
    FATIGUE("Ersch\u00f6pfung", Severity.MILD, 3600, true, false, false),       // ~3 min, self-heals
    MINOR_FLU("Leichte Grippe", Severity.MILD, 4800, true, false, false),  // ~4 min, self-heals

    // MODERATE - Needs paramedic
    FOOD_POISONING("Lebensmittelvergiftung", Severity.MODERATE, 6000, false, true, false),
    /**
     * Moderate diseases are neither self-healing nor doctor-only; in DiseaseInstance.tick an
     * untreated one that runs out yields CHRONIC, not CURED.
     */
    INFECTION("Infektion", Severity.MODERATE, 7200, false, true, false),
    FEVER("Hohes Fieber", Severity.MODERATE, 4800, false, true, false),
    BROKEN_BONE("Knochenbruch", Severity.MODERATE, 12000, false, true, false),
    ALLERGIC_REACTION("Allergische Reaktion", Severity.MODERATE, 3600, false, true, false),

    // SEVERE - Needs doctor
    PNEUMONIA("Lungenentz\u00fcndung", Severity.SEVERE, 14400, false, false, true),
    APPENDICITIS("Blinddarmentz\u00fcndung", Severity.SEVERE, 9600, false, false, true),
    SEVERE_INFECTION("Schwere Infektion", Severity.SEVERE, 12000, false, false, true),

    // FATAL - Can cause death without treatment
    PLAGUE("Pest", Severity.FATAL, 18000, false, false, true),
    MYSTERY_ILLNESS("Mysteri\u00f6se Krankheit", Severity.FATAL, 14400, false, false, true),
    WITHER_SICKNESS("Witherkrankheit", Severity.FATAL, 10800, false, false, true);

    private final String germanName;
    private final Severity severity;
    private final int maxDurationTicks;
    private final boolean selfHealing;
    private final boolean nurseCanTreat;
    private final boolean requiresDoctor;

    /**
     * Flags are independent; every constant sets exactly one of them, and the severity and doctor
     * checks rely on that.
     */
    Disease(String germanName, Severity severity, int maxDurationTicks,
            boolean selfHealing, boolean nurseCanTreat, boolean requiresDoctor) {
        this.germanName = germanName;
        this.severity = severity;
        this.maxDurationTicks = maxDurationTicks;
        this.selfHealing = selfHealing;
        this.nurseCanTreat = nurseCanTreat;
        this.requiresDoctor = requiresDoctor;
    }

    public String getGermanName() {
        return germanName;
    }

    public Component getDisplayName() {
        return Component.literal(germanName);
    }

    public Severity getSeverity() {
        return severity;
    }

    public int getMaxDurationTicks() {
        return maxDurationTicks;
    }

    public boolean isSelfHealing() {
        return selfHealing;
    }

    public boolean canNurseTreat() {
        return nurseCanTreat;
    }

    public boolean requiresDoctor() {
        return requiresDoctor;
    }

    public boolean canBeFatal() {
        return severity == Severity.FATAL;
    }

    /**
     * Returns the minimum doctor level required to treat this disease,
     * or 0 if no doctor is required.
     */
    public int getRequiredDoctorLevel() {
        // The MILD and MODERATE cases cannot be reached by the shown constants, since none of them
        // requires a doctor, but the switch must cover every severity to compile.
        if (!requiresDoctor) return 0;
        return switch (severity) {
            case MILD -> 1;
            case MODERATE -> 1;
            case SEVERE -> 3;    // Need level 3+
            case FATAL -> 5;     // Need level 5
        };
    }

    /**
     * Disease severity levels with their display colors.
     */
    public enum Severity {
        /**
         * Declaration order matters: severities are compared by ordinal, with later meaning worse,
         * so new levels must be inserted in order.
         */
        MILD(0x00FF00, "Leicht"),        // Green
        MODERATE(0xFFFF00, "Mittel"),    // Yellow
        SEVERE(0xFF8800, "Schwer"),      // Orange
        FATAL(0xFF0000, "T\u00f6dlich");      // Red

        private final int color;
        private final String germanName;

        Severity(int color, String germanName) {
            this.color = color;
            this.germanName = germanName;
        }

        public int getColor() {
            return color;
        }

        public String getGermanName() {
            return germanName;
        }
    }
}
