package com.fenravan.iv.registry;

import com.fenravan.iv.Constants;
import com.fenravan.iv.client.renderer.ModItemBEWLR;
import com.fenravan.iv.world.item.BankCardItem;
import com.fenravan.iv.world.item.BlockEntityBEWLRItem;
import com.fenravan.iv.world.item.C4Item;
import com.fenravan.iv.world.item.DetonatorItem;
import com.fenravan.iv.world.item.EntityBEWLRItem;
import com.fenravan.iv.world.item.MoneyBagItem;
import com.fenravan.iv.world.item.weapon.BreezeQuiverItem;
import com.fenravan.iv.world.item.weapon.EmplacementBoltItem;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.GunType;
import com.fenravan.iv.world.item.weapon.MagazineItem;
import com.fenravan.iv.world.item.weapon.MortarRemoteItem;
import com.fenravan.iv.world.item.weapon.ScopeItem;
import com.fenravan.iv.world.item.weapon.ShotgunShellItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// Registration fields for block items, weapons, projectiles, discs and other gear.
public final class ModItems {

    /**
     * Every item below is added to this one register under the "intelligentvillagers" namespace.
     * The register itself must be attached to the mod event bus during mod construction, or none
     * of these holders ever resolve and any get() on them fails.
     */
    public static final DeferredRegister<Item> ITEMS   = DeferredRegister.create(Registries.ITEM, "intelligentvillagers");

    // Battery Cabinet (BEWLR)
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BATTERY_CABINET = ITEMS.register("battery_cabinet",
            () -> new BlockEntityBEWLRItem(ModBlocks.BATTERY_CABINET.get(),
                    new Item.Properties(), () -> ModBlockEntities.BATTERY_CABINET.get(), 0.60f));

    // BEWLR blocks (3D in hand)
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> WIND_TURBINE = ITEMS.register("wind_turbine",
            () -> new BlockEntityBEWLRItem(ModBlocks.WIND_TURBINE.get(), new Item.Properties(), () -> ModBlockEntities.WIND_TURBINE.get(), 0.14f));
    /**
     * The trailing float is a per-item scale for the 3D in-hand model. Large multi-block machines
     * get small values (0.06 here, 0.07 for the refinery) so they fit in a slot, while compact
     * blocks sit near 0.5 to 0.65.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> WIND_TURBINE_LARGE = ITEMS.register("wind_turbine_large",
            () -> new BlockEntityBEWLRItem(ModBlocks.WIND_TURBINE_LARGE.get(), new Item.Properties(), () -> ModBlockEntities.WIND_TURBINE_LARGE.get(), 0.06f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> HYDRO_TURBINE = ITEMS.register("hydro_turbine",
            () -> new BlockEntityBEWLRItem(ModBlocks.HYDRO_TURBINE.get(), new Item.Properties(), () -> ModBlockEntities.HYDRO_TURBINE.get(), 0.55f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FUEL_GENERATOR = ITEMS.register("fuel_generator",
            () -> new BlockEntityBEWLRItem(ModBlocks.FUEL_GENERATOR.get(), new Item.Properties(), () -> ModBlockEntities.FUEL_GENERATOR.get(), 0.55f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FUEL_TANK = ITEMS.register("fuel_tank",
            () -> new BlockEntityBEWLRItem(ModBlocks.FUEL_TANK.get(), new Item.Properties(), () -> ModBlockEntities.FUEL_TANK.get(), 0.60f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FUEL_SILO = ITEMS.register("fuel_silo",
            () -> new BlockEntityBEWLRItem(ModBlocks.FUEL_SILO.get(), new Item.Properties(), () -> ModBlockEntities.FUEL_SILO.get(), 0.22f));

    // ─── Architecture-rome blocks ────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockItem> TRAVERTINE = ITEMS.register("travertine",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.TRAVERTINE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TRAVERTINE_BRICKS = ITEMS.register("travertine_bricks",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.TRAVERTINE_BRICKS.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TRAVERTINE_STAIRS = ITEMS.register("travertine_stairs",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.TRAVERTINE_STAIRS.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TRAVERTINE_SLAB = ITEMS.register("travertine_slab",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.TRAVERTINE_SLAB.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> ROMAN_COLUMN_DORIC = ITEMS.register("roman_column_doric",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.ROMAN_COLUMN_DORIC.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> ROMAN_COLUMN_IONIC = ITEMS.register("roman_column_ionic",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.ROMAN_COLUMN_IONIC.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> ROMAN_COLUMN_CORINTHIAN = ITEMS.register("roman_column_corinthian",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.ROMAN_COLUMN_CORINTHIAN.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> ROMAN_ARCH_KEYSTONE = ITEMS.register("roman_arch_keystone",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.ROMAN_ARCH_KEYSTONE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> ARENA_SAND = ITEMS.register("arena_sand",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.ARENA_SAND.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> MARBLE_SEAT = ITEMS.register("marble_seat",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.MARBLE_SEAT.get(), new Item.Properties()));

    // BEWLR Gladiator Gate, 3D in hand
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> GLADIATOR_GATE = ITEMS.register("gladiator_gate",
            () -> new BlockEntityBEWLRItem(ModBlocks.GLADIATOR_GATE.get(),
                    new Item.Properties(), () -> ModBlockEntities.GLADIATOR_GATE.get(), 0.25f));

    /**
     * The colosseum is a plain BlockItem with no BEWLR or scale.
     */
    public static final DeferredHolder<Item, BlockItem> COLOSSEUM = ITEMS.register("colosseum",
            () -> new BlockItem(ModBlocks.COLOSSEUM.get(), new Item.Properties()));

