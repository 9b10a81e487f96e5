/*
 * Builds the chat lines a citizen sends when a building material can't be found: the question
 * offering another material, the reply to the player's parsed answer, and localized material
 * names. Each public method first folds the language tag into one of five codes, German, French,
 * Croatian, Spanish or English, and every text branches on that code. Material ids are checked
 * with RentalBuildMaterialChoiceParser.isAllowedMaterialId; ids that fail the check become a
 * generic "current material" phrase in names, or drop the suggestion from questions. All methods
 * are stateless static string builders.
 */
package com.fenravan.iv.citizen;

import java.util.Locale;

public final class RentalBuildMaterialChoiceFeedback {

    private RentalBuildMaterialChoiceFeedback() {}

    /**
     * Asks the player how to continue; if recommendedId fails the allowed-id check, the question
     * only asks for another material or more searching, with no yes option.
     */
    public static String prompt(String language, String originalId, String recommendedId) {
        String code = languageCode(language);
        String originalMaterial = materialName(code, originalId);
        // safeMaterialName returns null for an id that isn't allowed, which picks the first
        // switch; originalMaterial never becomes null because materialName falls back to a generic
        // phrase.
        String recommendedMaterial = safeMaterialName(code, recommendedId);
        if (recommendedMaterial == null) {
            return switch (code) {
                case "de" -> "Hier finde ich kein " + originalMaterial
                        + ". Nenne mir ein anderes Baumaterial, zum Beispiel "
                        + "'nimm Fichte', oder sage 'weiter suchen'.";
                case "fr" -> "Je ne trouve pas de " + originalMaterial + " ici. "
                        + "Indique un autre matériau, par exemple « utilise du sapin », "
                        + "ou dis « continue à chercher ».";
                case "hr" -> "Ovdje ne nalazim " + originalMaterial + ". Navedi drugi materijal, "
                        + "primjerice 'koristi smreku', ili reci 'traži dalje'.";
                case "es" -> "Aquí no encuentro " + originalMaterial + ". Indica otro material, "
                        + "por ejemplo 'usa abeto', o di 'sigue buscando'.";
                default -> "I cannot find " + originalMaterial + " here. Name another material, "
                        + "for example 'use spruce', or say 'keep searching'.";
            };
        }
        return switch (code) {
            case "de" -> "Hier finde ich kein " + originalMaterial + ". Soll ich die noch "
                    + "offenen Bauteile stattdessen aus " + recommendedMaterial
                    + " bauen? Antworte mit 'ja', nenne ein anderes Material "
                    + "oder sage 'weiter suchen'.";
            case "fr" -> "Je ne trouve pas de " + originalMaterial + " ici. Dois-je construire "
                    + "les parties restantes en " + recommendedMaterial
                    + " ? Réponds « oui », indique un autre matériau "
                    + "ou dis « continue à chercher ».";
            case "hr" -> "Ovdje ne nalazim " + originalMaterial + ". Želiš li da preostale "
                    + "dijelove izgradim od " + recommendedMaterial + "? Odgovori 'da', "
                    + "navedi drugi materijal ili reci 'traži dalje'.";
            case "es" -> "Aquí no encuentro " + originalMaterial + ". ¿Construyo las partes "
                    + "pendientes con " + recommendedMaterial + "? Responde 'sí', "
                    + "indica otro material o di 'sigue buscando'.";
            default -> "I cannot find " + originalMaterial + " here. Should I build the "
                    + "remaining parts with " + recommendedMaterial
                    + " instead? Reply 'yes', name another material, or say 'keep searching'.";
        };
    }

    /**
     * Turns a parsed answer into the citizen's reply; originalId is used for keeping or
     * travelling, recommendedId only inside clarification questions.
     */
    public static String outcome(String language, RentalBuildMaterialChoiceParser.ParsedChoice result,
            String originalId, String recommendedId) {
        String code = languageCode(language);
        // A missing parse result is treated like an INVALID answer and gets the "contradictory or
        // invalid" wording.
        if (result == null) return clarification(code, recommendedId, true);
        // Switch expression over the result kind; SELECT names the chosen material, KEEP_ORIGINAL
        // and CONTINUE_TRAVEL name the original, UNKNOWN and INVALID differ only in the
        // clarification prefix.
        return switch (result.kind()) {
            case SELECT -> selected(code, result.materialId());
            case KEEP_ORIGINAL -> keeping(code, originalId);
            case CONTINUE_TRAVEL -> travelling(code, originalId);
            case UNKNOWN -> clarification(code, recommendedId, false);
            case INVALID -> clarification(code, recommendedId, true);
        };
    }

