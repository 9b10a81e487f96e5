/*
 * Builds the mod's block registry: one DeferredRegister named BLOCKS under the namespace
 * "intelligentvillagers", plus a public static DeferredHolder field for each block entry. Each
 * field calls BLOCKS.register with a lowercase path and a supplier. The supplier runs only when
 * the block registry is filled, so loading this class creates no block object. Each supplier
 * builds BlockBehaviour.Properties (hardness and explosion resistance, occlusion, collision,
 * light, drops, piston reaction) and passes them to a block class, sometimes with a shape,
 * material or flag. Other code reaches the blocks through the holders, which resolve only once
 * registration has run.
 */
package com.fenravan.iv.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Final and stateless; it exists only to hold static registration fields, and loading the class is
 * what queues the entries below in BLOCKS.
 */
public final class ModBlocks {

    /**
     * Private so no instance can be made; every caller goes through the static fields instead.
     */
    private ModBlocks() {}

    /**
     * Static fields initialise from top to bottom, so this register must stay above every register
     * call below, or those calls would run against a null BLOCKS. Each path string becomes a block
     * id in the intelligentvillagers namespace, and DeferredRegister rejects a path that is
     * registered twice.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "intelligentvillagers");

    // ─── Construction Site Sign ───────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.ConstructionSiteSignBlock> CONSTRUCTION_SITE_SIGN =
            BLOCKS.register("construction_site_sign", () ->
                    new com.fenravan.iv.world.level.block.ConstructionSiteSignBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(1.0f)
                                    .noOcclusion()
                                    .noCollission()
                                    .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)
                    ));

    // ─── Architecture Structure Block ─────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.ArchitectureStructureBlock> ARCHITECTURE_STRUCTURE =
            BLOCKS.register("architecture_structure", () ->
                    new com.fenravan.iv.world.level.block.ArchitectureStructureBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(1.5f)
                                    .noOcclusion()
                    ));

    // ─── Building blocks ──────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.block.BarracksBlock> BARRACKS =
            BLOCKS.register("barracks", () ->
                    new com.fenravan.iv.world.block.BarracksBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(3.0f)
                                    .noOcclusion()
                    ));

    /**
     * strength(2.0f) sets both the destroy time and the explosion resistance to 2.0. noOcclusion
     * stops the block from culling the faces of its neighbours, which matters when its model does
     * not fill the whole cube.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.block.VillagersHomeBlock> VILLAGERS_HOME =
            BLOCKS.register("villagers_home", () ->
                    new com.fenravan.iv.world.block.VillagersHomeBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(2.0f)
                                    .noOcclusion()
                    ));

    /**
     * Same pattern as the surrounding building blocks, at strength 2.5. That sits between the 2.0
     * of the home and the 3.0 of the barracks, so it breaks a little slower than the home.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.WarehouseBlock> WAREHOUSE =
            BLOCKS.register("warehouse", () ->
                    new com.fenravan.iv.world.level.block.WarehouseBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(2.5f)
                                    .noOcclusion()
                    ));

    /**
     * Shares the warehouse's 2.5. The one-argument strength call gives hardness and resistance the
     * same value, unlike the two-argument form that the bunker blocks use further down to set them
     * apart.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.BuildersHutBlock> BUILDERS_HUT =
            BLOCKS.register("builders_hut", () ->
                    new com.fenravan.iv.world.level.block.BuildersHutBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(2.5f)
                                    .noOcclusion()
                    ));

    /**
     * Uses the generic building settings of 2.5 strength with no occlusion. Everything else about
     * the block comes from FridgeBlock, because these Properties set only hardness, resistance and
     * occlusion.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.FridgeBlock> FRIDGE =
            BLOCKS.register("fridge", () ->
                    new com.fenravan.iv.world.level.block.FridgeBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(2.5f)
                                    .noOcclusion()
                    ));

    /**
     * Strength 3.0, equal to the barracks. Collision and piston reaction are left at the
     * Properties defaults, unlike the sign at the top of the file, which sets both explicitly.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.RancherBlock> RANCHER =
            BLOCKS.register("rancher", () ->
                    new com.fenravan.iv.world.level.block.RancherBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(3.0f)
                                    .noOcclusion()
                    ));

    /**
     * Fully qualified to the mod's own FarmBlock. Vanilla also has a net.minecraft FarmBlock
     * (farmland), so adding a short import for this name would clash with or shadow the wrong
     * class.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.FarmBlock> FARM =
            BLOCKS.register("farm", () ->
                    new com.fenravan.iv.world.level.block.FarmBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(2.0f)
                                    .noOcclusion()
                    ));

    /**
     * Strength 2.0, matching the home and the farm. Hand-mining time grows with this value, so the
     * three break at the same speed.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.LumberjackHutBlock> LUMBERJACK_HUT =
            BLOCKS.register("lumberjack_hut", () ->
                    new com.fenravan.iv.world.level.block.LumberjackHutBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(2.0f)
                                    .noOcclusion()
                    ));

    /**
     * Strength 3.0, among the harder building blocks in this group. No tool requirement is set, so
     * it drops with any tool or by hand, subject to its loot table.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.MineBlock> MINE =
            BLOCKS.register("mine", () ->
                    new com.fenravan.iv.world.level.block.MineBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(3.0f)
                                    .noOcclusion()
                    ));

    /**
     * Strength 3.0. The windmill's moving parts are separate registrations (rotor, shaft, gearbox
     * further down), each with its own lower strength.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.WindmillBlock> WINDMILL =
            BLOCKS.register("windmill", () ->
                    new com.fenravan.iv.world.level.block.WindmillBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(3.0f)
                                    .noOcclusion()
                    ));

    /**
     * Strength 3.0, the same as the windmill and the mine.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.GrindingStoneBlock> GRINDING_STONE =
            BLOCKS.register("grinding_stone", () ->
                    new com.fenravan.iv.world.level.block.GrindingStoneBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(3.0f)
                                    .noOcclusion()
                    ));

    /**
     * Strength 2.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.MixerBlock> MIXER =
            BLOCKS.register("mixer", () ->
                    new com.fenravan.iv.world.level.block.MixerBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(2.5f)
                                    .noOcclusion()
                    ));

    /**
     * Strength 2.0 with no occlusion. Written on one line, but the builder calls mean exactly what
     * they mean in the multi-line entries above.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.SolarPanelBlock> SOLAR_PANEL =
            BLOCKS.register("solar_panel", () ->
                    new com.fenravan.iv.world.level.block.SolarPanelBlock(BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * The only entry in the energy group without noOcclusion, so it keeps the default occlusion
     * and hides adjacent faces as a solid cube would. If its model is not a full cube, gaps can
     * show through where neighbours' faces were culled.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.SolarArrayBlock> SOLAR_ARRAY =
            BLOCKS.register("solar_array", () ->
                    new com.fenravan.iv.world.level.block.SolarArrayBlock(BlockBehaviour.Properties.of().strength(3.0f)));

    /**
     * Strength 3.0 with no occlusion.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.KineticConverterBlock> KINETIC_CONVERTER =
            BLOCKS.register("kinetic_converter", () ->
                    new com.fenravan.iv.world.level.block.KineticConverterBlock(BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0, equal to the converter, and below the 3.5 of the battery and grid cabinets.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.FuseBoxBlock> FUSE_BOX =
            BLOCKS.register("fuse_box", () ->
                    new com.fenravan.iv.world.level.block.FuseBoxBlock(BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.5, the hardest of the small electrical blocks.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.BatteryCabinetBlock> BATTERY_CABINET =
            BLOCKS.register("battery_cabinet", () ->
                    new com.fenravan.iv.world.level.block.BatteryCabinetBlock(BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Strength 3.5, the same as the battery cabinet.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.GridConnectionCabinetBlock> GRID_CONNECTION_CABINET =
            BLOCKS.register("grid_connection_cabinet", () ->
                    new com.fenravan.iv.world.level.block.GridConnectionCabinetBlock(BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Strength 4.0. Turbines and generators are the hardest blocks in the energy group, apart from
     * the 5.0 large turbine.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.WindTurbineBlock> WIND_TURBINE =
            BLOCKS.register("wind_turbine", () ->
                    new com.fenravan.iv.world.level.block.WindTurbineBlock(BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * The field name puts LARGE last while the class name puts it first. Code must use
     * WIND_TURBINE_LARGE, whose id is "wind_turbine_large". Strength 5.0 makes it the hardest
     * energy block.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.LargeWindTurbineBlock> WIND_TURBINE_LARGE =
            BLOCKS.register("wind_turbine_large", () ->
                    new com.fenravan.iv.world.level.block.LargeWindTurbineBlock(BlockBehaviour.Properties.of().strength(5.0f).noOcclusion()));

    /**
     * Strength 4.0, equal to the small wind turbine.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.HydroTurbineBlock> HYDRO_TURBINE =
            BLOCKS.register("hydro_turbine", () ->
                    new com.fenravan.iv.world.level.block.HydroTurbineBlock(BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 4.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.FuelGeneratorBlock> FUEL_GENERATOR =
            BLOCKS.register("fuel_generator", () ->
                    new com.fenravan.iv.world.level.block.FuelGeneratorBlock(BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 3.0, one step below the 4.0 silo registered next.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.FuelTankBlock> FUEL_TANK =
            BLOCKS.register("fuel_tank", () ->
                    new com.fenravan.iv.world.level.block.FuelTankBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 4.0, harder than the 3.0 fuel tank.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.FuelSiloBlock> FUEL_SILO =
            BLOCKS.register("fuel_silo", () ->
                    new com.fenravan.iv.world.level.block.FuelSiloBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 1.5, an easy block to break. Conveyor behaviour, if any, lives in
     * ConveyorBeltBlock.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.ConveyorBeltBlock> CONVEYOR_BELT =
            BLOCKS.register("conveyor_belt", () ->
                    new com.fenravan.iv.world.level.block.ConveyorBeltBlock(BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.SawmillBlock> SAWMILL =
            BLOCKS.register("sawmill", () ->
                    new com.fenravan.iv.world.level.block.SawmillBlock(BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * noLootTable means breaking this block drops nothing at all, whatever tool is used. The same
     * applies to the planks block registered next.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.SawmillHalfLogBlock> SAWMILL_HALF_LOG =
            BLOCKS.register("sawmill_half_log", () ->
                    new com.fenravan.iv.world.level.block.SawmillHalfLogBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion().noLootTable()));

    /**
     * Same settings as the half log, 1.5 strength and no loot table, so removing it yields no
     * item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.SawmillPlanksBlock> SAWMILL_PLANKS =
            BLOCKS.register("sawmill_planks", () ->
                    new com.fenravan.iv.world.level.block.SawmillPlanksBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion().noLootTable()));

    /**
     * Strength 0.5, among the softest blocks in the file. Cables break almost instantly by hand.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.ElectricalCableBlock> ELECTRICAL_CABLE =
            BLOCKS.register("electrical_cable", () ->
                    new com.fenravan.iv.world.level.block.ElectricalCableBlock(BlockBehaviour.Properties.of().strength(0.5f).noOcclusion()));

    /**
     * Strength 1.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.KineticShaftBlock> KINETIC_SHAFT =
            BLOCKS.register("kinetic_shaft", () ->
                    new com.fenravan.iv.world.level.block.KineticShaftBlock(BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.GearboxBlock> GEARBOX =
            BLOCKS.register("gearbox", () ->
                    new com.fenravan.iv.world.level.block.GearboxBlock(BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.5, harder than the 1.0 shaft and the 2.0 gearbox it is listed beside.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.WindmillRotorBlock> WINDMILL_ROTOR =
            BLOCKS.register("windmill_rotor", () ->
                    new com.fenravan.iv.world.level.block.WindmillRotorBlock(BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));


    /**
     * Strength 1.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.GrainHopperBlock> GRAIN_HOPPER =
            BLOCKS.register("grain_hopper", () ->
                    new com.fenravan.iv.world.level.block.GrainHopperBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    /**
     * Strength 4.0, harder than the 3.0 civic buildings that follow.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.TownHallBlock> TOWN_HALL =
            BLOCKS.register("town_hall", () ->
                    new com.fenravan.iv.world.level.block.TownHallBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    // ── Diplomacy Table ───────────────────────────────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DiplomacyTableBlock> DIPLOMACY_TABLE =
            BLOCKS.register("diplomacy_table", () ->
                    new com.fenravan.iv.world.level.block.DiplomacyTableBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.TaxOfficeBlock> TAX_OFFICE =
            BLOCKS.register("tax_office", () ->
                    new com.fenravan.iv.world.level.block.TaxOfficeBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0, the same as the tax office and the marketplace.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.StockExchangeBlock> STOCK_EXCHANGE =
            BLOCKS.register("stock_exchange", () ->
                    new com.fenravan.iv.world.level.block.StockExchangeBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.MarketplaceBlock> MARKETPLACE =
            BLOCKS.register("marketplace", () ->
                    new com.fenravan.iv.world.level.block.MarketplaceBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 2.5, slightly softer than the marketplace itself.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.MarketplaceCollectionBoxBlock> MARKETPLACE_COLLECTION_BOX =
            BLOCKS.register("marketplace_collection_box", () ->
                    new com.fenravan.iv.world.level.block.MarketplaceCollectionBoxBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * requiresCorrectToolForDrops makes the block drop only when broken with a tool its tags
     * accept; otherwise it breaks with no drop. The light function ignores the state and returns
     * 7, so every state emits light level 7.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.CrossworldPortalAnchorBlock> CROSSWORLD_PORTAL_ANCHOR =
            BLOCKS.register("crossworld_portal_anchor", () ->
                    new com.fenravan.iv.world.level.block.CrossworldPortalAnchorBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(3.0f)
                                    .requiresCorrectToolForDrops()
                                    .noOcclusion()
                                    .lightLevel(state -> 7)));

    /**
     * Strength 3.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.HeroHallBlock> HERO_HALL =
            BLOCKS.register("hero_hall", () ->
                    new com.fenravan.iv.world.level.block.HeroHallBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Strength 3.5, the same as the hero hall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.HeroMansionBlock> HERO_MANSION =
            BLOCKS.register("hero_mansion", () ->
                    new com.fenravan.iv.world.level.block.HeroMansionBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Strength 2.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.TownJobBoardBlock> TOWN_JOB_BOARD =
            BLOCKS.register("town_job_board", () ->
                    new com.fenravan.iv.world.level.block.TownJobBoardBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * Strength 2.5, mirroring the town job board.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.AllianceJobBoardBlock> ALLIANCE_JOB_BOARD =
            BLOCKS.register("alliance_job_board", () ->
                    new com.fenravan.iv.world.level.block.AllianceJobBoardBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    // ── Crude Oil ─────────────────────────────────────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.CrudeOilBlock>
            CRUDE_OIL_BLOCK = BLOCKS.register("crude_oil", () ->
            new com.fenravan.iv.world.level.block.CrudeOilBlock(
                    BlockBehaviour.Properties
                            .of()
                            .noCollission()
                            .strength(100f)
                            .noLootTable()
                            .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY)
                            .replaceable()));

    // ── Pump ──────────────────────────────────────────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.PumpBlock>
            PUMP = BLOCKS.register("pump", () ->
            new com.fenravan.iv.world.level.block.PumpBlock(
                    BlockBehaviour.Properties
                            .of()
                            .strength(3.5f)
                            .noOcclusion()
                            .requiresCorrectToolForDrops()));

    /**
     * From the vehicle subpackage. Strength 2.0 with no occlusion.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.DriverSeatBlock> DRIVER_SEAT =
            BLOCKS.register("driver_seat", () ->
                    new com.fenravan.iv.world.level.block.vehicle.DriverSeatBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 1.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.SteeringWheelBlock> STEERING_WHEEL =
            BLOCKS.register("steering_wheel", () ->
                    new com.fenravan.iv.world.level.block.vehicle.SteeringWheelBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    /**
     * Strength 3.0. The car, ship and plane engines share identical properties and differ only in
     * their class.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.CarEngineBlock> CAR_ENGINE =
            BLOCKS.register("car_engine", () ->
                    new com.fenravan.iv.world.level.block.vehicle.CarEngineBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0, like the other engines.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.ShipEngineBlock> SHIP_ENGINE =
            BLOCKS.register("ship_engine", () ->
                    new com.fenravan.iv.world.level.block.vehicle.ShipEngineBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.PlaneEngineBlock> PLANE_ENGINE =
            BLOCKS.register("plane_engine", () ->
                    new com.fenravan.iv.world.level.block.vehicle.PlaneEngineBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.5, one step above the 3.0 ship and plane extensions.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.SubmarineExtensionBlock> SUBMARINE_EXTENSION =
            BLOCKS.register("submarine_extension", () ->
                    new com.fenravan.iv.world.level.block.vehicle.SubmarineExtensionBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    /**
     * Unlike every other entry, the constructor takes no Properties. HebebuehneBlock sets its own
     * strength, occlusion and the rest internally, so they cannot be changed here.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.HebebuehneBlock> HEBEBUEHNE =
            BLOCKS.register("hebebuehne", () ->
                    new com.fenravan.iv.world.level.block.vehicle.HebebuehneBlock());

    /**
     * Strength 4.0, the hardest vehicle block.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.LandingRunwayBlock> LANDING_RUNWAY =
            BLOCKS.register("landing_runway", () ->
                    new com.fenravan.iv.world.level.block.vehicle.LandingRunwayBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.ShipExtensionBlock> SHIP_EXTENSION =
            BLOCKS.register("ship_extension", () ->
                    new com.fenravan.iv.world.level.block.vehicle.ShipExtensionBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.PlaneExtensionBlock> PLANE_EXTENSION =
            BLOCKS.register("plane_extension", () ->
                    new com.fenravan.iv.world.level.block.vehicle.PlaneExtensionBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 1.0, the softest vehicle block.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.BalloonBlock> BALLOON =
            BLOCKS.register("balloon", () ->
                    new com.fenravan.iv.world.level.block.vehicle.BalloonBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));

    /**
     * Strength 2.0 with no noOcclusion call, so it occludes like a full cube, unlike the other
     * vehicle blocks.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.vehicle.VehicleTestBlock> VEHICLE_TEST =
            BLOCKS.register("vehicle_test", () ->
                    new com.fenravan.iv.world.level.block.vehicle.VehicleTestBlock(
                            BlockBehaviour.Properties.of().strength(2.0f)));

    // ─── Defense Ministry ─────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DefenseMinistryBlock> DEFENSE_MINISTRY =
            BLOCKS.register("defense_ministry", () ->
                    new com.fenravan.iv.world.level.block.DefenseMinistryBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    // ─── Spy Center ───────────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SpyCenterBlock> SPY_CENTER =
            BLOCKS.register("spy_center", () ->
                    new com.fenravan.iv.world.level.block.SpyCenterBlock(
                            BlockBehaviour.Properties.of().strength(3.5f)));

    // ─── Research Center ──────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ResearchCenterBlock> RESEARCH_CENTER =
            BLOCKS.register("research_center", () ->
                    new com.fenravan.iv.world.level.block.ResearchCenterBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    // ── Calendar Block ────────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.crypto.block.CalendarBlock> CALENDAR_BLOCK =
            BLOCKS.register("calendar_block", () ->
                    new com.fenravan.iv.crypto.block.CalendarBlock(
                            BlockBehaviour.Properties.of().strength(3.0f)));

    // ─── Stock Miner Block ────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.crypto.block.StockMinerBlock> STOCK_MINER_BLOCK =
            BLOCKS.register("stock_miner_block", () ->
                    new com.fenravan.iv.crypto.block.StockMinerBlock(
                            BlockBehaviour.Properties.of().strength(4.0f)));

    // ─── Transport & Unloading ────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.MinerUnloadBlock> MINER_UNLOAD =
            BLOCKS.register("miner_unload", () ->
                    new com.fenravan.iv.world.level.block.MinerUnloadBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0. The unload, stop, container and crane blocks all share 3.0 with no occlusion.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.MinerStopBlock> MINER_STOP =
            BLOCKS.register("miner_stop", () ->
                    new com.fenravan.iv.world.level.block.MinerStopBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.MinerContainerBlock> MINER_CONTAINER =
            BLOCKS.register("miner_container", () ->
                    new com.fenravan.iv.world.level.block.MinerContainerBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.PrimitiveUnloadCraneBlock> PRIMITIVE_UNLOAD_CRANE =
            BLOCKS.register("primitive_unload_crane", () ->
                    new com.fenravan.iv.world.level.block.PrimitiveUnloadCraneBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 2.0. The four horse-cart blocks and both transport carts share this setting.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.HorseCartPlowBlock> HORSE_CART_PLOW =
            BLOCKS.register("horse_cart_plow", () ->
                    new com.fenravan.iv.world.level.block.HorseCartPlowBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.HorseCartHarvestBlock> HORSE_CART_HARVEST =
            BLOCKS.register("horse_cart_harvest", () ->
                    new com.fenravan.iv.world.level.block.HorseCartHarvestBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.HorseCartSeederBlock> HORSE_CART_SEEDER =
            BLOCKS.register("horse_cart_seeder", () ->
                    new com.fenravan.iv.world.level.block.HorseCartSeederBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.HorseCartWaterBlock> HORSE_CART_WATER =
            BLOCKS.register("horse_cart_water", () ->
                    new com.fenravan.iv.world.level.block.HorseCartWaterBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0, the same as the small cart; size does not change the properties.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.LargeTransportCartBlock> LARGE_TRANSPORT_CART =
            BLOCKS.register("large_transport_cart", () ->
                    new com.fenravan.iv.world.level.block.LargeTransportCartBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SmallTransportCartBlock> SMALL_TRANSPORT_CART =
            BLOCKS.register("small_transport_cart", () ->
                    new com.fenravan.iv.world.level.block.SmallTransportCartBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 4.0, harder than the 3.5 small unload station.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RoboticUnloadStationBlock> ROBOTIC_UNLOAD_STATION =
            BLOCKS.register("robotic_unload_station", () ->
                    new com.fenravan.iv.world.level.block.RoboticUnloadStationBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 3.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SmallUnloadStationBlock> SMALL_UNLOAD_STATION =
            BLOCKS.register("small_unload_station", () ->
                    new com.fenravan.iv.world.level.block.SmallUnloadStationBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    // ── Hygiene / Bathroom Blocks ───────────────────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ShowerBlock> SHOWER =
            BLOCKS.register("shower", () ->
                    new com.fenravan.iv.world.level.block.ShowerBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SinkBlock> SINK =
            BLOCKS.register("sink", () ->
                    new com.fenravan.iv.world.level.block.SinkBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.BathroomSinkCabinetBlock> BATHROOM_SINK_CABINET =
            BLOCKS.register("bathroom_sink_cabinet", () ->
                    new com.fenravan.iv.world.level.block.BathroomSinkCabinetBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 1.0, a light fixture that breaks quickly.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.TowelHolderBlock> TOWEL_HOLDER =
            BLOCKS.register("towel_holder", () ->
                    new com.fenravan.iv.world.level.block.TowelHolderBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));

    /**
     * Strength 1.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ToiletPaperHolderBlock> TOILET_PAPER_HOLDER =
            BLOCKS.register("toilet_paper_holder", () ->
                    new com.fenravan.iv.world.level.block.ToiletPaperHolderBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ToiletBlock> TOILET =
            BLOCKS.register("toilet", () ->
                    new com.fenravan.iv.world.level.block.ToiletBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * noCollission takes away the collision shape, so entities can walk through this block even
     * though it is drawn. In vanilla it also clears occlusion, so the noOcclusion call alongside
     * it changes nothing further.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DixiKloBlock> DIXI_KLO =
            BLOCKS.register("dixi_klo", () ->
                    new com.fenravan.iv.world.level.block.DixiKloBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion().noCollission()));

    /**
     * Strength 2.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.KitchenCounterBlock> KITCHEN_COUNTER =
            BLOCKS.register("kitchen_counter", () ->
                    new com.fenravan.iv.world.level.block.KitchenCounterBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * A separate class from the straight counter, with the same 2.5 strength. Corner handling
     * comes from KitchenCounterCornerBlock, not from these properties.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.KitchenCounterCornerBlock> KITCHEN_COUNTER_CORNER =
            BLOCKS.register("kitchen_counter_corner", () ->
                    new com.fenravan.iv.world.level.block.KitchenCounterCornerBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.KitchenCabinetBlock> KITCHEN_CABINET =
            BLOCKS.register("kitchen_cabinet", () ->
                    new com.fenravan.iv.world.level.block.KitchenCabinetBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RecordCabinetBlock> RECORD_CABINET =
            BLOCKS.register("record_cabinet", () ->
                    new com.fenravan.iv.world.level.block.RecordCabinetBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RadioBlock> RADIO =
            BLOCKS.register("radio", () ->
                    new com.fenravan.iv.world.level.block.RadioBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 1.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ToasterBlock> TOASTER =
            BLOCKS.register("toaster", () ->
                    new com.fenravan.iv.world.level.block.ToasterBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    /**
     * Light depends on the state. Vanilla evaluates the light function once for each block state
     * and caches the result, so the burner count below is read per state, not per tick.
     * StoveTopBlock must declare all four burner properties.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.StoveTopBlock> STOVE_TOP =
            BLOCKS.register("stove_top", () ->
                    new com.fenravan.iv.world.level.block.StoveTopBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()
                                    .lightLevel(state -> {
                                        // Counts the lit burners, starting from none.
                                        int lit = 0;
                                        // Each burner whose boolean property is true adds one.
                                        // getValue throws if the property is missing from the
                                        // block's state definition, so renaming or removing a
                                        // burner property in StoveTopBlock breaks this lambda.
                                        if (state.getValue(com.fenravan.iv.world.level.block.StoveTopBlock.BURNER_1)) lit++;
                                        if (state.getValue(com.fenravan.iv.world.level.block.StoveTopBlock.BURNER_2)) lit++;
                                        if (state.getValue(com.fenravan.iv.world.level.block.StoveTopBlock.BURNER_3)) lit++;
                                        if (state.getValue(com.fenravan.iv.world.level.block.StoveTopBlock.BURNER_4)) lit++;
                                        // Each lit burner adds 3 light. For example, burners 1 and
                                        // 3 lit gives lit 2 and light 6; all four gives 12, so the
                                        // result stays within vanilla's 0 to 15 range.
                                        return lit * 3; // 0-12 light level
                                    })));

    /**
     * Strength 2.5, a kitchen block separate from the bathroom sink and the sink registered above.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.KitchenSinkBlock> KITCHEN_SINK =
            BLOCKS.register("kitchen_sink", () ->
                    new com.fenravan.iv.world.level.block.KitchenSinkBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * Strength 1.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ChairBlock> CHAIR =
            BLOCKS.register("chair", () ->
                    new com.fenravan.iv.world.level.block.ChairBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.KitchenTableBlock> KITCHEN_TABLE =
            BLOCKS.register("kitchen_table", () ->
                    new com.fenravan.iv.world.level.block.KitchenTableBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    // ── Wohnhaus / Roof Blocks ──────────────────────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RoofBlock> ROOF_CLAY_TILE =
            BLOCKS.register("roof_clay_tile", () ->
                    new com.fenravan.iv.world.level.block.RoofBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            com.fenravan.iv.world.level.block.RoofBlock.RoofMaterial.CLAY_TILE));

    /**
     * Same RoofBlock class as the clay tile roof. The second constructor argument picks the
     * RoofMaterial constant, here SLATE, and the strength of 3.0 is set on its own.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RoofBlock> ROOF_SLATE =
            BLOCKS.register("roof_slate", () ->
                    new com.fenravan.iv.world.level.block.RoofBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            com.fenravan.iv.world.level.block.RoofBlock.RoofMaterial.SLATE));

    /**
     * DARK_SLATE material, strength 3.0, the same as plain slate.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RoofBlock> ROOF_DARK_SLATE =
            BLOCKS.register("roof_dark_slate", () ->
                    new com.fenravan.iv.world.level.block.RoofBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            com.fenravan.iv.world.level.block.RoofBlock.RoofMaterial.DARK_SLATE));

    /**
     * THATCH material with strength 1.0, the softest roof.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RoofBlock> ROOF_THATCH =
            BLOCKS.register("roof_thatch", () ->
                    new com.fenravan.iv.world.level.block.RoofBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion(),
                            com.fenravan.iv.world.level.block.RoofBlock.RoofMaterial.THATCH));

    /**
     * WOODEN_SHINGLE material, strength 1.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RoofBlock> ROOF_WOODEN_SHINGLE =
            BLOCKS.register("roof_wooden_shingle", () ->
                    new com.fenravan.iv.world.level.block.RoofBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            com.fenravan.iv.world.level.block.RoofBlock.RoofMaterial.WOODEN_SHINGLE));

    /**
     * METAL material with strength 4.0, the hardest roof and the only one that needs the correct
     * tool to drop anything.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RoofBlock> ROOF_METAL =
            BLOCKS.register("roof_metal", () ->
                    new com.fenravan.iv.world.level.block.RoofBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion().requiresCorrectToolForDrops(),
                            com.fenravan.iv.world.level.block.RoofBlock.RoofMaterial.METAL));

    /**
     * TERRACOTTA material, strength 2.0, the same as clay tile.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RoofBlock> ROOF_TERRACOTTA =
            BLOCKS.register("roof_terracotta", () ->
                    new com.fenravan.iv.world.level.block.RoofBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            com.fenravan.iv.world.level.block.RoofBlock.RoofMaterial.TERRACOTTA));

    /**
     * COPPER material, strength 3.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RoofBlock> ROOF_COPPER =
            BLOCKS.register("roof_copper", () ->
                    new com.fenravan.iv.world.level.block.RoofBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion(),
                            com.fenravan.iv.world.level.block.RoofBlock.RoofMaterial.COPPER));

    /**
     * One TroughBlock class backs both troughs. This registration passes true, the food trough
     * passes false, and the id and field differ; the properties are identical.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.TroughBlock> WATER_TROUGH =
            BLOCKS.register("water_trough", () ->
                    new com.fenravan.iv.world.level.block.TroughBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(), true));

    /**
     * Same class and properties as the water trough, but with false as the flag argument.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.TroughBlock> FOOD_TROUGH =
            BLOCKS.register("food_trough", () ->
                    new com.fenravan.iv.world.level.block.TroughBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(), false));

    /**
     * Strength 2.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SifterBlock> SIFTER =
            BLOCKS.register("sifter", () ->
                    new com.fenravan.iv.world.level.block.SifterBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    // ── Wohnhaus / Well Blocks ─────────────────────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WellBlock> WELL =
            BLOCKS.register("well", () ->
                    new com.fenravan.iv.world.level.block.WellBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0, the same as the well block, and harder than the 2.0 of the border, roof, post,
     * beam and crank pieces.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WellWallBlock> WELL_WALL =
            BLOCKS.register("well_wall", () ->
                    new com.fenravan.iv.world.level.block.WellWallBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WellBorderBlock> WELL_BORDER =
            BLOCKS.register("well_border", () ->
                    new com.fenravan.iv.world.level.block.WellBorderBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WellRoofBlock> WELL_ROOF =
            BLOCKS.register("well_roof", () ->
                    new com.fenravan.iv.world.level.block.WellRoofBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WellPostBlock> WELL_POST =
            BLOCKS.register("well_post", () ->
                    new com.fenravan.iv.world.level.block.WellPostBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WellBeamBlock> WELL_BEAM =
            BLOCKS.register("well_beam", () ->
                    new com.fenravan.iv.world.level.block.WellBeamBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WellCrankBlock> WELL_CRANK =
            BLOCKS.register("well_crank", () ->
                    new com.fenravan.iv.world.level.block.WellCrankBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 0.5 with noCollission, so entities pass through the rope rather than standing on
     * it.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WellRopeBlock> WELL_ROPE =
            BLOCKS.register("well_rope", () ->
                    new com.fenravan.iv.world.level.block.WellRopeBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().noCollission()));

    /**
     * Strength 1.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WellBucketBlock> WELL_BUCKET =
            BLOCKS.register("well_bucket", () ->
                    new com.fenravan.iv.world.level.block.WellBucketBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));

    // ── Wohnhaus / Water Purifier Blocks ────────────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WaterPurifierTableBlock> WATER_PURIFIER_TABLE =
            BLOCKS.register("water_purifier_table", () ->
                    new com.fenravan.iv.world.level.block.WaterPurifierTableBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 2.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.EvaporationBasinBlock> EVAPORATION_BASIN =
            BLOCKS.register("evaporation_basin", () ->
                    new com.fenravan.iv.world.level.block.EvaporationBasinBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SteamCaptureHoodBlock> STEAM_CAPTURE_HOOD =
            BLOCKS.register("steam_capture_hood", () ->
                    new com.fenravan.iv.world.level.block.SteamCaptureHoodBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    // ── Wohnhaus / Irrigation Blocks ────────────────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WaterTankBlock> WATER_TANK =
            BLOCKS.register("water_tank", () ->
                    new com.fenravan.iv.world.level.block.WaterTankBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * Strength 1.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WaterPipeBlock> WATER_PIPE =
            BLOCKS.register("water_pipe", () ->
                    new com.fenravan.iv.world.level.block.WaterPipeBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    /**
     * Comes from the separate irrigation.block package, not the level.block package used by most
     * entries here. Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.irrigation.block.IrrigationInletBlock> IRRIGATION_INLET =
            BLOCKS.register("irrigation_inlet", () ->
                    new com.fenravan.iv.world.irrigation.block.IrrigationInletBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 0.6 with noCollission, so the channel offers no surface to stand on and entities
     * pass through it.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.irrigation.block.IrrigationChannelBlock> IRRIGATION_CHANNEL =
            BLOCKS.register("irrigation_channel", () ->
                    new com.fenravan.iv.world.irrigation.block.IrrigationChannelBlock(
                            BlockBehaviour.Properties.of().strength(0.6f).noOcclusion().noCollission()));

    /**
     * Strength 1.5, with normal collision.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.irrigation.block.IrrigationSprinklerBlock> IRRIGATION_SPRINKLER =
            BLOCKS.register("irrigation_sprinkler", () ->
                    new com.fenravan.iv.world.irrigation.block.IrrigationSprinklerBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    // ── Villa Decoration Blocks ─────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.PortraitBlock> PORTRAIT =
            BLOCKS.register("portrait", () ->
                    new com.fenravan.iv.world.level.block.PortraitBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion()));

    /**
     * Strength 1.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.EaselBlock> EASEL =
            BLOCKS.register("easel", () ->
                    new com.fenravan.iv.world.level.block.EaselBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    // ── University Blocks ────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.UniversityChairBlock> UNIVERSITY_CHAIR =
            BLOCKS.register("university_chair", () ->
                    new com.fenravan.iv.world.level.block.UniversityChairBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    /**
     * Strength 2.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.LecturePodiumBlock> LECTURE_PODIUM =
            BLOCKS.register("lecture_podium", () ->
                    new com.fenravan.iv.world.level.block.LecturePodiumBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * Strength 1.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.CameraBlock> CAMERA =
            BLOCKS.register("camera", () ->
                    new com.fenravan.iv.world.level.block.CameraBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    /**
     * Strength 1.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DisplayBlock> DISPLAY =
            BLOCKS.register("display", () ->
                    new com.fenravan.iv.world.level.block.DisplayBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    // ── Court Block ──────────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.CourtBlock> COURT =
            BLOCKS.register("court", () ->
                    new com.fenravan.iv.world.level.block.CourtBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    // ── Police Block ─────────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.PoliceBlock> POLICE =
            BLOCKS.register("police", () ->
                    new com.fenravan.iv.world.level.block.PoliceBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    // ── Rathaus: Alliance Court ──────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.AllianceCourtBlock> ALLIANCE_COURT =
            BLOCKS.register("alliance_court", () ->
                    new com.fenravan.iv.world.level.block.AllianceCourtBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    // ── Generic Building Blocks ──────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.FireDepartmentBlock> FIRE_DEPARTMENT =
            BLOCKS.register("fire_department", () ->
                    new com.fenravan.iv.world.level.block.FireDepartmentBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.HospitalBlock> HOSPITAL =
            BLOCKS.register("hospital", () ->
                    new com.fenravan.iv.world.level.block.HospitalBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 2.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.PharmacyBlock> PHARMACY =
            BLOCKS.register("pharmacy", () ->
                    new com.fenravan.iv.world.level.block.PharmacyBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * Strength 3.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.BankBlock> BANK =
            BLOCKS.register("bank", () ->
                    new com.fenravan.iv.world.level.block.BankBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion()));

    // ── Bank / Vault Blocks ──────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.VaultDoorBlock> VAULT_DOOR =
            BLOCKS.register("vault_door", () ->
                    new com.fenravan.iv.world.level.block.VaultDoorBlock(
                            BlockBehaviour.Properties.of().strength(50f).requiresCorrectToolForDrops().noOcclusion()));

    /**
     * Strength 50 for both hardness and resistance, equal to the plain vault door and the same
     * hardness vanilla gives obsidian. It drops only with the correct tool.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.HexVaultDoorBlock> HEX_VAULT_DOOR =
            BLOCKS.register("hex_vault_door", () ->
                    new com.fenravan.iv.world.level.block.HexVaultDoorBlock(
                            BlockBehaviour.Properties.of().strength(50f).requiresCorrectToolForDrops().noOcclusion()));

    /**
     * Strength 5 and needs the correct tool to drop.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.GarageDoorBlock> GARAGE_DOOR =
            BLOCKS.register("garage_door", () ->
                    new com.fenravan.iv.world.level.block.GarageDoorBlock(
                            BlockBehaviour.Properties.of().strength(5f).requiresCorrectToolForDrops().noOcclusion()));

    /**
     * Strength 1.0 with noCollission, so blinds never block movement.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.BlindsBlock> BLINDS =
            BLOCKS.register("blinds", () ->
                    new com.fenravan.iv.world.level.block.BlindsBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion().noCollission()));

    /**
     * dynamicShape tells the game that the shape can change between uses, so it is not cached per
     * state. Strength 4.0, and it drops only with the correct tool.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DrawbridgeBlock> DRAWBRIDGE =
            BLOCKS.register("drawbridge", () ->
                    new com.fenravan.iv.world.level.block.DrawbridgeBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).requiresCorrectToolForDrops().noOcclusion().dynamicShape()));

    /**
     * Strength 1.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ParasolBlock> PARASOL =
            BLOCKS.register("parasol", () ->
                    new com.fenravan.iv.world.level.block.ParasolBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.StrandschaukelBlock> STRANDSCHAUKEL =
            BLOCKS.register("strandschaukel", () ->
                    new com.fenravan.iv.world.level.block.StrandschaukelBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.PinReaderBlock> PIN_READER =
            BLOCKS.register("pin_reader", () ->
                    new com.fenravan.iv.world.level.block.PinReaderBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    // ── Bank / Decoration Blocks ─────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BANK_COUNTER =
            BLOCKS.register("bank_counter", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 14, 16)));

    /**
     * Shape box(0,0,6,16,16,10), in pixels of a 16-pixel block: full width and height but only z 6
     * to 10, a 4-pixel slab through the middle, from 0.375 to 0.625 of a block.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BANK_TELLER_WINDOW =
            BLOCKS.register("bank_teller_window", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 6, 16, 16, 10)));

    /**
     * Shapes.block() passes the full 1×1×1 cube as its shape. Strength 50 and the tool requirement
     * match the vault doors.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BANK_SAFE =
            BLOCKS.register("bank_safe", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(50f).requiresCorrectToolForDrops().noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));

    /**
     * Strength 100, the hardest block in the bank group, double the vault doors. It drops only
     * with the correct tool.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.BankVaultBlock> BANK_VAULT =
            BLOCKS.register("bank_vault", () ->
                    new com.fenravan.iv.world.level.block.BankVaultBlock(
                            BlockBehaviour.Properties.of().strength(100f).requiresCorrectToolForDrops().noOcclusion()));

    /**
     * Shape box(2,0,2,14,6,14): 12 by 12 pixels centred on the floor and 6 high, which is 0.75 of
     * a block wide and 0.375 tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> MONEY_STACK =
            BLOCKS.register("money_stack", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 6, 14)));

    /**
     * Shape box(1,0,1,15,8,15): 14 pixels wide and 8 tall, half a block. Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> GOLD_BAR_STACK =
            BLOCKS.register("gold_bar_stack", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 1, 15, 8, 15)));

    /**
     * SittableDecorationBlock takes a third argument, 0.5 here, after the shape
     * box(2,0,2,14,10,14), which is 10 pixels or 0.625 of a block tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SittableDecorationBlock> BANK_WAITING_CHAIR =
            BLOCKS.register("bank_waiting_chair", () ->
                    new com.fenravan.iv.world.level.block.SittableDecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 10, 14),
                            0.5));

    /**
     * Shape box(6,0,6,10,16,10): a 4 by 4 pixel post at the block centre running the full height.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> ROPE_BARRIER =
            BLOCKS.register("rope_barrier", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(6, 0, 6, 10, 16, 10)));

    /**
     * The same full-footprint shape, 14 pixels tall, as the bank counter, but at strength 2.5
     * instead of 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BANK_DESK =
            BLOCKS.register("bank_desk", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 14, 16)));
    /**
     * Shape box(0,0,0,16,8,16): the lower half of the cube. Strength 5.0, with no tool
     * requirement.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> DEPOSIT_BOX =
            BLOCKS.register("deposit_box", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 8, 16)));
    /**
     * Strength 10.0 and drops only with the correct tool. Shape box(2,0,2,14,16,14) is full height
     * with a 2-pixel margin on each side.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> ATM_MACHINE =
            BLOCKS.register("atm_machine", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(10.0f).requiresCorrectToolForDrops().noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 16, 14)));
    /**
     * Shape box(1,0,1,15,4,15), only 4 pixels or 0.25 of a block tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> CASH_DRAWER =
            BLOCKS.register("cash_drawer", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 1, 15, 4, 15)));
    /**
     * Shape box(3,0,3,13,8,13): 10 by 10 pixels centred, 8 tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> COIN_COUNTER =
            BLOCKS.register("coin_counter", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(3, 0, 3, 13, 8, 13)));
    /**
     * Shape box(2,0,4,14,6,12): wider along x (12 pixels) than along z (8 pixels), 6 tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> MONEY_COUNTER =
            BLOCKS.register("money_counter", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 4, 14, 6, 12)));
    /**
     * Shape box(2,0,2,14,3,14), just 3 pixels tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> DOCUMENT_TRAY =
            BLOCKS.register("document_tray", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 3, 14)));
    /**
     * Shape box(3,0,6,13,10,10): 10 wide, 4 deep and 10 tall, centred on the z axis.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BANK_MONITOR =
            BLOCKS.register("bank_monitor", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(3, 0, 6, 13, 10, 10)));
    /**
     * Shape box(4,0,4,12,5,12): an 8-pixel square, 5 pixels tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> RECEIPT_PRINTER =
            BLOCKS.register("receipt_printer", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(4, 0, 4, 12, 5, 12)));
    /**
     * Emits a constant light level of 8 in every state. Shape box(2,0,7,14,10,9) is only 2 pixels
     * deep, from z 7 to 9.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> QUEUE_DISPLAY =
            BLOCKS.register("queue_display", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion().lightLevel(s -> 8),
                            net.minecraft.world.level.block.Block.box(2, 0, 7, 14, 10, 9)));
    /**
     * Shape box(5,0,5,11,12,11): a 6-pixel square column, 12 tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> NUMBER_DISPENSER =
            BLOCKS.register("number_dispenser", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(5, 0, 5, 11, 12, 11)));
    /**
     * Shape box(0,0,0,16,12,16): the full footprint, 0.75 of a block tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WRITING_STAND =
            BLOCKS.register("writing_stand", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 12, 16)));
    /**
     * Strength 0.5 with shape box(6,0,6,10,5,10), a 4-pixel square 5 tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> PEN_HOLDER =
            BLOCKS.register("pen_holder", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(6, 0, 6, 10, 5, 10)));
    /**
     * Shape box(3,3,15,13,13,16) is 1 pixel thick against the z=16 face and raised 3 pixels off
     * the floor, so it sits flat on that side of the block space.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> ALARM_PANEL =
            BLOCKS.register("alarm_panel", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(3, 3, 15, 13, 13, 16)));
    /**
     * Strength 5.0. Shape box(0,0,4,16,16,12) is full width and height, 8 pixels deep.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> METAL_DETECTOR =
            BLOCKS.register("metal_detector", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 4, 16, 16, 12)));
    /**
     * Strength 4.0, with a full-height shape that leaves a 1-pixel margin around it.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> SECURITY_BOOTH =
            BLOCKS.register("security_booth", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 1, 15, 16, 15)));
    /**
     * Shape box(0,0,7,16,10,9): spans the block along x, 2 pixels deep and 10 tall. This is a
     * different registration from velvet_rope_connected in the cinema group.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> VELVET_ROPE =
            BLOCKS.register("velvet_rope", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 7, 16, 10, 9)));
    /**
     * Strength 6.0, the hardest plain decoration in the bank group, with no tool requirement. Its
     * shape is a full-height column with 2-pixel margins.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BANK_COLUMN =
            BLOCKS.register("bank_column", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(6.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 16, 14)));
    /**
     * Shape box(0,4,15,16,12,16): 1 pixel thick against the z=16 face, spanning y 4 to 12.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BANK_SIGN =
            BLOCKS.register("bank_sign", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 4, 15, 16, 12, 16)));
    /**
     * Shape box(1,1,15,15,15,16): a 14 by 14 pixel panel, 1 pixel thick on the z=16 face.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> CERTIFICATE_FRAME =
            BLOCKS.register("certificate_frame", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 1, 15, 15, 15, 16)));
    /**
     * Strength 8.0 and drops only with the correct tool. Shape box(2,0,2,14,10,14).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> LOCKBOX =
            BLOCKS.register("lockbox", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(8.0f).requiresCorrectToolForDrops().noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 10, 14)));
    /**
     * Emits light level 2 in every state. Shape box(5,2,12,11,14,16) is a 6-pixel wide, 4-pixel
     * deep plate against the z=16 face.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> KEYCARD_READER =
            BLOCKS.register("keycard_reader", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion().lightLevel(s -> 2),
                            net.minecraft.world.level.block.Block.box(5, 2, 12, 11, 14, 16)));
    /**
     * Emits light level 4. Shape box(2,2,12,14,14,16), 4 pixels deep on the z=16 side.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> SAFE_ROOM_PANEL =
            BLOCKS.register("safe_room_panel", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion().lightLevel(s -> 4),
                            net.minecraft.world.level.block.Block.box(2, 2, 12, 14, 14, 16)));

    // ── Court / Police Decoration Blocks ─────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> OFFICE_DESK =
            BLOCKS.register("office_desk", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));
    /**
     * Sittable with the extra argument 0.625, unlike the 0.5 of the bank waiting chair. Shape
     * box(3,0,3,13,16,13) is full height.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SittableDecorationBlock> OFFICE_CHAIR =
            BLOCKS.register("office_chair", () ->
                    new com.fenravan.iv.world.level.block.SittableDecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(3, 0, 3, 13, 16, 13),
                            0.625));
    /**
     * Shape box(1,0,0,15,16,15) is not centred on z: it reaches z 0 but stops 1 pixel short of z
     * 16.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> FILING_CABINET =
            BLOCKS.register("filing_cabinet", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 0, 15, 16, 15)));
    /**
     * Shape box(1,0,1,15,12,15), 12 pixels or 0.75 of a block tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> GAVEL =
            BLOCKS.register("gavel", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 1, 15, 12, 15)));
    /**
     * Shape box(0,0,0,16,13,16): full footprint, 13 pixels tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WITNESS_STAND =
            BLOCKS.register("witness_stand", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 13, 16)));
    /**
     * Shape box(0,0,3,16,13,16) leaves the first 3 pixels of z empty and is 13 tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> JUDGE_BENCH =
            BLOCKS.register("judge_bench", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 3, 16, 13, 16)));
    /**
     * Shape box(0,0,6,16,16,10): full width and height, 4 pixels deep in the middle of z.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> COURTROOM_RAILING =
            BLOCKS.register("courtroom_railing", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 6, 16, 16, 10)));
    /**
     * Shape box(0,0,0,16,15,16), one pixel short of a full cube.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> POLICE_DESK =
            BLOCKS.register("police_desk", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 15, 16)));
    /**
     * Strength 5.0 with a thin 2-pixel shape box(0,0,7,16,16,9). There is no tool requirement,
     * unlike the cell bars registered next.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> JAIL_BARS =
            BLOCKS.register("jail_bars", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 7, 16, 16, 9)));

    // ── Prison Blocks ────────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.CellBarsBlock> CELL_BARS =
            BLOCKS.register("cell_bars", () ->
                    new com.fenravan.iv.world.level.block.CellBarsBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops().noOcclusion()));

    /**
     * Strength 5.0 and drops only with the correct tool, the same as the cell bars.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.CellDoorBlock> CELL_DOOR =
            BLOCKS.register("cell_door", () ->
                    new com.fenravan.iv.world.level.block.CellDoorBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops().noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.KeyHolderBlock> KEY_HOLDER =
            BLOCKS.register("key_holder", () ->
                    new com.fenravan.iv.world.level.block.KeyHolderBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * noCollission lets entities pass through the nameplate.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.CellNameplateBlock> CELL_NAMEPLATE =
            BLOCKS.register("cell_nameplate", () ->
                    new com.fenravan.iv.world.level.block.CellNameplateBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion().noCollission()));

    /**
     * From the prison subpackage. Strength 4.0, and it drops only with the correct tool.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.prison.PrisonFenceBlock> PRISON_FENCE =
            BLOCKS.register("prison_fence", () ->
                    new com.fenravan.iv.world.level.block.prison.PrisonFenceBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion().requiresCorrectToolForDrops()));

    /**
     * Strength 2.0, with no tool requirement.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.prison.BarbedWireBlock> BARBED_WIRE =
            BLOCKS.register("barbed_wire", () ->
                    new com.fenravan.iv.world.level.block.prison.BarbedWireBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 5.0 and needs the correct tool. Without noOcclusion it culls neighbouring faces
     * like a solid cube.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.PrisonControlBlock> PRISON_CONTROL =
            BLOCKS.register("prison_control", () ->
                    new com.fenravan.iv.world.level.block.PrisonControlBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops()));

    // ── City Expansion Table (Rathaus) ───────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.CityExpansionTableBlock> CITY_EXPANSION_TABLE =
            BLOCKS.register("city_expansion_table", () ->
                    new com.fenravan.iv.world.level.block.CityExpansionTableBlock(
                            BlockBehaviour.Properties.of().strength(2.5f)));

    // ── Chunk Lease Table (Rathaus) ───────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ChunkLeaseTableBlock> CHUNK_LEASE_TABLE =
            BLOCKS.register("chunk_lease_table", () ->
                    new com.fenravan.iv.world.level.block.ChunkLeaseTableBlock(
                            BlockBehaviour.Properties.of().strength(2.5f)));

    /**
     * Strength 2.5 with default occlusion, the same as the lease and expansion tables above it.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ChunkRentalTableBlock> CHUNK_RENTAL_TABLE =
            BLOCKS.register("chunk_rental_table", () ->
                    new com.fenravan.iv.world.level.block.ChunkRentalTableBlock(
                            BlockBehaviour.Properties.of().strength(2.5f)));

    // ── Wanted Board / Hackblock / Executions ────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.WantedBoardBlock> WANTED_BOARD =
            BLOCKS.register("wanted_board", () ->
                    new com.fenravan.iv.world.level.block.WantedBoardBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).requiresCorrectToolForDrops()));

    /**
     * Strength 4.0, and it drops only with the correct tool. Default occlusion applies.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.HackblockBlock> HACKBLOCK =
            BLOCKS.register("hackblock", () ->
                    new com.fenravan.iv.world.level.block.HackblockBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).requiresCorrectToolForDrops()));

    /**
     * Strength 4.0, needs the correct tool, and no occlusion.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.GallowsBlock> GALLOWS =
            BLOCKS.register("gallows", () ->
                    new com.fenravan.iv.world.level.block.GallowsBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).requiresCorrectToolForDrops().noOcclusion()));

    /**
     * Same properties as the gallows: 4.0, tool required, no occlusion.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.GuillotineBlock> GUILLOTINE =
            BLOCKS.register("guillotine", () ->
                    new com.fenravan.iv.world.level.block.GuillotineBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).requiresCorrectToolForDrops().noOcclusion()));

    // ── Prison Cell Decoration Blocks ────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> METAL_LOCKER =
            BLOCKS.register("metal_locker", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 1, 15, 16, 15)));
    /**
     * Shape box(0,0,3,16,16,16): full height, leaving the first 3 pixels of z open.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> EVIDENCE_SHELF =
            BLOCKS.register("evidence_shelf", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 3, 16, 16, 16)));
    /**
     * Shape box(0,1,11,16,15,16): 5 pixels deep against the z=16 face, spanning y 1 to 15.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> HANDCUFF_RACK =
            BLOCKS.register("handcuff_rack", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 1, 11, 16, 15, 16)));
    /**
     * Shape box(1,0,3,14,14,12) is offset on x, running from 1 to 14 rather than symmetrically.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> DISPATCH_RADIO =
            BLOCKS.register("dispatch_radio", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 3, 14, 14, 12)));
    /**
     * Same 4-pixel post shape as the rope barrier, but at strength 3.0 instead of 1.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> FIRE_POLE =
            BLOCKS.register("fire_pole", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(6, 0, 6, 10, 16, 10)));
    /**
     * Shape box(2,4,8,14,14,16) fills the rear half of z, raised 4 pixels off the floor.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> FIRE_HOSE_REEL =
            BLOCKS.register("fire_hose_reel", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 4, 8, 14, 14, 16)));
    /**
     * Shape box(5,0,5,11,16,11): a 6-pixel square, full height.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> FIRE_EXTINGUISHER =
            BLOCKS.register("fire_extinguisher", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(5, 0, 5, 11, 16, 11)));
    /**
     * Shape box(3,3,8,13,15,16): the rear half of z, from y 3 to 15.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> ALARM_BELL =
            BLOCKS.register("alarm_bell", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(3, 3, 8, 13, 15, 16)));
    /**
     * Uses the filing cabinet's shape box(1,0,0,15,16,15) with the same 3.0 strength.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> GEAR_LOCKER =
            BLOCKS.register("gear_locker", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 0, 15, 16, 15)));
    /**
     * Shape box(4,0,4,12,16,12): an 8-pixel square column, full height.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> COAT_RACK =
            BLOCKS.register("coat_rack", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(4, 0, 4, 12, 16, 12)));
    /**
     * Shape box(2,2,13,14,14,16): 3 pixels deep on the z=16 side.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> FIRE_ALARM_PANEL =
            BLOCKS.register("fire_alarm_panel", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 2, 13, 14, 14, 16)));
    /**
     * Shape box(1,0,3,15,16,16): full height, leaving 3 pixels of z open at the front.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> LADDER_RACK =
            BLOCKS.register("ladder_rack", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 3, 15, 16, 16)));
    /**
     * Shape box(1,0,6,15,16,16), a 10-pixel deep slab at the rear.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BUNKER_GEAR_DISPLAY =
            BLOCKS.register("bunker_gear_display", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 6, 15, 16, 16)));

    // ── Hospital / Medical Blocks ───────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> HOSPITAL_BED =
            BLOCKS.register("hospital_bed", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 14, 16)));
    /**
     * Shape box(1,1,8,15,15,16): a half-depth cabinet at the rear, raised 1 pixel. Its storage
     * counterpart is the medical_cabinet_storage entry, a separate class.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> MEDICAL_CABINET =
            BLOCKS.register("medical_cabinet", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 1, 8, 15, 15, 16)));
    /**
     * Shape box(3,0,3,13,16,13).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> IV_STAND =
            BLOCKS.register("iv_stand", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(3, 0, 3, 13, 16, 13)));
    /**
     * The same shape as the bank counter: full footprint, 14 pixels tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> EXAMINATION_TABLE =
            BLOCKS.register("examination_table", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 14, 16)));
    /**
     * Shape box(0,0,6,16,16,16). A different block from medicine_shelf_storage, which has its own
     * class further down.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> MEDICINE_SHELF =
            BLOCKS.register("medicine_shelf", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 6, 16, 16, 16)));
    /**
     * Shape box(0,0,0,16,8,16), half a block tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> STRETCHER =
            BLOCKS.register("stretcher", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 8, 16)));
    /**
     * Emits light level 12 in every state. Shape box(1,2,14,15,14,16) is 2 pixels deep at the
     * rear.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> XRAY_VIEWER =
            BLOCKS.register("xray_viewer", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion().lightLevel(s -> 12),
                            net.minecraft.world.level.block.Block.box(1, 2, 14, 15, 14, 16)));
    /**
     * Shape box(0,0,2,16,11,13).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> DEFIBRILLATOR =
            BLOCKS.register("defibrillator", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 2, 16, 11, 13)));

    // ── Pharmacy Blocks ─────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> PHARMACY_COUNTER =
            BLOCKS.register("pharmacy_counter", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));
    /**
     * The same shape as the medicine shelf, box(0,0,6,16,16,16).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> PILL_SHELF =
            BLOCKS.register("pill_shelf", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 6, 16, 16, 16)));
    /**
     * A full cube, Shapes.block(), at strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> MEDICINE_DISPLAY =
            BLOCKS.register("medicine_display", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));
    /**
     * A full cube at strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> PRESCRIPTION_DESK =
            BLOCKS.register("prescription_desk", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));
    /**
     * Shape box(2,0,5,14,9,11): 12 wide, 6 deep and 9 tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> PHARMACY_SCALE =
            BLOCKS.register("pharmacy_scale", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 5, 14, 9, 11)));

    // ── Town Hall Decos ─────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> THRONE =
            BLOCKS.register("throne", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 2, 15, 16, 15)));
    /**
     * Shape box(1,0,4,15,16,12): full height, 8 pixels deep.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BANNER_STAND =
            BLOCKS.register("banner_stand", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 4, 15, 16, 12)));
    /**
     * A DecorationBlock with id "diplomatic_table", distinct from the DiplomacyTableBlock
     * registered as "diplomacy_table"; the two ids differ only in their ending.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> DIPLOMATIC_TABLE =
            BLOCKS.register("diplomatic_table", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 14, 16)));
    /**
     * A plain DecorationBlock, not a SittableDecorationBlock, despite standing among chair-like
     * shapes. Shape box(1,0,2,15,16,14).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> COUNCIL_SEAT =
            BLOCKS.register("council_seat", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 2, 15, 16, 14)));
    /**
     * Shape box(2,0,2,14,14,14), 14 pixels tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> SEAL_PEDESTAL =
            BLOCKS.register("seal_pedestal", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 14, 14)));
    /**
     * Shape box(4,4,14,12,12,16): an 8 by 8 pixel plate, 2 pixels thick on the z=16 face.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WALL_CLOCK =
            BLOCKS.register("wall_clock", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(4, 4, 14, 12, 12, 16)));
    /**
     * Its own class rather than a DecorationBlock, so it takes only Properties and no shape
     * argument. Strength 4.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ClockTowerBlock> CLOCK_TOWER =
            BLOCKS.register("clock_tower", () ->
                    new com.fenravan.iv.world.level.block.ClockTowerBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));
    /**
     * Shape box(1,2,14,15,14,16), 2 pixels deep at the rear.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> NOTICE_BOARD =
            BLOCKS.register("notice_board", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 2, 14, 15, 14, 16)));
    /**
     * Strength 0.5 with shape box(4,0,4,12,4,12), an 8-pixel square 4 tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> PAPER_STACK =
            BLOCKS.register("paper_stack", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(4, 0, 4, 12, 4, 12)));
    /**
     * Shape box(3,0,3,13,12,13).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> TRASH_BIN =
            BLOCKS.register("trash_bin", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(3, 0, 3, 13, 12, 13)));
    /**
     * Shape box(4,0,3,12,16,12): 8 wide and 9 deep, full height.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WATER_COOLER =
            BLOCKS.register("water_cooler", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(4, 0, 3, 12, 16, 12)));
    /**
     * Emits light level 14 in every state. Shape box(4,0,4,12,16,12).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> FLOOR_LAMP =
            BLOCKS.register("floor_lamp", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion().lightLevel(s -> 14),
                            net.minecraft.world.level.block.Block.box(4, 0, 4, 12, 16, 12)));

    // ── Medicine Storage ────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.MedicineShelfStorageBlock> MEDICINE_SHELF_STORAGE =
            BLOCKS.register("medicine_shelf_storage", () ->
                    new com.fenravan.iv.world.level.block.MedicineShelfStorageBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 2.5, matching the decorative medical cabinet, but built from its own storage class.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.MedicalCabinetStorageBlock> MEDICAL_CABINET_STORAGE =
            BLOCKS.register("medical_cabinet_storage", () ->
                    new com.fenravan.iv.world.level.block.MedicalCabinetStorageBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    // ── Hospital: Surgery / Operating Room ────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> OPERATING_TABLE =
            BLOCKS.register("operating_table", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 14, 16)));
    /**
     * Emits light level 15, the maximum. Shape box(0,5,3,16,16,13) leaves the lowest 5 pixels
     * empty.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> SURGICAL_LIGHT =
            BLOCKS.register("surgical_light", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion().lightLevel(s -> 15),
                            net.minecraft.world.level.block.Block.box(0, 5, 3, 16, 16, 13)));
    /**
     * A full cube at strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> ANESTHESIA_MACHINE =
            BLOCKS.register("anesthesia_machine", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));
    /**
     * A full cube at strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> SURGICAL_TOOL_TRAY =
            BLOCKS.register("surgical_tool_tray", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));
    /**
     * A full cube with constant light level 8.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> HEART_MONITOR =
            BLOCKS.register("heart_monitor", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion().lightLevel(s -> 8), net.minecraft.world.phys.shapes.Shapes.block()));
    /**
     * A full cube at strength 2.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> SCRUB_SINK =
            BLOCKS.register("scrub_sink", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));

    // ── Hospital: Patient Ward ────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> PATIENT_MONITOR =
            BLOCKS.register("patient_monitor", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion().lightLevel(s -> 6),
                            net.minecraft.world.level.block.Block.box(2, 0, 5, 14, 14, 11)));

    // ── Restaurant Blocks ────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RestaurantBlock> RESTAURANT =
            BLOCKS.register("restaurant", () ->
                    new com.fenravan.iv.world.level.block.RestaurantBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    // ── Restaurant Tables ────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> RESTAURANT_TABLE_SMALL =
            BLOCKS.register("restaurant_table_small", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 12, 14)));

    /**
     * Shape box(0,0,2,16,12,14): full width on x and 12 deep, 12 tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> RESTAURANT_TABLE_MEDIUM =
            BLOCKS.register("restaurant_table_medium", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 2, 16, 12, 14)));

    /**
     * Shape box(0,0,0,16,12,16), the full footprint at 0.75 of a block tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> RESTAURANT_TABLE_LARGE =
            BLOCKS.register("restaurant_table_large", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 12, 16)));

    // ── Long Table ───────────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.RestaurantTableLongBlock> RESTAURANT_TABLE_LONG =
            BLOCKS.register("restaurant_table_long", () ->
                    new com.fenravan.iv.world.level.block.RestaurantTableLongBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    // ── Dining Cutlery ───────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DiningPlateBlock> DINING_PLATE =
            BLOCKS.register("dining_plate", () ->
                    new com.fenravan.iv.world.level.block.DiningPlateBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion()
                                    .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY)));

    /**
     * Strength 0.3. PushReaction.DESTROY makes a piston break the glass instead of moving it, the
     * same as the plate and the place setting.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DiningGlassBlock> DINING_GLASS =
            BLOCKS.register("dining_glass", () ->
                    new com.fenravan.iv.world.level.block.DiningGlassBlock(
                            BlockBehaviour.Properties.of().strength(0.3f).noOcclusion()
                                    .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY)));

    /**
     * Strength 0.5. Pistons destroy it rather than push it.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.PlaceSettingBlock> PLACE_SETTING =
            BLOCKS.register("place_setting", () ->
                    new com.fenravan.iv.world.level.block.PlaceSettingBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion()
                                    .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY)));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DiningTable4Block> DINING_TABLE_4 =
            BLOCKS.register("dining_table_4", () ->
                    new com.fenravan.iv.world.level.block.DiningTable4Block(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    // ── Tablecloth Variants (for dining tables) ──────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> TABLECLOTH_RED =
            BLOCKS.register("tablecloth_red", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().noCollission(),
                            net.minecraft.world.level.block.Block.box(0, 12, 0, 16, 12.5, 16)));

    /**
     * Same thin shape as the red cloth: y 12 to 12.5, which is 0.75 to 0.78125 of a block.
     * noCollission means nothing rests on the cloth itself.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> TABLECLOTH_WHITE =
            BLOCKS.register("tablecloth_white", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().noCollission(),
                            net.minecraft.world.level.block.Block.box(0, 12, 0, 16, 12.5, 16)));

    /**
     * Identical to the red and white cloths apart from the id.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> TABLECLOTH_GREEN =
            BLOCKS.register("tablecloth_green", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().noCollission(),
                            net.minecraft.world.level.block.Block.box(0, 12, 0, 16, 12.5, 16)));

    /**
     * Sittable with the extra argument 0.5 and shape box(2,0,2,14,16,14).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SittableDecorationBlock> RESTAURANT_CHAIR =
            BLOCKS.register("restaurant_chair", () ->
                    new com.fenravan.iv.world.level.block.SittableDecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 16, 14),
                            0.5));

    /**
     * Arguments identical to the plain restaurant chair; only the id and field differ.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SittableDecorationBlock> RESTAURANT_CHAIR_FANCY =
            BLOCKS.register("restaurant_chair_fancy", () ->
                    new com.fenravan.iv.world.level.block.SittableDecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 16, 14),
                            0.5));

    // ── Restaurant Bar System ────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BAR_COUNTER =
            BLOCKS.register("bar_counter", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));

    /**
     * A full cube at strength 2.5, the same as the straight bar counter.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BAR_COUNTER_CORNER =
            BLOCKS.register("bar_counter_corner", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));

    /**
     * box(0,0,0,16,16,16) covers the same space as Shapes.block(), which the other counters use.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BAR_COUNTER_ENTRANCE =
            BLOCKS.register("bar_counter_entrance", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 16, 16)));

    /**
     * A DecorationBlock, not sittable. Shape box(4,0,4,12,14,12).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BAR_STOOL =
            BLOCKS.register("bar_stool", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(4, 0, 4, 12, 14, 12)));

    /**
     * Shape box(0,0,14,16,16,16), 2 pixels deep at the rear.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BAR_SHELF =
            BLOCKS.register("bar_shelf", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 14, 16, 16, 16)));

    /**
     * Shape box(6,0,6,10,14,10): a 4-pixel square, 14 tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WINE_BOTTLE_RED =
            BLOCKS.register("wine_bottle_red", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(6, 0, 6, 10, 14, 10)));

    /**
     * The same shape and strength as the red wine bottle.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WINE_BOTTLE_WHITE =
            BLOCKS.register("wine_bottle_white", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(6, 0, 6, 10, 14, 10)));

    /**
     * Shape box(6,0,6,10,10,10), shorter than the wine bottles at 10 pixels.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> OLIVE_OIL_BOTTLE =
            BLOCKS.register("olive_oil_bottle", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(6, 0, 6, 10, 10, 10)));

    /**
     * The same shape as the olive oil bottle.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BALSAMIC_VINEGAR_BOTTLE =
            BLOCKS.register("balsamic_vinegar_bottle", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(6, 0, 6, 10, 10, 10)));

    /**
     * Strength 0.3 with shape box(5,0,5,11,8,11).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WINE_GLASS_RED =
            BLOCKS.register("wine_glass_red", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.3f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(5, 0, 5, 11, 8, 11)));

    /**
     * The same as the red wine glass.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WINE_GLASS_WHITE =
            BLOCKS.register("wine_glass_white", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.3f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(5, 0, 5, 11, 8, 11)));

    /**
     * The same as the other wine glasses.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WINE_GLASS_EMPTY =
            BLOCKS.register("wine_glass_empty", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.3f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(5, 0, 5, 11, 8, 11)));

    /**
     * Shape box(5,0,5,11,7,11), one pixel shorter than the wine glasses.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WATER_GLASS =
            BLOCKS.register("water_glass", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.3f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(5, 0, 5, 11, 7, 11)));

    /**
     * Shape box(1,0,1,15,16,15).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WINE_BARREL =
            BLOCKS.register("wine_barrel", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 1, 15, 16, 15)));

    /**
     * Shape box(0,1,1,16,15,15) runs the full length of x and is raised 1 pixel, the lying
     * counterpart of the upright barrel.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> WINE_BARREL_HORIZONTAL =
            BLOCKS.register("wine_barrel_horizontal", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 1, 1, 16, 15, 15)));

    // ── Kitchen Decos ────────────────────────────────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> PLATE_EMPTY =
            BLOCKS.register("plate_empty", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.3f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(3, 0, 3, 13, 1, 13)));
    /**
     * Shape box(3,0,3,13,3,13), 3 pixels tall against the 1 pixel of the empty plate.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> PLATE_PASTA =
            BLOCKS.register("plate_pasta", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.3f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(3, 0, 3, 13, 3, 13)));
    /**
     * Shape box(3,0,3,13,2,13), 2 pixels tall.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> PLATE_PIZZA_SLICE =
            BLOCKS.register("plate_pizza_slice", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.3f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(3, 0, 3, 13, 2, 13)));
    /**
     * Shape box(2,0,2,14,1,12): 1 pixel tall, stopping 4 pixels short of z 16.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> CUTLERY_SET =
            BLOCKS.register("cutlery_set", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.3f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 1, 12)));
    /**
     * Strength 0.1, the lowest in the file. Shape box(5,0,5,11,3,11).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> NAPKIN_FOLDED =
            BLOCKS.register("napkin_folded", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.1f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(5, 0, 5, 11, 3, 11)));
    /**
     * Shape box(3,0,3,13,4,13).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> BREAD_BASKET =
            BLOCKS.register("bread_basket", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(3, 0, 3, 13, 4, 13)));
    /**
     * Emits light level 10 in every state. Shape box(6,0,6,10,6,10).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> CANDLE_HOLDER =
            BLOCKS.register("candle_holder", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion().lightLevel(s -> 10),
                            net.minecraft.world.level.block.Block.box(6, 0, 6, 10, 6, 10)));
    /**
     * Shape box(4,0,4,12,4,12).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> SALT_PEPPER_SET =
            BLOCKS.register("salt_pepper_set", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.3f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(4, 0, 4, 12, 4, 12)));
    /**
     * Strength 1.0 with shape box(2,0,2,14,6,14).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> PARMESAN_WHEEL =
            BLOCKS.register("parmesan_wheel", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 6, 14)));
    /**
     * Shape box(0,0,6,16,16,10): a 4-pixel slab through the middle of z.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> KITCHEN_PASS_WINDOW =
            BLOCKS.register("kitchen_pass_window", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 6, 16, 16, 10)));

    // ── Pizza Oven & Interactive Blocks ──────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.PizzaOvenBlock> PIZZA_OVEN =
            BLOCKS.register("pizza_oven", () ->
                    new com.fenravan.iv.world.level.block.PizzaOvenBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion().lightLevel(s -> 13)));
    /**
     * Strength 2.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.PreparationTableBlock> PREPARATION_TABLE =
            BLOCKS.register("preparation_table", () ->
                    new com.fenravan.iv.world.level.block.PreparationTableBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));
    /**
     * Strength 1.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.CuttingBoardBlock> CUTTING_BOARD =
            BLOCKS.register("cutting_board", () ->
                    new com.fenravan.iv.world.level.block.CuttingBoardBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));
    /**
     * Strength 1.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.TomatoSauceBowlBlock> TOMATO_SAUCE_BOWL =
            BLOCKS.register("tomato_sauce_bowl", () ->
                    new com.fenravan.iv.world.level.block.TomatoSauceBowlBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    // ── Kitchen Counter & Supply ──────────────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> RESTAURANT_KITCHEN_COUNTER =
            BLOCKS.register("restaurant_kitchen_counter", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));
    /**
     * Shape box(0,4,5,16,16,11), raised 4 pixels from the floor.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> POT_RACK =
            BLOCKS.register("pot_rack", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 4, 5, 16, 16, 11)));
    /**
     * Shape box(0,0,6,16,16,10), the same as the kitchen pass window.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> RESTAURANT_GATE =
            BLOCKS.register("restaurant_gate", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 6, 16, 16, 10)));

    // ── Lobby & Ambiance ────────────────────────────────────────────────
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> MENU_BOARD =
            BLOCKS.register("menu_board", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 14, 16, 16, 16)));
    /**
     * Shape box(2,0,2,14,12,14). A DecorationBlock, separate from the cinema's own cash register
     * class.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> RESTAURANT_CASH_REGISTER =
            BLOCKS.register("restaurant_cash_register", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 12, 14)));
    /**
     * Shape box(1,0,2,15,16,15).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> RECEPTION_PODIUM =
            BLOCKS.register("reception_podium", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 2, 15, 16, 15)));
    /**
     * Shape box(5,0,5,11,8,11).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> FLOWER_VASE =
            BLOCKS.register("flower_vase", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.3f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(5, 0, 5, 11, 8, 11)));
    /**
     * Shape box(1,0,14,14,16,16) is offset on x, from 1 to 14, and 2 pixels deep at the rear.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> ITALIAN_FLAG_WALL =
            BLOCKS.register("italian_flag_wall", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 14, 14, 16, 16)));
    /**
     * A full cube at strength 1.5 without noOcclusion, so it culls neighbouring faces like any
     * solid floor block.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> CHECKERED_FLOOR_BLACK =
            BLOCKS.register("checkered_floor_black", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f), net.minecraft.world.phys.shapes.Shapes.block()));
    /**
     * Same settings as the black floor tile.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> CHECKERED_FLOOR_WHITE =
            BLOCKS.register("checkered_floor_white", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f), net.minecraft.world.phys.shapes.Shapes.block()));

    // ─── Airport / Helipad ────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.RunwayEdgeBlock> RUNWAY_EDGE =
            BLOCKS.register("runway_edge", () ->
                    new com.fenravan.iv.world.level.block.airport.RunwayEdgeBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * From the airport subpackage. Strength 4.0, the same as the runway edge, apron, helipad and
     * control tower.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.TaxiwayBlock> TAXIWAY =
            BLOCKS.register("taxiway", () ->
                    new com.fenravan.iv.world.level.block.airport.TaxiwayBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 4.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.ApronBlock> APRON =
            BLOCKS.register("apron", () ->
                    new com.fenravan.iv.world.level.block.airport.ApronBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 4.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.HelipadBlock> HELIPAD =
            BLOCKS.register("helipad", () ->
                    new com.fenravan.iv.world.level.block.airport.HelipadBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 4.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.ControlTowerBlock> CONTROL_TOWER =
            BLOCKS.register("control_tower", () ->
                    new com.fenravan.iv.world.level.block.airport.ControlTowerBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 1.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.WindsockBlock> WINDSOCK =
            BLOCKS.register("windsock", () ->
                    new com.fenravan.iv.world.level.block.airport.WindsockBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));

    /**
     * The light function ignores the state, so this light always emits 15. The approach and beacon
     * lights below switch on a LIT property instead.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.RunwayLightBlock> RUNWAY_LIGHT =
            BLOCKS.register("runway_light", () ->
                    new com.fenravan.iv.world.level.block.airport.RunwayLightBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()
                                    .lightLevel(state -> 15)));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.TerminalGateBlock> TERMINAL_GATE =
            BLOCKS.register("terminal_gate", () ->
                    new com.fenravan.iv.world.level.block.airport.TerminalGateBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.AirportFenceBlock> AIRPORT_FENCE =
            BLOCKS.register("airport_fence", () ->
                    new com.fenravan.iv.world.level.block.airport.AirportFenceBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.RadarBlock> RADAR =
            BLOCKS.register("radar", () ->
                    new com.fenravan.iv.world.level.block.airport.RadarBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 4.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.AirportControlStationBlock> AIRPORT_CONTROL_STATION =
            BLOCKS.register("airport_control_station", () ->
                    new com.fenravan.iv.world.level.block.airport.AirportControlStationBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Light follows the LIT property: 15 when true, 0 when false. ApproachLightBlock must declare
     * LIT in its state definition, or getValue throws when the states are built.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.ApproachLightBlock> APPROACH_LIGHT =
            BLOCKS.register("approach_light", () ->
                    new com.fenravan.iv.world.level.block.airport.ApproachLightBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()
                                    .lightLevel(state -> state.getValue(
                                            com.fenravan.iv.world.level.block.airport.ApproachLightBlock.LIT) ? 15 : 0)));

    /**
     * Always emits 15 whatever the state, like the runway light.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.ThresholdLightBlock> THRESHOLD_LIGHT =
            BLOCKS.register("threshold_light", () ->
                    new com.fenravan.iv.world.level.block.airport.ThresholdLightBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()
                                    .lightLevel(state -> 15)));

    /**
     * Always emits 15.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.RunwayEndLightBlock> RUNWAY_END_LIGHT =
            BLOCKS.register("runway_end_light", () ->
                    new com.fenravan.iv.world.level.block.airport.RunwayEndLightBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()
                                    .lightLevel(state -> 15)));

    /**
     * Like the approach light, emits 15 only in states where BeaconLightBlock.LIT is true, and 0
     * otherwise.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.BeaconLightBlock> BEACON_LIGHT =
            BLOCKS.register("beacon_light", () ->
                    new com.fenravan.iv.world.level.block.airport.BeaconLightBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()
                                    .lightLevel(state -> state.getValue(
                                            com.fenravan.iv.world.level.block.airport.BeaconLightBlock.LIT) ? 15 : 0)));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.TicketTerminalBlock> TICKET_TERMINAL =
            BLOCKS.register("ticket_terminal", () ->
                    new com.fenravan.iv.world.level.block.airport.TicketTerminalBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.BarrierGateBlock> BARRIER_GATE =
            BLOCKS.register("barrier_gate", () ->
                    new com.fenravan.iv.world.level.block.airport.BarrierGateBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    // ── Cinema Blocks ────────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.CinemaBlock> CINEMA =
            BLOCKS.register("cinema", () ->
                    new com.fenravan.iv.world.level.block.CinemaBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * box(0,0,0,16,16,16) spans the full cube.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> TICKET_COUNTER =
            BLOCKS.register("ticket_counter", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 16, 16)));

    /**
     * Sittable with the extra argument 0.625, the same value as the office chair, and shape
     * box(1,0,3,15,16,14).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SittableDecorationBlock> CINEMA_SEAT =
            BLOCKS.register("cinema_seat", () ->
                    new com.fenravan.iv.world.level.block.SittableDecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 3, 15, 16, 14),
                            0.625));

    /**
     * A full cube with constant light level 8.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> POPCORN_MACHINE =
            BLOCKS.register("popcorn_machine", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()
                                    .lightLevel(s -> 8), net.minecraft.world.phys.shapes.Shapes.block()));

    /**
     * Reuses PortraitBlock, the class behind "portrait", under a different id and at strength 1.0
     * instead of 0.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.PortraitBlock> MOVIE_POSTER =
            BLOCKS.register("movie_poster", () ->
                    new com.fenravan.iv.world.level.block.PortraitBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));

    /**
     * A full cube with constant light level 6.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> CONCESSION_STAND =
            BLOCKS.register("concession_stand", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()
                                    .lightLevel(s -> 6), net.minecraft.world.phys.shapes.Shapes.block()));

    /**
     * Emits 8 when the ACTIVE property is true and 0 otherwise. ProjectorBlock must define ACTIVE
     * for the states to build.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ProjectorBlock> PROJECTOR =
            BLOCKS.register("projector", () ->
                    new com.fenravan.iv.world.level.block.ProjectorBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()
                                    .lightLevel(state -> state.getValue(
                                            com.fenravan.iv.world.level.block.ProjectorBlock.ACTIVE) ? 8 : 0)));

    /**
     * Shape box(2,0,2,14,16,14). The box is square, so any hexagonal look comes only from the
     * model.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> HEXAGONAL_COLUMN =
            BLOCKS.register("hexagonal_column", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 16, 14)));

    /**
     * Its own VelvetRopeBlock class, separate from the decorative velvet_rope registered in the
     * bank group. Strength 1.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.VelvetRopeBlock> VELVET_ROPE_CONNECTED =
            BLOCKS.register("velvet_rope_connected", () ->
                    new com.fenravan.iv.world.level.block.VelvetRopeBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()));

    /**
     * Shape box(4,0,4,12,16,12).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> VELVET_ROPE_POST =
            BLOCKS.register("velvet_rope_post", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(4, 0, 4, 12, 16, 12)));

    /**
     * Emits light level 4. Shape box(2,0,1,14,16,14).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> SODA_FOUNTAIN =
            BLOCKS.register("soda_fountain", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()
                                    .lightLevel(s -> 4),
                            net.minecraft.world.level.block.Block.box(2, 0, 1, 14, 16, 14)));

    /**
     * Emits light level 6. Shape box(0,0,0,16,12,16).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> CANDY_DISPLAY =
            BLOCKS.register("candy_display", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()
                                    .lightLevel(s -> 6),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 12, 16)));

    /**
     * Emits light level 14. Shape box(0,0,12,16,16,16), 4 pixels deep at the rear.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> CINEMA_MARQUEE =
            BLOCKS.register("cinema_marquee", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()
                                    .lightLevel(s -> 14),
                            net.minecraft.world.level.block.Block.box(0, 0, 12, 16, 16, 16)));

    /**
     * Emits light level 12. Shape box(4,2,10,12,14,16), 6 pixels deep on the z=16 side.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> ART_DECO_SCONCE =
            BLOCKS.register("art_deco_sconce", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()
                                    .lightLevel(s -> 12),
                            net.minecraft.world.level.block.Block.box(4, 2, 10, 12, 14, 16)));

    /**
     * Shape box(0,0,0,16,1,16), one pixel tall, and it keeps collision because noCollission is not
     * set.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> CINEMA_CARPET =
            BLOCKS.register("cinema_carpet", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 1, 16)));

    // ── Cinema Interactive Blocks ────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.cinema.CinemaCounterBlock> CINEMA_COUNTER =
            BLOCKS.register("cinema_counter", () ->
                    new com.fenravan.iv.world.level.block.cinema.CinemaCounterBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * From the cinema subpackage. Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.cinema.CinemaCashRegisterBlock> CINEMA_CASH_REGISTER =
            BLOCKS.register("cinema_cash_register", () ->
                    new com.fenravan.iv.world.level.block.cinema.CinemaCashRegisterBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.cinema.CinemaFoodStandBlock> CINEMA_FOOD_STAND =
            BLOCKS.register("cinema_food_stand", () ->
                    new com.fenravan.iv.world.level.block.cinema.CinemaFoodStandBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.cinema.CinemaCurtainBlock> CINEMA_CURTAIN =
            BLOCKS.register("cinema_curtain", () ->
                    new com.fenravan.iv.world.level.block.cinema.CinemaCurtainBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Emits light level 10. Shape box(2,4,14,14,12,16), 2 pixels deep at the rear.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> EXIT_SIGN =
            BLOCKS.register("exit_sign", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(1.0f).noOcclusion()
                                    .lightLevel(s -> 10),
                            net.minecraft.world.level.block.Block.box(2, 4, 14, 14, 12, 16)));

    /**
     * From the military subpackage. Strength 4.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.military.CrossbowEmplacementBlock> CROSSBOW_EMPLACEMENT =
            BLOCKS.register("crossbow_emplacement", () ->
                    new com.fenravan.iv.world.level.block.military.CrossbowEmplacementBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 4.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.military.BallistaBlock> BALLISTA =
            BLOCKS.register("ballista", () ->
                    new com.fenravan.iv.world.level.block.military.BallistaBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 5.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.military.BlazeCannonBlock> BLAZE_CANNON =
            BLOCKS.register("blaze_cannon", () ->
                    new com.fenravan.iv.world.level.block.military.BlazeCannonBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).noOcclusion()));

    /**
     * Strength 4.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.military.MortarBlock> MORTAR =
            BLOCKS.register("mortar", () ->
                    new com.fenravan.iv.world.level.block.military.MortarBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    /**
     * Strength 6.0, the hardest military block here.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.military.BreezeBatteryBlock> BREEZE_BATTERY =
            BLOCKS.register("breeze_battery", () ->
                    new com.fenravan.iv.world.level.block.military.BreezeBatteryBlock(
                            BlockBehaviour.Properties.of().strength(6.0f).noOcclusion()));

    // ── Bunker Blocks ─────────────────────────────────────────────────────────────
    // The reinforced blocks have a very high blast resistance.

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.bunker.BunkerWallBlock> BUNKER_WALL =
            BLOCKS.register("bunker_wall", () ->
                    new com.fenravan.iv.world.level.block.bunker.BunkerWallBlock(
                            BlockBehaviour.Properties.of().strength(6.0f, 1200.0f).noOcclusion()));

    /**
     * strength(6.0f, 1200.0f) sets destroy time 6 and explosion resistance 1200, so the block
     * takes ordinary mining effort but withstands blasts far better than its hardness implies.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.bunker.BunkerCornerBlock> BUNKER_CORNER =
            BLOCKS.register("bunker_corner", () ->
                    new com.fenravan.iv.world.level.block.bunker.BunkerCornerBlock(
                            BlockBehaviour.Properties.of().strength(6.0f, 1200.0f).noOcclusion()));

    /**
     * Hardness 6, resistance 1200.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.bunker.BunkerMGEmbrasureBlock> BUNKER_MG_EMBRASURE =
            BLOCKS.register("bunker_mg_embrasure", () ->
                    new com.fenravan.iv.world.level.block.bunker.BunkerMGEmbrasureBlock(
                            BlockBehaviour.Properties.of().strength(6.0f, 1200.0f).noOcclusion()));

    /**
     * Hardness 6, resistance 1200.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.bunker.BunkerATEmbrasureBlock> BUNKER_AT_EMBRASURE =
            BLOCKS.register("bunker_at_embrasure", () ->
                    new com.fenravan.iv.world.level.block.bunker.BunkerATEmbrasureBlock(
                            BlockBehaviour.Properties.of().strength(6.0f, 1200.0f).noOcclusion()));

    /**
     * Hardness 8, two above the walls, with the same resistance of 1200.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.bunker.BunkerDoorBlock> BUNKER_DOOR =
            BLOCKS.register("bunker_door", () ->
                    new com.fenravan.iv.world.level.block.bunker.BunkerDoorBlock(
                            BlockBehaviour.Properties.of().strength(8.0f, 1200.0f).noOcclusion()));

    /**
     * Not reinforced: strength(1.5f) gives resistance 1.5 as well, so explosions remove sandbags
     * easily, unlike the 1200 of the other bunker blocks.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.bunker.BunkerSandbagBlock> BUNKER_SANDBAG =
            BLOCKS.register("bunker_sandbag", () ->
                    new com.fenravan.iv.world.level.block.bunker.BunkerSandbagBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    /**
     * Hardness 6, resistance 1200.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.bunker.BunkerRoofBlock> BUNKER_ROOF =
            BLOCKS.register("bunker_roof", () ->
                    new com.fenravan.iv.world.level.block.bunker.BunkerRoofBlock(
                            BlockBehaviour.Properties.of().strength(6.0f, 1200.0f).noOcclusion()));

    /**
     * Hardness 6, resistance 1200.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.bunker.BunkerEntranceBlock> BUNKER_ENTRANCE =
            BLOCKS.register("bunker_entrance", () ->
                    new com.fenravan.iv.world.level.block.bunker.BunkerEntranceBlock(
                            BlockBehaviour.Properties.of().strength(6.0f, 1200.0f).noOcclusion()));

    // ── Roman Building Materials ────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, Block> TRAVERTINE =
            BLOCKS.register("travertine", () ->
                    new Block(BlockBehaviour.Properties.of().strength(4.0f).requiresCorrectToolForDrops()));

    /**
     * A plain vanilla Block with no custom class. Strength 4.0, and it drops only with the correct
     * tool.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, Block> TRAVERTINE_BRICKS =
            BLOCKS.register("travertine_bricks", () ->
                    new Block(BlockBehaviour.Properties.of().strength(4.0f).requiresCorrectToolForDrops()));

    /**
     * A vanilla StairBlock that takes sandstone's default state as its base state, paired with
     * travertine's own 4.0 strength and tool requirement.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, net.minecraft.world.level.block.StairBlock> TRAVERTINE_STAIRS =
            BLOCKS.register("travertine_stairs", () ->
                    new net.minecraft.world.level.block.StairBlock(
                            Blocks.SANDSTONE.defaultBlockState(),
                            BlockBehaviour.Properties.of().strength(4.0f).requiresCorrectToolForDrops()));

    /**
     * A vanilla SlabBlock with the same strength and tool requirement as the other travertine
     * blocks.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, net.minecraft.world.level.block.SlabBlock> TRAVERTINE_SLAB =
            BLOCKS.register("travertine_slab", () ->
                    new net.minecraft.world.level.block.SlabBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).requiresCorrectToolForDrops()));

    /**
     * Shape box(2,0,2,14,16,14), full height. Strength 5.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> ROMAN_COLUMN_DORIC =
            BLOCKS.register("roman_column_doric", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 16, 14)));

    /**
     * Shape box(1,0,3,15,16,13): wider on x than on z, unlike the square doric and corinthian
     * columns.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> ROMAN_COLUMN_IONIC =
            BLOCKS.register("roman_column_ionic", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(1, 0, 3, 15, 16, 13)));

    /**
     * Same shape and strength as the doric column.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> ROMAN_COLUMN_CORINTHIAN =
            BLOCKS.register("roman_column_corinthian", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 16, 14)));

    /**
     * Shape box(2,0,0,14,16,16) spans the full depth of z.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> ROMAN_ARCH_KEYSTONE =
            BLOCKS.register("roman_arch_keystone", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(2, 0, 0, 14, 16, 16)));

    /**
     * A plain Block at strength 0.5 with no tool requirement, so it breaks quickly and drops by
     * hand, subject to its loot table.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, Block> ARENA_SAND =
            BLOCKS.register("arena_sand", () ->
                    new Block(BlockBehaviour.Properties.of().strength(0.5f)));

    /**
     * Sittable with the extra argument 0.5 and shape box(0,0,0,16,14,16).
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SittableDecorationBlock> MARBLE_SEAT =
            BLOCKS.register("marble_seat", () ->
                    new com.fenravan.iv.world.level.block.SittableDecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(),
                            net.minecraft.world.level.block.Block.box(0, 0, 0, 16, 14, 16),
                            0.5));

    // ── Gladiator Blocks ───────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.GladiatorGateBlock> GLADIATOR_GATE =
            BLOCKS.register("gladiator_gate", () ->
                    new com.fenravan.iv.world.level.block.GladiatorGateBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).noOcclusion()
                                    .requiresCorrectToolForDrops()));

    /**
     * A full-cube DecorationBlock at strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DecorationBlock> COLOSSEUM =
            BLOCKS.register("colosseum", () ->
                    new com.fenravan.iv.world.level.block.DecorationBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion(), net.minecraft.world.phys.shapes.Shapes.block()));

    // ── Food Serving Blocks ─────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.FoodPotBlock> FOOD_POT =
            BLOCKS.register("food_pot", () ->
                    new com.fenravan.iv.world.level.block.FoodPotBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    /**
     * Strength 0.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SauceBottleBlock> SAUCE_BOTTLE =
            BLOCKS.register("sauce_bottle", () ->
                    new com.fenravan.iv.world.level.block.SauceBottleBlock(
                            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.ServingCounterBlock> SERVING_COUNTER =
            BLOCKS.register("serving_counter", () ->
                    new com.fenravan.iv.world.level.block.ServingCounterBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    // ── Fashion / Loom Blocks ───────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.LoomBlock> LOOM =
            BLOCKS.register("loom", () ->
                    new com.fenravan.iv.world.level.block.LoomBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * Strength 2.5.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.TailorTableBlock> TAILOR_TABLE =
            BLOCKS.register("tailor_table", () ->
                    new com.fenravan.iv.world.level.block.TailorTableBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.LeatherWorkbenchBlock> LEATHER_WORKBENCH =
            BLOCKS.register("leather_workbench", () ->
                    new com.fenravan.iv.world.level.block.LeatherWorkbenchBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.TailorShopTableBlock> TAILOR_SHOP_TABLE =
            BLOCKS.register("tailor_shop_table", () ->
                    new com.fenravan.iv.world.level.block.TailorShopTableBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    // ── Disco / Dance Blocks ────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SpotlightBlock> SPOTLIGHT =
            BLOCKS.register("spotlight", () ->
                    new com.fenravan.iv.world.level.block.SpotlightBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()
                                    .lightLevel(state -> state.getValue(
                                            com.fenravan.iv.world.level.block.SpotlightBlock.LIT) ? 7 : 0)));

    /**
     * Emits 5 when the LIT property is true and 0 otherwise, so it is dimmer than the spotlight's
     * 7.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.DiscoBallBlock> DISCO_BALL =
            BLOCKS.register("disco_ball", () ->
                    new com.fenravan.iv.world.level.block.DiscoBallBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()
                                    .lightLevel(state -> state.getValue(
                                            com.fenravan.iv.world.level.block.DiscoBallBlock.LIT) ? 5 : 0)));

    // ── Houses / Doors ───────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.doors.BedroomDoorBlock> BEDROOM_DOOR =
            BLOCKS.register("bedroom_door", () ->
                    new com.fenravan.iv.world.level.block.doors.BedroomDoorBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * From the doors subpackage. Strength 3.0, the same as the bedroom door.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.doors.BathroomDoorBlock> BATHROOM_DOOR =
            BLOCKS.register("bathroom_door", () ->
                    new com.fenravan.iv.world.level.block.doors.BathroomDoorBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.doors.KitchenDoorBlock> KITCHEN_DOOR =
            BLOCKS.register("kitchen_door", () ->
                    new com.fenravan.iv.world.level.block.doors.KitchenDoorBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 4.0, harder than the interior doors.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block, com.fenravan.iv.world.level.block.doors.EntranceDoorBlock> ENTRANCE_DOOR =
            BLOCKS.register("entrance_door", () ->
                    new com.fenravan.iv.world.level.block.doors.EntranceDoorBlock(
                            BlockBehaviour.Properties.of().strength(4.0f).noOcclusion()));

    // ── Oil & Gas ────────────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.OilPumpjackBlock> OIL_PUMPJACK =
            BLOCKS.register("oil_pumpjack", () ->
                    new com.fenravan.iv.world.level.block.OilPumpjackBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 3.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.OilRefineryBlock> OIL_REFINERY =
            BLOCKS.register("oil_refinery", () ->
                    new com.fenravan.iv.world.level.block.OilRefineryBlock(
                            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()));

    /**
     * Strength 2.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.OilPipelineBlock> OIL_PIPELINE =
            BLOCKS.register("oil_pipeline", () ->
                    new com.fenravan.iv.world.level.block.OilPipelineBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()));

    // ── Security ─────────────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.SecurityScannerBlock> SECURITY_SCANNER =
            BLOCKS.register("security_scanner", () ->
                    new com.fenravan.iv.world.level.block.airport.SecurityScannerBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).noOcclusion()));

    /**
     * Grouped under Security, but the class comes from the airport subpackage, like the scanner.
     * Strength 5.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.airport.SecurityTerminalBlock> SECURITY_TERMINAL =
            BLOCKS.register("security_terminal", () ->
                    new com.fenravan.iv.world.level.block.airport.SecurityTerminalBlock(
                            BlockBehaviour.Properties.of().strength(5.0f).noOcclusion()));

    // ── Military ─────────────────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.military.MilitaryCommandTerminalBlock> MILITARY_COMMAND_TERMINAL =
            BLOCKS.register("military_command_terminal", () ->
                    new com.fenravan.iv.world.level.block.military.MilitaryCommandTerminalBlock(
                            BlockBehaviour.Properties.of().strength(6.0f).noOcclusion()));

    /**
     * Strength 6.0.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.military.WeaponsArmoryBlock> WEAPONS_ARMORY =
            BLOCKS.register("weapons_armory", () ->
                    new com.fenravan.iv.world.level.block.military.WeaponsArmoryBlock(
                            BlockBehaviour.Properties.of().strength(6.0f).noOcclusion()));

    // ── Suspension Bridges ──────────────────────────────────────────────────────

    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SuspensionBridgeDeckBlock> SUSPENSION_BRIDGE_DECK =
            BLOCKS.register("suspension_bridge_deck", () ->
                    new com.fenravan.iv.world.level.block.SuspensionBridgeDeckBlock(
                            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion()
                                    .noLootTable()));

    /**
     * Strength 1.5 and noLootTable, so it drops nothing when broken, like the deck.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SuspensionBridgeRailBlock> SUSPENSION_BRIDGE_RAIL =
            BLOCKS.register("suspension_bridge_rail", () ->
                    new com.fenravan.iv.world.level.block.SuspensionBridgeRailBlock(
                            BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()
                                    .noLootTable()));

    /**
     * Strength 2.5 and no loot table.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Block,
            com.fenravan.iv.world.level.block.SuspensionBridgeAnchorBlock> SUSPENSION_BRIDGE_ANCHOR =
            BLOCKS.register("suspension_bridge_anchor", () ->
                    new com.fenravan.iv.world.level.block.SuspensionBridgeAnchorBlock(
                            BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()
                                    .noLootTable()));
}
