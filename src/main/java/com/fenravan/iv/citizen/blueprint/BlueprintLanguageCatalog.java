/*
 * Maps a fixed list of builder blueprint ids to names in German, English, Spanish, French and
 * Croatian, and turns free user text back into those ids. Static initialisation builds everything
 * once, in a set order: the id list, the per-id name table, an alias map from every sanitized name
 * and extra spelling to its id, a longest-first copy of that map, and one joined command name list
 * per language. Every method that takes an id or text runs it through sanitize, so matching
 * ignores case, accents, punctuation and spacing. Language codes collapse to one of five codes,
 * with English as the fallback.
 */
package com.fenravan.iv.citizen.blueprint;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The immutable, shipped-language identity catalogue. Every display string is
 * ordinary localization text selected by language, while command and UI
 * identities remain the fixed English ids. User and external text is never
 * treated as Java format input.
 */
public final class BlueprintLanguageCatalog {
    /**
     * Only static members; no instances are created.
     */
    private BlueprintLanguageCatalog() {}

    /**
     * One row of the name table: a name per supported language, and a second Croatian form that
     * commandObject returns (the accusative in the table, e.g. "Farmu" for "Farma"). It also holds
     * extra spellings that only feed the alias map.
     */
    private record Names(
            String german,
            String english,
            String spanish,
            String french,
            String croatian,
            String croatianObject,
            List<String> alternatives
    ) {
        private Names {
            // Copies the alternatives into an unmodifiable list, so the list passed in cannot
            // change the record later. List.copyOf also rejects null elements with a
            // NullPointerException.
            alternatives = List.copyOf(alternatives);
        }

        /**
         * The languageCode goes through language(), so a regional code such as "fr-CA" picks the
         * French name and a null code picks English.
         */
        private String display(String languageCode) {
            return switch (language(languageCode)) {
                case "de" -> german;
                case "en" -> english;
                case "es" -> spanish;
                case "fr" -> french;
                case "hr" -> croatian;
                default -> english;
            };
        }

        private String commandObject(String languageCode) {
            // Only Croatian has a separate form here. For farm, "hr" gives "Farmu", while "en"
            // gives "Farm" and "fr" gives "Ferme".
            return "hr".equals(language(languageCode)) ? croatianObject : display(languageCode);
        }

        /**
         * Gathers every name and alternative before sanitizing, with duplicates left in, such as
         * "Mine" for both English and French. createAliases sanitizes them, and duplicates
         * collapse in the alias map.
         */
        private List<String> allNames() {
            ArrayList<String> result = new ArrayList<>(6 + alternatives.size());
            result.add(german);
            result.add(english);
            result.add(spanish);
            result.add(french);
            result.add(croatian);
            result.add(croatianObject);
            result.addAll(alternatives);
            return result;
        }
    }

    /**
     * Pairs an alias with its id so the sorted list keeps both after they leave the map.
     */
    private record AliasEntry(String alias, String blueprintId) {}

    /**
     * The canonical id order, with 43 entries. createNames checks the name table against it, and
     * createAliases and createCommandProtocols iterate it, so this order fixes the order of the
     * alias map and of each command list.
     */
    private static final List<String> BUILDER_BLUEPRINT_IDS = List.of(
            "townhall", "government_building", "defense_ministry", "tax_office",
            "home", "builders_hut", "warehouse", "farm", "rancher_farm", "lumberjack_hut",
            "mine", "sawmill", "windmill", "marketplace", "stock_exchange", "bank",
            "restaurant", "cinema", "tailor_shop", "country_seller", "well",
            "water_purification", "solar_array", "hospital", "pharmacy", "fire_department",
            "police_station", "barracks", "hero_hall", "hero_mansion", "spy_center",
            "mg_bunker", "at_bunker", "command_bunker", "military_airport", "court",
            "alliance_court", "prison", "alliance_prison", "city_prison", "airport",
            "colosseum", "research_center");