    /**
     * Accepts either a raw language tag or an already folded code, since languageCode maps "de" to
     * "de" again.
     */
    public static String materialName(String language, String materialId) {
        String code = languageCode(language);
        // Normalizes an allowed id so "Dark-Oak" or "dark oak" both become "dark_oak" and match
        // the cases below; a disallowed or null id leaves id null.
        String id = RentalBuildMaterialChoiceParser.isAllowedMaterialId(materialId)
                ? materialId.strip().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_') : null;
        if (id == null) {
            return switch (code) {
                case "de" -> "dem bisherigen Material";
                case "fr" -> "matériau actuel";
                case "hr" -> "trenutačni materijal";
                case "es" -> "el material actual";
                default -> "the current material";
            };
        }
        // Within each language, ids outside the ten listed cases fall to the default branch, which
        // gives the word for bricks.
        return switch (code) {
            case "de" -> switch (id) {
                case "oak" -> "Eichenholz";
                case "spruce" -> "Fichtenholz";
                case "birch" -> "Birkenholz";
                case "jungle" -> "Tropenholz";
                case "acacia" -> "Akazienholz";
                case "dark_oak" -> "Schwarzeichenholz";
                case "mangrove" -> "Mangrovenholz";
                case "cherry" -> "Kirschholz";
                case "cobblestone" -> "Bruchstein";
                case "stone_bricks" -> "Steinziegeln";
                default -> "Backsteinen";
            };
            case "fr" -> switch (id) {
                case "oak" -> "bois de chêne";
                case "spruce" -> "bois de sapin";
                case "birch" -> "bois de bouleau";
                case "jungle" -> "bois d'acajou";
                case "acacia" -> "bois d'acacia";
                case "dark_oak" -> "bois de chêne noir";
                case "mangrove" -> "bois de palétuvier";
                case "cherry" -> "bois de cerisier";
                case "cobblestone" -> "pierres";
                case "stone_bricks" -> "briques de pierre";
                default -> "briques";
            };
            case "hr" -> switch (id) {
                case "oak" -> "hrastova drva";
                case "spruce" -> "smrekova drva";
                case "birch" -> "brezova drva";
                case "jungle" -> "drvo iz džungle";
                case "acacia" -> "bagremova drva";
                case "dark_oak" -> "tamni hrast";
                case "mangrove" -> "mangrovo drvo";
                case "cherry" -> "trešnjino drvo";
                case "cobblestone" -> "kaldrmu";
                case "stone_bricks" -> "kamene cigle";
                default -> "cigle";
            };
            case "es" -> switch (id) {
                case "oak" -> "madera de roble";
                case "spruce" -> "madera de abeto";
                case "birch" -> "madera de abedul";
                case "jungle" -> "madera de jungla";
                case "acacia" -> "madera de acacia";
                case "dark_oak" -> "madera de roble oscuro";
                case "mangrove" -> "madera de mangle";
                case "cherry" -> "madera de cerezo";
                case "cobblestone" -> "adoquín";
                case "stone_bricks" -> "ladrillos de piedra";
                default -> "ladrillos";
            };
            default -> switch (id) {
                case "oak" -> "oak wood";
                case "spruce" -> "spruce wood";
                case "birch" -> "birch wood";
                case "jungle" -> "jungle wood";
                case "acacia" -> "acacia wood";
                case "dark_oak" -> "dark oak wood";
                case "mangrove" -> "mangrove wood";
                case "cherry" -> "cherry wood";
                case "cobblestone" -> "cobblestone";
                case "stone_bricks" -> "stone bricks";
                default -> "bricks";
            };
        };
    }

    /**
     * Confirms the switch to the chosen material for unfinished parts only; a chosen id that isn't
     * allowed is shown as the generic current-material phrase.
     */
    private static String selected(String code, String materialId) {
        String material = materialName(code, materialId);
        return switch (code) {
            case "de" -> "Verstanden. Ich baue die noch offenen Bauteile aus "
                    + material + " weiter; bereits fertige Blöcke bleiben unverändert.";
            case "fr" -> "Compris. Je poursuis les parties restantes en " + material
                    + " ; les blocs déjà terminés restent inchangés.";
            case "hr" -> "Razumijem. Preostale dijelove nastavljam graditi od " + material
                    + "; već dovršeni blokovi ostaju nepromijenjeni.";
            case "es" -> "Entendido. Continuaré las partes pendientes con " + material
                    + "; los bloques terminados no cambiarán.";
            default -> "Understood. I will build the remaining parts with "
                    + material + "; completed blocks stay unchanged.";
        };
    }

    /**
     * Confirms that the original material and the blueprint stay as they are.
     */
    private static String keeping(String code, String originalId) {
        String material = materialName(code, originalId);
        return switch (code) {
            case "de" -> "Ich behalte " + material + " als Baumaterial und ändere den Bauplan nicht.";
            case "fr" -> "Je garde " + material + " comme matériau et je ne modifie pas le plan.";
            case "hr" -> "Zadržavam " + material + " kao građevni materijal i ne mijenjam nacrt.";
            case "es" -> "Mantendré " + material + " como material de construcción y no cambiaré el plano.";
            default -> "I will keep " + material + " as the building material and leave the blueprint unchanged.";
        };
    }

