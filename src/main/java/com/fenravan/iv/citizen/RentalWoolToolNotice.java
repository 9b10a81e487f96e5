/*
 * Chooses the first missing step toward shears from whether shears are held and the counts of iron
 * ingots and raw iron, then turns that step into a spoken notice. nextStep makes the decision and
 * text maps the step and a language tag to German, Spanish, French, Croatian or English sentences,
 * with English for any other or null tag. NONE yields an empty string, so no notice is given once
 * shears are held.
 */
package com.fenravan.iv.citizen;

import java.util.Locale;

/** First missing step towards shears for gathering wool, and its notice text. */
final class RentalWoolToolNotice {
    /**
     * NONE means shears are already held, and the other constants follow the order gather, smelt,
     * craft that a traveller without shears works through.
     */
    enum Step {
        NONE,
        GATHER_IRON,
        SMELT_IRON,
        CRAFT_SHEARS
    }

    private RentalWoolToolNotice() {
    }

    /**
     * Negative counts are clamped to zero, so a count of -3 behaves like 0.
     */
    static Step nextStep(
            final boolean hasShears, final int ironIngots, final int rawIron) {
        if (hasShears) {
            return Step.NONE;
        }
        // Two ingots are enough to craft, so any raw iron on hand is ignored at this point.
        if (ironIngots >= 2) {
            return Step.CRAFT_SHEARS;
        }
        // Raw iron must cover the ingot shortfall: with 1 ingot and 1 raw iron, 1 >= 2 - 1 gives
        // SMELT_IRON, while with 0 ingots and 1 raw iron, 1 >= 2 fails and gives GATHER_IRON.
        return Math.max(0, rawIron) >= 2 - Math.max(0, ironIngots)
                ? Step.SMELT_IRON : Step.GATHER_IRON;
    }

    /**
     * NONE returns before the language lookup, so the inner NONE cases below are never reached
     * here.
     */
    static String text(final Step step, final String language) {
        if (step == Step.NONE) {
            return "";
        }
        // Only the base language subtag picks the branch, so "de_AT" and "de-CH" both get German
        // text.
        return switch (language(language)) {
            case "de" -> switch (step) {
                case GATHER_IRON -> "Für die Wolle brauche ich zuerst eine Schere. "
                        + "Ich besorge das fehlende Eisen, schmelze es und stelle die Schere her. "
                        + "Danach schere ich die Schafe.";
                case SMELT_IRON -> "Für die Wolle brauche ich zuerst eine Schere. "
                        + "Genug Eisen zum Schmelzen habe ich schon. "
                        + "Ich schmelze es, stelle die Schere her und schere dann die Schafe.";
                case CRAFT_SHEARS -> "Für die Wolle stelle ich zuerst eine Schere her. "
                        + "Die zwei Eisenbarren habe ich schon. "
                        + "Danach schere ich die Schafe.";
                // Each inner switch expression must cover every enum constant to compile, which is
                // why NONE appears again here.
                case NONE -> "";
            };
            case "es" -> switch (step) {
                case GATHER_IRON -> "Para conseguir lana, primero necesito unas tijeras. "
                        + "Conseguiré el hierro que falta, lo fundiré y fabricaré las tijeras. "
                        + "Después esquilaré las ovejas.";
                case SMELT_IRON -> "Para conseguir lana, primero necesito unas tijeras. "
                        + "Ya tengo suficiente hierro para fundir. "
                        + "Lo fundiré, fabricaré las tijeras y después esquilaré las ovejas.";
                case CRAFT_SHEARS -> "Primero fabricaré unas tijeras para conseguir lana. "
                        + "Ya tengo los dos lingotes de hierro. "
                        + "Después esquilaré las ovejas.";
                case NONE -> "";
            };
            case "fr" -> switch (step) {
                case GATHER_IRON -> "Pour récolter la laine, il me faut d'abord des cisailles. "
                        + "Je vais chercher le fer manquant, le fondre et fabriquer les cisailles. "
                        + "Ensuite, je tondrai les moutons.";
                case SMELT_IRON -> "Pour récolter la laine, il me faut d'abord des cisailles. "
                        + "J'ai déjà assez de fer à fondre. "
                        + "Je vais le fondre, fabriquer les cisailles, puis tondre les moutons.";
                case CRAFT_SHEARS -> "Je vais d'abord fabriquer des cisailles pour récolter la laine. "
                        + "J'ai déjà les deux lingots de fer. "
                        + "Ensuite, je tondrai les moutons.";
                case NONE -> "";
            };
            case "hr" -> switch (step) {
                case GATHER_IRON -> "Za vunu prvo trebam škare. "
                        + "Nabavit ću željezo koje nedostaje, istaliti ga i izraditi škare. "
                        + "Zatim ću ostrići ovce.";
                case SMELT_IRON -> "Za vunu prvo trebam škare. "
                        + "Već imam dovoljno željeza za taljenje. "
                        + "Istalit ću ga, izraditi škare i zatim ostrići ovce.";
                case CRAFT_SHEARS -> "Prvo ću izraditi škare za vunu. "
                        + "Već imam dva željezna ingota. "
                        + "Zatim ću ostrići ovce.";
                case NONE -> "";
            };
            default -> switch (step) {
                case GATHER_IRON -> "I need shears before I can gather wool. "
                        + "I'll get the missing iron, smelt it and craft the shears. "
                        + "Then I'll shear the sheep.";
                case SMELT_IRON -> "I need shears before I can gather wool. "
                        + "I already have enough iron to smelt. "
                        + "I'll smelt it, craft the shears and then shear the sheep.";
                case CRAFT_SHEARS -> "I'll craft shears before gathering wool. "
                        + "I already have the two iron ingots. "
                        + "Then I'll shear the sheep.";
                case NONE -> "";
            };
        };
    }

    /**
     * Null becomes "en". Otherwise the tag is lowercased with the root locale and hyphens become
     * underscores, then it is cut at the first underscore, so "pt-BR" gives "pt" and falls to the
     * English default.
     */
    private static String language(final String value) {
        final String code = value == null ? "en" : value.toLowerCase(Locale.ROOT).replace('-', '_');
        final int separator = code.indexOf('_');
        return separator < 0 ? code : code.substring(0, separator);
    }
}
