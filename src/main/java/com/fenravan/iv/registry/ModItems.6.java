package com.fenravan.iv.registry;
import com.fenravan.iv.client.renderer.ModItemBEWLR;
import com.fenravan.iv.world.item.BatonItem;
import com.fenravan.iv.world.item.BlockEntityBEWLRItem;
import com.fenravan.iv.world.item.CellKeyItem;
import com.fenravan.iv.world.item.EntityBEWLRItem;
import com.fenravan.iv.world.item.FireExtinguisherItem;
import com.fenravan.iv.world.item.FireHoseItem;
import com.fenravan.iv.world.item.HandcuffsItem;
import com.fenravan.iv.world.item.KeyRingItem;
import com.fenravan.iv.world.item.MunitionItem;
import com.fenravan.iv.world.item.PulledLevelingRollerItem;
import com.fenravan.iv.world.item.TaserItem;
import com.fenravan.iv.world.item.TaxiAirbusSpawnItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's items: block items, handheld tools, vehicle
 * and munition items, and spawn eggs.
 */
public final class ModItems {
    /**
     * Every holder in this class is a lazy reference filled in when the registry event fires;
     * calling get() on any of them before item registration has run throws, so nothing here may be
     * read from a static initializer elsewhere.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "intelligentvillagers");
    /**
     * Block items resolve their block through ModBlocks inside the supplier, which only works
     * because blocks are registered before items; the registry name should match the block's name
     * so the item and the block it places share one id.
     */
    public static final DeferredHolder<Item, BlockItem> EXAMINATION_TABLE = ITEMS.register("examination_table", () -> new BlockItem(ModBlocks.EXAMINATION_TABLE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> MEDICINE_SHELF = ITEMS.register("medicine_shelf", () -> new BlockItem(ModBlocks.MEDICINE_SHELF.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> STRETCHER = ITEMS.register("stretcher", () -> new BlockItem(ModBlocks.STRETCHER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> XRAY_VIEWER = ITEMS.register("xray_viewer", () -> new BlockItem(ModBlocks.XRAY_VIEWER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> DEFIBRILLATOR = ITEMS.register("defibrillator", () -> new BlockItem(ModBlocks.DEFIBRILLATOR.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> PHARMACY_COUNTER = ITEMS.register("pharmacy_counter", () -> new BlockItem(ModBlocks.PHARMACY_COUNTER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> PILL_SHELF = ITEMS.register("pill_shelf", () -> new BlockItem(ModBlocks.PILL_SHELF.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> MEDICINE_DISPLAY = ITEMS.register("medicine_display", () -> new BlockItem(ModBlocks.MEDICINE_DISPLAY.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> PRESCRIPTION_DESK = ITEMS.register("prescription_desk", () -> new BlockItem(ModBlocks.PRESCRIPTION_DESK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> PHARMACY_SCALE = ITEMS.register("pharmacy_scale", () -> new BlockItem(ModBlocks.PHARMACY_SCALE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> THRONE = ITEMS.register("throne", () -> new BlockItem(ModBlocks.THRONE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BANNER_STAND = ITEMS.register("banner_stand", () -> new BlockItem(ModBlocks.BANNER_STAND.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> DIPLOMATIC_TABLE = ITEMS.register("diplomatic_table", () -> new BlockItem(ModBlocks.DIPLOMATIC_TABLE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> COUNCIL_SEAT = ITEMS.register("council_seat", () -> new BlockItem(ModBlocks.COUNCIL_SEAT.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> SEAL_PEDESTAL = ITEMS.register("seal_pedestal", () -> new BlockItem(ModBlocks.SEAL_PEDESTAL.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> WALL_CLOCK = ITEMS.register("wall_clock", () -> new BlockItem(ModBlocks.WALL_CLOCK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> NOTICE_BOARD = ITEMS.register("notice_board", () -> new BlockItem(ModBlocks.NOTICE_BOARD.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> PAPER_STACK = ITEMS.register("paper_stack", () -> new BlockItem(ModBlocks.PAPER_STACK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TRASH_BIN = ITEMS.register("trash_bin", () -> new BlockItem(ModBlocks.TRASH_BIN.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> WATER_COOLER = ITEMS.register("water_cooler", () -> new BlockItem(ModBlocks.WATER_COOLER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> FLOOR_LAMP = ITEMS.register("floor_lamp", () -> new BlockItem(ModBlocks.FLOOR_LAMP.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> MEDICINE_SHELF_STORAGE = ITEMS.register("medicine_shelf_storage", () -> new BlockItem(ModBlocks.MEDICINE_SHELF_STORAGE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> MEDICAL_CABINET_STORAGE = ITEMS.register("medical_cabinet_storage", () -> new BlockItem(ModBlocks.MEDICAL_CABINET_STORAGE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> OPERATING_TABLE = ITEMS.register("operating_table", () -> new BlockItem(ModBlocks.OPERATING_TABLE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> SURGICAL_LIGHT = ITEMS.register("surgical_light", () -> new BlockItem(ModBlocks.SURGICAL_LIGHT.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> ANESTHESIA_MACHINE = ITEMS.register("anesthesia_machine", () -> new BlockItem(ModBlocks.ANESTHESIA_MACHINE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> SURGICAL_TOOL_TRAY = ITEMS.register("surgical_tool_tray", () -> new BlockItem(ModBlocks.SURGICAL_TOOL_TRAY.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> HEART_MONITOR = ITEMS.register("heart_monitor", () -> new BlockItem(ModBlocks.HEART_MONITOR.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> SCRUB_SINK = ITEMS.register("scrub_sink", () -> new BlockItem(ModBlocks.SCRUB_SINK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> PATIENT_MONITOR = ITEMS.register("patient_monitor", () -> new BlockItem(ModBlocks.PATIENT_MONITOR.get(), new Item.Properties()));
    public static final DeferredHolder<Item, HandcuffsItem> HANDCUFFS = ITEMS.register("handcuffs", () -> new HandcuffsItem(new Item.Properties()));
    public static final DeferredHolder<Item, TaserItem> TASER = ITEMS.register("taser", () -> new TaserItem(new Item.Properties()));
    public static final DeferredHolder<Item, BatonItem> BATON = ITEMS.register("baton", () -> new BatonItem(new Item.Properties()));
    public static final DeferredHolder<Item, CellKeyItem> CELL_KEY = ITEMS.register("cell_key", () -> new CellKeyItem(new Item.Properties()));
    public static final DeferredHolder<Item, KeyRingItem> KEY_RING = ITEMS.register("key_ring", () -> new KeyRingItem(new Item.Properties()));
    /**
     * The 0.45f is the preview scale handed to BlockEntityBEWLRItem, and the block entity type is
     * passed as a supplier so it is looked up only when the item is built, not when this class
     * loads.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> KEY_HOLDER = ITEMS.register("key_holder", () -> new BlockEntityBEWLRItem(ModBlocks.KEY_HOLDER.get(), new Item.Properties(), () -> ModBlockEntities.KEY_HOLDER.get(), 0.45f));
    public static final DeferredHolder<Item, FireExtinguisherItem> PORTABLE_FIRE_EXTINGUISHER = ITEMS.register("portable_fire_extinguisher", () -> new FireExtinguisherItem(new Item.Properties()));
    public static final DeferredHolder<Item, FireHoseItem> FIRE_HOSE = ITEMS.register("fire_hose", () -> new FireHoseItem(new Item.Properties()));
    /**
     * Vehicle items are capped at one per stack; the trailing float is the scale at which
     * EntityBEWLRItem draws the entity as the item model, so a larger model needs a smaller number
     * to fit the slot.
     */
    public static final DeferredHolder<Item, Item> FIRE_TRUCK_ITEM = ITEMS.register("fire_truck", () -> new EntityBEWLRItem(ModEntities.FIRE_TRUCK, new Item.Properties().stacksTo(1), 0.18f));
    public static final DeferredHolder<Item, Item> TRANSPORT_TRUCK_ITEM = ITEMS.register("transport_truck", () -> new EntityBEWLRItem(ModEntities.TRANSPORT_TRUCK, new Item.Properties().stacksTo(1), 0.115f));
    public static final DeferredHolder<Item, Item> TRADE_HELICOPTER_ITEM = ITEMS.register("trade_helicopter", () -> new EntityBEWLRItem(ModEntities.TRADE_HELICOPTER, new Item.Properties().stacksTo(1), 0.052f));
    /**
     * This overload takes a full PreviewTransform instead of a bare scale, followed by tooltip
     * translation keys; each key needs an entry in the language files or the raw key shows in the
     * tooltip.
     */
    public static final DeferredHolder<Item, Item> DRILL_VEHICLE_ITEM = ITEMS.register("drill_vehicle", () -> new EntityBEWLRItem(ModEntities.DRILL_VEHICLE, new Item.Properties().stacksTo(1), new EntityBEWLRItem.PreviewTransform(
            0.072f,
            22.0f,
            145.0f,
            0.29
    ), "tooltip.iv.drill_vehicle.place", "tooltip.iv.drill_vehicle.controls", "tooltip.iv.drill_vehicle.tank", "tooltip.iv.drill_vehicle.surface"));
    public static final DeferredHolder<Item, Item> BULLDOZER_ITEM = ITEMS.register("bulldozer", () -> new EntityBEWLRItem(ModEntities.BULLDOZER, new Item.Properties().stacksTo(1), new EntityBEWLRItem.PreviewTransform(
            0.125f,
            24.0f,
            145.0f,
            0.30
    ), "tooltip.iv.bulldozer.place", "tooltip.iv.bulldozer.controls", "tooltip.iv.bulldozer.grade", "tooltip.iv.bulldozer.mass"));
    /**
     * The roller and the taxi airbus use their own item classes rather than EntityBEWLRItem, so
     * their placement and rendering come from those classes and take no scale here.
     */
    public static final DeferredHolder<Item, Item> PULLED_LEVELING_ROLLER_ITEM = ITEMS.register("pulled_leveling_roller", () -> new PulledLevelingRollerItem(ModEntities.PULLED_LEVELING_ROLLER, new Item.Properties().stacksTo(1)));
    /**
     * Scales written as a product are kept unreduced; here 0.3f * 0.5f gives 0.15f, and changing
     * either factor changes the rendered size directly.
     */
    public static final DeferredHolder<Item, Item> TANK_ITEM = ITEMS.register("tank", () -> new EntityBEWLRItem(ModEntities.TANK, new Item.Properties().stacksTo(1), 0.3f * 0.5f));
    public static final DeferredHolder<Item, Item> TAXI_AIRBUS_ITEM = ITEMS.register("taxi_airbus", () -> new TaxiAirbusSpawnItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> POLICE_CAR_ITEM = ITEMS.register("police_car", () -> new EntityBEWLRItem(ModEntities.POLICE_CAR, new Item.Properties().stacksTo(1), 0.25f));
    public static final DeferredHolder<Item, Item> LAND_VEHICLE_ITEM = ITEMS.register("land_vehicle", () -> new EntityBEWLRItem(ModEntities.LAND_VEHICLE, new Item.Properties().stacksTo(1), 0.2f));
    public static final DeferredHolder<Item, Item> WATER_VEHICLE_ITEM = ITEMS.register("water_vehicle", () -> new EntityBEWLRItem(ModEntities.WATER_VEHICLE, new Item.Properties().stacksTo(1), 0.18f));
    public static final DeferredHolder<Item, Item> AIR_VEHICLE_ITEM = ITEMS.register("air_vehicle", () -> new EntityBEWLRItem(ModEntities.AIR_VEHICLE, new Item.Properties().stacksTo(1), 0.15f));
    public static final DeferredHolder<Item, Item> SUBMARINE_VEHICLE_ITEM = ITEMS.register("submarine_vehicle", () -> new EntityBEWLRItem(ModEntities.SUBMARINE_VEHICLE, new Item.Properties().stacksTo(1), 0.15f));
    /**
     * 2.0f * 0.03f evaluates to 0.06f.
     */
    public static final DeferredHolder<Item, Item> GHAST_LAUNCHER_ITEM = ITEMS.register("ghast_launcher", () -> new EntityBEWLRItem(ModEntities.GHAST_LAUNCHER, new Item.Properties().stacksTo(1), 2.0f * 0.03f));
    /**
     * Munition items stack higher than vehicles, at 4, 16 or 64; the stack size is the only limit
     * on how many a player carries in one slot.
     */
    public static final DeferredHolder<Item, Item> GHAST_FIREBALL_ITEM = ITEMS.register("ghast_fireball", () -> new EntityBEWLRItem(ModEntities.GHAST_FIREBALL, new Item.Properties().stacksTo(4), 0.08f));
    public static final DeferredHolder<Item, Item> STAR_DOME_ITEM = ITEMS.register("star_dome", () -> new EntityBEWLRItem(ModEntities.STAR_DOME, new Item.Properties().stacksTo(1), 0.16f));
    /**
     * The registry name and the entity it spawns differ here: star_dome_stars places an
     * INTERCEPTOR entity, at 0.8f * 0.5f = 0.4f.
     */
    public static final DeferredHolder<Item, Item> STAR_DOME_STARS_ITEM = ITEMS.register("star_dome_stars", () -> new EntityBEWLRItem(ModEntities.INTERCEPTOR, new Item.Properties().stacksTo(16), 0.8f * 0.5f));
    /**
     * The field name and the registry name differ; the registry name "sculk_battery" is what
     * worlds, recipes and models refer to, so it must not change while the field may be renamed.
     * 0.4375f * 0.32f gives 0.14f.
     */
    public static final DeferredHolder<Item, Item> SCULK_ITEM = ITEMS.register("sculk_battery", () -> new EntityBEWLRItem(ModEntities.SCULK_BATTERY, new Item.Properties().stacksTo(1), 0.4375f * 0.32f));
    /**
     * 0.25f * 1.6f gives 0.4f.
     */
    public static final DeferredHolder<Item, Item> SCULK_MISSILE_ITEM = ITEMS.register("sculk_lance", () -> new EntityBEWLRItem(ModEntities.SCULK_LANCE, new Item.Properties().stacksTo(4), 0.25f * 1.6f));
    public static final DeferredHolder<Item, Item> INTERCEPTOR_INTERCEPTOR_ITEM = ITEMS.register("breeze_interceptor", () -> new EntityBEWLRItem(ModEntities.BREEZE_INTERCEPTOR, new Item.Properties().stacksTo(1), 0.08f));
    public static final DeferredHolder<Item, Item> BROODCARRIER_BOMBER_ITEM = ITEMS.register("phantom_broodcarrier", () -> new EntityBEWLRItem(ModEntities.PHANTOM_BROODCARRIER, new Item.Properties().stacksTo(1), 0.02f));
    /**
     * The field name does not match the registry name "moth_dragon"; only the registry name is
     * saved in worlds and used for assets.
     */
    public static final DeferredHolder<Item, Item> B2_SPIRIT_ITEM = ITEMS.register("moth_dragon", () -> new EntityBEWLRItem(ModEntities.MOTH_DRAGON, new Item.Properties().stacksTo(1), 0.02f));
    public static final DeferredHolder<Item, Item> WASP_HUNTER_HELICOPTER_ITEM = ITEMS.register("wasp_hunter", () -> new EntityBEWLRItem(ModEntities.WASP_HUNTER, new Item.Properties().stacksTo(1), 0.06f));
    public static final DeferredHolder<Item, Item> EMBER_BLOOM_BOMB_ITEM = ITEMS.register("ember_bloom", () -> new EntityBEWLRItem(ModEntities.EMBER_BLOOM, new Item.Properties().stacksTo(4), 0.3f));
    public static final DeferredHolder<Item, Item> CLUSTER_BOMB_ITEM = ITEMS.register("cluster_bomb", () -> new EntityBEWLRItem(ModEntities.CLUSTER_BOMB, new Item.Properties().stacksTo(4), 0.3f));
    /**
     * MunitionItem picks its 3D model from a ModItemBEWLR.RenderType3D constant instead of an
     * entity type, so this item has no entity tied to it here.
     */
    public static final DeferredHolder<Item, Item> PHANTOM_TALON = ITEMS.register("phantom_talon", () -> new MunitionItem(new Item.Properties().stacksTo(16), ModItemBEWLR.RenderType3D.PHANTOM_TALON_BOMB));
    /**
     * brood_pod places a CARPET_BOMB entity and is the only munition that stacks to 64.
     */
    public static final DeferredHolder<Item, Item> BROOD_POD = ITEMS.register("brood_pod", () -> new EntityBEWLRItem(ModEntities.CARPET_BOMB, new Item.Properties().stacksTo(64), 0.3f));
    public static final DeferredHolder<Item, Item> GALE_DART = ITEMS.register("gale_dart", () -> new MunitionItem(new Item.Properties().stacksTo(16), ModItemBEWLR.RenderType3D.GALE_DART_MISSILE));
    public static final DeferredHolder<Item, Item> GUST_DART = ITEMS.register("gust_dart", () -> new MunitionItem(new Item.Properties().stacksTo(16), ModItemBEWLR.RenderType3D.GUST_DART_MISSILE));
    /**
     * Spawn egg colours are 0xRRGGBB integers; the first colour passed is the egg's base and the
     * second its spots.
     */
    private static final int EGG_VILLAGER = 0xFFFFFF;
    private static final int EGG_OUTLINE = 0x4CAF50;
    private static final int EGG_OUTLINE_BLUE = 0x2196F3;
    private static final int EGG_OUTLINE_DARK = 0x4A4A4A;
    private static final int EGG_ACCENT = 0x9C27B0;
    private static final int EGG_REFUGEE = 0xC4A76C;
    private static final int EGG_BANKER_ACCENT = 0x8B4513;
    /**
     * DeferredSpawnEggItem takes the entity holder rather than a resolved type, so the egg can be
     * built before the entity type is bound.
     */
    public static final DeferredHolder<Item, SpawnEggItem> NURSE_EGG = ITEMS.register("nurse_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.NURSE, EGG_VILLAGER, EGG_OUTLINE, new Item.Properties()));
    public static final DeferredHolder<Item, SpawnEggItem> DOCTOR_EGG = ITEMS.register("doctor_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.DOCTOR, EGG_VILLAGER, EGG_OUTLINE_BLUE, new Item.Properties()));
    public static final DeferredHolder<Item, SpawnEggItem> PHARMACIST_EGG = ITEMS.register("pharmacist_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.PHARMACIST, EGG_VILLAGER, EGG_ACCENT, new Item.Properties()));
    /**
     * Egg colours given as literals rather than named constants are used by one egg only.
     */
    public static final DeferredHolder<Item, SpawnEggItem> SPY_EGG = ITEMS.register("spy_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.SPY, 0x1C1C1C, EGG_OUTLINE_DARK, new Item.Properties()));
    public static final DeferredHolder<Item, SpawnEggItem> REFUGEE_EGG = ITEMS.register("refugee_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.REFUGEE, 0x8B7355, EGG_REFUGEE, new Item.Properties()));
    /**
     * This constant is declared between eggs and must stay above the eggs that read it, because
     * static fields run in source order and the supplier would otherwise capture it before it is
     * set; as a compile-time constant it is inlined, but moving it below its users breaks that
     * only if it stops being a literal.
     */
    private static final int EGG_ACCENT_GOLD = 0xDAA520;
    public static final DeferredHolder<Item, SpawnEggItem> SCHOLAR_EGG = ITEMS.register("scholar_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.SCHOLAR, 0x2F4F4F, EGG_ACCENT_GOLD, new Item.Properties()));
    /**
     * The base colour 0x8B4513 is the same value as EGG_BANKER_ACCENT, written out as a literal.
     */
    public static final DeferredHolder<Item, SpawnEggItem> WANDERING_PROFESSOR_EGG = ITEMS.register("wandering_professor_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.WANDERING_PROFESSOR, 0x8B4513, EGG_ACCENT_GOLD, new Item.Properties()));
    public static final DeferredHolder<Item, SpawnEggItem> BANKER_EGG = ITEMS.register("banker_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.BANKER, 0xFFD700, EGG_BANKER_ACCENT, new Item.Properties()));
}
