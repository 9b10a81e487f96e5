/*
 * Declares the mod's creative inventory tabs and fills each one with the items a player can take
 * from it. One DeferredRegister, TABS, holds every tab, and each public holder field is made by
 * calling TABS.register with an id and a supplier that builds the tab. Nothing is built when the
 * class loads. The suppliers run only after TABS is attached to the mod event bus and the creative
 * tab registry event fires. Each tab's icon and item list are evaluated later still, so every
 * ModItems holder used here must be registered before any tab is built.
 */
package com.fenravan.iv.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static fields, and the private constructor blocks instances. The field initializers
 * run in textual order when the class initializes, so the register calls reach TABS in the order
 * written, from CITIZENS down to MAIN.
 */
public final class ModCreativeTabs {
    /**
     * Nothing here has per-instance state, so an instance would serve no purpose.
     */
    private ModCreativeTabs() {}

    /**
     * One register for every tab below, bound to the vanilla creative tab registry key under the
     * namespace intelligentvillagers. Each tab's full id is that namespace plus the string given
     * to register, for example intelligentvillagers:citizens. Until the register is attached to
     * the mod event bus every holder stays unbound, and calling get() on one fails. Names passed
     * to register must be unique within this register, because a second registration under the
     * same name is rejected.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "intelligentvillagers");

    /**
     * Tab id citizens, holding spawn eggs. register receives a supplier rather than a finished
     * tab, so CreativeModeTab.builder() runs only during registration, and the returned holder
     * resolves to the built tab afterwards. The icon is also a supplier, called the first time the
     * icon is needed and then cached by the tab. That call comes after item registration, so
     * CITIZEN_EGG.get() can resolve. The title is a translation key, so the shown name comes from
     * the language files, and a key with no entry shows as the raw key.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CITIZENS =
            TABS.register("citizens", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.CITIZEN_EGG.get()))
                    .title(Component.translatable("tab.intelligentvillagers.citizens"))
                    .displayItems((params, output) -> {
                      // displayItems runs each time the game rebuilds this tab's contents, not
                      // once at registration. The lambda ignores params, so it submits the same
                      // list whatever the operator permissions or enabled features. Each
                      // accept(ItemLike) wraps the item in a one-item stack shown both in this tab
                      // and in the search tab. Slots follow call order, so CITIZEN_EGG is the
                      // first slot and RENTAL_CITIZEN_EGG the second.
                      output.accept(ModItems.CITIZEN_EGG.get());
                      output.accept(ModItems.RENTAL_CITIZEN_EGG.get());
                      output.accept(ModItems.LUMBERJACK_EGG.get());
                      output.accept(ModItems.MINER_EGG.get());
                      output.accept(ModItems.FARMER_EGG.get());
                      output.accept(ModItems.RANCHER_EGG.get());
                      output.accept(ModItems.TRANSPORTER_EGG.get());
                      output.accept(ModItems.BUILDER_EGG.get());
                      output.accept(ModItems.AUTOSORTER_EGG.get());
                      output.accept(ModItems.WATER_PURIFIER_EGG.get());
                      output.accept(ModItems.POSTMAN_EGG.get());
                      output.accept(ModItems.COUNTRY_SELLER_EGG.get());
                      output.accept(ModItems.ARTIST_EGG.get());

                      // The blank lines between egg groups exist only in source. The tab is one
                      // flat run of slots, so SOLDIER_MELEE_EGG follows ARTIST_EGG with no visible
                      // gap.
                      output.accept(ModItems.SOLDIER_MELEE_EGG.get());
                      output.accept(ModItems.SOLDIER_ARCHER_EGG.get());
                      output.accept(ModItems.SOLDIER_CROSSBOW_EGG.get());
                      output.accept(ModItems.PIRATE_EGG.get());
                      output.accept(ModItems.COMBAT_HERO_EGG.get());
                      output.accept(ModItems.SUPPORT_HERO_EGG.get());
                      output.accept(ModItems.QUEST_HERO_EGG.get());
                      output.accept(ModItems.JUDGE_EGG.get());
                      output.accept(ModItems.LAWYER_EGG.get());
                      output.accept(ModItems.PROSECUTOR_EGG.get());
                      output.accept(ModItems.JURY_EGG.get());
                      output.accept(ModItems.POLICE_OFFICER_EGG.get());
                      output.accept(ModItems.FIREFIGHTER_EGG.get());

                      // Every entry here goes through a ModItems holder's get(). If one of those
                      // holders were never bound, get() would throw at that line during the tab
                      // build, and no later entry would be reached.
                      output.accept(ModItems.NURSE_EGG.get());
                      output.accept(ModItems.DOCTOR_EGG.get());
                      output.accept(ModItems.PHARMACIST_EGG.get());
                      output.accept(ModItems.PARAMEDIC_EGG.get());
                      output.accept(ModItems.HELL_WARDEN_EGG.get());
                      output.accept(ModItems.BANKER_EGG.get());
                      output.accept(ModItems.SCHOLAR_EGG.get());
                      output.accept(ModItems.WANDERING_PROFESSOR_EGG.get());
                      output.accept(ModItems.SPY_EGG.get());
                      output.accept(ModItems.REFUGEE_EGG.get());

                      // Sonderverteidigung
                      output.accept(ModItems.CATAPULT_EGG.get());
                      // The three eggs under the section heading are the last slots of the tab. A
                      // new egg appended at the end of this lambda would therefore appear after
                      // STONE_GOLEM_EGG.
                      output.accept(ModItems.BATTERING_RAM_EGG.get());
                      output.accept(ModItems.STONE_GOLEM_EGG.get());
                    })
                    .build());

    /**
     * Tab id buildings, holding placer items. TOWN_HALL_PLACER is both the icon and the first
     * slot. The icon supplier and the item list are independent: naming an item as the icon does
     * not add it to the tab. An icon item must still be accepted here if players should be able to
     * take it.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BUILDINGS =
            TABS.register("buildings", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.TOWN_HALL_PLACER.get()))
                    .title(Component.translatable("tab.intelligentvillagers.buildings"))
                    .displayItems((params, output) -> {
                      // --- Core buildings ---
                      output.accept(ModItems.TOWN_HALL_PLACER.get());
                      // Vanilla's display builder throws an IllegalStateException when the same
                      // item stack is accepted twice into one tab. Any placer added to this lambda
                      // must therefore be one not already listed here. Appearing in several
                      // different tabs is allowed, which is how MILITARY_AIRPORT_PLACER shows up
                      // both here and in the military tab.
                      output.accept(ModItems.HOUSE_PLACER.get());
                      output.accept(ModItems.BARRACKS_PLACER.get());
                      output.accept(ModItems.WAREHOUSE_PLACER.get());
                      output.accept(ModItems.BUILDERS_HUT_PLACER.get());
                      output.accept(ModItems.FARM_PLACER.get());
                      output.accept(ModItems.LUMBERJACK_HUT_PLACER.get());
                      output.accept(ModItems.MINE_PLACER.get());
                      output.accept(ModItems.RANCHER_FARM_PLACER.get());
                      output.accept(ModItems.WINDMILL_PLACER.get());
                      output.accept(ModItems.SAWMILL_PLACER.get());
                      output.accept(ModItems.TAILOR_SHOP_PLACER.get());
                      output.accept(ModItems.GRINDING_STONE_PLACER.get());
                      output.accept(ModItems.MIXER_PLACER.get());
                      output.accept(ModItems.FRIDGE_ROOM_PLACER.get());
                      output.accept(ModItems.SOLAR_PANEL_PLACER.get());
                      output.accept(ModItems.SOLAR_ARRAY_PLACER.get());

                      // --- Infrastructure + economy ---
                      output.accept(ModItems.WATER_PURIFICATION_PLACER.get());
                      // The headings in this lambda split the source into groups but leave no mark
                      // in the tab. TAX_OFFICE_PLACER directly follows WATER_PURIFICATION_PLACER
                      // in the slot order.
                      output.accept(ModItems.TAX_OFFICE_PLACER.get());
                      output.accept(ModItems.STOCK_EXCHANGE_PLACER.get());
                      output.accept(ModItems.MARKETPLACE_PLACER.get());
                      output.accept(ModItems.BANK_PLACER.get());
                      output.accept(ModItems.HERO_HALL_PLACER.get());
                      output.accept(ModItems.HERO_MANSION_PLACER.get());
                      output.accept(ModItems.RESEARCH_CENTER_PLACER.get());
                      // Service buildings / structures
                      output.accept(ModItems.POLICE_STATION_PLACER.get());
                      // The service group runs from POLICE_STATION_PLACER to
                      // DEFENSE_MINISTRY_PLACER. MILITARY_AIRPORT_PLACER in this group is also
                      // accepted by the military tab, so removing it from one tab still leaves it
                      // in the other.
                      output.accept(ModItems.HOSPITAL_PLACER.get());
                      output.accept(ModItems.PHARMACY_PLACER.get());
                      output.accept(ModItems.COURT_PLACER.get());
                      output.accept(ModItems.ALLIANCE_COURT_PLACER.get());
                      output.accept(ModItems.ALLIANCE_PRISON_PLACER.get());
                      output.accept(ModItems.CITY_PRISON_PLACER.get());
                      output.accept(ModItems.FIRE_DEPARTMENT_PLACER.get());
                      output.accept(ModItems.RESTAURANT_PLACER.get());
                      output.accept(ModItems.CINEMA_PLACER.get());
                      output.accept(ModItems.COLOSSEUM_PLACER.get());
                      output.accept(ModItems.AIRPORT_PLACER.get());
                      output.accept(ModItems.MILITARY_AIRPORT_PLACER.get());
                      output.accept(ModItems.SPY_CENTER_PLACER.get());
                      output.accept(ModItems.GOVERNMENT_BUILDING_PLACER.get());
                      output.accept(ModItems.DEFENSE_MINISTRY_PLACER.get());

                      // --- Weapons ---
                      output.accept(net.minecraft.world.item.Items.CROSSBOW);
                      // BRIDGE_BOLT and HANGING_BRIDGE_KIT follow the crossbow. The rope, anchor,
                      // deck and rail entries below continue the same unbroken run of slots.
                      output.accept(ModItems.BRIDGE_BOLT.get());
                      output.accept(ModItems.HANGING_BRIDGE_KIT.get());

                      output.accept(ModItems.BRIDGE_ROPE.get());
                      output.accept(ModItems.SUSPENSION_BRIDGE_ANCHOR.get());

                      // Suspension bridge parts
                      output.accept(ModItems.SUSPENSION_BRIDGE_DECK.get());
                      output.accept(ModItems.SUSPENSION_BRIDGE_RAIL.get());

                      // FACHWERK_HOUSE_BLUEPRINT, ARCHITECTURE_TOOL and BLUEPRINT are the last
                      // three slots of the buildings tab, in that order. BLUEPRINT and
                      // FACHWERK_HOUSE_BLUEPRINT are separate constants, so listing both does not
                      // trip the duplicate check.
                      output.accept(ModItems.FACHWERK_HOUSE_BLUEPRINT.get());
                      output.accept(ModItems.ARCHITECTURE_TOOL.get());
                      output.accept(ModItems.BLUEPRINT.get());

                    })
                    .build());

    /**
     * Tab id vehicles, with LAND_VEHICLE_ITEM as both icon and first slot. Besides whole vehicles
     * it lists parts, fuels, miner and unload items, and PROJECTOR. Four of its entries are shared
     * with other tabs: PROJECTOR is also accepted by the finance and entertainment tab, and
     * INTERCEPTOR_INTERCEPTOR_ITEM and BROODCARRIER_BOMBER_ITEM by the military tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> VEHICLES =
            TABS.register("vehicles", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.LAND_VEHICLE_ITEM.get()))
                    .title(Component.translatable("tab.intelligentvillagers.vehicles"))
                    .displayItems((params, output) -> {
                      // Land Vehicles
                      output.accept(ModItems.LAND_VEHICLE_ITEM.get());
                      // The first four slots are LAND_VEHICLE_ITEM, POLICE_CAR_ITEM,
                      // FIRE_TRUCK_ITEM and TRANSPORT_TRUCK_ITEM. Slot order comes only from call
                      // order.
                      output.accept(ModItems.POLICE_CAR_ITEM.get());
                      output.accept(ModItems.FIRE_TRUCK_ITEM.get());
                      output.accept(ModItems.TRANSPORT_TRUCK_ITEM.get());

                      // Heavy Vehicles
                      output.accept(ModItems.AMBULANCE_ITEM.get());
                      // Entries are grouped only by position. Inserting a new vehicle anywhere in
                      // this lambda shifts every later slot by one. For example, an item added
                      // before DRILL_VEHICLE_ITEM moves it from the sixth slot to the seventh.
                      output.accept(ModItems.DRILL_VEHICLE_ITEM.get());
                      output.accept(ModItems.BULLDOZER_ITEM.get());
                      output.accept(ModItems.PULLED_LEVELING_ROLLER_ITEM.get());
                      output.accept(ModItems.TANK_ITEM.get());
                      output.accept(ModItems.ENDER_PEARL_CANNON_ITEM.get());

                      // Water Vehicles
                      output.accept(ModItems.WATER_VEHICLE_ITEM.get());
                      output.accept(ModItems.SUBMARINE_VEHICLE_ITEM.get());

                      // Air Vehicles
                      output.accept(ModItems.AIR_VEHICLE_ITEM.get());
                      // INTERCEPTOR_INTERCEPTOR_ITEM and BROODCARRIER_BOMBER_ITEM, two lines
                      // below, are accepted again in the military tab. Removing either constant
                      // from ModItems would break both lambdas at compile time.
                      output.accept(ModItems.TRADE_HELICOPTER_ITEM.get());
                      output.accept(ModItems.TAXI_AIRBUS_ITEM.get());
                      output.accept(ModItems.INTERCEPTOR_INTERCEPTOR_ITEM.get());
                      output.accept(ModItems.BROODCARRIER_BOMBER_ITEM.get());

                      // Rail Vehicles
                      output.accept(ModItems.MINING_TRAIN_ITEM.get());
                      output.accept(ModItems.TRAIN_WAGON_ITEM.get());

                      // Carts
                      output.accept(ModItems.CHEST_MINECART.get());
                      // The four HORSE_CART_* items and the two transport carts are separate
                      // constants, each with its own slot after CHEST_MINECART.
                      output.accept(ModItems.HORSE_CART_PLOW.get());
                      output.accept(ModItems.HORSE_CART_HARVEST.get());
                      output.accept(ModItems.HORSE_CART_SEEDER.get());
                      output.accept(ModItems.HORSE_CART_WATER.get());
                      output.accept(ModItems.LARGE_TRANSPORT_CART.get());
                      output.accept(ModItems.SMALL_TRANSPORT_CART.get());

                      // Vehicle Components
                      output.accept(ModItems.DRIVER_SEAT.get());
                      // The component items from DRIVER_SEAT to PLANE_EXTENSION fill eight
                      // consecutive slots. The extension items are three separate constants:
                      // submarine, ship and plane.
                      output.accept(ModItems.STEERING_WHEEL.get());
                      output.accept(ModItems.CAR_ENGINE.get());
                      output.accept(ModItems.SHIP_ENGINE.get());
                      output.accept(ModItems.PLANE_ENGINE.get());
                      output.accept(ModItems.SUBMARINE_EXTENSION.get());
                      output.accept(ModItems.SHIP_EXTENSION.get());
                      output.accept(ModItems.PLANE_EXTENSION.get());

                      // Air Infrastructure
                      output.accept(ModItems.LANDING_RUNWAY.get());

                      // Balloon
                      output.accept(ModItems.BALLOON.get());

                      // Hebebühne
                      output.accept(ModItems.HEBEBUEHNE.get());

                      // Fuels
                      output.accept(ModItems.CRUDE_OIL_BUCKET.get());
                      // GASOLINE and GASOLINE_CAN are two different items listed directly after
                      // CRUDE_OIL_BUCKET. The oil pumpjack, refinery and pipeline are not in this
                      // tab but in the technology tab.
                      output.accept(ModItems.GASOLINE.get());
                      output.accept(ModItems.GASOLINE_CAN.get());

                      // Miner Components
                      output.accept(ModItems.MINER_UNLOAD.get());
                      // The three MINER_* items and the three unload station items sit together
                      // before PROJECTOR, which is the last slot of this tab.
                      output.accept(ModItems.MINER_STOP.get());
                      output.accept(ModItems.MINER_CONTAINER.get());

                      // Unload Stations
                      output.accept(ModItems.PRIMITIVE_UNLOAD_CRANE.get());
                      output.accept(ModItems.ROBOTIC_UNLOAD_STATION.get());
                      output.accept(ModItems.SMALL_UNLOAD_STATION.get());

                      // Projector
                      output.accept(ModItems.PROJECTOR.get());
                    })
                    .build());

    // ═══ MILITÄR TAB ═══════════════════════════════════════
    // Dedizierter Tab für alles Militärische: Waffen, Munition, Militärfahrzeuge,
    // Militärgebäude, Bunker/Landschaftsverteidigung, Tresoranlagen/Spionage.
    // Zivile/Infrastruktur-Blöcke bleiben in BUILDINGS, Allzweck-Items in MAIN.
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MILITARY =
            TABS.register("military", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.BLAZE_CROSSBOW.get()))
                    .title(Component.translatable("tab.intelligentvillagers.military"))
                    .displayItems((params, output) -> {

                      // ══ WEAPONS & GUNS ══
                      output.accept(ModItems.BLAZE_CROSSBOW.get());
                      // This is the military tab, id military. BLAZE_CROSSBOW is its icon and
                      // first slot, and PISTOL onward follow in written order. Several entries are
                      // shared with other tabs: INTERCEPTOR_INTERCEPTOR_ITEM and
                      // BROODCARRIER_BOMBER_ITEM with vehicles, MILITARY_AIRPORT_PLACER with
                      // buildings, and MILITARY_COMMAND_TERMINAL with finance and entertainment.
                      // Sharing across tabs is allowed, but repeating an item within this one
                      // lambda is not.
                      output.accept(ModItems.PISTOL.get());
                      output.accept(ModItems.SHOTGUN.get());
                      output.accept(ModItems.RIFLE.get());
                      output.accept(ModItems.STAR_THROWER.get());
                      output.accept(ModItems.THROWING_STAR.get());
                      output.accept(ModItems.WASP_STING.get());
                      output.accept(ModItems.MORTAR_SHELL.get());
                      // MORTAR_SHELL and MORTAR_REMOTE here are separate from the MORTAR item
                      // further down.
                      output.accept(ModItems.MORTAR_REMOTE.get());
                      output.accept(ModItems.GHAST_FIREBALL_ITEM.get());
                      output.accept(ModItems.STAR_DOME_STARS_ITEM.get());
                      output.accept(ModItems.SCULK_MISSILE_ITEM.get());
                      output.accept(ModItems.SCOPE.get());
                      output.accept(ModItems.C4_EXPLOSIVE.get());
                      output.accept(ModItems.DETONATOR.get());
                      output.accept(ModItems.BLAZE_COIL.get());

                      // ══ AMMUNITION ══
                      output.accept(ModItems.PISTOL_MAGAZINE.get());
                      // The ammunition section also holds GHAST_LAUNCHER_ITEM, STAR_DOME_ITEM and
                      // SCULK_ITEM. These are different constants from GHAST_FIREBALL_ITEM,
                      // STAR_DOME_STARS_ITEM and SCULK_MISSILE_ITEM in the weapons section, so
                      // each pair can sit in this tab without triggering the per-tab duplicate
                      // check.
                      output.accept(ModItems.RIFLE_MAGAZINE.get());
                      output.accept(ModItems.SHOTGUN_SHELLS.get());
                      output.accept(ModItems.BALLISTA_BOLT.get());
                      output.accept(ModItems.STORM_CHARGE.get());
                      output.accept(ModItems.ENDER_PEARL_CHARGE.get());
                      output.accept(ModItems.PHANTOM_TALON.get());
                      output.accept(ModItems.BROOD_POD.get());
                      output.accept(ModItems.GALE_DART.get());
                      output.accept(ModItems.GUST_DART.get());
                      output.accept(ModItems.EMBER_BLOOM_BOMB_ITEM.get());
                      output.accept(ModItems.CLUSTER_BOMB_ITEM.get());
                      output.accept(ModItems.GHAST_LAUNCHER_ITEM.get());
                      output.accept(ModItems.STAR_DOME_ITEM.get());
                      output.accept(ModItems.SCULK_ITEM.get());
                      // Military aircraft and command equipment
                      output.accept(ModItems.INTERCEPTOR_INTERCEPTOR_ITEM.get());
                      output.accept(ModItems.BROODCARRIER_BOMBER_ITEM.get());
                      output.accept(ModItems.B2_SPIRIT_ITEM.get());
                      output.accept(ModItems.WASP_HUNTER_HELICOPTER_ITEM.get());
                      output.accept(ModItems.MILITARY_COMMAND_TERMINAL.get());
                      output.accept(ModItems.WEAPONS_ARMORY.get());
                      // This is the same placer the buildings tab offers, so a player can take it
                      // from either tab.
                      output.accept(ModItems.MILITARY_AIRPORT_PLACER.get());

                      // The five emplacement entries from CROSSBOW_EMPLACEMENT to BREEZE_BATTERY
                      // have no heading of their own. They sit between the aircraft block and the
                      // land defense heading.
                      output.accept(ModItems.CROSSBOW_EMPLACEMENT.get());
                      output.accept(ModItems.BALLISTA.get());
                      output.accept(ModItems.BLAZE_CANNON.get());
                      output.accept(ModItems.MORTAR.get());
                      output.accept(ModItems.BREEZE_BATTERY.get());

                      // ══ LAND DEFENSE & FORTIFICATION ══
                      output.accept(ModItems.TENT_ITEM.get());
                      // Counting TENT_ITEM, this section is twelve slots: nine bunker parts after
                      // the tent, then the three bunker placers. Each one is its own constant.
                      output.accept(ModItems.BUNKER_WALL.get());
                      output.accept(ModItems.BUNKER_CORNER.get());
                      output.accept(ModItems.BUNKER_MG_EMBRASURE.get());
                      output.accept(ModItems.BUNKER_AT_EMBRASURE.get());
                      output.accept(ModItems.BUNKER_DOOR_ITEM.get());
                      output.accept(ModItems.BUNKER_SANDBAG.get());
                      output.accept(ModItems.BUNKER_ROOF.get());
                      output.accept(ModItems.BUNKER_ENTRANCE.get());
                      output.accept(ModItems.MG_BUNKER_PLACER.get());
                      output.accept(ModItems.AT_BUNKER_PLACER.get());
                      output.accept(ModItems.COMMAND_BUNKER_PLACER.get());

                      // ══ TREASURIES & SAFE ROOMS & SPYING ══
                      output.accept(ModItems.VAULT_DOOR.get());
                      // VAULT_DOOR and HEX_VAULT_DOOR are distinct items. SPY_MAP, a few lines
                      // down, is the last slot of the military tab.
                      output.accept(ModItems.HEX_VAULT_DOOR.get());
                      output.accept(ModItems.DRAWBRIDGE.get());
                      output.accept(ModItems.SAFE_ROOM_PANEL.get());
                      output.accept(ModItems.ALARM_PANEL.get());
                      output.accept(ModItems.LOCKBOX.get());
                      output.accept(ModItems.SPY_MAP.get());
                    })
                    .build());

    /**
     * Tab id medical, with HOSPITAL_BED as icon and first slot. None of its entries is accepted by
     * any other tab in this class, so edits here change only this tab. The pharmacy building
     * itself is listed elsewhere, as PHARMACY in the technology tab and PHARMACY_PLACER in
     * buildings.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MEDICAL =
            TABS.register("medical", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.HOSPITAL_BED.get()))
                    .title(Component.translatable("tab.intelligentvillagers.medical"))
                    .displayItems((params, output) -> {
                      // Medical Furniture
                      output.accept(ModItems.HOSPITAL_BED.get());
                      // MEDICINE_SHELF and MEDICAL_CABINET appear again further down as
                      // MEDICINE_SHELF_STORAGE and MEDICAL_CABINET_STORAGE. Those are separate
                      // constants, so listing both kinds does not count as a repeat.
                      output.accept(ModItems.MEDICAL_CABINET.get());
                      output.accept(ModItems.IV_STAND.get());
                      output.accept(ModItems.EXAMINATION_TABLE.get());
                      output.accept(ModItems.MEDICINE_SHELF.get());
                      output.accept(ModItems.STRETCHER.get());
                      output.accept(ModItems.XRAY_VIEWER.get());
                      output.accept(ModItems.DEFIBRILLATOR.get());
                      output.accept(ModItems.MEDICINE_SHELF_STORAGE.get());
                      output.accept(ModItems.MEDICAL_CABINET_STORAGE.get());
                      // Operating / surgical furniture
                      output.accept(ModItems.OPERATING_TABLE.get());
                      // Whatever the source headings say, the entries from OPERATING_TABLE to
                      // PATIENT_MONITOR form one unbroken run of seven slots in the tab.
                      output.accept(ModItems.SURGICAL_LIGHT.get());
                      output.accept(ModItems.ANESTHESIA_MACHINE.get());
                      output.accept(ModItems.SURGICAL_TOOL_TRAY.get());
                      // Diagnostic equipment
                      output.accept(ModItems.HEART_MONITOR.get());
                      output.accept(ModItems.SCRUB_SINK.get());
                      // Advanced diagnostic
                      output.accept(ModItems.PATIENT_MONITOR.get());

                      // Consumables
                      output.accept(ModItems.BANDAGE.get());
                      // The consumables fill twelve slots from BANDAGE to EXPERIMENTAL_CURE. Their
                      // call order is the order players see.
                      output.accept(ModItems.ANTISEPTIC.get());
                      output.accept(ModItems.PAIN_KILLER.get());
                      output.accept(ModItems.ANTIBIOTIC.get());
                      output.accept(ModItems.FEVER_MEDICINE.get());
                      output.accept(ModItems.COUGH_SYRUP.get());
                      output.accept(ModItems.VITAMIN_SUPPLEMENT.get());
                      output.accept(ModItems.ANTIVIRAL.get());
                      output.accept(ModItems.SURGICAL_KIT.get());
                      output.accept(ModItems.BLOOD_TRANSFUSION.get());
                      output.accept(ModItems.EMERGENCY_INJECTION.get());
                      output.accept(ModItems.EXPERIMENTAL_CURE.get());

                      // Tools
                      output.accept(ModItems.SPLINT.get());
                      // SPLINT through CAST_MATERIAL are eight tool slots. STRETCHER_BLANKET below
                      // is a different constant from STRETCHER in the furniture section.
                      output.accept(ModItems.SYRINGE.get());
                      output.accept(ModItems.IV_BAG.get());
                      output.accept(ModItems.STETHOSCOPE.get());
                      output.accept(ModItems.BLOOD_PRESSURE_MONITOR.get());
                      output.accept(ModItems.THERMOMETER.get());
                      output.accept(ModItems.SUTURE_KIT.get());
                      output.accept(ModItems.CAST_MATERIAL.get());

                      // Equipment
                      output.accept(ModItems.BAG_VALVE_MASK.get());
                      output.accept(ModItems.FIRST_AID_KIT.get());
                      output.accept(ModItems.STRETCHER_BLANKET.get());
                      output.accept(ModItems.OXYGEN_MASK.get());

                      // Pharmacy
                      output.accept(ModItems.PHARMACY_COUNTER.get());
                      // The five pharmacy entries starting with PHARMACY_COUNTER are the last
                      // slots of the medical tab.
                      output.accept(ModItems.PILL_SHELF.get());
                      output.accept(ModItems.MEDICINE_DISPLAY.get());
                      output.accept(ModItems.PRESCRIPTION_DESK.get());
                      output.accept(ModItems.PHARMACY_SCALE.get());
                    })
                    .build());

    /**
     * Tab id law_order, with POLICE_DESK as icon and first slot. Its four security items are
     * shared: SECURITY_SCANNER and SECURITY_TERMINAL are also accepted by the finance and
     * entertainment tab and by the living and decor tab, and SECURITY_BOOTH and METAL_DETECTOR by
     * the living and decor tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> LAW_ORDER =
            TABS.register("law_order", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.POLICE_DESK.get()))
                    .title(Component.translatable("tab.intelligentvillagers.law_order"))
                    .displayItems((params, output) -> {
                      // Police Station Furniture
                      output.accept(ModItems.POLICE_DESK.get());
                      output.accept(ModItems.JAIL_BARS.get());
                      output.accept(ModItems.METAL_LOCKER.get());
                      output.accept(ModItems.EVIDENCE_SHELF.get());
                      output.accept(ModItems.WANTED_BOARD.get());
                      output.accept(ModItems.HANDCUFF_RACK.get());
                      output.accept(ModItems.DISPATCH_RADIO.get());
                      // CELL_BARS and JAIL_BARS are two different constants, as are CELL_DOOR here
                      // and CELL_KEY further down.
                      output.accept(ModItems.CELL_BARS.get());
                      output.accept(ModItems.CELL_DOOR.get());
                      output.accept(ModItems.PRISON_FENCE.get());
                      output.accept(ModItems.BARBED_WIRE.get());
                      output.accept(ModItems.PRISON_CONTROL.get());

                      // The three table items and HACKBLOCK have no heading. They sit between
                      // PRISON_CONTROL and GALLOWS in the slot order.
                      output.accept(ModItems.CITY_EXPANSION_TABLE.get());
                      output.accept(ModItems.CHUNK_LEASE_TABLE.get());
                      output.accept(ModItems.CHUNK_RENTAL_TABLE.get());
                      output.accept(ModItems.HACKBLOCK.get());

                      output.accept(ModItems.GALLOWS.get());
                      output.accept(ModItems.GUILLOTINE.get());
                      output.accept(ModItems.HANDCUFFS.get());
                      output.accept(ModItems.BATON.get());
                      output.accept(ModItems.CELL_KEY.get());

                      // Vanilla keeps its duplicate check per tab. These four calls therefore do
                      // not clash with the same items being accepted in the finance and living
                      // tabs.
                      output.accept(ModItems.SECURITY_SCANNER.get());
                      output.accept(ModItems.SECURITY_TERMINAL.get());
                      output.accept(ModItems.SECURITY_BOOTH.get());
                      output.accept(ModItems.METAL_DETECTOR.get());

                      // Fire Department Furniture
                      output.accept(ModItems.FIRE_POLE.get());
                      // FIRE_EXTINGUISHER and PORTABLE_FIRE_EXTINGUISHER are distinct constants,
                      // and so are FIRE_HOSE_REEL and FIRE_HOSE, so each pair fills two slots.
                      // FIRE_ALARM_PANEL also differs from ALARM_PANEL in the military tab.
                      output.accept(ModItems.FIRE_HOSE_REEL.get());
                      output.accept(ModItems.FIRE_EXTINGUISHER.get());
                      output.accept(ModItems.ALARM_BELL.get());
                      output.accept(ModItems.GEAR_LOCKER.get());
                      output.accept(ModItems.COAT_RACK.get());
                      output.accept(ModItems.FIRE_ALARM_PANEL.get());
                      output.accept(ModItems.LADDER_RACK.get());
                      output.accept(ModItems.BUNKER_GEAR_DISPLAY.get());
                      output.accept(ModItems.PORTABLE_FIRE_EXTINGUISHER.get());
                      output.accept(ModItems.FIRE_HOSE.get());

                      // Court/Justice Furniture
                      output.accept(ModItems.GAVEL.get());
                      // The court group here holds only furniture. The COURT item is in the
                      // technology tab and COURT_PLACER is in buildings.
                      output.accept(ModItems.WITNESS_STAND.get());
                      output.accept(ModItems.JUDGE_BENCH.get());
                      output.accept(ModItems.COURTROOM_RAILING.get());

                      // Throne & Diplomacy Furniture
                      output.accept(ModItems.THRONE.get());
                      // THRONE through SEAL_PEDESTAL are the last five slots of the tab.
                      // DIPLOMATIC_TABLE here is a different constant from DIPLOMACY_TABLE in the
                      // technology tab.
                      output.accept(ModItems.BANNER_STAND.get());
                      output.accept(ModItems.DIPLOMATIC_TABLE.get());
                      output.accept(ModItems.COUNCIL_SEAT.get());
                      output.accept(ModItems.SEAL_PEDESTAL.get());
                    })
                    .build());

    // ═══ FINANCE & ENTERTAINMENT TAB ══════════════════════
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> FINANCE_ENTERTAINMENT =
            TABS.register("finance_entertainment", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.BANK_COUNTER.get()))
                    .title(Component.translatable("tab.intelligentvillagers.finance_entertainment"))
                    .displayItems((params, output) -> {
                      // Bank Furniture
                      output.accept(ModItems.BANK_COUNTER.get());
                      // Tab id finance_entertainment, with BANK_COUNTER as icon and first slot.
                      // Seven of its entries are also accepted by other tabs: PROJECTOR
                      // (vehicles), SECURITY_SCANNER and SECURITY_TERMINAL (law and order, living
                      // and decor), MILITARY_COMMAND_TERMINAL (military), and
                      // STOCK_MINER_BLOCK_ITEM, GPU_CARD and CALENDAR_BLOCK (technology).
                      output.accept(ModItems.BANK_TELLER_WINDOW.get());
                      output.accept(ModItems.BANK_DESK.get());
                      output.accept(ModItems.BANK_MONITOR.get());
                      output.accept(ModItems.BANK_WAITING_CHAIR.get());
                      output.accept(ModItems.BANK_SAFE.get());
                      // BANK_SAFE, BANK_VAULT and DEPOSIT_BOX are separate from VAULT_DOOR and
                      // LOCKBOX in the military tab and from BANK_BLOCK in the technology tab, so
                      // none of them clash with those.
                      output.accept(ModItems.BANK_VAULT.get());
                      output.accept(ModItems.DEPOSIT_BOX.get());
                      output.accept(ModItems.ATM_MACHINE.get());
                      output.accept(ModItems.NUMBER_DISPENSER.get());
                      output.accept(ModItems.QUEUE_DISPLAY.get());
                      output.accept(ModItems.CASH_DRAWER.get());
                      output.accept(ModItems.MONEY_COUNTER.get());
                      output.accept(ModItems.RECEIPT_PRINTER.get());
                      output.accept(ModItems.DOCUMENT_TRAY.get());
                      output.accept(ModItems.COIN_COUNTER.get());
                      // VELVET_ROPE here, VELVET_ROPE_POST and VELVET_ROPE_CONNECTED in the cinema
                      // group, and ROPE_BARRIER are four separate constants, each with its own
                      // slot.
                      output.accept(ModItems.VELVET_ROPE.get());
                      output.accept(ModItems.BANK_COLUMN.get());
                      output.accept(ModItems.BANK_SIGN.get());
                      output.accept(ModItems.CERTIFICATE_FRAME.get());
                      output.accept(ModItems.WRITING_STAND.get());
                      output.accept(ModItems.PEN_HOLDER.get());
                      output.accept(ModItems.MONEY_STACK.get());
                      output.accept(ModItems.GOLD_BAR_STACK.get());
                      output.accept(ModItems.ROPE_BARRIER.get());
                      output.accept(ModItems.ROBBER_MASK.get());

                      // Cinema Furniture
                      output.accept(ModItems.TICKET_COUNTER.get());
                      output.accept(ModItems.CINEMA_SEAT.get());
                      output.accept(ModItems.POPCORN_MACHINE.get());
                      output.accept(ModItems.HEXAGONAL_COLUMN.get());
                      // PROJECTOR is also accepted by the vehicles tab. Listing it in both is
                      // allowed because vanilla rejects repeats only within one tab.
                      output.accept(ModItems.PROJECTOR.get());
                      output.accept(ModItems.CONCESSION_STAND.get());
                      output.accept(ModItems.VELVET_ROPE_POST.get());
                      output.accept(ModItems.VELVET_ROPE_CONNECTED.get());
                      output.accept(ModItems.CINEMA_MARQUEE.get());
                      output.accept(ModItems.ART_DECO_SCONCE.get());
                      output.accept(ModItems.SODA_FOUNTAIN.get());
                      output.accept(ModItems.CANDY_DISPLAY.get());
                      output.accept(ModItems.CINEMA_CARPET.get());
                      output.accept(ModItems.EXIT_SIGN.get());
                      output.accept(ModItems.MOVIE_POSTER.get());
                      // CINEMA_COUNTER and CINEMA_CASH_REGISTER are distinct from TICKET_COUNTER
                      // above and from RESTAURANT_CASH_REGISTER in the restaurant tab.
                      output.accept(ModItems.CINEMA_COUNTER.get());
                      output.accept(ModItems.CINEMA_CASH_REGISTER.get());
                      output.accept(ModItems.CINEMA_FOOD_STAND.get());
                      output.accept(ModItems.CINEMA_CURTAIN.get());
                      output.accept(ModItems.CINEMA_TICKET.get());

                      // Colosseum / Kolosseum Furniture
                      // -- Roman Build Materials --
                      output.accept(ModItems.TRAVERTINE.get());
                      // TRAVERTINE and its bricks, stairs and slab are four separate items in a
                      // row. The three ROMAN_COLUMN_* orders and ROMAN_ARCH_KEYSTONE follow them.
                      output.accept(ModItems.TRAVERTINE_BRICKS.get());
                      output.accept(ModItems.TRAVERTINE_STAIRS.get());
                      output.accept(ModItems.TRAVERTINE_SLAB.get());
                      output.accept(ModItems.ROMAN_COLUMN_DORIC.get());
                      output.accept(ModItems.ROMAN_COLUMN_IONIC.get());
                      output.accept(ModItems.ROMAN_COLUMN_CORINTHIAN.get());
                      output.accept(ModItems.ROMAN_ARCH_KEYSTONE.get());
                      // -- Decorative --
                      output.accept(ModItems.ARENA_SAND.get());
                      output.accept(ModItems.MARBLE_SEAT.get());
                      output.accept(ModItems.GLADIATOR_GATE.get());

                      // Airport Furniture
                      output.accept(ModItems.RUNWAY_EDGE.get());
                      // The airport group runs from RUNWAY_EDGE to BEACON_LIGHT. LANDING_RUNWAY
                      // stays in the vehicles tab, and AIRPORT_PLACER stays in buildings.
                      output.accept(ModItems.TAXIWAY.get());
                      output.accept(ModItems.APRON.get());
                      output.accept(ModItems.HELIPAD.get());
                      output.accept(ModItems.CONTROL_TOWER.get());
                      output.accept(ModItems.WINDSOCK.get());
                      output.accept(ModItems.RUNWAY_LIGHT.get());
                      output.accept(ModItems.TERMINAL_GATE.get());
                      output.accept(ModItems.AIRPORT_FENCE.get());
                      output.accept(ModItems.RADAR.get());
                      output.accept(ModItems.APPROACH_LIGHT.get());
                      output.accept(ModItems.THRESHOLD_LIGHT.get());
                      output.accept(ModItems.RUNWAY_END_LIGHT.get());
                      output.accept(ModItems.BEACON_LIGHT.get());
                      // Airport/Cinema/Military shared equipment
                      output.accept(ModItems.TICKET_TERMINAL.get());
                      // This group reuses three items from other tabs: the scanner, the terminal
                      // and MILITARY_COMMAND_TERMINAL. Each accept call affects only this tab's
                      // list.
                      output.accept(ModItems.BARRIER_GATE.get());
                      output.accept(ModItems.AIRPORT_CONTROL_STATION.get());
                      output.accept(ModItems.SECURITY_SCANNER.get());
                      output.accept(ModItems.SECURITY_TERMINAL.get());
                      output.accept(ModItems.MILITARY_COMMAND_TERMINAL.get());
                      // Finance/Industry blocks
                      output.accept(ModItems.STOCK_MINER_BLOCK_ITEM.get());
                      output.accept(ModItems.GPU_CARD.get());
                      output.accept(ModItems.CALENDAR_BLOCK.get());
                    })
                    .build());

    // ═══ RESTAURANT TAB ══════════════════════════════════
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> RESTAURANT =
            TABS.register("restaurant", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.RESTAURANT_TABLE_SMALL.get()))
                    .title(Component.translatable("tab.intelligentvillagers.restaurant"))
                    .displayItems((params, output) -> {
                      // Tables & Settings
                      output.accept(ModItems.RESTAURANT_TABLE_SMALL.get());
                      // Tab id restaurant, with RESTAURANT_TABLE_SMALL as icon and first slot. The
                      // four table sizes come first, followed by the tablecloths. Every entry is a
                      // ModItems holder; no vanilla item is added.
                      output.accept(ModItems.RESTAURANT_TABLE_MEDIUM.get());
                      output.accept(ModItems.RESTAURANT_TABLE_LARGE.get());
                      output.accept(ModItems.RESTAURANT_TABLE_LONG.get());
                      // The three tablecloth colours each have their own constant and slot.
                      // Another colour would need a new ModItems entry and a new accept call here.
                      output.accept(ModItems.TABLECLOTH_RED.get());
                      output.accept(ModItems.TABLECLOTH_WHITE.get());
                      output.accept(ModItems.TABLECLOTH_GREEN.get());

                      // Seating
                      output.accept(ModItems.RESTAURANT_CHAIR.get());
                      output.accept(ModItems.RESTAURANT_CHAIR_FANCY.get());
                      // The bar counter pieces (plain, corner and entrance) are listed after the
                      // chairs. Position alone decides where they show in the tab.
                      output.accept(ModItems.BAR_COUNTER.get());
                      output.accept(ModItems.BAR_COUNTER_CORNER.get());
                      output.accept(ModItems.BAR_COUNTER_ENTRANCE.get());
                      output.accept(ModItems.BAR_STOOL.get());
                      output.accept(ModItems.BAR_SHELF.get());
                      output.accept(ModItems.WINE_BARREL.get());
                      output.accept(ModItems.WINE_BARREL_HORIZONTAL.get());

                      // Kitchen Equipment
                      output.accept(ModItems.KITCHEN_PASS_WINDOW.get());
                      // RESTAURANT_KITCHEN_COUNTER is a different constant from KITCHEN_COUNTER in
                      // the kitchen and food tab. The two tabs share no items.
                      output.accept(ModItems.PIZZA_OVEN.get());
                      output.accept(ModItems.PREPARATION_TABLE.get());
                      output.accept(ModItems.CUTTING_BOARD.get());
                      output.accept(ModItems.RESTAURANT_KITCHEN_COUNTER.get());
                      output.accept(ModItems.POT_RACK.get());
                      output.accept(ModItems.RESTAURANT_GATE.get());

                      // Restaurant Service
                      output.accept(ModItems.MENU_BOARD.get());
                      // RESTAURANT_CASH_REGISTER differs from CINEMA_CASH_REGISTER in the finance
                      // tab, so each tab has its own register item.
                      output.accept(ModItems.RESTAURANT_CASH_REGISTER.get());
                      output.accept(ModItems.RECEPTION_PODIUM.get());
                      output.accept(ModItems.ITALIAN_FLAG_WALL.get());
                      output.accept(ModItems.CHECKERED_FLOOR_BLACK.get());
                      output.accept(ModItems.CHECKERED_FLOOR_WHITE.get());

                      // Decorative Drinks
                      output.accept(ModItems.WINE_BOTTLE_RED.get());
                      // The red and white bottles, the red and white glasses and the empty glass
                      // are five separate items. WINE_BARREL and WINE_BARREL_HORIZONTAL above are
                      // another pair.
                      output.accept(ModItems.WINE_BOTTLE_WHITE.get());
                      output.accept(ModItems.OLIVE_OIL_BOTTLE.get());
                      output.accept(ModItems.BALSAMIC_VINEGAR_BOTTLE.get());
                      output.accept(ModItems.WINE_GLASS_RED.get());
                      output.accept(ModItems.WINE_GLASS_WHITE.get());
                      output.accept(ModItems.WINE_GLASS_EMPTY.get());
                      output.accept(ModItems.WATER_GLASS.get());

                      // Dinner & Dishes
                      output.accept(ModItems.PLATE_EMPTY.get());
                      // PLATE_EMPTY and DINING_PLATE are distinct constants, and so are
                      // WATER_GLASS and DINING_GLASS, so none of them trips the per-tab duplicate
                      // check.
                      output.accept(ModItems.PLATE_PASTA.get());
                      output.accept(ModItems.PLATE_PIZZA_SLICE.get());
                      output.accept(ModItems.DINING_PLATE.get());
                      output.accept(ModItems.DINING_GLASS.get());
                      output.accept(ModItems.PLACE_SETTING.get());
                      output.accept(ModItems.DINING_TABLE_4.get());
                      output.accept(ModItems.CUTLERY_SET.get());
                      output.accept(ModItems.NAPKIN_FOLDED.get());
                      output.accept(ModItems.BREAD_BASKET.get());

                      // Kitchen Essentials
                      output.accept(ModItems.CANDLE_HOLDER.get());
                      output.accept(ModItems.SALT_PEPPER_SET.get());
                      output.accept(ModItems.PARMESAN_WHEEL.get());
                      output.accept(ModItems.FLOWER_VASE.get());
                      output.accept(ModItems.SAUCE_BOTTLE.get());
                      output.accept(ModItems.FOOD_POT.get());
                      // After SERVING_COUNTER comes TOMATO_SAUCE_BOWL, the last slot of the tab.
                      // It is a different constant from TOMATO_SAUCE in the kitchen and food tab.
                      output.accept(ModItems.SERVING_COUNTER.get());

                      // Italian Ingredients
                      output.accept(ModItems.TOMATO_SAUCE_BOWL.get());
                    })
                    .build());

    // ═══ KITCHEN & FOOD TAB ══════════════════════════════
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> KITCHEN_FOOD =
            TABS.register("kitchen_food", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.KITCHEN_TABLE.get()))
                    .title(Component.translatable("tab.intelligentvillagers.kitchen_food"))
                    .displayItems((params, output) -> {
                      // Kitchen Furniture
                      output.accept(ModItems.KITCHEN_COUNTER.get());
                      // This is the kitchen and food tab, id kitchen_food. Its icon is
                      // KITCHEN_TABLE, which is only the eighth entry: counter, corner, cabinet,
                      // RECORD_CABINET, sink, toaster, stove top, then the table. The icon does
                      // not need to match the first slot.
                      output.accept(ModItems.KITCHEN_COUNTER_CORNER.get());
                      output.accept(ModItems.KITCHEN_CABINET.get());
                      output.accept(ModItems.RECORD_CABINET.get());
                      output.accept(ModItems.KITCHEN_SINK.get());
                      output.accept(ModItems.TOASTER.get());
                      output.accept(ModItems.STOVE_TOP.get());
                      output.accept(ModItems.KITCHEN_TABLE.get());
                      output.accept(ModItems.CHAIR.get());
                      output.accept(ModItems.FRIDGE.get());

                      // Doors
                      output.accept(ModItems.ENTRANCE_DOOR.get());
                      // The four door items are listed in this tab. A creative tab only controls
                      // where items are displayed, so this placement does not change how the doors
                      // behave.
                      output.accept(ModItems.BEDROOM_DOOR.get());
                      output.accept(ModItems.BATHROOM_DOOR.get());
                      output.accept(ModItems.KITCHEN_DOOR.get());

                      // Tools
                      output.accept(ModItems.KITCHEN_KNIFE.get());
                      // LADLE and LADLE_WITH_SAUCE are separate constants listed side by side.
                      output.accept(ModItems.ROLLING_PIN.get());
                      output.accept(ModItems.SERVING_TRAY.get());
                      output.accept(ModItems.MASHER.get());
                      output.accept(ModItems.LADLE.get());
                      output.accept(ModItems.LADLE_WITH_SAUCE.get());

                      // Items
                      output.accept(ModItems.FLOUR.get());
                      // TOMATO here is distinct from TOMATO_SAUCE below and from TOMATO_SAUCE_BOWL
                      // in the restaurant tab. All three can be offered without clashing.
                      output.accept(ModItems.DOUGH.get());
                      output.accept(ModItems.GRAIN.get());
                      output.accept(ModItems.STRAW.get());
                      output.accept(ModItems.TOAST.get());
                      output.accept(ModItems.BREAD_LOAF.get());
                      output.accept(ModItems.WATER_BOTTLE_ITEM.get());
                      output.accept(ModItems.TOMATO.get());

                      // Pizza Items
                      output.accept(ModItems.PIZZA_MARGHERITA.get());
                      // The finished pizzas come first, then PIZZA_RAW and PIZZA_DOUGH, then the
                      // toppings. Salami and cheese each have a whole form and a processed form,
                      // which are separate items.
                      output.accept(ModItems.PIZZA_SALAMI.get());
                      output.accept(ModItems.PIZZA_FUNGHI.get());
                      output.accept(ModItems.PIZZA_RAW.get());
                      output.accept(ModItems.PIZZA_DOUGH.get());
                      output.accept(ModItems.SALAMI_WHOLE.get());
                      output.accept(ModItems.SALAMI_SLICES.get());
                      output.accept(ModItems.CHEESE_BLOCK.get());
                      output.accept(ModItems.CHEESE_GRATED.get());
                      output.accept(ModItems.MUSHROOM_SLICED.get());
                      output.accept(ModItems.TOMATO_SAUCE.get());

                      // Soups
                      output.accept(ModItems.SOUP_MUSHROOM.get());
                      // The six soup entries are all ModItems constants. Vanilla's mushroom,
                      // beetroot and rabbit dishes are not added to this tab.
                      output.accept(ModItems.SOUP_BEETROOT.get());
                      output.accept(ModItems.SOUP_TOMATO.get());
                      output.accept(ModItems.SOUP_RABBIT.get());
                      output.accept(ModItems.SOUP_VEGETABLE.get());
                      output.accept(ModItems.SOUP_PUMPKIN.get());

                      // Raw Meat
                      output.accept(ModItems.RAW_BEEF.get());
                      // The raw meat group mixes sources. Items.PORKCHOP and Items.RABBIT are
                      // vanilla item constants accepted directly without get(), while beef,
                      // chicken, mutton, cod and salmon come from ModItems holders. The two
                      // vanilla items also stay in vanilla's own food tab.
                      output.accept(Items.PORKCHOP);
                      output.accept(ModItems.RAW_CHICKEN.get());
                      // Items.RABBIT resolves through the imported Items class, unlike the fully
                      // qualified name used for the crossbow in the buildings tab. Both refer to
                      // the same class.
                      output.accept(Items.RABBIT);
                      output.accept(ModItems.RAW_MUTTON.get());
                      output.accept(ModItems.RAW_COD.get());
                      output.accept(ModItems.RAW_SALMON.get());

                      // Frozen Items
                      output.accept(ModItems.FROZEN_WATER_BUCKET.get());
                      // Twelve frozen entries close the tab. FROZEN_PORKCHOP is a ModItems
                      // constant, although the raw pork above is the vanilla item.
                      output.accept(ModItems.FROZEN_MILK_BUCKET.get());
                      output.accept(ModItems.FROZEN_BREAD.get());
                      output.accept(ModItems.FROZEN_BEEF.get());
                      output.accept(ModItems.FROZEN_PORKCHOP.get());
                      output.accept(ModItems.FROZEN_CHICKEN.get());
                      output.accept(ModItems.FROZEN_COD.get());
                      output.accept(ModItems.FROZEN_SALMON.get());
                      output.accept(ModItems.FROZEN_APPLE.get());
                      output.accept(ModItems.FROZEN_CARROT.get());
                      output.accept(ModItems.FROZEN_POTATO.get());
                      output.accept(ModItems.FROZEN_BERRIES.get());
                    })
                    .build());

    // ═══ LIVING & DECOR TAB ══════════════════════════════
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> LIVING_DECOR =
            TABS.register("living_decor", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.SHOWER.get()))
                    .title(Component.translatable("tab.intelligentvillagers.living_decor"))
                    .displayItems((params, output) -> {
                      // Bathroom
                      output.accept(ModItems.SHOWER.get());
                      // Tab id living_decor, with SHOWER as icon and first slot. Its last six
                      // entries are security and access items, and four of them are shared:
                      // METAL_DETECTOR, SECURITY_BOOTH, SECURITY_SCANNER and SECURITY_TERMINAL are
                      // also accepted by the law and order tab, and the scanner and terminal also
                      // by the finance and entertainment tab.
                      output.accept(ModItems.SINK.get());
                      // SINK and BATHROOM_SINK_CABINET are separate from KITCHEN_SINK in the
                      // kitchen and food tab.
                      output.accept(ModItems.BATHROOM_SINK_CABINET.get());
                      output.accept(ModItems.TOWEL_HOLDER.get());
                      output.accept(ModItems.TOILET_PAPER_HOLDER.get());
                      output.accept(ModItems.TOILET.get());
                      output.accept(ModItems.DIXI_KLO.get());
                      output.accept(ModItems.TOILET_PAPER_ROLL.get());

                      // Towels
                      output.accept(ModItems.TOWEL_WHITE.get());
                      // There are sixteen towel constants, listed in the same order as vanilla's
                      // sixteen dye colours: white, orange, magenta, light blue, yellow, lime,
                      // pink, gray, light gray, cyan, purple, blue, brown, green, red and black.
                      output.accept(ModItems.TOWEL_ORANGE.get());
                      output.accept(ModItems.TOWEL_MAGENTA.get());
                      output.accept(ModItems.TOWEL_LIGHT_BLUE.get());
                      output.accept(ModItems.TOWEL_YELLOW.get());
                      output.accept(ModItems.TOWEL_LIME.get());
                      output.accept(ModItems.TOWEL_PINK.get());
                      output.accept(ModItems.TOWEL_GRAY.get());
                      output.accept(ModItems.TOWEL_LIGHT_GRAY.get());
                      output.accept(ModItems.TOWEL_CYAN.get());
                      output.accept(ModItems.TOWEL_PURPLE.get());
                      output.accept(ModItems.TOWEL_BLUE.get());
                      output.accept(ModItems.TOWEL_BROWN.get());
                      output.accept(ModItems.TOWEL_GREEN.get());
                      output.accept(ModItems.TOWEL_RED.get());
                      output.accept(ModItems.TOWEL_BLACK.get());

                      // Items
                      output.accept(ModItems.POOP.get());

                      // Office / University
                      output.accept(ModItems.OFFICE_DESK.get());
                      // The office and university entries come after POOP, the only entry under
                      // its heading. WALL_CLOCK here is distinct from CLOCK_TOWER further down.
                      output.accept(ModItems.OFFICE_CHAIR.get());
                      output.accept(ModItems.FILING_CABINET.get());
                      output.accept(ModItems.UNIVERSITY_CHAIR.get());
                      output.accept(ModItems.LECTURE_PODIUM.get());
                      output.accept(ModItems.WALL_CLOCK.get());
                      output.accept(ModItems.NOTICE_BOARD.get());
                      output.accept(ModItems.PAPER_STACK.get());
                      output.accept(ModItems.TRASH_BIN.get());
                      output.accept(ModItems.WATER_COOLER.get());
                      output.accept(ModItems.FLOOR_LAMP.get());

                      // Villager Labor Decorations
                      output.accept(ModItems.PORTRAIT_BLOCK.get());
                      output.accept(ModItems.EASEL_BLOCK.get());
                      output.accept(ModItems.PARASOL.get());
                      output.accept(ModItems.STRANDSCHAUKEL.get());

                      // Flair
                      output.accept(ModItems.SPOTLIGHT.get());
                      output.accept(ModItems.DISCO_BALL.get());

                      // Tower
                      output.accept(ModItems.CLOCK_TOWER.get());

                      // ── Roofs ──────────────────────────────────────────────
                      output.accept(ModItems.ROOF_CLAY_TILE.get());
                      // There are eight roof items, one per material, from ROOF_CLAY_TILE to
                      // ROOF_COPPER. They fill consecutive slots.
                      output.accept(ModItems.ROOF_SLATE.get());
                      output.accept(ModItems.ROOF_DARK_SLATE.get());
                      output.accept(ModItems.ROOF_THATCH.get());
                      output.accept(ModItems.ROOF_WOODEN_SHINGLE.get());
                      output.accept(ModItems.ROOF_METAL.get());
                      output.accept(ModItems.ROOF_TERRACOTTA.get());
                      output.accept(ModItems.ROOF_COPPER.get());
                      // Well
                      output.accept(ModItems.WELL_WALL.get());
                      // Despite the structure heading between them, the five WELL_* items form one
                      // unbroken run in the tab. They are all different from the WELL item in the
                      // technology tab.
                      output.accept(ModItems.WELL_BORDER.get());
                      output.accept(ModItems.WELL_ROOF.get());
                      // ── Structure Parts ────────────────────────────────
                      output.accept(ModItems.WELL_POST.get());
                      output.accept(ModItems.WELL_BEAM.get());

                      // ── Garage Door ────────────────────────────────────
                      output.accept(ModItems.GARAGE_DOOR.get());

                      // ── Window Blinds ──────────────────────────────────
                      output.accept(ModItems.BLINDS.get());
                      // PIN_READER and KEYCARD_READER follow BLINDS under the blinds heading. From
                      // METAL_DETECTOR on, the remaining four entries are shared with other tabs.
                      output.accept(ModItems.PIN_READER.get());
                      output.accept(ModItems.KEYCARD_READER.get());
                      // These four items are also accepted by the law and order tab, but in a
                      // different order. Here the order is detector, booth, scanner, terminal;
                      // there it is scanner, terminal, booth, detector. Each tab keeps its own
                      // order.
                      output.accept(ModItems.METAL_DETECTOR.get());
                      output.accept(ModItems.SECURITY_BOOTH.get());
                      output.accept(ModItems.SECURITY_SCANNER.get());
                      output.accept(ModItems.SECURITY_TERMINAL.get());
                    })
                    .build());

    /**
     * The field is named MAIN, but it registers under the id technology with the translation key
     * tab.intelligentvillagers.technology. Language files and registry lookups use the id and key,
     * not the field name. Its icon, SOLAR_PANEL, appears in the energy group rather than first.
     * This is the longest list in the class, and it holds items such as TOWN_HALL, while BUILDINGS
     * holds separate constants such as TOWN_HALL_PLACER.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("technology", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.SOLAR_PANEL.get()))
                    .title(Component.translatable("tab.intelligentvillagers.technology"))
                    .displayItems((params, output) -> {
                      // Buildings - Village Type
                      output.accept(ModItems.TOWN_HALL.get());
                      output.accept(ModItems.BARRACKS.get());
                      output.accept(ModItems.VILLAGERS_HOME.get());
                      output.accept(ModItems.WAREHOUSE.get());
                      output.accept(ModItems.BUILDERS_HUT.get());

                      // Buildings - Itchy Town Type
                      output.accept(ModItems.FARM.get());
                      output.accept(ModItems.LUMBERJACK_HUT.get());
                      output.accept(ModItems.MINE.get());
                      output.accept(ModItems.RANCHER.get());
                      output.accept(ModItems.WINDMILL.get());

                      // Industrial Buildings
                      output.accept(ModItems.SAWMILL.get());
                      // SAWMILL_HALF_LOG and SAWMILL_PLANKS are listed directly after SAWMILL.
                      // WELL here is a different item from the WELL_* entries in the living and
                      // decor tab.
                      output.accept(ModItems.SAWMILL_HALF_LOG.get());
                      output.accept(ModItems.SAWMILL_PLANKS.get());
                      output.accept(ModItems.WELL.get());
                      output.accept(ModItems.GRINDING_STONE.get());
                      output.accept(ModItems.SIFTER.get());
                      output.accept(ModItems.MIXER.get());
                      // Energy system items
                      output.accept(ModItems.SOLAR_PANEL.get());
                      // KINETIC_CONVERTER follows SOLAR_PANEL, the tab's icon item.
                      // SOLAR_PANEL_PLACER in buildings and SOLAR_ARRAY further down are separate
                      // constants.
                      output.accept(ModItems.KINETIC_CONVERTER.get());
                      output.accept(ModItems.FUSE_BOX.get());
                      output.accept(ModItems.BATTERY_CABINET.get());
                      output.accept(ModItems.GRID_CONNECTION_CABINET.get());
                      // Fuses (4 tiers)
                      output.accept(ModItems.FUSE_100W.get());
                      // The fuse tiers are added in rising wattage (100W, 300W, 800W, 2000W), so
                      // they show smallest to largest. The main fuses below keep the same rising
                      // order, 1500W, 4000W, 10000W, with BLOWN_FUSE last.
                      output.accept(ModItems.FUSE_300W.get());
                      output.accept(ModItems.FUSE_800W.get());
                      output.accept(ModItems.FUSE_2000W.get());
                      // Main fuses
                      output.accept(ModItems.MAIN_FUSE_1500W.get());
                      output.accept(ModItems.MAIN_FUSE_4000W.get());
                      output.accept(ModItems.MAIN_FUSE_10000W.get());
                      output.accept(ModItems.BLOWN_FUSE.get());
                      // Battery cells
                      output.accept(ModItems.BATTERY_CELL_LEAD.get());
                      // There are eight battery cell types, one constant each. They start with
                      // BATTERY_CELL_LEAD and end with BATTERY_CELL_GRAPHENE.
                      output.accept(ModItems.BATTERY_CELL_NICKEL.get());
                      output.accept(ModItems.BATTERY_CELL_LFP.get());
                      output.accept(ModItems.BATTERY_CELL_LITHIUM.get());
                      output.accept(ModItems.BATTERY_CELL_SODIUM.get());
                      output.accept(ModItems.BATTERY_CELL_SOLID_STATE.get());
                      output.accept(ModItems.BATTERY_CELL_REDOX_FLOW.get());
                      output.accept(ModItems.BATTERY_CELL_GRAPHENE.get());
                      // Generators
                      output.accept(ModItems.WIND_TURBINE.get());
                      output.accept(ModItems.WIND_TURBINE_LARGE.get());
                      output.accept(ModItems.HYDRO_TURBINE.get());
                      output.accept(ModItems.FUEL_GENERATOR.get());
                      output.accept(ModItems.FUEL_TANK.get());
                      output.accept(ModItems.FUEL_SILO.get());
                      // Energy structures
                      output.accept(ModItems.SOLAR_ARRAY.get());
                      // ELECTRICAL_CABLE, KINETIC_SHAFT and GEARBOX sit with the energy
                      // structures. KINETIC_SHAFT and KINETIC_CONVERTER are different constants.
                      output.accept(ModItems.ELECTRICAL_CABLE.get());
                      output.accept(ModItems.KINETIC_SHAFT.get());
                      output.accept(ModItems.GEARBOX.get());
                      output.accept(ModItems.WINDMILL_ROTOR.get());
                      // oil & Refining
                      output.accept(ModItems.OIL_PUMPJACK.get());
                      // Only the pumpjack, refinery and pipeline are listed here. The fuel items
                      // CRUDE_OIL_BUCKET, GASOLINE and GASOLINE_CAN are in the vehicles tab
                      // instead.
                      output.accept(ModItems.OIL_REFINERY.get());
                      output.accept(ModItems.OIL_PIPELINE.get());
                      // Logistics
                      output.accept(ModItems.GRAIN_HOPPER.get());
                      output.accept(ModItems.CONVEYOR_BELT.get());
                      // MMOX Buildings - Economy
                      output.accept(ModItems.TAX_OFFICE.get());
                      // TAX_OFFICE, STOCK_EXCHANGE and MARKETPLACE here are different constants
                      // from TAX_OFFICE_PLACER, STOCK_EXCHANGE_PLACER and MARKETPLACE_PLACER in
                      // buildings. Both sets can be offered without clashing.
                      output.accept(ModItems.STOCK_EXCHANGE.get());
                      output.accept(ModItems.MARKETPLACE.get());
                      output.accept(ModItems.MARKETPLACE_COLLECTION_BOX.get());
                      output.accept(ModItems.CROSSWORLD_PORTAL_ANCHOR.get());

                      // MMOX Buildings - Heroes
                      output.accept(ModItems.HERO_HALL.get());
                      output.accept(ModItems.HERO_MANSION.get());

                      // MMOX Buildings - Special
                      output.accept(ModItems.DIPLOMACY_TABLE.get());
                      // BANK_BLOCK is distinct from BANK_PLACER in buildings and from the bank
                      // furniture in the finance tab.
                      output.accept(ModItems.RESEARCH_CENTER.get());
                      output.accept(ModItems.BANK_BLOCK.get());      // Finance: Bank
                      // STOCK_MINER_BLOCK_ITEM, GPU_CARD and CALENDAR_BLOCK are also accepted at
                      // the end of the finance tab. Listing an item in two tabs is allowed, but
                      // listing it twice within this lambda would throw.
                      output.accept(ModItems.STOCK_MINER_BLOCK_ITEM.get()); // Finance: Stock Miner
                      output.accept(ModItems.GPU_CARD.get());        // Finance: GPU
                      output.accept(ModItems.CALENDAR_BLOCK.get());  // Calendar display
                      // Currency / Finance
                      output.accept(ModItems.V_CURRENCY.get());
                      // The currency heading covers only V_CURRENCY and CURRENCY_CHECK. The
                      // entries from TOWN_JOB_BOARD down to WATER_PURIFIER_TABLE continue with no
                      // heading of their own.
                      output.accept(ModItems.CURRENCY_CHECK.get());
                      output.accept(ModItems.TOWN_JOB_BOARD.get());
                      output.accept(ModItems.ALLIANCE_JOB_BOARD.get());
                      // COURT, POLICE, FIRE_DEPARTMENT and the following entries up to SPY_CENTER
                      // are different constants from the _PLACER entries in buildings, for example
                      // COURT versus COURT_PLACER.
                      output.accept(ModItems.COURT.get());
                      output.accept(ModItems.POLICE.get());
                      output.accept(ModItems.ALLIANCE_COURT.get());
                      output.accept(ModItems.FIRE_DEPARTMENT.get());
                      output.accept(ModItems.HOSPITAL.get());
                      output.accept(ModItems.PHARMACY.get());
                      output.accept(ModItems.RESTAURANT.get());
                      output.accept(ModItems.CINEMA.get());
                      output.accept(ModItems.COLOSSEUM.get());
                      output.accept(ModItems.SPY_CENTER.get());
                      // TAILOR_SHOP_TABLE and TAILOR_TABLE are two separate items two slots apart,
                      // with LOOM between them.
                      output.accept(ModItems.TAILOR_SHOP_TABLE.get());
                      output.accept(ModItems.LOOM.get());
                      output.accept(ModItems.TAILOR_TABLE.get());
                      output.accept(ModItems.LEATHER_WORKBENCH.get());
                      output.accept(ModItems.WATER_TROUGH.get());
                      output.accept(ModItems.FOOD_TROUGH.get());
                      output.accept(ModItems.WATER_PURIFIER_TABLE.get());
                      // Water purification structures
                      output.accept(ModItems.EVAPORATION_BASIN.get());
                      // EVAPORATION_BASIN and STEAM_CAPTURE_HOOD follow WATER_PURIFIER_TABLE. The
                      // water tank, pipe, three irrigation pieces and PUMP come next.
                      output.accept(ModItems.STEAM_CAPTURE_HOOD.get());
                      // Water infrastructure
                      output.accept(ModItems.WATER_TANK.get());
                      output.accept(ModItems.WATER_PIPE.get());
                      output.accept(ModItems.IRRIGATION_INLET.get());
                      output.accept(ModItems.IRRIGATION_CHANNEL.get());
                      output.accept(ModItems.IRRIGATION_SPRINKLER.get());
                      output.accept(ModItems.PUMP.get());
                      // Surveillance system
                      output.accept(ModItems.CAMERA.get());
                      // CAMERA and DISPLAY are the only two entries in the surveillance group.
                      output.accept(ModItems.DISPLAY.get());
                      // Music discs + radio
                      output.accept(ModItems.DISC_AI_REBORN_DE.get());
                      // The five music disc items and RADIO are the last slots of the technology
                      // tab, and of the last tab registered in this class. DISC_AI_REBORN_DE and
                      // DISC_AI_REBORN_EN are separate items.
                      output.accept(ModItems.DISC_AI_REBORN_EN.get());
                      output.accept(ModItems.DISC_VRRW_SUNRISE_DAY.get());
                      output.accept(ModItems.DISC_AI_DONT_SLEEP.get());
                      output.accept(ModItems.DISC_AI_DONT_SLEEP_INSTRUMENTAL.get());
                      output.accept(ModItems.RADIO.get());
                    })
                    .build());
}