    /**
     * The ids joined with bare commas in list order, e.g. "townhall,government_building,...".
     */
    private static final String BUILDER_BLUEPRINT_ID_PROTOCOL =
            String.join(",", BUILDER_BLUEPRINT_IDS);

    /**
     * Declaration order matters: static fields start in textual order. NAMES must exist before
     * createAliases and createCommandProtocols read it, and ALIASES must exist before its sorted
     * copy. Moving these lines would leave NAMES null during createAliases and fail class loading.
     */
    private static final Map<String, Names> NAMES = createNames();
    private static final Map<String, String> ALIASES = createAliases();
    /**
     * Sorted by descending alias length so findMentionedInText tries longer, more specific aliases
     * first. Sorting an ordered stream is stable, so aliases of equal length keep the alias map's
     * insertion order.
     */
    private static final List<AliasEntry> ALIASES_LONGEST_FIRST = ALIASES.entrySet().stream()
            .map(entry -> new AliasEntry(entry.getKey(), entry.getValue()))
            .sorted((left, right) -> Integer.compare(right.alias().length(), left.alias().length()))
            .toList();
    /**
     * Holds exactly one entry for each of de, en, es, fr and hr.
     */
    private static final Map<String, String> COMMAND_NAME_PROTOCOLS = createCommandProtocols();

