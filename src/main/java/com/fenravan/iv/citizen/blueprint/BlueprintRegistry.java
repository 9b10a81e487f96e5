/*
 * Keeps the set of buildable blueprints, resolves ids and aliases to them, and hands out their
 * per-level geometry and blueprint instances. The static block fills four maps in one pass. It
 * registers each definition through reg or regSingle, which both end in register. Only after that
 * does it attach marker-offset and dimension functions through geometry, so those ids resolve
 * through the alias map. Lookups such as get, create and getMarkerOffset normalise the caller's id
 * first. findMentionedInText searches free text against a longest-first alias snapshot, which is
 * rebuilt lazily whenever register marks it dirty.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central registry of buildable blueprint definitions, their aliases and their geometry.
 *
 * <p>Commands refer to a building by stable blueprint id and a numeric structure level.
 * All identifier inputs are normalised before lookup.</p>
 *
 * <p>Each definition keeps a level-one factory for older call sites. Buildings that support
 * higher structure levels register their level-aware factory and maximum level here.</p>
 */
public final class BlueprintRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintRegistry.class);
    /** Default structure level for callers that do not specify one. */
    private static final int DEFAULT_LEVEL = 1;

    /** Creates a blueprint at an anchor for one structure level. */
    @FunctionalInterface
    public interface LevelFactory {
        /**
         * The level handed in here has already been clamped by BlueprintDefinition.create, so
         * implementations receive a value between 1 and the definition's maxLevel.
         */
        BuildBlueprint create(BlockPos anchor, int structureLevel);
    }

    /** Immutable metadata for one buildable blueprint entry. */
    public record BlueprintDefinition(
            String id,
            String displayName,
            Supplier<Item> iconSupplier,
            Function<BlockPos, BuildBlueprint> factory,
            LevelFactory levelFactory,
            int maxLevel,
            boolean requiresTownHall) {
        /**
         * This explicit canonical constructor fills defaults before assigning the fields. As a
         * result, every definition has a non-blank name, an icon supplier, a level factory and a
         * maxLevel of at least 1, including the copies that register builds.
         */
        public BlueprintDefinition(
                String id,
                String displayName,
                Supplier<Item> iconSupplier,
                Function<BlockPos, BuildBlueprint> factory,
                LevelFactory levelFactory,
                int maxLevel,
                boolean requiresTownHall) {
            // A blank id is rejected outright, because the id is the key for every registry map.
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("Blueprint id must not be blank");
            }
            // A missing display name falls back to the id, so UI code always has some text to
            // show.
            if (displayName == null || displayName.isBlank()) {
                displayName = id;
            }
            if (iconSupplier == null) {
                iconSupplier = () -> Items.PAPER;
            }
            // The factory is mandatory because the default level factory below delegates to it.
            if (factory == null) {
                throw new IllegalArgumentException("Blueprint factory must not be null");
            }
            if (levelFactory == null) {
                // Without a level-aware factory, every requested level builds the same
                // level-independent blueprint from the anchor alone.
                levelFactory = (ignoredAnchor, ignoredLevel) -> factory.apply(ignoredAnchor);
            }
            // Raises maxLevel to at least 1. For example, 0 or -2 become 1, which keeps
            // clampLevel's range non-empty.
            maxLevel = Math.max(DEFAULT_LEVEL, maxLevel);
            this.id = id;
            this.displayName = displayName;
            this.iconSupplier = iconSupplier;
            this.factory = factory;
            this.levelFactory = levelFactory;
            this.maxLevel = maxLevel;
            this.requiresTownHall = requiresTownHall;
        }

        /**
         * Any Throwable from the supplier, and a null result, both yield paper. This means callers
         * of icon() never receive null or an exception.
         */
        public Item icon() {
            try {
                Item item = iconSupplier.get();
                return item != null ? item : Items.PAPER;
            } catch (Throwable ignored) {
                return Items.PAPER;
            }
        }

        /** Clamps a requested structure level into this definition's supported range. */
        public int clampLevel(int requestedLevel) {
            // The lower bound is applied last, so it wins. With maxLevel 5, a request of 7 gives
            // 5, a request of 0 gives 1 and a request of -3 gives 1.
            return Math.max(DEFAULT_LEVEL, Math.min(maxLevel, requestedLevel));
        }

        /**
         * A null anchor returns null without calling the factory. Otherwise the factory only ever
         * sees a clamped level.
         */
        public BuildBlueprint create(BlockPos anchor, int requestedLevel) {
            if (anchor == null) return null;
            return levelFactory.create(anchor, clampLevel(requestedLevel));
        }
    }

    /**
     * Keyed by canonical id. Insertion order is registration order, which is the order all()
     * returns.
     */
    private static final Map<String, BlueprintDefinition> ENTRIES = new LinkedHashMap<>();
    /**
     * Maps each sanitised alias to its canonical id, and includes an identity entry for every
     * canonical id. When an alias is put again, it is repointed to the latest blueprint but keeps
     * its original position.
     */
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();
    /**
     * Per-level functions giving the marker's x, y, z offset from the anchor, keyed by canonical
     * id.
     */
    private static final Map<String, IntFunction<int[]>> MARKER_OFFSETS = new LinkedHashMap<>();
    /**
     * Per-level functions giving a structure's size. Ids without an entry make
     * getStructureDimensions return null.
     */
    private static final Map<String, IntFunction<int[]>> STRUCTURE_DIMENSIONS = new LinkedHashMap<>();

    /** An alias paired with the blueprint id it resolves to. */
    private record AliasEntry(String alias, String blueprintId) {}

    /** Longest-alias-first snapshot; rebuilt only after a registration changes the alias map. */
    private static volatile List<AliasEntry> aliasesLongestFirst = List.of();
    /**
     * Starts true so the first findMentionedInText builds the snapshot. register sets it again
     * after each change to ALIASES.
     */
    private static volatile boolean aliasIndexDirty = true;

    /** Order in which the Architect's Hammer selector lists blueprints. */
    private static final List<String> HAMMER_BLUEPRINT_IDS = List.of(
            "townhall",
            "home",
            "builders_hut",
            "warehouse","farm","rancher_farm","lumberjack_hut",
            "mine",
            "sawmill",
            "windmill",
            "well",
            "solar_array",
            "marketplace",
            "tax_office",
            "stock_exchange",
            "barracks",
            "hero_hall",
            "hero_mansion"
    );

    /** Blueprint ids a builder can be assigned to, as defined by the language catalog. */
    private static final List<String> BUILDER_BLUEPRINT_IDS = BlueprintLanguageCatalog.builderBlueprintIds();

    static {
        // Civic core: data id, display name, item, default max level, requires town hall, factory, aliases.
        reg("townhall", "Town Hall", () -> ModItems.TOWN_HALL.get(), 5, false,
                TownHallBlueprint::createTownHallBlueprint,
                "town_hall", "city_hall", "rathaus", "stadtverwaltung", "gemeindehaus",
                "ayuntamiento", "alcaldia", "casa_consistorial", "mairie", "hotel_de_ville",
                "gradska_vijecnica", "gradsku_vijecnicu", "vijecnica", "vijecnicu",
                "opcinska_zgrada", "opcinsku_zgradu", "gradska_uprava", "gradsku_upravu");
        // The government building and every later entry pass true for requiresTownHall. The town
        // hall above is the only registration that passes false.
        reg("government_building", "Government Building", () -> ModItems.GOVERNMENT_BUILDING_PLACER.get(), 5, true,
                GovernmentBuildingBlueprint::createGovernmentBuilding,
                "governmentbuilding", "government", "regierungsgebaude", "regierungsgebaeude");
        reg("defense_ministry", "Defense Ministry", () -> ModItems.DEFENSE_MINISTRY.get(), 5, true,
                DefenseMinistryBlueprint::createDefenseMinistry,
                "defenseministry", "verteidigungsministerium");
        reg("tax_office", "Tax Office", () -> ModItems.TAX_OFFICE.get(), 5, true,
                TaxOfficeBlueprint::createTaxOffice, "taxoffice", "finanzamt");

        // Housing and settlement infrastructure.
        reg("home", "Villagers Home", () -> ModItems.VILLAGERS_HOME.get(), 5, true,
                VillagersHomeBlueprint::createVillagersHome,
                "house", "haus", "heim", "villagers_home", "village_home", "wohnhaus");
        reg("builders_hut", "Builder's Hut", () -> ModItems.BUILDERS_HUT.get(), 5, true,
                BuildersHutBlueprint::createBuildersHut,
                "buildershut", "builder_hut", "builderhut", "bauhutte", "bauhuette");
        reg("warehouse", "Warehouse", () -> ModItems.WAREHOUSE.get(), 5, true,
                WarehouseBlueprint::createWarehouse,
                "lager", "lagerhaus");

        // Food and materials.
        reg("farm", "Farm", () -> ModItems.FARM.get(), 5, true,
                FarmBlueprint::createFarm,
                "bauernhof");
        reg("rancher_farm", "Rancher Farm", () -> ModItems.RANCHER.get(), 5, true,
                RancherFarmBlueprint::createRancherFarm,
                "ranch", "rancher", "rancherfarm", "viehzucht");
        reg("lumberjack_hut", "Lumberjack Hut", () -> ModItems.LUMBERJACK_HUT.get(), 5, true,
                LumberjackHutBlueprint::createLumberjackHut,
                "lumberjack", "lumberjackhut", "holzfaller_hutte", "holzfaeller_huette");
        reg("mine", "Mine", () -> ModItems.MINE.get(), 5, true,
                MineBlueprint::createMine,
                "bergwerk", "miene");
        reg("sawmill", "Sawmill", () -> ModItems.SAWMILL.get(), 5, true,
                SawmillBlueprint::createSawmill,
                "sagewerk", "saegewerk");
        // The lambda drops the level, so each of windmill's five levels builds the same blueprint
        // from the anchor alone.
        reg("windmill", "Windmill", () -> ModItems.WINDMILL.get(), 5, true,
                (anchor, level) -> WindmillBlueprint.createWindmill(anchor),
                "windmuhle", "windmuehle");

        // Economy.
        reg("marketplace", "Marketplace", () -> ModItems.MARKETPLACE.get(), 5, true,
                MarketplaceBlueprint::createMarketplace,
                "market", "markt", "marktplatz");
        reg("stock_exchange", "Stock Exchange", () -> ModItems.STOCK_EXCHANGE.get(), 5, true,
                StockExchangeBlueprint::createStockExchange,
                "stockexchange", "borse", "boerse");
        reg("bank", "Bank", () -> ModItems.BANK_BLOCK.get(), 5, true,
                BankBlueprint::createBank,
                "bankgebaude", "bankgebaeude");
        reg("restaurant", "Restaurant", () -> ModItems.RESTAURANT.get(), 5, true,
                RestaurantBlueprint::createRestaurant,
                "gaststatte", "gaststaette");
        reg("cinema", "Cinema", () -> ModItems.CINEMA.get(), 5, true,
                CinemaBlueprint::createCinema,
                "kino");
        reg("tailor_shop", "Tailor Shop", () -> ModItems.TAILOR_SHOP_TABLE.get(), 5, true,
                TailorShopBlueprint::createTailorShop,
                "tailorshop", "tailor", "schneiderei");
        // regSingle fixes maxLevel at 1 and takes an anchor-only factory, so any requested level
        // is clamped to 1 for these entries.
        regSingle("country_seller", "Country Seller", () -> ModItems.COUNTRY_SELLER_EGG.get(), true,
                CountrySellerHouseBlueprint::createCountrySellerHouse,
                "countryseller", "landhandler", "landhaendler");
        regSingle("well", "Well", () -> ModItems.WELL.get(), true,
                WellBlueprint::createWell,
                "brunnen");
        // Water purification is the one multi-level entry capped at 3. Requests for levels 4 or 5
        // are clamped to 3.
        reg("water_purification", "Water Purification", () -> ModItems.WATER_PURIFIER_TABLE.get(), 3, true,
                WaterPurificationBlueprint::createWaterPurification,
                "waterpurification", "wasseraufbereitung");
        reg("solar_array", "Solar Array", () -> ModItems.SOLAR_ARRAY.get(), 5, true,
                SolarArrayBlueprint::createSolarArray,
                "solar", "solararray", "solarfeld");

        // Public services and defence.
        reg("hospital", "Hospital", () -> ModItems.HOSPITAL.get(), 5, true,
                HospitalBlueprint::createHospital,
                "krankenhaus");
        reg("pharmacy", "Pharmacy", () -> ModItems.PHARMACY.get(), 5, true,
                PharmacyBlueprint::createPharmacy,
                "apotheke");
        reg("fire_department", "Fire Department", () -> ModItems.FIRE_DEPARTMENT.get(), 5, true,
                FireDepartmentBlueprint::createFireDepartment,
                "firedepartment", "fire_station", "feuerwehr");
        reg("police_station", "Police Station", () -> ModItems.POLICE.get(), 5, true,
                PoliceStationBlueprint::createPoliceStation,
                "policestation", "police", "polizei");
        reg("barracks", "Barracks", () -> ModItems.BARRACKS.get(), 5, true,
                BarracksBlueprint::createBarracks,
                "barrack", "kaserne");
        reg("hero_hall", "Hero Hall", () -> ModItems.HERO_HALL.get(), 5, true,
                HeroHallBlueprint::createHeroHall,
                "herohall", "heldenhalle");
        reg("hero_mansion", "Hero Mansion", () -> ModItems.HERO_MANSION.get(), 5, true,
                HeroMansionBlueprint::createHeroMansion,
                "heromansion", "heldenvilla");
        reg("spy_center", "Spy Center", () -> ModItems.SPY_CENTER.get(), 5, true,
                SpyCenterBlueprint::createSpyCenter,
                "spycenter", "spionagezentrum");
        regSingle("mg_bunker", "MG Bunker", () -> ModItems.CROSSBOW_EMPLACEMENT.get(), true,
                MGBunkerBlueprint::createMGBunker,
                "mgbunker", "machine_gun_bunker");
        regSingle("at_bunker", "AT Bunker", () -> ModItems.BLAZE_CANNON.get(), true,
                ATBunkerBlueprint::createATBunker,
                "atbunker", "anti_tank_bunker");
        regSingle("command_bunker", "Command Bunker", () -> ModItems.MILITARY_COMMAND_TERMINAL.get(), true,
                CommandBunkerBlueprint::createCommandBunker,
                "commandbunker", "kommandobunker");
        // The airport factory returns a wrapper, and only its blueprint field is handed to the
        // registry.
        reg("military_airport", "Military Airport", () -> ModItems.MILITARY_AIRPORT_PLACER.get(), 5, true,
                (anchor, level) -> MilitaryAirportBlueprint.createMilitaryAirportWithData(anchor, level).blueprint,
                "militaryairport", "military_airfield", "militarflughafen", "militaerflughafen");

        // Courts, prisons, airports, arenas and research.
        reg("court", "Court", () -> ModItems.COURT.get(), 5, true,
                CourtBlueprint::createCourt, "gericht");
        reg("alliance_court", "Alliance Court", () -> ModItems.ALLIANCE_COURT.get(), 5, true,
                AllianceCourtBlueprint::createAllianceCourt,
                "alliancecourt", "allianzgericht");
        reg("prison", "Prison", () -> ModItems.PRISON_CONTROL.get(), 5, true,
                PrisonBlueprint::createPrison,
                "gefangnis", "gefaengnis");
        reg("alliance_prison", "Alliance Prison", () -> ModItems.ALLIANCE_PRISON_PLACER.get(), 5, true,
                AlliancePrisonBlueprint::createAlliancePrison,
                "allianceprison", "allianzgefangnis", "allianzgefaengnis");
        reg("city_prison", "City Prison", () -> ModItems.CITY_PRISON_PLACER.get(), 5, true,
                CityPrisonBlueprint::createCityPrison,
                "cityprison", "stadtgefangnis", "stadtgefaengnis");
        reg("airport", "Airport", () -> ModItems.AIRPORT_PLACER.get(), 5, true,
                AirportBlueprint::createAirport,
                "flughafen");
        reg("colosseum", "Colosseum", () -> ModItems.COLOSSEUM.get(), 5, true,
                ColosseumBlueprint::createColosseum,
                "kolosseum", "arena");
        reg("research_center", "Research Center", () -> ModItems.RESEARCH_CENTER.get(), 5, true,
                ResearchCenterBlueprint::createResearchCenter,
                "researchcenter", "forschungszentrum");

        // These calls come after all registrations so that geometry's normalizeId call finds each
        // id's identity entry in ALIASES.
        geometry("townhall", TownHallBlueprint::getMarkerOffset, TownHallBlueprint::getStructureDimensions);
        geometry("government_building", GovernmentBuildingBlueprint::getMarkerOffset, GovernmentBuildingBlueprint::getStructureDimensions);
        geometry("defense_ministry", DefenseMinistryBlueprint::getMarkerOffset, DefenseMinistryBlueprint::getStructureDimensions);
        geometry("tax_office", TaxOfficeBlueprint::getMarkerOffset, TaxOfficeBlueprint::getStructureDimensions);
        geometry("home", VillagersHomeBlueprint::getMarkerOffset, VillagersHomeBlueprint::getStructureDimensions);
        geometry("builders_hut", BuildersHutBlueprint::getMarkerOffset, BuildersHutBlueprint::getStructureDimensions);
        geometry("warehouse", WarehouseBlueprint::getMarkerOffset, WarehouseBlueprint::getStructureDimensions);
        geometry("farm", FarmBlueprint::getMarkerOffset, FarmBlueprint::getStructureDimensions);
        geometry("rancher_farm", RancherFarmBlueprint::getMarkerOffset, RancherFarmBlueprint::getStructureDimensions);
        geometry("lumberjack_hut", LumberjackHutBlueprint::getMarkerOffset, LumberjackHutBlueprint::getStructureDimensions);
        geometry("mine", MineBlueprint::getMarkerOffset, MineBlueprint::getStructureDimensions);
        geometry("sawmill", SawmillBlueprint::getMarkerOffset, SawmillBlueprint::getStructureDimensions);
        geometry("windmill", WindmillBlueprint::getMarkerOffset, WindmillBlueprint::getStructureDimensions);
        geometry("marketplace", MarketplaceBlueprint::getMarkerOffset, MarketplaceBlueprint::getStructureDimensions);
        geometry("stock_exchange", StockExchangeBlueprint::getMarkerOffset, StockExchangeBlueprint::getStructureDimensions);
        geometry("bank", BankBlueprint::getMarkerOffset, BankBlueprint::getStructureDimensions);
        geometry("restaurant", RestaurantBlueprint::getMarkerOffset, RestaurantBlueprint::getStructureDimensions);
        geometry("cinema", CinemaBlueprint::getMarkerOffset, CinemaBlueprint::getStructureDimensions);
        geometry("tailor_shop", TailorShopBlueprint::getMarkerOffset, TailorShopBlueprint::getStructureDimensions);
        // The single-level buildings wrap their no-argument geometry methods in lambdas that
        // ignore the level.
        geometry("well", level -> WellBlueprint.getMarkerOffset(), level -> WellBlueprint.getStructureDimensions());
        geometry("water_purification", WaterPurificationBlueprint::getMarkerOffset, WaterPurificationBlueprint::getStructureDimensions);
        geometry("solar_array", SolarArrayBlueprint::getMarkerOffset, SolarArrayBlueprint::getStructureDimensions);
        geometry("hospital", HospitalBlueprint::getMarkerOffset, HospitalBlueprint::getStructureDimensions);
        geometry("pharmacy", PharmacyBlueprint::getMarkerOffset, PharmacyBlueprint::getStructureDimensions);
        geometry("fire_department", FireDepartmentBlueprint::getMarkerOffset, FireDepartmentBlueprint::getStructureDimensions);
        geometry("police_station", PoliceStationBlueprint::getMarkerOffset, PoliceStationBlueprint::getStructureDimensions);
        geometry("barracks", BarracksBlueprint::getMarkerOffset, BarracksBlueprint::getStructureDimensions);
        geometry("hero_hall", HeroHallBlueprint::getMarkerOffset, HeroHallBlueprint::getStructureDimensions);
        geometry("hero_mansion", HeroMansionBlueprint::getMarkerOffset, HeroMansionBlueprint::getStructureDimensions);
        geometry("spy_center", SpyCenterBlueprint::getMarkerOffset, SpyCenterBlueprint::getStructureDimensions);
        geometry("court", CourtBlueprint::getMarkerOffset, CourtBlueprint::getStructureDimensions);
        geometry("alliance_court", AllianceCourtBlueprint::getMarkerOffset, AllianceCourtBlueprint::getStructureDimensions);
        geometry("prison", PrisonBlueprint::getMarkerOffset, PrisonBlueprint::getStructureDimensions);
        geometry("alliance_prison", AlliancePrisonBlueprint::getMarkerOffset, AlliancePrisonBlueprint::getStructureDimensions);
        geometry("city_prison", CityPrisonBlueprint::getMarkerOffset, CityPrisonBlueprint::getStructureDimensions);
        geometry("country_seller", level -> CountrySellerHouseBlueprint.getMarkerOffset(), level -> CountrySellerHouseBlueprint.getStructureDimensions());
        geometry("mg_bunker", level -> MGBunkerBlueprint.getMarkerOffset(), level -> MGBunkerBlueprint.getStructureDimensions());
        geometry("at_bunker", level -> ATBunkerBlueprint.getMarkerOffset(), level -> ATBunkerBlueprint.getStructureDimensions());
        geometry("command_bunker", level -> CommandBunkerBlueprint.getMarkerOffset(), level -> CommandBunkerBlueprint.getStructureDimensions());
        // Both airports pass null for dimensions, so they get a marker offset but
        // getStructureDimensions returns null for them.
        geometry("military_airport", MilitaryAirportBlueprint::getMarkerOffset, null);
        geometry("airport", AirportBlueprint::getMarkerOffset, null);
        geometry("colosseum", ColosseumBlueprint::getMarkerOffset, ColosseumBlueprint::getStructureDimensions);
        geometry("research_center", ResearchCenterBlueprint::getMarkerOffset, ResearchCenterBlueprint::getStructureDimensions);
    }

    /**
     * All state and behaviour are static, so the class is never instantiated.
     */
    private BlueprintRegistry() {}

    /**
     * Derives the level-one factory from the level factory, so the legacy factory and create at
     * level 1 build the same blueprint.
     */
    private static void reg(String id, String displayName,
                            java.util.function.Supplier<Item> icon, int maxLevel,
                            boolean requiresTownHall,
                            LevelFactory levelFactory, String... aliases) {
        Function<BlockPos, BuildBlueprint> levelOneFactory = anchor -> levelFactory.create(anchor, DEFAULT_LEVEL);
        register(new BlueprintDefinition(id, displayName, icon, levelOneFactory, levelFactory, maxLevel, requiresTownHall), aliases);
    }

    /**
     * Adapts an anchor-only factory into a level factory that ignores the level, and caps maxLevel
     * at 1.
     */
    private static void regSingle(String id, String displayName,
                                  java.util.function.Supplier<Item> icon,
                                  boolean requiresTownHall,
                                  Function<BlockPos, BuildBlueprint> factory,
                                  String... aliases) {
        register(new BlueprintDefinition(
                id,
                displayName,
                icon,
                factory,
                (anchor, ignoredLevel) -> factory.apply(anchor),
                DEFAULT_LEVEL,
                requiresTownHall
        ), aliases);
    }

    /**
     * Called only from the static block, after the registrations. It is not synchronized.
     */
    private static void geometry(String id, IntFunction<int[]> markerOffset,
                                 IntFunction<int[]> structureDimensions) {
        // normalizeId can return null when the catalog rejects the id. In that case the raw id is
        // sanitised directly so the geometry still gets a key.
        String normalizedId = normalizeId(id);
        if (normalizedId == null) {
            normalizedId = sanitize(id);
        }
        // A null function adds no entry, so the has/get methods report absence instead of calling
        // a null function.
        if (markerOffset != null) MARKER_OFFSETS.put(normalizedId, markerOffset);
        if (structureDimensions != null) STRUCTURE_DIMENSIONS.put(normalizedId, structureDimensions);
    }

    /**
     * Register a definition. Later registrations with the same canonical id replace the earlier
     * definition.
     */
    public static synchronized void register(BlueprintDefinition definition, String... aliases) {
        // A null definition is logged and ignored rather than thrown, so a bad registration cannot
        // abort the static block.
        if (definition == null) {
            LOGGER.warn("[BlueprintRegistry] Ignoring null registration");
            return;
        }
        // Sanitising can change the id, and an id that sanitises to empty is dropped with a
        // warning.
        String canonicalId = sanitize(definition.id());
        if (canonicalId.isEmpty()) {
            LOGGER.warn("[BlueprintRegistry] Ignoring registration with invalid id: {}", definition.id());
            return;
        }

        // The definition is rebuilt only when sanitising changed the id. The rebuild keeps the
        // already-defaulted fields, so ENTRIES keys always equal their definition's id().
        BlueprintDefinition canonicalDefinition = canonicalId.equals(definition.id())
                ? definition
                : new BlueprintDefinition(
                canonicalId,
                definition.displayName(),
                definition.iconSupplier(),
                definition.factory(),
                definition.levelFactory(),
                definition.maxLevel(),
                definition.requiresTownHall());
        // A second registration under the same canonical id replaces the first in place and keeps
        // its original position in all().
        ENTRIES.put(canonicalId, canonicalDefinition);
        // Keep the canonical identifier addressable, then add the given aliases and the catalog's aliases.
        ALIASES.put(canonicalId, canonicalId);
        // The varargs array can still be passed as null explicitly, so it is checked before
        // iterating.
        if (aliases != null) {
            for (String alias : aliases) {
                String sanitizedAlias = sanitize(alias);
                // Aliases that sanitise to empty are skipped. An alias already used by another
                // blueprint is repointed to this one, so the last registration wins.
                if (!sanitizedAlias.isEmpty()) ALIASES.put(sanitizedAlias, canonicalId);
            }
        }
        // Aliases from the language catalog all address the same definition.
        for (String alias : BlueprintLanguageCatalog.aliasesFor(canonicalId)) {
            // Catalog aliases are added after the caller's aliases, so they win any collision
            // within this same registration.
            String sanitizedAlias = sanitize(alias);
            if (!sanitizedAlias.isEmpty()) ALIASES.put(sanitizedAlias, canonicalId);
        }
        // The flag is set last, inside the lock, after every ALIASES change. The next aliasIndex
        // call therefore rebuilds from a complete map.
        aliasIndexDirty = true;
        LOGGER.debug("[BlueprintRegistry] Registered '{}' ({}, max level {})",
                canonicalId, canonicalDefinition.displayName(), canonicalDefinition.maxLevel());
    }

    /**
     * Passing an empty array keeps the varargs loop a no-op. The canonical id and catalog aliases
     * are still registered.
     */
    public static void register(BlueprintDefinition definition) {
        register(definition, new String[0]);
    }

    private static String sanitize(String id) {
        return BlueprintLanguageCatalog.sanitize(id);
    }

    /** Normalise historic and translated aliases to a stable blueprint id, or return null. */
    public static String normalizeId(String id) {
        // The catalog decides the lookup key or rejects the input. Null means the id cannot be
        // used at all.
        String key = BlueprintLanguageCatalog.normalizeId(id);
        if (key == null) return null;
        // A key that is not an alias passes through unchanged, so a well-formed but unknown id
        // comes back non-null. Callers such as get then find no entry. For example, a key equal to
        // city_hall resolves to townhall.
        return ALIASES.getOrDefault(key, key);
    }

    public static BlueprintDefinition get(String id) {
        String normalized = normalizeId(id);
        // Returns null both for ids the catalog rejects and for well-formed ids with no registered
        // definition.
        return normalized == null ? null : ENTRIES.get(normalized);
    }

    /**
     * Detect a known building by the words used in the player's command. Longer aliases win so
     * e.g. "town hall" is not shadowed by shorter text.
     */
    public static String findMentionedInText(String text) {
        // Text that sanitises to empty returns null before the alias index is built.
        String needle = sanitize(text);
        if (needle.isEmpty()) return null;
        // The surrounding underscores make an alias match only whole underscore-delimited
        // segments. For a needle build_mines, the bounded string _build_mines_ does not contain
        // _mine_, so mine is not detected.
        String boundedNeedle = "_" + needle + "_";
        // The sorted alias snapshot is rebuilt only when registrations change it, and being
        // immutable it can be read safely while another registration is in progress.
        return aliasIndex().stream()
                .filter(entry -> boundedNeedle.contains("_" + entry.alias() + "_"))
                .map(AliasEntry::blueprintId)
                .filter(ENTRIES::containsKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * Double-checked rebuild. The unsynchronised fast path reads the volatile flag, and the second
     * check inside the lock stops two threads from both rebuilding.
     */
    private static List<AliasEntry> aliasIndex() {
        if (!aliasIndexDirty) return aliasesLongestFirst;
        synchronized (BlueprintRegistry.class) {
            if (!aliasIndexDirty) return aliasesLongestFirst;
            // The sort is stable on this ordered stream, so aliases of equal length keep ALIASES
            // insertion order. That order decides which one findFirst returns.
            aliasesLongestFirst = ALIASES.entrySet().stream()
                    .map(entry -> new AliasEntry(entry.getKey(), entry.getValue()))
                    .sorted((left, right) -> Integer.compare(right.alias().length(), left.alias().length()))
                    .toList();
            // The flag is cleared only after the new list is published. Because both fields are
            // volatile, a reader who sees false also sees the new list.
            aliasIndexDirty = false;
            return aliasesLongestFirst;
        }
    }

    public static boolean contains(String id) {
        // Holds only when the normalised id has a definition. An id that merely passes
        // normalisation is not enough.
        return get(id) != null;
    }

    public static List<BlueprintDefinition> all() {
        // Returns a fresh copy in registration order, so later registrations do not change a list
        // already handed out.
        return Collections.unmodifiableList(new ArrayList<>(ENTRIES.values()));
    }

    /** Blueprints offered by the Architect's Hammer selector, preserving intended UI order. */
    public static List<BlueprintDefinition> hammerBlueprints() {
        // Ids missing from ENTRIES are logged and left out, so the result can be shorter than the
        // fixed id list.
        return definitionsFor(HAMMER_BLUEPRINT_IDS);
    }

    /** Buildings a builder can be assigned to. */
    public static List<BlueprintDefinition> builderBlueprints() {
        // Same filtering as hammerBlueprints, but the id list comes from the language catalog.
        return definitionsFor(BUILDER_BLUEPRINT_IDS);
    }

    /** Compact machine-readable list of builder blueprint ids. */
    public static String builderBlueprintIdProtocol() {
        // Pure delegation. The format is defined entirely by the catalog.
        return BlueprintLanguageCatalog.builderBlueprintIdProtocol();
    }

    /** Localized builder command names for the given language. */
    public static String localizedBuilderCommandNameProtocol(String languageCode) {
        // Pure delegation. The language code is passed to the catalog unchanged.
        return BlueprintLanguageCatalog.localizedBuilderCommandNameProtocol(languageCode);
    }

    public static String displayNameTranslationKey(String id) {
        String normalized = normalizeId(id);
        // Unknown or unregistered ids get null rather than a key that would not resolve.
        if (normalized == null || !ENTRIES.containsKey(normalized)) return null;
        // Fall back to a generated key when the catalog has none for this blueprint.
        String sharedKey = BlueprintLanguageCatalog.displayNameTranslationKey(normalized);
        // The generated key appends the canonical id to a fixed prefix. For bank, it is
        // screen.intelligentvillagers.blueprint.name_bank.
        return sharedKey != null
                ? sharedKey
                : "screen.intelligentvillagers.blueprint.name_" + normalized;
    }

    public static String localizedDisplayName(String id, String languageCode) {
        String normalized = normalizeId(id);
        // The catalog check receives the normalised id, which may be null. Catalog names take
        // precedence over the registered display name.
        if (BlueprintLanguageCatalog.hasShippedLanguageNames(normalized)) {
            return BlueprintLanguageCatalog.localizedDisplayName(normalized, languageCode);
        }
        BlueprintDefinition definition = normalized == null ? null : ENTRIES.get(normalized);
        // Falls back in turn to the registered display name, then the caller's raw id, then an
        // empty string when the id itself was null.
        return definition == null ? (id == null ? "" : id) : definition.displayName();
    }

    public static String localizedCommandObjectName(String id, String languageCode) {
        String normalized = normalizeId(id);
        // Blueprints without catalog names reuse localizedDisplayName, so their command object
        // name equals their display name.
        return BlueprintLanguageCatalog.hasShippedLanguageNames(normalized)
                ? BlueprintLanguageCatalog.localizedCommandObjectName(normalized, languageCode)
                : localizedDisplayName(id, languageCode);
    }

    /** True only for definitions with shipped language names in the catalog. */
    public static boolean hasShippedLanguageNames(String id) {
        String normalized = normalizeId(id);
        // The normalised id, possibly null, goes straight to the catalog. The result does not
        // depend on whether the blueprint is registered.
        return BlueprintLanguageCatalog.hasShippedLanguageNames(normalized);
    }

    /** True if the id resolves to a registered blueprint offered by the Architect's Hammer. */
    public static boolean isHammerSelectable(String id) {
        String normalized = normalizeId(id);
        // Requires both membership in the hammer list and a registered definition. A listed id
        // without a definition returns false.
        return normalized != null && HAMMER_BLUEPRINT_IDS.contains(normalized) && ENTRIES.containsKey(normalized);
    }

    public static boolean isBuilderSelectable(String id) {
        String normalized = normalizeId(id);
        // The catalog decides eligibility. A registered definition is required as well.
        return BlueprintLanguageCatalog.isBuilderSelectable(normalized) && ENTRIES.containsKey(normalized);
    }

    /**
     * A missing definition is logged as an error and skipped instead of thrown, so a listed id
     * without a definition shortens the result rather than breaking the selector.
     */
    private static List<BlueprintDefinition> definitionsFor(List<String> orderedIds) {
        List<BlueprintDefinition> definitions = new ArrayList<>(orderedIds.size());
        for (String id : orderedIds) {
            BlueprintDefinition definition = ENTRIES.get(id);
            if (definition != null) {
                definitions.add(definition);
            } else {
                // This error marks a scoped list naming an id that no registration provided.
                LOGGER.error("[BlueprintRegistry] Scoped blueprint '{}' has no registered definition", id);
            }
        }
        return Collections.unmodifiableList(definitions);
    }

    public static boolean hasMarkerOffset(String id) {
        String normalized = normalizeId(id);
        // Checks only the geometry map, so the answer does not depend on ENTRIES.
        return normalized != null && MARKER_OFFSETS.containsKey(normalized);
    }

    public static int[] getMarkerOffset(String id, int level) {
        BlueprintDefinition definition = get(id);
        String normalized = normalizeId(id);
        // The definition is looked up only to clamp the level. Geometry is keyed by the normalised
        // id.
        IntFunction<int[]> factory = normalized == null ? null : MARKER_OFFSETS.get(normalized);
        // A missing function yields a zero offset rather than null, so the marker and the anchor
        // coincide.
        if (factory == null) return new int[]{0, 0, 0};
        // Registered ids are clamped to their own range. An id with geometry but no definition is
        // only raised to at least 1.
        int safeLevel = definition != null ? definition.clampLevel(level) : Math.max(DEFAULT_LEVEL, level);
        int[] value = factory.apply(safeLevel);
        // Only the first three values are copied into a fresh array, so callers can modify it
        // without affecting the factory's data. A short or null array becomes a zero offset.
        return value != null && value.length >= 3 ? new int[]{value[0], value[1], value[2]} : new int[]{0, 0, 0};
    }

    public static int[] getStructureDimensions(String id, int level) {
        BlueprintDefinition definition = get(id);
        String normalized = normalizeId(id);
        IntFunction<int[]> factory = normalized == null ? null : STRUCTURE_DIMENSIONS.get(normalized);
        // Unlike getMarkerOffset, absence here returns null, and callers must handle it.
        if (factory == null) return null;
        int safeLevel = definition != null ? definition.clampLevel(level) : Math.max(DEFAULT_LEVEL, level);
        int[] value = factory.apply(safeLevel);
        // A null or short array also yields null. Otherwise a fresh three-element copy is
        // returned.
        return value != null && value.length >= 3 ? new int[]{value[0], value[1], value[2]} : null;
    }

    public static BlockPos markerFromAnchor(String id, BlockPos anchor, int level) {
        // A null anchor returns null before any offset lookup.
        if (anchor == null) return null;
        int[] offset = getMarkerOffset(id, level);
        // Adds the offset to the anchor. With an offset of {2, 0, -3}, anchor (10, 64, 10) gives
        // marker (12, 64, 7).
        return anchor.offset(offset[0], offset[1], offset[2]);
    }

    public static BlockPos anchorFromMarker(String id, BlockPos marker, int level) {
        if (marker == null) return null;
        int[] offset = getMarkerOffset(id, level);
        // Subtracts the same offset, so it inverts markerFromAnchor only when called with the same
        // id and level. Marker (12, 64, 7) with {2, 0, -3} returns (10, 64, 10).
        return marker.offset(-offset[0], -offset[1], -offset[2]);
    }

    /** Creates the blueprint at level one. */
    public static BuildBlueprint create(String id, BlockPos anchor) {
        // Level 1 is always within range, so this matches the definition's level-one factory.
        return create(id, anchor, DEFAULT_LEVEL);
    }

    /**
     * Build a blueprint at the requested structure level. Unknown ids and null anchors return
     * null; factory failures are logged and rethrown.
     */
    public static BuildBlueprint create(String id, BlockPos anchor, int structureLevel) {
        BlueprintDefinition definition = get(id);
        // Unknown ids are logged and return null instead of throwing.
        if (definition == null) {
            LOGGER.warn("[BlueprintRegistry] Unknown blueprint id requested: {}", id);
            return null;
        }
        try {
            // A null anchor returns null from the definition without logging. Levels are clamped
            // before the factory runs.
            return definition.create(anchor, structureLevel);
        } catch (RuntimeException e) {
            LOGGER.error("[BlueprintRegistry] Factory failed for '{}' at {} level {}",
                    definition.id(), anchor, structureLevel, e);
            // The exception is logged with its context and then rethrown unchanged, so callers
            // still see the failure.
            throw e;
        }
    }
}