    // ─── C4 + Detonator ──────────────────────────────────────────────────────
    public static final DeferredHolder<Item, C4Item> C4_EXPLOSIVE = ITEMS.register("c4_explosive",
            () -> new C4Item(new Item.Properties()));
    public static final DeferredHolder<Item, DetonatorItem> DETONATOR = ITEMS.register("detonator",
            () -> new DetonatorItem(new Item.Properties()));

    // ─── Guns ────────────────────────────────────────────────────────────────
    // Each gun type is registered as its own Item with the matching
    // GunType already attached.
    public static final DeferredHolder<Item, GunItem> BLAZE_CROSSBOW = ITEMS.register("blaze_crossbow",
            () -> new GunItem(new Item.Properties(), GunType.BLAZE_CROSSBOW));
    public static final DeferredHolder<Item, GunItem> PISTOL = ITEMS.register("pistol",
            () -> new GunItem(new Item.Properties(), GunType.PISTOL));
    public static final DeferredHolder<Item, GunItem> SHOTGUN = ITEMS.register("shotgun",
            () -> new GunItem(new Item.Properties(), GunType.SHOTGUN));
    /**
     * No magazine below is created with GunType.SHOTGUN or GunType.STAR_THROWER. The shotgun has
     * its own ShotgunShellItem, which takes no GunType.
     */
    public static final DeferredHolder<Item, GunItem> RIFLE = ITEMS.register("rifle",
            () -> new GunItem(new Item.Properties(), GunType.RIFLE));
    public static final DeferredHolder<Item, GunItem> STAR_THROWER = ITEMS.register("star_thrower",
            () -> new GunItem(new Item.Properties(), GunType.STAR_THROWER));

