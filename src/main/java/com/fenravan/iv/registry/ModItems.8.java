package com.fenravan.iv.registry;
import com.fenravan.iv.world.item.BatteryCellItem;
import com.fenravan.iv.world.item.BlockEntityBEWLRItem;
import com.fenravan.iv.world.item.CinemaTicketItem;
import com.fenravan.iv.world.item.CrudeOilBucketItem;
import com.fenravan.iv.world.item.EntityBEWLRItem;
import com.fenravan.iv.world.item.FuseItem;
import com.fenravan.iv.world.item.StructurePlacerItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds every item of the mod. Each entry is built lazily by its supplier when the item registry
 * fires, not when this class loads, so the ModBlocks lookups inside the lambdas are safe as long
 * as ITEMS is attached to the mod event bus.
 */
public final class ModItems {

    /**
     * The namespace must match the mod id used by the blocks and assets. Registry names here
     * become "intelligentvillagers:<name>", so renaming any string below breaks existing worlds
     * and the model and lang keys.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "intelligentvillagers");

    /**
     * A plain BlockItem reuses the block's registry name. This keeps the block and its item under
     * one id, so block drops and item models resolve to the same key.
     */
    public static final DeferredHolder<Item, BlockItem> HELIPAD =
        ITEMS.register("helipad", () -> new BlockItem(ModBlocks.HELIPAD.get(), new Item.Properties()));

