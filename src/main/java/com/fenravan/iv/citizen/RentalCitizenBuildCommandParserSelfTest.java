package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.blueprint.BlueprintLanguageCatalog;

import java.util.List;

public final class RentalCitizenBuildCommandParserSelfTest {
    private RentalCitizenBuildCommandParserSelfTest() {}

    public static void main(String[] args) {
        expectTownHall("build a town hall here");
        expectTownHall("Kannst du mir bitte ein Rathaus bauen?");
        expectTownHall("Stell hier eine Stadtverwaltung auf");
        expectTownHall("Construye un ayuntamiento aquí");
        expectTownHall("Construis une mairie ici");
        expectTownHall("Érige un hôtel de ville");
        expectTownHall("Izgradi gradsku vijećnicu ovdje");
        expectTownHall("Napravi gradsku upravu");

        List<String> blueprints = BlueprintLanguageCatalog.builderBlueprintIds();
        // Pins the catalog size, so adding or removing a builder blueprint means updating this
        // number in the same change.
        require(blueprints.size() == 43, "expected all 43 builder-selectable blueprints");
        for (String id : blueprints) {
            // Each id is turned back into a command from its own localized object name, so a
            // missing translation, or a name the parser maps to a different id, fails here.
            expectBlueprint(
                    id,
                    "Baue bitte " + BlueprintLanguageCatalog.localizedCommandObjectName(id, "de_de")
            );
            expectBlueprint(
                    id,
                    "Build the " + BlueprintLanguageCatalog.localizedCommandObjectName(id, "en_us")
            );
            expectBlueprint(
                    id,
                    "Construye " + BlueprintLanguageCatalog.localizedCommandObjectName(id, "es_es")
            );
            expectBlueprint(
                    id,
                    "Construis " + BlueprintLanguageCatalog.localizedCommandObjectName(id, "fr_fr")
            );
            expectBlueprint(
                    id,
                    "Izgradi " + BlueprintLanguageCatalog.localizedCommandObjectName(id, "hr_hr")
            );
            // Only the suffix name_<id> is checked; the prefix of the translation key is left
            // open.
            require(
                    BlueprintLanguageCatalog.displayNameTranslationKey(id).endsWith("name_" + id),
                    id + ": missing display translation key"
            );
        }
        expectBlueprint("farm", "I'd like you to build a farm");
        expectBlueprint("farm", "Ich hätte gern, dass du eine Farm baust");
        expectBlueprint("farm", "Me gustaría que construyeras una granja");
        expectBlueprint("farm", "Je voudrais que tu construises une ferme");
        expectBlueprint("townhall", "Želim da izgradiš gradsku vijećnicu");

        expectNone("I like this town hall");
        expectNone("Wo ist das Rathaus?");
        expectNone("Stell dir das Rathaus vor");
        expectNone("please build something");
        expectNone("the town hall looks great");
        // A negated wish around an otherwise valid town hall order must not become a build.
        expectNone("Ich hätte gern, dass du kein Rathaus baust");
        expectNone("Create an image of the hospital");
        expectNone("Erstelle ein Bild vom Krankenhaus");
        expectNone("Crea una imagen del hospital");
        expectNone("Crée une image de l'hôpital");
        expectNone("Napravi sliku bolnice");
        // Counted repeats such as "two" or "dos veces" are rejected rather than building once.
        expectNone("build two Farm");
        expectNone("Baue zwei mal Rathaus");
        expectNone("Construye dos veces Ayuntamiento");
        expectNone("Construis deux fois Hôtel de ville");
        expectNone("Izgradi dva puta Gradsku vijećnicu");
        System.out.println("RentalCitizenBuildCommandParserSelfTest OK");
    }

    private static void expectTownHall(String text) {
        expectBlueprint("townhall", text);
    }

    private static void expectBlueprint(String expected, String text) {
        String actual = RentalCitizenBuildCommandParser.parseBlueprintId(text);
        require(expected.equals(actual), text + ": expected " + expected + ", got " + actual);
    }

    /**
     * A null result from the parser means no build order was recognized.
     */
    private static void expectNone(String text) {
        require(
                RentalCitizenBuildCommandParser.parseBlueprintId(text) == null,
                text + ": false-positive build order"
        );
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