    // ─── Ammo items ──────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, MagazineItem> BLAZE_COIL = ITEMS.register("blaze_coil",
            () -> new MagazineItem(new Item.Properties(), GunType.BLAZE_CROSSBOW));
    public static final DeferredHolder<Item, MagazineItem> PISTOL_MAGAZINE = ITEMS.register("pistol_magazine",
            () -> new MagazineItem(new Item.Properties(), GunType.PISTOL));
    public static final DeferredHolder<Item, MagazineItem> RIFLE_MAGAZINE = ITEMS.register("rifle_magazine",
            () -> new MagazineItem(new Item.Properties(), GunType.RIFLE));
    public static final DeferredHolder<Item, ShotgunShellItem> SHOTGUN_SHELLS = ITEMS.register("shotgun_shells",
            () -> new ShotgunShellItem(new Item.Properties()));

    // ─── Projectile items ────────────────────────────────────────────────────
    public static final DeferredHolder<Item, Item> THROWING_STAR = ITEMS.register("throwing_star",
            () -> new EntityBEWLRItem(ModEntities.STAR_SHOT, new Item.Properties().stacksTo(8), 0.55f));
    public static final DeferredHolder<Item, Item> WASP_STING = ITEMS.register("wasp_sting",
            () -> new EntityBEWLRItem(ModEntities.WASP_STING, new Item.Properties(), 0.4f));

    // ─── Emplacements ────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, Item> MORTAR_SHELL = ITEMS.register("mortar_shell",
            () -> new EntityBEWLRItem(ModEntities.MORTAR_GRENADE, new Item.Properties(), 0.4f));
    public static final DeferredHolder<Item, EmplacementBoltItem> EMPLACEMENT_BOLT =
            ITEMS.register("emplacement_bolt",
                    () -> new EmplacementBoltItem(new Item.Properties()));
    public static final DeferredHolder<Item, BreezeQuiverItem> BREEZE_QUIVER =
            ITEMS.register("breeze_quiver",
                    () -> new BreezeQuiverItem(new Item.Properties()));

    /**
     * The mortar remote is capped at one per stack.
     */
    public static final DeferredHolder<Item, MortarRemoteItem> MORTAR_REMOTE =
            ITEMS.register("mortar_remote",
                    () -> new MortarRemoteItem(
                            new Item.Properties().stacksTo(1)));

    /**
     * The block and block entity lookups sit inside suppliers because ModBlocks and
     * ModBlockEntities entries only exist once their own registries have fired. Calling get() on
     * them while this class initialises, outside a lambda, would throw.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> MORTAR = ITEMS.register("mortar",
            () -> new BlockEntityBEWLRItem(ModBlocks.MORTAR.get(),
                    new Item.Properties(), () -> ModBlockEntities.MORTAR.get(), 0.45f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BREEZE_BATTERY = ITEMS.register("breeze_battery",
            () -> new BlockEntityBEWLRItem(ModBlocks.BREEZE_BATTERY.get(),
                    new Item.Properties(), () -> ModBlockEntities.BREEZE_BATTERY.get(), 0.20f));

    // ─── Accessories ─────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, ScopeItem> SCOPE = ITEMS.register("scope",
            () -> new ScopeItem(new Item.Properties()));

    // BEWLR 3D in-hand discs
    public static final DeferredHolder<Item, Item> DISC_AI_REBORN_DE = ITEMS.register("disc_ai_reborn_de",
            () -> new com.fenravan.iv.world.item.DiscItem(
                    new Item.Properties().stacksTo(1)
                            .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,
                                    Constants.rl("ai_reborn_de"))),
                    ModItemBEWLR.RenderType3D.DISC_AI_REBORN_DE));
    public static final DeferredHolder<Item, Item> DISC_AI_REBORN_EN = ITEMS.register("disc_ai_reborn_en",
            () -> new com.fenravan.iv.world.item.DiscItem(
                    new Item.Properties().stacksTo(1)
                            .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,
                                    Constants.rl("ai_reborn_en"))),
                    ModItemBEWLR.RenderType3D.DISC_AI_REBORN_EN));

    /**
     * The song key ends in "_en" while the registry name does not. The two strings are set
     * separately, so renaming one leaves the other unchanged.
     */
    public static final DeferredHolder<Item, Item> DISC_VRRW_SUNRISE_DAY = ITEMS.register("disc_vrrw_sunrise_day",
            () -> new com.fenravan.iv.world.item.DiscItem(
                    new Item.Properties().stacksTo(1)
                            .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,
                                    Constants.rl("vrrw_sunrise_day_en"))),
                    ModItemBEWLR.RenderType3D.DISC_VRRW_SUNRISE_DAY));

    public static final DeferredHolder<Item, Item> DISC_AI_DONT_SLEEP = ITEMS.register("disc_ai_dont_sleep",
            () -> new com.fenravan.iv.world.item.DiscItem(
                    new Item.Properties().stacksTo(1)
                            .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,
                                    Constants.rl("ai_dont_sleep"))),
                    ModItemBEWLR.RenderType3D.DISC_AI_DONT_SLEEP));

    public static final DeferredHolder<Item, Item> DISC_AI_DONT_SLEEP_INSTRUMENTAL = ITEMS.register("disc_ai_dont_sleep_instrumental",
            () -> new com.fenravan.iv.world.item.DiscItem(
                    new Item.Properties().stacksTo(1)
                            .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,
                                    Constants.rl("ai_dont_sleep_instrumental"))),
                    ModItemBEWLR.RenderType3D.DISC_AI_DONT_SLEEP_INSTRUMENTAL));

    /**
     * The radio is built as a FoodBEWLRItem and draws through ModItemBEWLR like the discs. It has
     * a stack size of 1 but no jukebox song.
     */
    public static final DeferredHolder<Item, Item> RADIO = ITEMS.register("radio",
            () -> new com.fenravan.iv.world.item.FoodBEWLRItem(
                    new Item.Properties().stacksTo(1),
                    ModItemBEWLR.RenderType3D.RADIO));

    // ─── Lighting ────────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SPOTLIGHT = ITEMS.register("spotlight",
            () -> new BlockEntityBEWLRItem(ModBlocks.SPOTLIGHT.get(),
                    new Item.Properties(), () -> ModBlockEntities.SPOTLIGHT.get(), 0.45f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DISCO_BALL = ITEMS.register("disco_ball",
            () -> new BlockEntityBEWLRItem(ModBlocks.DISCO_BALL.get(),
                    new Item.Properties(), () -> ModBlockEntities.DISCO_BALL.get(), 0.40f));

    // ─── Domestic doors ──────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BEDROOM_DOOR = ITEMS.register("bedroom_door",
            () -> new BlockEntityBEWLRItem(ModBlocks.BEDROOM_DOOR.get(),
                    new Item.Properties(), () -> ModBlockEntities.SWING_DOOR.get(), 0.40f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BATHROOM_DOOR = ITEMS.register("bathroom_door",
            () -> new BlockEntityBEWLRItem(ModBlocks.BATHROOM_DOOR.get(),
                    new Item.Properties(), () -> ModBlockEntities.SWING_DOOR.get(), 0.40f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> KITCHEN_DOOR = ITEMS.register("kitchen_door",
            () -> new BlockEntityBEWLRItem(ModBlocks.KITCHEN_DOOR.get(),
                    new Item.Properties(), () -> ModBlockEntities.SWING_DOOR.get(), 0.40f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> ENTRANCE_DOOR = ITEMS.register("entrance_door",
            () -> new BlockEntityBEWLRItem(ModBlocks.ENTRANCE_DOOR.get(),
                    new Item.Properties(), () -> ModBlockEntities.SWING_DOOR.get(), 0.40f));

    // ─── Oil network ─────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> OIL_PUMPJACK = ITEMS.register("oil_pumpjack",
            () -> new BlockEntityBEWLRItem(ModBlocks.OIL_PUMPJACK.get(),
                    new Item.Properties(), () -> ModBlockEntities.OIL_PUMPJACK.get(), 0.18f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> OIL_REFINERY = ITEMS.register("oil_refinery",
            () -> new BlockEntityBEWLRItem(ModBlocks.OIL_REFINERY.get(),
                    new Item.Properties(), () -> ModBlockEntities.OIL_REFINERY.get(), 0.07f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> OIL_PIPELINE = ITEMS.register("oil_pipeline",
            () -> new BlockEntityBEWLRItem(ModBlocks.OIL_PIPELINE.get(),
                    new Item.Properties(), () -> ModBlockEntities.OIL_PIPELINE.get(), 0.40f));

    // ─── Security ────────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SECURITY_SCANNER = ITEMS.register("security_scanner",
            () -> new BlockEntityBEWLRItem(ModBlocks.SECURITY_SCANNER.get(),
                    new Item.Properties(), () -> ModBlockEntities.SECURITY_SCANNER.get(), 0.35f));
    /**
     * The terminal is a plain BlockItem, while the scanner above is drawn through its block
     * entity.
     */
    public static final DeferredHolder<Item, BlockItem> SECURITY_TERMINAL = ITEMS.register("security_terminal",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.SECURITY_TERMINAL.get(), new Item.Properties()));

    // ─── Italian Kitchen ─────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SAUCE_BOTTLE = ITEMS.register("sauce_bottle",
            () -> new BlockEntityBEWLRItem(ModBlocks.SAUCE_BOTTLE.get(),
                    new Item.Properties(), () -> ModBlockEntities.SAUCE_BOTTLE.get(), 0.65f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FOOD_POT = ITEMS.register("food_pot",
            () -> new BlockEntityBEWLRItem(ModBlocks.FOOD_POT.get(),
                    new Item.Properties(), () -> ModBlockEntities.FOOD_POT.get(), 0.50f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SERVING_COUNTER = ITEMS.register("serving_counter",
            () -> new BlockEntityBEWLRItem(ModBlocks.SERVING_COUNTER.get(),
                    new Item.Properties(), () -> ModBlockEntities.SERVING_COUNTER.get(), 0.45f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> TOMATO_SAUCE_BOWL = ITEMS.register("tomato_sauce_bowl",
            () -> new BlockEntityBEWLRItem(ModBlocks.TOMATO_SAUCE_BOWL.get(),
                    new Item.Properties(), () -> ModBlockEntities.TOMATO_SAUCE_BOWL.get(), 0.50f));

    // ─── Camping ─────────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, Item> TENT_ITEM = ITEMS.register("tent",
            () -> new EntityBEWLRItem(ModEntities.TENT, new Item.Properties().stacksTo(1), 0.12f));

    // ─── Currency ────────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BankCardItem> BANK_CARD = ITEMS.register("bank_card",
            () -> new BankCardItem(new Item.Properties()));
    public static final DeferredHolder<Item, MoneyBagItem> MONEY_BAG = ITEMS.register("money_bag",
            () -> new MoneyBagItem(new Item.Properties()));

}