    /**
     * Confirms keeping the original material, searching farther away, and returning to the main
     * storage.
     */
    private static String travelling(String code, String originalId) {
        String material = materialName(code, originalId);
        return switch (code) {
            case "de" -> "Ich behalte " + material
                    + " und suche weiter weg danach. Das vorhandene Hauptlager bleibt mein Rückkehrziel.";
            case "fr" -> "Je garde " + material
                    + " et vais en chercher plus loin. Le dépôt principal reste mon point de retour.";
            case "hr" -> "Zadržavam " + material
                    + " i tražit ću ga dalje. Glavno skladište ostaje moje odredište za povratak.";
            case "es" -> "Mantendré " + material
                    + " y lo buscaré más lejos. El almacén principal seguirá siendo mi destino de regreso.";
            default -> "I will keep " + material
                    + " and search farther away. The main storage remains my return destination.";
        };
    }

    /**
     * The invalid flag picks the prefix; the rest depends on whether an allowed recommendation
     * exists to accept with yes.
     */
    private static String clarification(String code, String recommendedId, boolean invalid) {
        String material = safeMaterialName(code, recommendedId);
        String prefix = switch (code) {
            case "de" -> invalid ? "Diese Antwort ist widersprüchlich oder ungültig. "
                    : "Ich habe keine eindeutige Materialwahl erkannt. ";
            case "fr" -> invalid ? "La réponse est contradictoire ou invalide. "
                    : "Je n'ai pas reconnu de choix de matériau clair. ";
            case "hr" -> invalid ? "Odgovor je proturječan ili nevaljan. "
                    : "Nisam prepoznao jasan odabir materijala. ";
            case "es" -> invalid ? "La respuesta es contradictoria o no es válida. "
                    : "No he reconocido una elección de material inequívoca. ";
            default -> invalid ? "That answer is contradictory or invalid. "
                    : "I did not recognize one clear material choice. ";
        };
        if (material != null) {
            return prefix + switch (code) {
                case "de" -> "Antworte 'ja' für " + material + ", nenne genau ein anderes "
                        + "Material oder sage 'weiter suchen'.";
                case "fr" -> "Réponds « oui » pour utiliser " + material
                        + ", indique exactement un autre matériau ou dis « continue à chercher ».";
                case "hr" -> "Odgovori 'da' za " + material
                        + ", navedi točno jedan drugi materijal ili reci 'traži dalje'.";
                case "es" -> "Responde 'sí' para usar " + material
                        + ", indica exactamente otro material o di 'sigue buscando'.";
                default -> "Reply 'yes' for " + material
                        + ", name exactly one other material, or say 'keep searching'.";
            };
        }
        // With no allowed recommendation, a plain yes has nothing to refer to, so the text asks
        // for exactly one named material instead.
        return prefix + switch (code) {
            case "de" -> "Nenne genau ein Material, zum Beispiel 'nimm Fichte', oder sage "
                    + "'weiter suchen'. Ein einzelnes 'ja' reicht ohne Vorschlag nicht aus.";
            case "fr" -> "Indique exactement un matériau, par exemple « utilise du sapin », "
                    + "ou dis « continue à chercher ». Un simple « oui » ne suffit pas sans proposition.";
            case "hr" -> "Navedi točno jedan materijal, primjerice 'koristi smreku', ili reci 'traži dalje'. "
                    + "Samo 'da' bez prijedloga nije dovoljno.";
            case "es" -> "Indica exactamente un material, por ejemplo 'usa abeto', o di 'sigue buscando'. "
                    + "Un 'sí' solo no basta sin una propuesta.";
            default -> "Name exactly one material, for example 'use spruce', or say 'keep searching'. "
                    + "A bare 'yes' is not enough without a recommendation.";
        };
    }

    /**
     * Null signals that no suggestion can be offered, unlike materialName, which always returns
     * some text.
     */
    private static String safeMaterialName(String code, String id) {
        return RentalBuildMaterialChoiceParser.isAllowedMaterialId(id)
                ? materialName(code, id) : null;
    }

    /**
     * Folds a tag to a supported code by prefix, so "de-AT" and "DE_de" both give "de"; null,
     * blank or any other prefix gives "en".
     */
    private static String languageCode(String language) {
        if (language == null || language.isBlank()) return "en";
        // Replacing hyphens makes "fr-CA" and "fr_CA" fold alike, though only the first two
        // letters decide the result.
        String value = language.strip().toLowerCase(Locale.ROOT).replace('-', '_');
        if (value.startsWith("de")) return "de";
        if (value.startsWith("es")) return "es";
        if (value.startsWith("fr")) return "fr";
        if (value.startsWith("hr")) return "hr";
        return "en";
    }
}