    /**
     * The argument order for names(...) is German, English, Spanish, French, Croatian, the
     * Croatian object form, then any alternatives.
     */
    private static Map<String, Names> createNames() {
        Map<String, Names> result = new LinkedHashMap<>();
        result.put("townhall", names("Rathaus", "Town Hall", "Ayuntamiento", "Hôtel de ville", "Gradska vijećnica", "Gradsku vijećnicu", "Stadtverwaltung", "Mairie", "Vijećnica"));
        result.put("government_building", names("Regierungsgebäude", "Government Building", "Edificio gubernamental", "Bâtiment gouvernemental", "Vladina zgrada", "Vladinu zgradu", "Edificio de gobierno", "Bâtiment du gouvernement", "Državna zgrada", "Državnu zgradu"));
        result.put("defense_ministry", names("Verteidigungsministerium", "Defense Ministry", "Ministerio de Defensa", "Ministère de la Défense", "Ministarstvo obrane", "Ministarstvo obrane"));
        result.put("tax_office", names("Finanzamt", "Tax Office", "Oficina de impuestos", "Bureau des impôts", "Porezni ured", "Porezni ured"));
        result.put("home", names("Dorfbewohnerhaus", "Villagers' Home", "Casa de aldeanos", "Maison des villageois", "Dom seljana", "Dom seljana", "Village Home", "Wohnhaus", "Casa de los aldeanos", "Maison de villageois"));
        result.put("builders_hut", names("Baumeister-Hütte", "Builder's Hut", "Cabaña del constructor", "Cabane du constructeur", "Graditeljeva koliba", "Graditeljevu kolibu", "Bauhütte", "Cabaña de constructores", "Cabane du bâtisseur", "Graditeljska koliba", "Graditeljsku kolibu"));
        result.put("warehouse", names("Lagerhaus", "Warehouse", "Almacén", "Entrepôt", "Skladište", "Skladište", "Lager", "Storage", "Depósito", "Dépôt"));
        result.put("farm", names("Bauernhof", "Farm", "Granja", "Ferme", "Farma", "Farmu"));
        result.put("rancher_farm", names("Viehzüchter-Farm", "Rancher Farm", "Granja ganadera", "Ferme d'élevage", "Stočarska farma", "Stočarsku farmu", "Viehzucht", "Granja de ganadero", "Ferme d'éleveur"));
        result.put("lumberjack_hut", names("Holzfäller-Hütte", "Lumberjack Hut", "Cabaña del leñador", "Cabane du bûcheron", "Drvosječina koliba", "Drvosječinu kolibu", "Holzfällerhütte"));
        result.put("mine", names("Bergwerk", "Mine", "Mina", "Mine", "Rudnik", "Rudnik"));
        result.put("sawmill", names("Sägewerk", "Sawmill", "Aserradero", "Scierie", "Pilana", "Pilanu"));
        result.put("windmill", names("Windmühle", "Windmill", "Molino de viento", "Moulin à vent", "Vjetrenjača", "Vjetrenjaču"));
        result.put("marketplace", names("Marktplatz", "Marketplace", "Mercado", "Marché", "Tržnica", "Tržnicu", "Market", "Plaza de mercado", "Place du marché"));
        result.put("stock_exchange", names("Börse", "Stock Exchange", "Bolsa de valores", "Bourse", "Burza", "Burzu"));
        result.put("bank", names("Bank", "Bank", "Banco", "Banque", "Banka", "Banku"));
        result.put("restaurant", names("Restaurant", "Restaurant", "Restaurante", "Restaurant", "Restoran", "Restoran", "Gaststätte"));
        result.put("cinema", names("Kino", "Cinema", "Cine", "Cinéma", "Kino", "Kino"));
        result.put("tailor_shop", names("Schneiderei", "Tailor Shop", "Sastrería", "Atelier de tailleur", "Krojačnica", "Krojačnicu", "Tailor's Shop", "Taller de sastrería"));
        result.put("country_seller", names("Haus des Landverkäufers", "Country Seller's House", "Casa del vendedor de terrenos", "Maison du vendeur de terrains", "Kuća prodavača zemljišta", "Kuću prodavača zemljišta", "Landhändlerhaus", "Landhändler-Haus", "Country Seller House", "Casa del vendedor de tierras", "Kuća prodavača zemlje", "Kuću prodavača zemlje"));
        result.put("well", names("Brunnen", "Well", "Pozo", "Puits", "Bunar", "Bunar"));
        result.put("water_purification", names("Wasseraufbereitung", "Water Purification Plant", "Planta de purificación de agua", "Station de purification de l’eau", "Postrojenje za pročišćavanje vode", "Postrojenje za pročišćavanje vode", "Water Purification", "Purificación de agua", "Purification de l'eau"));
        result.put("solar_array", names("Solaranlage", "Solar Array", "Instalación solar", "Installation solaire", "Solarni sustav", "Solarni sustav", "Solarfeld", "Panel solar", "Panneau solaire", "Solarno polje"));
        result.put("hospital", names("Krankenhaus", "Hospital", "Hospital", "Hôpital", "Bolnica", "Bolnicu"));
        result.put("pharmacy", names("Apotheke", "Pharmacy", "Farmacia", "Pharmacie", "Ljekarna", "Ljekarnu"));
        result.put("fire_department", names("Feuerwehr", "Fire Department", "Estación de bomberos", "Caserne de pompiers", "Vatrogasna postaja", "Vatrogasnu postaju", "Feuerwache", "Fire Station"));
        result.put("police_station", names("Polizeistation", "Police Station", "Comisaría", "Poste de police", "Policijska postaja", "Policijsku postaju", "Polizei"));
        result.put("barracks", names("Kaserne", "Barracks", "Cuartel", "Caserne", "Vojarna", "Vojarnu", "Barrack"));
        result.put("hero_hall", names("Heldenhalle", "Hero Hall", "Salón de héroes", "Salle des héros", "Dvorana heroja", "Dvoranu heroja"));
        result.put("hero_mansion", names("Heldenvilla", "Hero Mansion", "Mansión de héroes", "Manoir des héros", "Vila heroja", "Vilu heroja", "Helden-Villa"));
        result.put("spy_center", names("Spionagezentrum", "Spy Center", "Centro de espionaje", "Centre d'espionnage", "Špijunski centar", "Špijunski centar", "Spionage-Zentrum"));
        result.put("mg_bunker", names("MG-Bunker", "MG Bunker", "Búnker MG", "Bunker MG", "MG bunker", "MG bunker", "Machine Gun Bunker"));
        result.put("at_bunker", names("Panzerabwehr-Bunker", "AT Bunker", "Búnker antitanque", "Bunker antichar", "Protuoklopni bunker", "Protuoklopni bunker", "Anti Tank Bunker"));
        result.put("command_bunker", names("Kommandobunker", "Command Bunker", "Búnker de mando", "Bunker de commandement", "Zapovjedni bunker", "Zapovjedni bunker", "Kommando-Bunker"));
        result.put("military_airport", names("Militärflughafen", "Military Airport", "Aeropuerto militar", "Aéroport militaire", "Vojni aerodrom", "Vojni aerodrom", "Militär-Flughafen"));
        result.put("court", names("Gericht", "Court", "Juzgado", "Tribunal", "Sud", "Sud", "Tribunal"));
        result.put("alliance_court", names("Allianzgericht", "Alliance Court", "Tribunal de la alianza", "Tribunal d’alliance", "Sud saveza", "Sud saveza", "Allianz-Gericht", "Tribunal de alianza"));
        result.put("prison", names("Gefängnis", "Prison", "Prisión", "Prison", "Zatvor", "Zatvor"));
        result.put("alliance_prison", names("Allianzgefängnis", "Alliance Prison", "Prisión de la alianza", "Prison d’alliance", "Zatvor saveza", "Zatvor saveza", "Allianz-Gefängnis", "Prisión de alianza"));
        result.put("city_prison", names("Stadtgefängnis", "City Prison", "Prisión municipal", "Prison municipale", "Gradski zatvor", "Gradski zatvor", "Stadt-Gefängnis"));
        result.put("airport", names("Flughafen", "Airport", "Aeropuerto", "Aéroport", "Zračna luka", "Zračnu luku"));
        result.put("colosseum", names("Kolosseum", "Colosseum", "Coliseo", "Colisée", "Kolosej", "Kolosej", "Arena"));
        result.put("research_center", names("Forschungszentrum", "Research Center", "Centro de investigación", "Centre de recherche", "Istraživački centar", "Istraživački centar"));
        // Compares key sets, so a missing, extra or misspelled id stops class initialisation with
        // this exception. Insertion order is not part of Set equality.
        if (!result.keySet().equals(Collections.unmodifiableSet(new LinkedHashSet<>(BUILDER_BLUEPRINT_IDS)))) {
            throw new IllegalStateException("Blueprint language catalog must contain exactly the 43 ordered builder ids");
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * A varargs helper that keeps table rows short; a row with exactly six arguments gets an empty
     * alternatives list.
     */
    private static Names names(String german, String english, String spanish,
                               String french, String croatian, String croatianObject,
                               String... alternatives) {
        // Covers a caller that passes an explicit null array for the varargs.
        return new Names(german, english, spanish, french, croatian, croatianObject,
                alternatives == null ? List.of() : List.of(alternatives));
    }

    /**
     * Each id first maps to itself, then to every sanitized name and alternative, and finally to
     * the compatibility spellings below. put replaces the value of an existing key, so a later
     * entry for the same sanitized key wins. Compatibility lines therefore override any clash from
     * the name table.
     */
    private static Map<String, String> createAliases() {
        Map<String, String> result = new LinkedHashMap<>();
        for (String id : BUILDER_BLUEPRINT_IDS) {
            addAlias(result, id, id);
            Names names = NAMES.get(id);
            for (String alias : names.allNames()) {
                addAlias(result, alias, id);
            }
        }
        // These spellings are already in sanitized form and cover forms the name table does not
        // produce: fused words such as "governmentbuilding", and umlauts typed as "ae", "oe" or
        // "ue". sanitize turns "Bauhütte" into "bauhutte", so "bauhuette" needs its own entry.
        compatibility(result, "townhall", "town_hall", "city_hall", "rathaus", "stadtverwaltung", "gemeindehaus",
                "ayuntamiento", "alcaldia", "casa_consistorial", "mairie", "hotel_de_ville",
                "gradska_vijecnica", "gradsku_vijecnicu", "vijecnica", "vijecnicu",
                "opcinska_zgrada", "opcinsku_zgradu", "gradska_uprava", "gradsku_upravu");
        compatibility(result, "government_building", "governmentbuilding", "government",
                "regierungsgebaude", "regierungsgebaeude");
        compatibility(result, "defense_ministry", "defenseministry", "verteidigungsministerium");
        compatibility(result, "tax_office", "taxoffice", "finanzamt");
        compatibility(result, "home", "house", "haus", "heim", "villagers_home",
                "village_home", "wohnhaus");
        compatibility(result, "builders_hut", "buildershut", "builder_hut", "builderhut",
                "bauhutte", "bauhuette");
        compatibility(result, "warehouse", "lager", "lagerhaus");
        compatibility(result, "farm", "bauernhof");
        compatibility(result, "rancher_farm", "ranch", "rancher", "rancherfarm", "viehzucht");
        compatibility(result, "lumberjack_hut", "lumberjack", "lumberjackhut", "holzfaller_hutte",
                "holzfaeller_huette");
        compatibility(result, "mine", "bergwerk", "miene");
        compatibility(result, "sawmill", "sagewerk", "saegewerk");
        compatibility(result, "windmill", "windmuhle", "windmuehle");
        compatibility(result, "marketplace", "market", "markt", "marktplatz");
        compatibility(result, "stock_exchange", "stockexchange", "borse", "boerse");
        compatibility(result, "bank", "bankgebaude", "bankgebaeude");
        compatibility(result, "restaurant", "gaststatte", "gaststaette");
        compatibility(result, "cinema", "kino");
        compatibility(result, "tailor_shop", "tailorshop", "tailor", "schneiderei");
        compatibility(result, "country_seller", "countryseller", "landhandler", "landhaendler");
        compatibility(result, "well", "brunnen");
        compatibility(result, "water_purification", "waterpurification", "wasseraufbereitung");
        compatibility(result, "solar_array", "solar", "solararray", "solarfeld");
        compatibility(result, "hospital", "krankenhaus");
        compatibility(result, "pharmacy", "apotheke");
        compatibility(result, "fire_department", "firedepartment", "fire_station", "feuerwehr");
        compatibility(result, "police_station", "policestation", "police", "polizei");
        compatibility(result, "barracks", "barrack", "kaserne");
        compatibility(result, "hero_hall", "herohall", "heldenhalle");
        compatibility(result, "hero_mansion", "heromansion", "heldenvilla");
        compatibility(result, "spy_center", "spycenter", "spionagezentrum");
        compatibility(result, "mg_bunker", "mgbunker", "machine_gun_bunker");
        compatibility(result, "at_bunker", "atbunker", "anti_tank_bunker");
        compatibility(result, "command_bunker", "commandbunker", "kommandobunker");
        compatibility(result, "military_airport", "militaryairport", "military_airfield",
                "militarflughafen", "militaerflughafen");
        compatibility(result, "court", "gericht");
        compatibility(result, "alliance_court", "alliancecourt", "allianzgericht");
        compatibility(result, "prison", "gefangnis", "gefaengnis");
        compatibility(result, "alliance_prison", "allianceprison", "allianzgefangnis",
                "allianzgefaengnis");
        compatibility(result, "city_prison", "cityprison", "stadtgefangnis", "stadtgefaengnis");
        compatibility(result, "airport", "flughafen");
        compatibility(result, "colosseum", "kolosseum", "arena");
        compatibility(result, "research_center", "researchcenter", "forschungszentrum");
        return Collections.unmodifiableMap(result);
    }

    /**
     * Sends each extra spelling through addAlias, so it is sanitized like any other name.
     */
    private static void compatibility(Map<String, String> aliases, String id, String... values) {
        for (String value : values) {
            addAlias(aliases, value, id);
        }
    }

    /**
     * Keys are always stored sanitized, which lets normalizeId and findMentionedInText look up
     * sanitized input directly. A name that sanitizes to nothing, such as punctuation-only text,
     * is skipped rather than stored under "".
     */
    private static void addAlias(Map<String, String> aliases, String alias, String id) {
        String normalized = sanitize(alias);
        if (!normalized.isEmpty()) {
            aliases.put(normalized, id);
        }
    }

    /**
     * For each language, joins the command object names of all ids with ", " in id order. "de"
     * gives "Rathaus, Regierungsgebäude, ...", and "hr" gives the object forms, "Gradsku
     * vijećnicu, Vladinu zgradu, ...".
     */
    private static Map<String, String> createCommandProtocols() {
        Map<String, String> result = new LinkedHashMap<>();
        for (String language : List.of("de", "en", "es", "fr", "hr")) {
            List<String> names = new ArrayList<>(BUILDER_BLUEPRINT_IDS.size());
            for (String id : BUILDER_BLUEPRINT_IDS) {
                names.add(NAMES.get(id).commandObject(language));
            }
            result.put(language, String.join(", ", names));
        }
        return Collections.unmodifiableMap(result);
    }

    /** The ordered builder blueprint ids. */
    public static List<String> builderBlueprintIds() {
        // Returns the shared List.of list, which callers cannot modify.
        return BUILDER_BLUEPRINT_IDS;
    }

    public static String builderBlueprintIdProtocol() {
        return BUILDER_BLUEPRINT_ID_PROTOCOL;
    }

    public static String localizedBuilderCommandNameProtocol(String languageCode) {
        // language() only yields de, en, es, fr or hr, and the map holds exactly those keys, so
        // this never returns null. "pt" or null gives the English list.
        return COMMAND_NAME_PROTOCOLS.get(language(languageCode));
    }

    public static String localizedDisplayName(String id, String languageCode) {
        // A known id or alias returns the name in the requested language, e.g. ("rathaus", "es")
        // gives "Ayuntamiento".
        String normalized = normalizeId(id);
        Names names = normalized == null ? null : NAMES.get(normalized);
        // Unknown input comes back exactly as given, not sanitized, and null becomes "". A blank
        // string sanitizes to nothing, so it also comes back unchanged.
        return names == null ? (id == null ? "" : id) : names.display(languageCode);
    }

    public static String localizedCommandObjectName(String id, String languageCode) {
        String normalized = normalizeId(id);
        Names names = normalized == null ? null : NAMES.get(normalized);
        // Differs from localizedDisplayName only for known ids under Croatian. For unknown ids it
        // delegates, so it returns the raw id or "".
        return names == null ? localizedDisplayName(id, languageCode) : names.commandObject(languageCode);
    }

    public static boolean hasShippedLanguageNames(String id) {
        String normalized = normalizeId(id);
        // True only when the input resolves to one of the 43 ids, e.g. "Stadtverwaltung" resolves
        // to townhall.
        return normalized != null && NAMES.containsKey(normalized);
    }

    /**
     * Returns the client localization key for a shipped builder id, or null.
     */
    public static String displayNameTranslationKey(String id) {
        String normalized = normalizeId(id);
        // The key is built from the resolved id, so "Town Hall" and "townhall" both give
        // "screen.intelligentvillagers.blueprint.name_townhall".
        return normalized != null && NAMES.containsKey(normalized)
                ? "screen.intelligentvillagers.blueprint.name_" + normalized
                : null;
    }

    public static boolean isBuilderSelectable(String id) {
        String normalized = normalizeId(id);
        // The same test as hasShippedLanguageNames: any of the 43 ids, or any of their aliases,
        // counts as selectable.
        return normalized != null && NAMES.containsKey(normalized);
    }

    /** Returns the blueprint id of the longest alias mentioned in the text, or null. */
    public static String findMentionedInText(String text) {
        String normalizedText = sanitize(text);
        // Null, blank or punctuation-only text sanitizes to nothing, so no alias can match.
        if (normalizedText.isEmpty()) {
            return null;
        }
        // The underscore padding makes each alias match only as whole underscore-separated words,
        // including at the start or end of the text. "build an alliance prison!" becomes
        // "_build_an_alliance_prison_", where "_alliance_prison_" is found before the shorter
        // "_prison_". "prisons" would not match "prison".
        String haystack = "_" + normalizedText + "_";
        // Scans every alias on each call, so the cost grows with the number of aliases times the
        // text length. The first hit in longest-first order decides, and a tie in length goes to
        // the alias inserted earlier.
        for (AliasEntry entry : ALIASES_LONGEST_FIRST) {
            if (haystack.contains("_" + entry.alias() + "_")) {
                return entry.blueprintId();
            }
        }
        return null;
    }

    /**
     * Translates an accepted alias to its fixed id. Unknown ids are returned
     * sanitized.
     */
    public static String normalizeId(String id) {
        // Example: "Gradsku vijećnicu" sanitizes to "gradsku_vijecnicu" and resolves to
        // "townhall", while the unknown "Dragon Lair" returns "dragon_lair".
        String key = sanitize(id);
        if (key.isEmpty()) {
            return null;
        }
        // For unknown input, getOrDefault returns the sanitized key itself. Callers then check
        // NAMES to tell a shipped id from arbitrary text.
        return ALIASES.getOrDefault(key, key);
    }

    public static List<String> aliasesFor(String id) {
        String normalized = normalizeId(id);
        if (normalized == null || !NAMES.containsKey(normalized)) {
            return List.of();
        }
        // Lists every sanitized key that resolves to the id, in alias map insertion order.
        // Unknown, null or blank input gives an empty list.
        return ALIASES.entrySet().stream()
                .filter(entry -> normalized.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .toList();
    }

    private static String language(String languageCode) {
        // Reduces a locale-style code to one of five codes by prefix, after lower-casing and
        // turning '-' into '_'. "de-AT" gives "de" and "HR" gives "hr", while "it", "" or null
        // fall back to "en".
        String language = languageCode == null
                ? "en"
                : languageCode.toLowerCase(Locale.ROOT).replace('-', '_');
        if (language.startsWith("de")) return "de";
        if (language.startsWith("es")) return "es";
        if (language.startsWith("fr")) return "fr";
        if (language.startsWith("hr")) return "hr";
        return "en";
    }

    /**
     * The canonical key form shared by alias keys and every lookup. Lower-casing uses the root
     * locale, so the result does not depend on the default locale (e.g. Turkish dotted i).
     */
    static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        // NFD splits an accented letter into a base letter plus a combining mark, e.g. "ô" into
        // "o" and a circumflex. NFD does not split ß, œ, æ or đ, so those are spelled out by hand.
        String decomposed = Normalizer.normalize(value.toLowerCase(Locale.ROOT).trim(), Normalizer.Form.NFD)
                .replace("ß", "ss")
                .replace("œ", "oe")
                .replace("æ", "ae")
                .replace('đ', 'd');
        // Removes the marks, turns each run of other characters into one underscore, and trims
        // underscores at the edges. "Hôtel de ville" gives "hotel_de_ville", "Station de
        // purification de l’eau" gives "station_de_purification_de_l_eau", and "Builder's Hut"
        // gives "builder_s_hut". Text with no Latin letters or digits becomes "".
        return decomposed
                .replaceAll("\\p{M}+", "")
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
    }
}