    // --- Airport Items ---
    public static final DeferredHolder<Item, BlockItem> CONTROL_TOWER =
        ITEMS.register("control_tower", () -> new BlockItem(ModBlocks.CONTROL_TOWER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> WINDSOCK =
        ITEMS.register("windsock", () -> new BlockItem(ModBlocks.WINDSOCK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> RUNWAY_LIGHT =
        ITEMS.register("runway_light", () -> new BlockItem(ModBlocks.RUNWAY_LIGHT.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TERMINAL_GATE =
        ITEMS.register("terminal_gate", () -> new BlockItem(ModBlocks.TERMINAL_GATE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> AIRPORT_FENCE =
        ITEMS.register("airport_fence", () -> new BlockItem(ModBlocks.AIRPORT_FENCE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> RADAR =
        ITEMS.register("radar", () -> new BlockItem(ModBlocks.RADAR.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> AIRPORT_CONTROL_STATION =
        ITEMS.register("airport_control_station", () -> new BlockItem(ModBlocks.AIRPORT_CONTROL_STATION.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> MILITARY_COMMAND_TERMINAL =
        ITEMS.register("military_command_terminal", () -> new BlockItem(ModBlocks.MILITARY_COMMAND_TERMINAL.get(), new Item.Properties()));
    /**
     * The block entity type is passed as a supplier rather than resolved here. Block entity types
     * may not exist yet when items are built, so calling get() eagerly could fail at startup. The
     * trailing float is a per-item value consumed by BlockEntityBEWLRItem and differs from item to
     * item.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> WEAPONS_ARMORY =
        ITEMS.register("weapons_armory", () -> new BlockEntityBEWLRItem(ModBlocks.WEAPONS_ARMORY.get(), new Item.Properties(), () -> ModBlockEntities.WEAPONS_ARMORY.get(), 0.35F));
    public static final DeferredHolder<Item, BlockItem> APPROACH_LIGHT =
        ITEMS.register("approach_light", () -> new BlockItem(ModBlocks.APPROACH_LIGHT.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> THRESHOLD_LIGHT =
        ITEMS.register("threshold_light", () -> new BlockItem(ModBlocks.THRESHOLD_LIGHT.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> RUNWAY_END_LIGHT =
        ITEMS.register("runway_end_light", () -> new BlockItem(ModBlocks.RUNWAY_END_LIGHT.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BEACON_LIGHT =
        ITEMS.register("beacon_light", () -> new BlockItem(ModBlocks.BEACON_LIGHT.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TICKET_TERMINAL =
        ITEMS.register("ticket_terminal", () -> new BlockItem(ModBlocks.TICKET_TERMINAL.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BARRIER_GATE =
        ITEMS.register("barrier_gate", () -> new BlockItem(ModBlocks.BARRIER_GATE.get(), new Item.Properties()));

    // --- Cinema Items ---
    public static final DeferredHolder<Item, BlockItem> CINEMA =
        ITEMS.register("cinema", () -> new BlockItem(ModBlocks.CINEMA.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TICKET_COUNTER =
        ITEMS.register("ticket_counter", () -> new BlockItem(ModBlocks.TICKET_COUNTER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CINEMA_SEAT =
        ITEMS.register("cinema_seat", () -> new BlockItem(ModBlocks.CINEMA_SEAT.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> POPCORN_MACHINE =
        ITEMS.register("popcorn_machine", () -> new BlockItem(ModBlocks.POPCORN_MACHINE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> MOVIE_POSTER =
        ITEMS.register("movie_poster", () -> new BlockItem(ModBlocks.MOVIE_POSTER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CONCESSION_STAND =
        ITEMS.register("concession_stand", () -> new BlockItem(ModBlocks.CONCESSION_STAND.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> PROJECTOR =
        ITEMS.register("projector", () -> new BlockItem(ModBlocks.PROJECTOR.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> HEXAGONAL_COLUMN =
        ITEMS.register("hexagonal_column", () -> new BlockItem(ModBlocks.HEXAGONAL_COLUMN.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> VELVET_ROPE_CONNECTED =
        ITEMS.register("velvet_rope_connected", () -> new BlockItem(ModBlocks.VELVET_ROPE_CONNECTED.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> VELVET_ROPE_POST =
        ITEMS.register("velvet_rope_post", () -> new BlockItem(ModBlocks.VELVET_ROPE_POST.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> SODA_FOUNTAIN =
        ITEMS.register("soda_fountain", () -> new BlockItem(ModBlocks.SODA_FOUNTAIN.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CANDY_DISPLAY =
        ITEMS.register("candy_display", () -> new BlockItem(ModBlocks.CANDY_DISPLAY.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CINEMA_MARQUEE =
        ITEMS.register("cinema_marquee", () -> new BlockItem(ModBlocks.CINEMA_MARQUEE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> ART_DECO_SCONCE =
        ITEMS.register("art_deco_sconce", () -> new BlockItem(ModBlocks.ART_DECO_SCONCE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CINEMA_CARPET =
        ITEMS.register("cinema_carpet", () -> new BlockItem(ModBlocks.CINEMA_CARPET.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CINEMA_COUNTER =
        ITEMS.register("cinema_counter", () -> new BlockItem(ModBlocks.CINEMA_COUNTER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CINEMA_CASH_REGISTER =
        ITEMS.register("cinema_cash_register", () -> new BlockEntityBEWLRItem(ModBlocks.CINEMA_CASH_REGISTER.get(), new Item.Properties(), () -> ModBlockEntities.CINEMA_CASH_REGISTER.get(), 0.45F));
    public static final DeferredHolder<Item, BlockItem> CINEMA_FOOD_STAND =
        ITEMS.register("cinema_food_stand", () -> new BlockItem(ModBlocks.CINEMA_FOOD_STAND.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CINEMA_CURTAIN =
        ITEMS.register("cinema_curtain", () -> new BlockEntityBEWLRItem(ModBlocks.CINEMA_CURTAIN.get(), new Item.Properties(), () -> ModBlockEntities.CINEMA_CURTAIN.get(), 0.35F));
    /**
     * Tickets are not block items and stack to 16 instead of the default 64.
     */
    public static final DeferredHolder<Item, CinemaTicketItem> CINEMA_TICKET =
        ITEMS.register("cinema_ticket", () -> new CinemaTicketItem(new Item.Properties().stacksTo(16)));
    public static final DeferredHolder<Item, BlockItem> EXIT_SIGN =
        ITEMS.register("exit_sign", () -> new BlockItem(ModBlocks.EXIT_SIGN.get(), new Item.Properties()));

    // ── Medieval military ──
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CROSSBOW_EMPLACEMENT =
        ITEMS.register("crossbow_emplacement", () -> new BlockEntityBEWLRItem(ModBlocks.CROSSBOW_EMPLACEMENT.get(), new Item.Properties(), () -> ModBlockEntities.CROSSBOW_EMPLACEMENT.get(), 0.45F));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BALLISTA =
        ITEMS.register("ballista", () -> new BlockEntityBEWLRItem(ModBlocks.BALLISTA.get(), new Item.Properties(), () -> ModBlockEntities.BALLISTA.get(), 0.25F));
    /**
     * The entity holder itself is passed, not ModEntities.BALLISTA_BOLT.get(). Entity types can
     * register after items, so the lookup has to stay deferred inside EntityBEWLRItem. The
     * holder's declared type is Item, so callers needing EntityBEWLRItem must cast.
     */
    public static final DeferredHolder<Item, Item> BALLISTA_BOLT =
        ITEMS.register("ballista_bolt", () -> new EntityBEWLRItem(ModEntities.BALLISTA_BOLT, new Item.Properties(), 0.5F));

    // ── Classical / steampunk ──
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BLAZE_CANNON =
        ITEMS.register("blaze_cannon", () -> new BlockEntityBEWLRItem(ModBlocks.BLAZE_CANNON.get(), new Item.Properties(), () -> ModBlockEntities.BLAZE_CANNON.get(), 0.28F));
    /**
     * A bare Item with default properties. Any behaviour it has must come from code that checks
     * for this holder.
     */
    public static final DeferredHolder<Item, Item> STORM_CHARGE =
        ITEMS.register("storm_charge", () -> new Item(new Item.Properties()));
    /**
     * The registry name drops the "_ITEM" suffix of the field, so the id is "ender_pearl_cannon".
     * Stacks to 1, unlike the charge below.
     */
    public static final DeferredHolder<Item, Item> ENDER_PEARL_CANNON_ITEM =
        ITEMS.register("ender_pearl_cannon", () -> new EntityBEWLRItem(ModEntities.ENDER_PEARL_CANNON, new Item.Properties().stacksTo(1), 0.12F));
    public static final DeferredHolder<Item, Item> ENDER_PEARL_CHARGE =
        ITEMS.register("ender_pearl_charge", () -> new EntityBEWLRItem(ModEntities.ENDER_CHARGE, new Item.Properties(), 0.55F));

    // ── Bunker blocks ──
    public static final DeferredHolder<Item, BlockItem> BUNKER_WALL =
        ITEMS.register("bunker_wall", () -> new BlockItem(ModBlocks.BUNKER_WALL.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BUNKER_CORNER =
        ITEMS.register("bunker_corner", () -> new BlockItem(ModBlocks.BUNKER_CORNER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BUNKER_MG_EMBRASURE =
        ITEMS.register("bunker_mg_embrasure", () -> new BlockItem(ModBlocks.BUNKER_MG_EMBRASURE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BUNKER_AT_EMBRASURE =
        ITEMS.register("bunker_at_embrasure", () -> new BlockItem(ModBlocks.BUNKER_AT_EMBRASURE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BUNKER_DOOR_ITEM =
        ITEMS.register("bunker_door", () -> new BlockEntityBEWLRItem(ModBlocks.BUNKER_DOOR.get(), new Item.Properties(), () -> ModBlockEntities.BUNKER_DOOR.get(), 0.35F));
    public static final DeferredHolder<Item, BlockItem> BUNKER_SANDBAG =
        ITEMS.register("bunker_sandbag", () -> new BlockItem(ModBlocks.BUNKER_SANDBAG.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BUNKER_ROOF =
        ITEMS.register("bunker_roof", () -> new BlockItem(ModBlocks.BUNKER_ROOF.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BUNKER_ENTRANCE =
        ITEMS.register("bunker_entrance", () -> new BlockItem(ModBlocks.BUNKER_ENTRANCE.get(), new Item.Properties()));

    // ── Bunker placer items ──
    public static final DeferredHolder<Item, StructurePlacerItem> MG_BUNKER_PLACER =
        ITEMS.register("mg_bunker_placer", () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildMGBunker));
    /**
     * Each placer shares StructurePlacerItem and differs only in the builder method reference it
     * is given.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> AT_BUNKER_PLACER =
        ITEMS.register("at_bunker_placer", () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildATBunker));
    public static final DeferredHolder<Item, StructurePlacerItem> COMMAND_BUNKER_PLACER =
        ITEMS.register("command_bunker_placer", () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildCommandBunker));

    // ── Oil economy ──
    public static final DeferredHolder<Item, CrudeOilBucketItem> CRUDE_OIL_BUCKET =
        ITEMS.register("crude_oil_bucket",
            () -> new CrudeOilBucketItem(new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(16)));
    /**
     * Items whose block belongs to the oil economy still rely on ModBlocks being registered first.
     */
    public static final DeferredHolder<Item, BlockItem> PUMP =
        ITEMS.register("pump", () -> new BlockItem(ModBlocks.PUMP.get(), new Item.Properties()));
    /**
     * Gasoline stacks to 16 and the can to 4. Changing either limit alters how much fuel a single
     * slot can carry.
     */
    public static final DeferredHolder<Item, Item> GASOLINE =
        ITEMS.register("gasoline", () -> new Item(new Item.Properties().stacksTo(16)));
    /**
     * A separate item from GASOLINE with no shared code. Any conversion between the two is handled
     * elsewhere.
     */
    public static final DeferredHolder<Item, Item> GASOLINE_CAN =
        ITEMS.register("gasoline_can", () -> new Item(new Item.Properties().stacksTo(4)));

    // ── Power grid ──
    public static final DeferredHolder<Item, FuseItem> FUSE_100W =
        ITEMS.register("fuse_100w", () -> new FuseItem(new Item.Properties().stacksTo(16), 100));
    /**
     * The int argument equals the wattage in the registry name, for example 300 for "fuse_300w".
     * Keep the two in step when adding tiers.
     */
    public static final DeferredHolder<Item, FuseItem> FUSE_300W =
        ITEMS.register("fuse_300w", () -> new FuseItem(new Item.Properties().stacksTo(16), 300));
    public static final DeferredHolder<Item, FuseItem> FUSE_800W =
        ITEMS.register("fuse_800w", () -> new FuseItem(new Item.Properties().stacksTo(16), 800));
    public static final DeferredHolder<Item, FuseItem> FUSE_2000W =
        ITEMS.register("fuse_2000w", () -> new FuseItem(new Item.Properties().stacksTo(16), 2000));
    /**
     * Main fuses pass a third argument of true and stack to 8. The branch fuses use the
     * two-argument constructor and stack to 16.
     */
    public static final DeferredHolder<Item, FuseItem> MAIN_FUSE_1500W =
        ITEMS.register("main_fuse_1500w", () -> new FuseItem(new Item.Properties().stacksTo(8), 1500, true));
    public static final DeferredHolder<Item, FuseItem> MAIN_FUSE_4000W =
        ITEMS.register("main_fuse_4000w", () -> new FuseItem(new Item.Properties().stacksTo(8), 4000, true));
    public static final DeferredHolder<Item, FuseItem> MAIN_FUSE_10000W =
        ITEMS.register("main_fuse_10000w", () -> new FuseItem(new Item.Properties().stacksTo(8), 10000, true));
    /**
     * A plain item with no wattage. Nothing here ties it to FuseItem.
     */
    public static final DeferredHolder<Item, Item> BLOWN_FUSE =
        ITEMS.register("blown_fuse", () -> new Item(new Item.Properties().stacksTo(16)));
    /**
     * Built with the same deferred block entity supplier pattern as WEAPONS_ARMORY.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> GRID_CONNECTION_CABINET =
        ITEMS.register("grid_connection_cabinet",
            () -> new BlockEntityBEWLRItem(ModBlocks.GRID_CONNECTION_CABINET.get(), new Item.Properties(),
                () -> ModBlockEntities.GRID_CONNECTION_CABINET.get(), 0.55F));
    // Battery cells, capacity given in kWh.
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_LEAD =
        ITEMS.register("battery_cell_lead", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 1.0, 120, 0x4E5964));
    /**
     * The arguments are kWh capacity, an int tier value, and a hex colour. The capacity rises
     * strictly across the list, from 1.0 for lead to 400.0 for graphene. The int value does not
     * follow that order, since redox flow (3000) is below solid state (5000).
     */
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_NICKEL =
        ITEMS.register("battery_cell_nickel", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 2.5, 250, 0x2F6B54));
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_LFP =
        ITEMS.register("battery_cell_lfp", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 6.0, 700, 0x3E7A8C));
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_LITHIUM =
        ITEMS.register("battery_cell_lithium", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 14.0, 1600, 0x2A5FA8));
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_SODIUM =
        ITEMS.register("battery_cell_sodium", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 30.0, 2200, 0xB07A2E));
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_SOLID_STATE =
        ITEMS.register("battery_cell_solid_state", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 60.0, 5000, 0x8A5BC4));
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_REDOX_FLOW =
        ITEMS.register("battery_cell_redox_flow", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 150.0, 3000, 0x2E8C6A));
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_GRAPHENE =
        ITEMS.register("battery_cell_graphene", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 400.0, 25_000, 0x1E232A));
    /**
     * This is the last entry. New items appended after it still register, because registration
     * does not depend on the order of fields.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FUSE_BOX =
        ITEMS.register("fuse_box", () -> new BlockEntityBEWLRItem(ModBlocks.FUSE_BOX.get(), new Item.Properties(),
            () -> ModBlockEntities.FUSE_BOX.get(), 0.6F));

}
