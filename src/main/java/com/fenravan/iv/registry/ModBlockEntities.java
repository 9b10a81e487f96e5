/*
 * Registers the mod's block entity types with NeoForge through a single DeferredRegister tied to
 * the vanilla block entity type registry under the namespace intelligentvillagers. Each public
 * static field pairs a registry path with a supplier that builds a BlockEntityType from a (pos,
 * state) factory and the blocks that type is valid for. Registering the supplier returns a
 * DeferredHolder that resolves to the built type after registration. Nothing is built when this
 * class loads: the suppliers run only when the register fires, once BLOCK_ENTITIES has been
 * attached to the mod event bus. Block entity types register after blocks, so the ModBlocks
 * holders the suppliers read are already bound. Other code reaches a type through a holder's
 * get(), which works only after that point.
 */
package com.fenravan.iv.registry;

import com.fenravan.iv.crypto.block.CalendarBlockEntity;
import com.fenravan.iv.crypto.block.StockMinerBlockEntity;
import com.fenravan.iv.world.irrigation.block.entity.IrrigationChannelBlockEntity;
import com.fenravan.iv.world.irrigation.block.entity.IrrigationInletBlockEntity;
import com.fenravan.iv.world.irrigation.block.entity.IrrigationSprinklerBlockEntity;
import com.fenravan.iv.world.level.block.entity.AllianceJobBoardBlockEntity;
import com.fenravan.iv.world.level.block.entity.ArchitectureStructureBlockEntity;
import com.fenravan.iv.world.level.block.entity.BankBlockEntity;
import com.fenravan.iv.world.level.block.entity.BankVaultBlockEntity;
import com.fenravan.iv.world.level.block.entity.BarbedWireBlockEntity;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;
import com.fenravan.iv.world.level.block.entity.BatteryCabinetBlockEntity;
import com.fenravan.iv.world.level.block.entity.BlindsBlockEntity;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;
import com.fenravan.iv.world.level.block.entity.CabinetBlockEntity;
import com.fenravan.iv.world.level.block.entity.CameraBlockEntity;
import com.fenravan.iv.world.level.block.entity.CellNameplateBlockEntity;
import com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity;
import com.fenravan.iv.world.level.block.entity.ClockTowerBlockEntity;
import com.fenravan.iv.world.level.block.entity.ConstructionSiteSignBlockEntity;
import com.fenravan.iv.world.level.block.entity.ConveyorBeltBlockEntity;
import com.fenravan.iv.world.level.block.entity.CourtBlockEntity;
import com.fenravan.iv.world.level.block.entity.CrudeOilBlockEntity;
import com.fenravan.iv.world.level.block.entity.CuttingBoardBlockEntity;
import com.fenravan.iv.world.level.block.entity.DefenseMinistryBlockEntity;
import com.fenravan.iv.world.level.block.entity.DiningGlassBlockEntity;
import com.fenravan.iv.world.level.block.entity.DiningPlateBlockEntity;
import com.fenravan.iv.world.level.block.entity.DiningTable4BlockEntity;
import com.fenravan.iv.world.level.block.entity.DiscoBallBlockEntity;
import com.fenravan.iv.world.level.block.entity.DisplayBlockEntity;
import com.fenravan.iv.world.level.block.entity.DixiKloBlockEntity;
import com.fenravan.iv.world.level.block.entity.DrawbridgeBlockEntity;
import com.fenravan.iv.world.level.block.entity.EaselBlockEntity;
import com.fenravan.iv.world.level.block.entity.EvaporationBasinBlockEntity;
import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;
import com.fenravan.iv.world.level.block.entity.FireDepartmentBlockEntity;
import com.fenravan.iv.world.level.block.entity.FoodPotBlockEntity;
import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;
import com.fenravan.iv.world.level.block.entity.FuelGeneratorBlockEntity;
import com.fenravan.iv.world.level.block.entity.FuelSiloBlockEntity;
import com.fenravan.iv.world.level.block.entity.FuelTankBlockEntity;
import com.fenravan.iv.world.level.block.entity.FuseBoxBlockEntity;
import com.fenravan.iv.world.level.block.entity.GallowsBlockEntity;
import com.fenravan.iv.world.level.block.entity.GarageDoorBlockEntity;
import com.fenravan.iv.world.level.block.entity.GearboxBlockEntity;
import com.fenravan.iv.world.level.block.entity.GladiatorGateBlockEntity;
import com.fenravan.iv.world.level.block.entity.GridConnectionCabinetBlockEntity;
import com.fenravan.iv.world.level.block.entity.GrindingStoneBlockEntity;
import com.fenravan.iv.world.level.block.entity.GuillotineBlockEntity;
import com.fenravan.iv.world.level.block.entity.HackblockBlockEntity;
import com.fenravan.iv.world.level.block.entity.HelipadBlockEntity;
import com.fenravan.iv.world.level.block.entity.HeroHallBlockEntity;
import com.fenravan.iv.world.level.block.entity.HeroMansionBlockEntity;
import com.fenravan.iv.world.level.block.entity.HexVaultDoorBlockEntity;
import com.fenravan.iv.world.level.block.entity.HorseCartHarvestBlockEntity;
import com.fenravan.iv.world.level.block.entity.HorseCartPlowBlockEntity;
import com.fenravan.iv.world.level.block.entity.HorseCartSeederBlockEntity;
import com.fenravan.iv.world.level.block.entity.HorseCartWaterBlockEntity;
import com.fenravan.iv.world.level.block.entity.HospitalBlockEntity;
import com.fenravan.iv.world.level.block.entity.HydroTurbineBlockEntity;
import com.fenravan.iv.world.level.block.entity.KeyHolderBlockEntity;
import com.fenravan.iv.world.level.block.entity.KineticConverterBlockEntity;
import com.fenravan.iv.world.level.block.entity.KineticShaftBlockEntity;
import com.fenravan.iv.world.level.block.entity.LargeTransportCartBlockEntity;
import com.fenravan.iv.world.level.block.entity.LargeWindTurbineBlockEntity;
import com.fenravan.iv.world.level.block.entity.LeatherWorkbenchBlockEntity;
import com.fenravan.iv.world.level.block.entity.LoomBlockEntity;
import com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity;
import com.fenravan.iv.world.level.block.entity.MarketplaceBlockEntity;
import com.fenravan.iv.world.level.block.entity.MarketplaceCollectionBoxBlockEntity;
import com.fenravan.iv.world.level.block.entity.MedicalCabinetBlockEntity;
import com.fenravan.iv.world.level.block.entity.MedicineShelfBlockEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.level.block.entity.MinerContainerBlockEntity;
import com.fenravan.iv.world.level.block.entity.MinerUnloadBlockEntity;
import com.fenravan.iv.world.level.block.entity.MixerBlockEntity;
import com.fenravan.iv.world.level.block.entity.OilPipelineBlockEntity;
import com.fenravan.iv.world.level.block.entity.OilPumpjackBlockEntity;
import com.fenravan.iv.world.level.block.entity.OilRefineryBlockEntity;
import com.fenravan.iv.world.level.block.entity.ParasolBlockEntity;
import com.fenravan.iv.world.level.block.entity.PharmacyBlockEntity;
import com.fenravan.iv.world.level.block.entity.PinReaderBlockEntity;
import com.fenravan.iv.world.level.block.entity.PizzaOvenBlockEntity;
import com.fenravan.iv.world.level.block.entity.PlaceSettingBlockEntity;
import com.fenravan.iv.world.level.block.entity.PoliceStationBlockEntity;
import com.fenravan.iv.world.level.block.entity.PortraitBlockEntity;
import com.fenravan.iv.world.level.block.entity.PreparationTableBlockEntity;
import com.fenravan.iv.world.level.block.entity.PrimitiveUnloadCraneBlockEntity;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;
import com.fenravan.iv.world.level.block.entity.ProjectorBlockEntity;
import com.fenravan.iv.world.level.block.entity.PumpBlockEntity;
import com.fenravan.iv.world.level.block.entity.RadioBlockEntity;
import com.fenravan.iv.world.level.block.entity.RancherBlockEntity;
import com.fenravan.iv.world.level.block.entity.RecordCabinetBlockEntity;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;
import com.fenravan.iv.world.level.block.entity.RestaurantBlockEntity;
import com.fenravan.iv.world.level.block.entity.RestaurantTableLongBlockEntity;
import com.fenravan.iv.world.level.block.entity.RoboticUnloadStationBlockEntity;
import com.fenravan.iv.world.level.block.entity.SauceBottleBlockEntity;
import com.fenravan.iv.world.level.block.entity.SawmillBlockEntity;
import com.fenravan.iv.world.level.block.entity.SawmillHalfLogBlockEntity;
import com.fenravan.iv.world.level.block.entity.SawmillPlanksBlockEntity;
import com.fenravan.iv.world.level.block.entity.SecurityScannerBlockEntity;
import com.fenravan.iv.world.level.block.entity.SecurityTerminalBlockEntity;
import com.fenravan.iv.world.level.block.entity.ServingCounterBlockEntity;
import com.fenravan.iv.world.level.block.entity.ShowerBlockEntity;
import com.fenravan.iv.world.level.block.entity.SifterBlockEntity;
import com.fenravan.iv.world.level.block.entity.SinkBlockEntity;
import com.fenravan.iv.world.level.block.entity.SmallTransportCartBlockEntity;
import com.fenravan.iv.world.level.block.entity.SmallUnloadStationBlockEntity;
import com.fenravan.iv.world.level.block.entity.SolarArrayBlockEntity;
import com.fenravan.iv.world.level.block.entity.SolarPanelBlockEntity;
import com.fenravan.iv.world.level.block.entity.SpotlightBlockEntity;
import com.fenravan.iv.world.level.block.entity.SpyCenterBlockEntity;
import com.fenravan.iv.world.level.block.entity.SteamCaptureHoodBlockEntity;
import com.fenravan.iv.world.level.block.entity.StockExchangeBlockEntity;
import com.fenravan.iv.world.level.block.entity.StoveTopBlockEntity;
import com.fenravan.iv.world.level.block.entity.StrandschaukelBlockEntity;
import com.fenravan.iv.world.level.block.entity.SuspensionBridgeAnchorBlockEntity;
import com.fenravan.iv.world.level.block.entity.SwingDoorBlockEntity;
import com.fenravan.iv.world.level.block.entity.TailorShopTableBlockEntity;
import com.fenravan.iv.world.level.block.entity.TailorTableBlockEntity;
import com.fenravan.iv.world.level.block.entity.TaxOfficeBlockEntity;
import com.fenravan.iv.world.level.block.entity.ToiletBlockEntity;
import com.fenravan.iv.world.level.block.entity.TomatoSauceBowlBlockEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;
import com.fenravan.iv.world.level.block.entity.TownJobBoardBlockEntity;
import com.fenravan.iv.world.level.block.entity.TroughBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;
import com.fenravan.iv.world.level.block.entity.WantedBoardBlockEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import com.fenravan.iv.world.level.block.entity.WaterPipeBlockEntity;
import com.fenravan.iv.world.level.block.entity.WaterPurifierTableBlockEntity;
import com.fenravan.iv.world.level.block.entity.WaterTankBlockEntity;
import com.fenravan.iv.world.level.block.entity.WellBlockEntity;
import com.fenravan.iv.world.level.block.entity.WellBucketBlockEntity;
import com.fenravan.iv.world.level.block.entity.WellCrankBlockEntity;
import com.fenravan.iv.world.level.block.entity.WindTurbineBlockEntity;
import com.fenravan.iv.world.level.block.entity.WindmillBlockEntity;
import com.fenravan.iv.world.level.block.entity.WindmillRotorBlockEntity;
import com.fenravan.iv.world.level.block.entity.bunker.BunkerBlockEntity;
import com.fenravan.iv.world.level.block.entity.bunker.BunkerDoorBlockEntity;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCashRegisterBlockEntity;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCounterBlockEntity;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCurtainBlockEntity;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaFoodStandBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.BallistaBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.BlazeCannonBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.BreezeBatteryBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.CrossbowEmplacementBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.MilitaryCommandTerminalBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.MortarBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.WeaponsArmoryBlockEntity;
import com.fenravan.iv.world.level.block.entity.vehicle.DriverSeatBlockEntity;
import com.fenravan.iv.world.level.block.entity.vehicle.EngineBlockEntity;
import com.fenravan.iv.world.level.blockentity.DiplomacyTableBlockEntity;
import com.fenravan.iv.world.vehicle.EngineType;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registration state. The first access to the class, for example reading
 * BLOCK_ENTITIES to attach it to the event bus, runs every field initialiser in declaration order,
 * which queues each entry below in the register. That has to happen before the registry event
 * fires, because a DeferredRegister throws IllegalStateException if asked to register an entry
 * after its RegisterEvent has run.
 */
public final class ModBlockEntities {
    /**
     * Private and empty so the class cannot be instantiated; all access goes through its static
     * fields.
     */
    private ModBlockEntities() {
    }

    /**
     * Every holder below registers through this one register, so it must stay declared above them.
     * Their initialisers refer to it by simple name, and Java rejects that forward reference to a
     * static field. Each path passed to register must be unique within this register, because a
     * repeated path makes register throw IllegalArgumentException while the class is initialising.
     * Each path must also be a valid lowercase resource path. The namespace string here prefixes
     * every id, so the path villagers_home becomes intelligentvillagers:villagers_home.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister
            .create(Registries.BLOCK_ENTITY_TYPE, "intelligentvillagers");

    /**
     * The supplier is where the block is read. ModBlocks.VILLAGERS_HOME.get() runs only when the
     * register builds this type, after the block registry is filled. Calling get() directly in a
     * field initialiser would fail, because the block holder is not yet bound at that time.
     * Builder.of takes the (pos, state) factory and the blocks this type accepts. build(null)
     * supplies no data-fixer type, so no vanilla data-fixer schema is attached to this entity's
     * saved data.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VillagersHomeBlockEntity>> VILLAGERS_HOME = BLOCK_ENTITIES
            .register("villagers_home", () -> BlockEntityType.Builder.of(VillagersHomeBlockEntity::new,
                    ModBlocks.VILLAGERS_HOME.get()).build(null));

    /**
     * The id written into saved block entity data is intelligentvillagers:barracks, taken from the
     * string here and not from the field name. If that string changed, barracks entities already
     * saved in a world would no longer match a registered type when their chunks load, and the
     * game would skip their data.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BarracksBlockEntity>> BARRACKS = BLOCK_ENTITIES
            .register("barracks", () -> BlockEntityType.Builder.of(BarracksBlockEntity::new,
                    ModBlocks.BARRACKS.get()).build(null));

    /**
     * get() on this holder is typed as BlockEntityType<WarehouseBlockEntity>. A lookup such as
     * level.getBlockEntity(pos, WAREHOUSE.get()) therefore yields an Optional already typed as
     * WarehouseBlockEntity, which is empty when the entity at pos has another type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WarehouseBlockEntity>> WAREHOUSE = BLOCK_ENTITIES
            .register("warehouse", () -> BlockEntityType.Builder.of(WarehouseBlockEntity::new,
                    ModBlocks.WAREHOUSE.get()).build(null));

    /**
     * A constructor reference like ConstructionSiteSignBlockEntity::new compiles as the factory
     * only while the class keeps a constructor taking (BlockPos, BlockState), the two-argument
     * shape Builder.of expects. Changing that constructor's parameters means changing this line as
     * well.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ConstructionSiteSignBlockEntity>> CONSTRUCTION_SITE_SIGN = BLOCK_ENTITIES
            .register("construction_site_sign", () -> BlockEntityType.Builder.of(ConstructionSiteSignBlockEntity::new,
                    ModBlocks.CONSTRUCTION_SITE_SIGN.get()).build(null));

    /**
     * Listing a block in Builder.of only declares it valid for this type. Which entity a block
     * actually creates is decided in that block's own newBlockEntity, so adding a block to this
     * list without matching code in the block creates nothing.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BuildersHutBlockEntity>> BUILDERS_HUT = BLOCK_ENTITIES
            .register("builders_hut", () -> BlockEntityType.Builder.of(BuildersHutBlockEntity::new,
                    ModBlocks.BUILDERS_HUT.get()).build(null));

    /**
     * A holder's get() fails until the register has fired and bound the value. Code that copies
     * FRIDGE.get() into a static field of a class that loads early would therefore fail, while
     * reading it at the moment of use does not.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FridgeBlockEntity>> FRIDGE = BLOCK_ENTITIES
            .register("fridge", () -> BlockEntityType.Builder.of(FridgeBlockEntity::new,
                    ModBlocks.FRIDGE.get()).build(null));

    /**
     * One type serves three blocks: the kitchen cabinet, kitchen counter and bathroom sink
     * cabinet. Entities created in any of them save under intelligentvillagers:cabinet and run
     * CabinetBlockEntity's code, so a change to that class or to this id reaches all three. The
     * factory receives only (pos, state), so any difference between the three can only be drawn
     * from the block state the entity sits in.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CabinetBlockEntity>> CABINET = BLOCK_ENTITIES
            .register("cabinet", () -> BlockEntityType.Builder.of(CabinetBlockEntity::new,
                    ModBlocks.KITCHEN_CABINET.get(), ModBlocks.KITCHEN_COUNTER.get(), ModBlocks.BATHROOM_SINK_CABINET.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RecordCabinetBlockEntity>> RECORD_CABINET = BLOCK_ENTITIES
            .register("record_cabinet", () -> BlockEntityType.Builder.of(RecordCabinetBlockEntity::new,
                    ModBlocks.RECORD_CABINET.get()).build(null));

    /**
     * Because ModBlocks.RADIO is read inside the supplier, the order in which ModBlocks and this
     * class load does not matter. Only the block's registration has to be complete before block
     * entity types are built, which the registry order provides.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RadioBlockEntity>> RADIO = BLOCK_ENTITIES
            .register("radio", () -> BlockEntityType.Builder.of(RadioBlockEntity::new,
                    ModBlocks.RADIO.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RancherBlockEntity>> RANCHER = BLOCK_ENTITIES
            .register("rancher", () -> BlockEntityType.Builder.of(RancherBlockEntity::new,
                    ModBlocks.RANCHER.get()).build(null));

    /**
     * As with every single-block entry, only the block named here is listed as valid for
     * intelligentvillagers:farm. An entity of this type created for a block not in the list would
     * not pass the type's validity check for that state.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FarmBlockEntity>> FARM = BLOCK_ENTITIES
            .register("farm", () -> BlockEntityType.Builder.of(FarmBlockEntity::new,
                    ModBlocks.FARM.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LumberjackHutBlockEntity>> LUMBERJACK_HUT = BLOCK_ENTITIES
            .register("lumberjack_hut", () -> BlockEntityType.Builder.of(LumberjackHutBlockEntity::new,
                    ModBlocks.LUMBERJACK_HUT.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MineBlockEntity>> MINE = BLOCK_ENTITIES
            .register("mine", () -> BlockEntityType.Builder.of(MineBlockEntity::new,
                    ModBlocks.MINE.get()).build(null));

    /**
     * WINDMILL and WINDMILL_ROTOR further down are separate types with separate ids. A type check
     * against WINDMILL.get() therefore never matches a rotor's entity, and the reverse holds too.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WindmillBlockEntity>> WINDMILL = BLOCK_ENTITIES
            .register("windmill", () -> BlockEntityType.Builder.of(WindmillBlockEntity::new,
                    ModBlocks.WINDMILL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GrindingStoneBlockEntity>> GRINDING_STONE = BLOCK_ENTITIES
            .register("grinding_stone", () -> BlockEntityType.Builder.of(GrindingStoneBlockEntity::new,
                    ModBlocks.GRINDING_STONE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MixerBlockEntity>> MIXER = BLOCK_ENTITIES
            .register("mixer", () -> BlockEntityType.Builder.of(MixerBlockEntity::new,
                    ModBlocks.MIXER.get()).build(null));

    /**
     * The solar panel and the solar array registered later are distinct types. Each saves under
     * its own path, solar_panel or solar_array, and neither class is shared between them.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SolarPanelBlockEntity>> SOLAR_PANEL = BLOCK_ENTITIES
            .register("solar_panel", () -> BlockEntityType.Builder.of(SolarPanelBlockEntity::new,
                    ModBlocks.SOLAR_PANEL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FuseBoxBlockEntity>> FUSE_BOX = BLOCK_ENTITIES
            .register("fuse_box", () -> BlockEntityType.Builder.of(FuseBoxBlockEntity::new,
                    ModBlocks.FUSE_BOX.get()).build(null));

    /**
     * The BlockEntityType built by each supplier is created once at registration, and get()
     * returns that same instance afterwards. Comparing a type with == against
     * BATTERY_CABINET.get() is therefore a reliable way to test for this exact type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BatteryCabinetBlockEntity>> BATTERY_CABINET = BLOCK_ENTITIES
            .register("battery_cabinet", () -> BlockEntityType.Builder.of(BatteryCabinetBlockEntity::new,
                    ModBlocks.BATTERY_CABINET.get()).build(null));

    /**
     * The path grid_connection_cabinet and the block holder GRID_CONNECTION_CABINET follow the
     * same naming. That match is a convention only: the link between block and type is the
     * Builder.of argument, not the name.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GridConnectionCabinetBlockEntity>> GRID_CONNECTION_CABINET = BLOCK_ENTITIES
            .register("grid_connection_cabinet", () -> BlockEntityType.Builder.of(GridConnectionCabinetBlockEntity::new,
                    ModBlocks.GRID_CONNECTION_CABINET.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WindTurbineBlockEntity>> WIND_TURBINE = BLOCK_ENTITIES
            .register("wind_turbine", () -> BlockEntityType.Builder.of(WindTurbineBlockEntity::new,
                    ModBlocks.WIND_TURBINE.get()).build(null));

    /**
     * The field is named WIND_TURBINE_LARGE and holds LargeWindTurbineBlockEntity, while the saved
     * id is wind_turbine_large. Only the string affects saved worlds, so the field or class can be
     * renamed without breaking existing data, whereas the string cannot.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LargeWindTurbineBlockEntity>> WIND_TURBINE_LARGE = BLOCK_ENTITIES
            .register("wind_turbine_large", () -> BlockEntityType.Builder.of(LargeWindTurbineBlockEntity::new,
                    ModBlocks.WIND_TURBINE_LARGE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HydroTurbineBlockEntity>> HYDRO_TURBINE = BLOCK_ENTITIES
            .register("hydro_turbine", () -> BlockEntityType.Builder.of(HydroTurbineBlockEntity::new,
                    ModBlocks.HYDRO_TURBINE.get()).build(null));

    /**
     * The fuel generator, fuel tank and fuel silo each get their own type and class. A single type
     * comparison covers only one of the three.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FuelGeneratorBlockEntity>> FUEL_GENERATOR = BLOCK_ENTITIES
            .register("fuel_generator", () -> BlockEntityType.Builder.of(FuelGeneratorBlockEntity::new,
                    ModBlocks.FUEL_GENERATOR.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FuelTankBlockEntity>> FUEL_TANK = BLOCK_ENTITIES
            .register("fuel_tank", () -> BlockEntityType.Builder.of(FuelTankBlockEntity::new,
                    ModBlocks.FUEL_TANK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FuelSiloBlockEntity>> FUEL_SILO = BLOCK_ENTITIES
            .register("fuel_silo", () -> BlockEntityType.Builder.of(FuelSiloBlockEntity::new,
                    ModBlocks.FUEL_SILO.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SolarArrayBlockEntity>> SOLAR_ARRAY = BLOCK_ENTITIES
            .register("solar_array", () -> BlockEntityType.Builder.of(SolarArrayBlockEntity::new,
                    ModBlocks.SOLAR_ARRAY.get()).build(null));

    /**
     * The kinetic converter, kinetic shaft and gearbox are three independent registrations. Their
     * relative order in this file does not link them, because the path, not the position,
     * identifies each entry.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KineticConverterBlockEntity>> KINETIC_CONVERTER = BLOCK_ENTITIES
            .register("kinetic_converter", () -> BlockEntityType.Builder.of(KineticConverterBlockEntity::new,
                    ModBlocks.KINETIC_CONVERTER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KineticShaftBlockEntity>> KINETIC_SHAFT = BLOCK_ENTITIES
            .register("kinetic_shaft", () -> BlockEntityType.Builder.of(KineticShaftBlockEntity::new,
                    ModBlocks.KINETIC_SHAFT.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GearboxBlockEntity>> GEARBOX = BLOCK_ENTITIES
            .register("gearbox", () -> BlockEntityType.Builder.of(GearboxBlockEntity::new,
                    ModBlocks.GEARBOX.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WindmillRotorBlockEntity>> WINDMILL_ROTOR = BLOCK_ENTITIES
            .register("windmill_rotor", () -> BlockEntityType.Builder.of(WindmillRotorBlockEntity::new,
                    ModBlocks.WINDMILL_ROTOR.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ConveyorBeltBlockEntity>> CONVEYOR_BELT = BLOCK_ENTITIES
            .register("conveyor_belt", () -> BlockEntityType.Builder.of(ConveyorBeltBlockEntity::new,
                    ModBlocks.CONVEYOR_BELT.get()).build(null));

    /**
     * The sawmill, sawmill half log and sawmill planks are separate types, each valid for exactly
     * one block. Entities placed in the half-log or planks blocks never carry the SAWMILL type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SawmillBlockEntity>> SAWMILL = BLOCK_ENTITIES
            .register("sawmill", () -> BlockEntityType.Builder.of(SawmillBlockEntity::new,
                    ModBlocks.SAWMILL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SawmillHalfLogBlockEntity>> SAWMILL_HALF_LOG = BLOCK_ENTITIES
            .register("sawmill_half_log", () -> BlockEntityType.Builder.of(SawmillHalfLogBlockEntity::new,
                    ModBlocks.SAWMILL_HALF_LOG.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SawmillPlanksBlockEntity>> SAWMILL_PLANKS = BLOCK_ENTITIES
            .register("sawmill_planks", () -> BlockEntityType.Builder.of(SawmillPlanksBlockEntity::new,
                    ModBlocks.SAWMILL_PLANKS.get()).build(null));

    /**
     * The holder's first type argument names the registry's element type, BlockEntityType<?>. The
     * second names the exact value. Keeping the second argument matched to the class passed to
     * Builder.of is what lets TOWN_HALL.get() be used with typed lookups and without casts.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TownHallBlockEntity>> TOWN_HALL = BLOCK_ENTITIES
            .register("town_hall", () -> BlockEntityType.Builder.of(TownHallBlockEntity::new,
                    ModBlocks.TOWN_HALL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArchitectureStructureBlockEntity>> ARCHITECTURE_STRUCTURE = BLOCK_ENTITIES
            .register("architecture_structure", () -> BlockEntityType.Builder.of(ArchitectureStructureBlockEntity::new,
                    ModBlocks.ARCHITECTURE_STRUCTURE.get()).build(null));

    /**
     * DiplomacyTableBlockEntity is imported from the world.level.blockentity package rather than
     * world.level.block.entity like most of the others. Only the import tells the two packages
     * apart, so moving the class means updating that import.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DiplomacyTableBlockEntity>> DIPLOMACY_TABLE = BLOCK_ENTITIES
            .register("diplomacy_table", () -> BlockEntityType.Builder.of(DiplomacyTableBlockEntity::new,
                    ModBlocks.DIPLOMACY_TABLE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TaxOfficeBlockEntity>> TAX_OFFICE = BLOCK_ENTITIES
            .register("tax_office", () -> BlockEntityType.Builder.of(TaxOfficeBlockEntity::new,
                    ModBlocks.TAX_OFFICE.get()).build(null));

    /**
     * Besides the value, a DeferredHolder exposes its id. For this entry that id is
     * intelligentvillagers:stock_exchange, and it can be used where a ResourceLocation for the
     * type is needed without binding order mattering.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StockExchangeBlockEntity>> STOCK_EXCHANGE = BLOCK_ENTITIES
            .register("stock_exchange", () -> BlockEntityType.Builder.of(StockExchangeBlockEntity::new,
                    ModBlocks.STOCK_EXCHANGE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MarketplaceBlockEntity>> MARKETPLACE = BLOCK_ENTITIES
            .register("marketplace", () -> BlockEntityType.Builder.of(MarketplaceBlockEntity::new,
                    ModBlocks.MARKETPLACE.get()).build(null));

    /**
     * The path marketplace_collection_box names a type separate from MARKETPLACE above, so the
     * marketplace and its collection box save under different ids. A check for one type does not
     * match the other.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MarketplaceCollectionBoxBlockEntity>> MARKETPLACE_COLLECTION_BOX = BLOCK_ENTITIES
            .register("marketplace_collection_box", () -> BlockEntityType.Builder.of(MarketplaceCollectionBoxBlockEntity::new,
                    ModBlocks.MARKETPLACE_COLLECTION_BOX.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HelipadBlockEntity>> HELIPAD = BLOCK_ENTITIES
            .register("helipad", () -> BlockEntityType.Builder.of(HelipadBlockEntity::new,
                    ModBlocks.HELIPAD.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HeroHallBlockEntity>> HERO_HALL = BLOCK_ENTITIES
            .register("hero_hall", () -> BlockEntityType.Builder.of(HeroHallBlockEntity::new,
                    ModBlocks.HERO_HALL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HeroMansionBlockEntity>> HERO_MANSION = BLOCK_ENTITIES
            .register("hero_mansion", () -> BlockEntityType.Builder.of(HeroMansionBlockEntity::new,
                    ModBlocks.HERO_MANSION.get()).build(null));

    /**
     * The town and alliance job boards are two types with two classes, each valid for its own
     * block. Neither board's entity is accepted by the other's type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TownJobBoardBlockEntity>> TOWN_JOB_BOARD = BLOCK_ENTITIES
            .register("town_job_board", () -> BlockEntityType.Builder.of(TownJobBoardBlockEntity::new,
                    ModBlocks.TOWN_JOB_BOARD.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AllianceJobBoardBlockEntity>> ALLIANCE_JOB_BOARD = BLOCK_ENTITIES
            .register("alliance_job_board", () -> BlockEntityType.Builder.of(AllianceJobBoardBlockEntity::new,
                    ModBlocks.ALLIANCE_JOB_BOARD.get()).build(null));

    /**
     * The path is crude_oil, but the valid block is ModBlocks.CRUDE_OIL_BLOCK. The path and the
     * block holder's name need not match, since this Builder.of argument is the only link between
     * them.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CrudeOilBlockEntity>> CRUDE_OIL = BLOCK_ENTITIES
            .register("crude_oil", () -> BlockEntityType.Builder.of(CrudeOilBlockEntity::new,
                    ModBlocks.CRUDE_OIL_BLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PumpBlockEntity>> PUMP = BLOCK_ENTITIES
            .register("pump", () -> BlockEntityType.Builder.of(PumpBlockEntity::new,
                    ModBlocks.PUMP.get()).build(null));

    /**
     * DriverSeatBlockEntity and EngineBlockEntity come from the vehicle subpackage, alongside
     * EngineType. These two entries are the only vehicle-package types in this register.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DriverSeatBlockEntity>> DRIVER_SEAT = BLOCK_ENTITIES
            .register("driver_seat", () -> BlockEntityType.Builder.of(DriverSeatBlockEntity::new,
                    ModBlocks.DRIVER_SEAT.get()).build(null));

    /**
     * EngineBlockEntity's constructor takes an EngineType as a third argument, so a two-argument
     * constructor reference cannot serve as the factory, and a lambda supplies the extra argument
     * instead. The lambda passes EngineType.CAR for every entity it creates, whether the state
     * belongs to the car, ship or plane engine block. At construction, the block therefore does
     * not pick the engine type. All three engine blocks save under the single id engine.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EngineBlockEntity>> ENGINE = BLOCK_ENTITIES
            .register("engine", () -> BlockEntityType.Builder.of((pos, state) -> new EngineBlockEntity(pos, state, EngineType.CAR),
                    ModBlocks.CAR_ENGINE.get(), ModBlocks.SHIP_ENGINE.get(), ModBlocks.PLANE_ENGINE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DefenseMinistryBlockEntity>> DEFENSE_MINISTRY = BLOCK_ENTITIES
            .register("defense_ministry", () -> BlockEntityType.Builder.of(DefenseMinistryBlockEntity::new,
                    ModBlocks.DEFENSE_MINISTRY.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpyCenterBlockEntity>> SPY_CENTER = BLOCK_ENTITIES
            .register("spy_center", () -> BlockEntityType.Builder.of(SpyCenterBlockEntity::new,
                    ModBlocks.SPY_CENTER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResearchCenterBlockEntity>> RESEARCH_CENTER = BLOCK_ENTITIES
            .register("research_center", () -> BlockEntityType.Builder.of(ResearchCenterBlockEntity::new,
                    ModBlocks.RESEARCH_CENTER.get()).build(null));

    /**
     * The field CALENDAR_BLOCK_ENTITY saves under calendar_block, and its block holder is
     * CALENDAR_BLOCK. CalendarBlockEntity is imported from the crypto.block package, together with
     * StockMinerBlockEntity below.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CalendarBlockEntity>> CALENDAR_BLOCK_ENTITY = BLOCK_ENTITIES
            .register("calendar_block", () -> BlockEntityType.Builder.of(CalendarBlockEntity::new,
                    ModBlocks.CALENDAR_BLOCK.get()).build(null));

    /**
     * The field name ends in _ENTITY, but the registered path is just stock_miner. Code and saved
     * data refer to the entry differently: Java uses the field, and worlds use the path.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StockMinerBlockEntity>> STOCK_MINER_ENTITY = BLOCK_ENTITIES
            .register("stock_miner", () -> BlockEntityType.Builder.of(StockMinerBlockEntity::new,
                    ModBlocks.STOCK_MINER_BLOCK.get()).build(null));

    /**
     * MINER_UNLOAD and MINER_CONTAINER are separate types, each valid for one block, so the two
     * entities are told apart by type alone.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MinerUnloadBlockEntity>> MINER_UNLOAD = BLOCK_ENTITIES
            .register("miner_unload", () -> BlockEntityType.Builder.of(MinerUnloadBlockEntity::new,
                    ModBlocks.MINER_UNLOAD.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MinerContainerBlockEntity>> MINER_CONTAINER = BLOCK_ENTITIES
            .register("miner_container", () -> BlockEntityType.Builder.of(MinerContainerBlockEntity::new,
                    ModBlocks.MINER_CONTAINER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PrimitiveUnloadCraneBlockEntity>> PRIMITIVE_UNLOAD_CRANE = BLOCK_ENTITIES
            .register("primitive_unload_crane", () -> BlockEntityType.Builder.of(PrimitiveUnloadCraneBlockEntity::new,
                    ModBlocks.PRIMITIVE_UNLOAD_CRANE.get()).build(null));

    /**
     * The four horse cart variants (plow, harvest, seeder, water) each get their own type, rather
     * than sharing one the way the troughs do. Each therefore saves under its own id, and a type
     * check on one never matches another.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HorseCartPlowBlockEntity>> HORSE_CART_PLOW = BLOCK_ENTITIES
            .register("horse_cart_plow", () -> BlockEntityType.Builder.of(HorseCartPlowBlockEntity::new,
                    ModBlocks.HORSE_CART_PLOW.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HorseCartHarvestBlockEntity>> HORSE_CART_HARVEST = BLOCK_ENTITIES
            .register("horse_cart_harvest", () -> BlockEntityType.Builder.of(HorseCartHarvestBlockEntity::new,
                    ModBlocks.HORSE_CART_HARVEST.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HorseCartSeederBlockEntity>> HORSE_CART_SEEDER = BLOCK_ENTITIES
            .register("horse_cart_seeder", () -> BlockEntityType.Builder.of(HorseCartSeederBlockEntity::new,
                    ModBlocks.HORSE_CART_SEEDER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HorseCartWaterBlockEntity>> HORSE_CART_WATER = BLOCK_ENTITIES
            .register("horse_cart_water", () -> BlockEntityType.Builder.of(HorseCartWaterBlockEntity::new,
                    ModBlocks.HORSE_CART_WATER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LargeTransportCartBlockEntity>> LARGE_TRANSPORT_CART = BLOCK_ENTITIES
            .register("large_transport_cart", () -> BlockEntityType.Builder.of(LargeTransportCartBlockEntity::new,
                    ModBlocks.LARGE_TRANSPORT_CART.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmallTransportCartBlockEntity>> SMALL_TRANSPORT_CART = BLOCK_ENTITIES
            .register("small_transport_cart", () -> BlockEntityType.Builder.of(SmallTransportCartBlockEntity::new,
                    ModBlocks.SMALL_TRANSPORT_CART.get()).build(null));

    /**
     * The robotic unload station and the small unload station are distinct types. A single type
     * check cannot cover both, and code that handles both has to test each one.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RoboticUnloadStationBlockEntity>> ROBOTIC_UNLOAD_STATION = BLOCK_ENTITIES
            .register("robotic_unload_station", () -> BlockEntityType.Builder.of(RoboticUnloadStationBlockEntity::new,
                    ModBlocks.ROBOTIC_UNLOAD_STATION.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmallUnloadStationBlockEntity>> SMALL_UNLOAD_STATION = BLOCK_ENTITIES
            .register("small_unload_station", () -> BlockEntityType.Builder.of(SmallUnloadStationBlockEntity::new,
                    ModBlocks.SMALL_UNLOAD_STATION.get()).build(null));

    /**
     * Water and food troughs share this type and TroughBlockEntity. The factory receives only
     * (pos, state), so any difference between the two troughs must come from the state, for
     * example the block it belongs to, and not from the type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TroughBlockEntity>> TROUGH = BLOCK_ENTITIES
            .register("trough", () -> BlockEntityType.Builder.of(TroughBlockEntity::new,
                    ModBlocks.WATER_TROUGH.get(), ModBlocks.FOOD_TROUGH.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SifterBlockEntity>> SIFTER = BLOCK_ENTITIES
            .register("sifter", () -> BlockEntityType.Builder.of(SifterBlockEntity::new,
                    ModBlocks.SIFTER.get()).build(null));

    /**
     * WELL, WELL_CRANK and WELL_BUCKET register three types with three ids. Each block in the well
     * gets its own entity type, not a shared one.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WellBlockEntity>> WELL = BLOCK_ENTITIES
            .register("well", () -> BlockEntityType.Builder.of(WellBlockEntity::new,
                    ModBlocks.WELL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WellCrankBlockEntity>> WELL_CRANK = BLOCK_ENTITIES
            .register("well_crank", () -> BlockEntityType.Builder.of(WellCrankBlockEntity::new,
                    ModBlocks.WELL_CRANK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WellBucketBlockEntity>> WELL_BUCKET = BLOCK_ENTITIES
            .register("well_bucket", () -> BlockEntityType.Builder.of(WellBucketBlockEntity::new,
                    ModBlocks.WELL_BUCKET.get()).build(null));

    /**
     * The pizza oven, preparation table, cutting board and tomato sauce bowl entries are each
     * valid for one block, so none of these entities can stand in a block listed under another
     * entry.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PizzaOvenBlockEntity>> PIZZA_OVEN = BLOCK_ENTITIES
            .register("pizza_oven", () -> BlockEntityType.Builder.of(PizzaOvenBlockEntity::new,
                    ModBlocks.PIZZA_OVEN.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PreparationTableBlockEntity>> PREPARATION_TABLE = BLOCK_ENTITIES
            .register("preparation_table", () -> BlockEntityType.Builder.of(PreparationTableBlockEntity::new,
                    ModBlocks.PREPARATION_TABLE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CuttingBoardBlockEntity>> CUTTING_BOARD = BLOCK_ENTITIES
            .register("cutting_board", () -> BlockEntityType.Builder.of(CuttingBoardBlockEntity::new,
                    ModBlocks.CUTTING_BOARD.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TomatoSauceBowlBlockEntity>> TOMATO_SAUCE_BOWL = BLOCK_ENTITIES
            .register("tomato_sauce_bowl", () -> BlockEntityType.Builder.of(TomatoSauceBowlBlockEntity::new,
                    ModBlocks.TOMATO_SAUCE_BOWL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WaterPurifierTableBlockEntity>> WATER_PURIFIER_TABLE = BLOCK_ENTITIES
            .register("water_purifier_table", () -> BlockEntityType.Builder.of(WaterPurifierTableBlockEntity::new,
                    ModBlocks.WATER_PURIFIER_TABLE.get()).build(null));

    /**
     * The evaporation basin and steam capture hood have their own types. As with every entry,
     * their blocks are resolved when the supplier runs, not when this field is initialised.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EvaporationBasinBlockEntity>> EVAPORATION_BASIN = BLOCK_ENTITIES
            .register("evaporation_basin", () -> BlockEntityType.Builder.of(EvaporationBasinBlockEntity::new,
                    ModBlocks.EVAPORATION_BASIN.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteamCaptureHoodBlockEntity>> STEAM_CAPTURE_HOOD = BLOCK_ENTITIES
            .register("steam_capture_hood", () -> BlockEntityType.Builder.of(SteamCaptureHoodBlockEntity::new,
                    ModBlocks.STEAM_CAPTURE_HOOD.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WaterTankBlockEntity>> WATER_TANK = BLOCK_ENTITIES
            .register("water_tank", () -> BlockEntityType.Builder.of(WaterTankBlockEntity::new,
                    ModBlocks.WATER_TANK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WaterPipeBlockEntity>> WATER_PIPE = BLOCK_ENTITIES
            .register("water_pipe", () -> BlockEntityType.Builder.of(WaterPipeBlockEntity::new,
                    ModBlocks.WATER_PIPE.get()).build(null));

    /**
     * The three irrigation types are imported from world.irrigation.block.entity, a package
     * separate from the other block entity classes. Inlet, channel and sprinkler are separate
     * types with separate saved ids.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<IrrigationInletBlockEntity>> IRRIGATION_INLET = BLOCK_ENTITIES
            .register("irrigation_inlet", () -> BlockEntityType.Builder.of(IrrigationInletBlockEntity::new,
                    ModBlocks.IRRIGATION_INLET.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<IrrigationChannelBlockEntity>> IRRIGATION_CHANNEL = BLOCK_ENTITIES
            .register("irrigation_channel", () -> BlockEntityType.Builder.of(IrrigationChannelBlockEntity::new,
                    ModBlocks.IRRIGATION_CHANNEL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<IrrigationSprinklerBlockEntity>> IRRIGATION_SPRINKLER = BLOCK_ENTITIES
            .register("irrigation_sprinkler", () -> BlockEntityType.Builder.of(IrrigationSprinklerBlockEntity::new,
                    ModBlocks.IRRIGATION_SPRINKLER.get()).build(null));

    /**
     * Portrait and movie poster blocks share PortraitBlockEntity under the id portrait, so
     * entities in either block save with that id. Splitting them into two types later would leave
     * existing movie poster entities saved as portrait.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PortraitBlockEntity>> PORTRAIT = BLOCK_ENTITIES
            .register("portrait", () -> BlockEntityType.Builder.of(PortraitBlockEntity::new,
                    ModBlocks.PORTRAIT.get(), ModBlocks.MOVIE_POSTER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EaselBlockEntity>> EASEL = BLOCK_ENTITIES
            .register("easel", () -> BlockEntityType.Builder.of(EaselBlockEntity::new,
                    ModBlocks.EASEL.get()).build(null));

    /**
     * The camera, display and easel are each valid for exactly one block. The id string, for
     * example camera, is the key under which each one's saved data is found again on load.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CameraBlockEntity>> CAMERA = BLOCK_ENTITIES
            .register("camera", () -> BlockEntityType.Builder.of(CameraBlockEntity::new,
                    ModBlocks.CAMERA.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DisplayBlockEntity>> DISPLAY = BLOCK_ENTITIES
            .register("display", () -> BlockEntityType.Builder.of(DisplayBlockEntity::new,
                    ModBlocks.DISPLAY.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FireDepartmentBlockEntity>> FIRE_DEPARTMENT = BLOCK_ENTITIES
            .register("fire_department", () -> BlockEntityType.Builder.of(FireDepartmentBlockEntity::new,
                    ModBlocks.FIRE_DEPARTMENT.get()).build(null));

    /**
     * The type is named for a police station, but it is valid for ModBlocks.POLICE. Builder.of
     * needs the block holder as it is named in ModBlocks, whatever this field is called.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PoliceStationBlockEntity>> POLICE_STATION = BLOCK_ENTITIES
            .register("police_station", () -> BlockEntityType.Builder.of(PoliceStationBlockEntity::new,
                    ModBlocks.POLICE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KeyHolderBlockEntity>> KEY_HOLDER = BLOCK_ENTITIES
            .register("key_holder", () -> BlockEntityType.Builder.of(KeyHolderBlockEntity::new,
                    ModBlocks.KEY_HOLDER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HospitalBlockEntity>> HOSPITAL = BLOCK_ENTITIES
            .register("hospital", () -> BlockEntityType.Builder.of(HospitalBlockEntity::new,
                    ModBlocks.HOSPITAL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PharmacyBlockEntity>> PHARMACY = BLOCK_ENTITIES
            .register("pharmacy", () -> BlockEntityType.Builder.of(PharmacyBlockEntity::new,
                    ModBlocks.PHARMACY.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CourtBlockEntity>> COURT = BLOCK_ENTITIES
            .register("court", () -> BlockEntityType.Builder.of(CourtBlockEntity::new,
                    ModBlocks.COURT.get()).build(null));

    /**
     * BANK and BANK_VAULT are separate types. A vault block's entity is a BankVaultBlockEntity and
     * does not match BANK.get().
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BankBlockEntity>> BANK = BLOCK_ENTITIES
            .register("bank", () -> BlockEntityType.Builder.of(BankBlockEntity::new,
                    ModBlocks.BANK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BankVaultBlockEntity>> BANK_VAULT = BLOCK_ENTITIES
            .register("bank_vault", () -> BlockEntityType.Builder.of(BankVaultBlockEntity::new,
                    ModBlocks.BANK_VAULT.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PinReaderBlockEntity>> PIN_READER = BLOCK_ENTITIES
            .register("pin_reader", () -> BlockEntityType.Builder.of(PinReaderBlockEntity::new,
                    ModBlocks.PIN_READER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CityCourtBlockEntity>> CITY_COURT = BLOCK_ENTITIES
            .register("city_court", () -> BlockEntityType.Builder.of(CityCourtBlockEntity::new,
                    ModBlocks.COURT.get()).build(null));

    /**
     * The prison type is valid only for ModBlocks.PRISON_CONTROL, so other prison-related blocks
     * would need their own listing here to host this entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PrisonBlockEntity>> PRISON = BLOCK_ENTITIES
            .register("prison", () -> BlockEntityType.Builder.of(PrisonBlockEntity::new,
                    ModBlocks.PRISON_CONTROL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WantedBoardBlockEntity>> WANTED_BOARD = BLOCK_ENTITIES
            .register("wanted_board", () -> BlockEntityType.Builder.of(WantedBoardBlockEntity::new,
                    ModBlocks.WANTED_BOARD.get()).build(null));

    /**
     * The medicine shelf type is attached to MEDICINE_SHELF_STORAGE, and the medical cabinet below
     * to MEDICAL_CABINET_STORAGE. The block holder names carry a _STORAGE suffix that the paths do
     * not.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MedicineShelfBlockEntity>> MEDICINE_SHELF = BLOCK_ENTITIES
            .register("medicine_shelf", () -> BlockEntityType.Builder.of(MedicineShelfBlockEntity::new,
                    ModBlocks.MEDICINE_SHELF_STORAGE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MedicalCabinetBlockEntity>> MEDICAL_CABINET = BLOCK_ENTITIES
            .register("medical_cabinet", () -> BlockEntityType.Builder.of(MedicalCabinetBlockEntity::new,
                    ModBlocks.MEDICAL_CABINET_STORAGE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RestaurantBlockEntity>> RESTAURANT = BLOCK_ENTITIES
            .register("restaurant", () -> BlockEntityType.Builder.of(RestaurantBlockEntity::new,
                    ModBlocks.RESTAURANT.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StoveTopBlockEntity>> STOVE_TOP = BLOCK_ENTITIES
            .register("stove_top", () -> BlockEntityType.Builder.of(StoveTopBlockEntity::new,
                    ModBlocks.STOVE_TOP.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RestaurantTableLongBlockEntity>> RESTAURANT_TABLE_LONG = BLOCK_ENTITIES
            .register("restaurant_table_long", () -> BlockEntityType.Builder.of(RestaurantTableLongBlockEntity::new,
                    ModBlocks.RESTAURANT_TABLE_LONG.get()).build(null));

    /**
     * From here on, most entries put Builder.of on one line. The layout changes nothing: each
     * still registers a supplier that runs later, with one valid block and build(null).
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DiningPlateBlockEntity>> DINING_PLATE = BLOCK_ENTITIES
            .register("dining_plate", () -> BlockEntityType.Builder.of(DiningPlateBlockEntity::new, ModBlocks.DINING_PLATE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DiningGlassBlockEntity>> DINING_GLASS = BLOCK_ENTITIES
            .register("dining_glass", () -> BlockEntityType.Builder.of(DiningGlassBlockEntity::new, ModBlocks.DINING_GLASS.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PlaceSettingBlockEntity>> PLACE_SETTING = BLOCK_ENTITIES
            .register("place_setting", () -> BlockEntityType.Builder.of(PlaceSettingBlockEntity::new, ModBlocks.PLACE_SETTING.get()).build(null));

    /**
     * The cell nameplate, barbed wire and hackblock each register a one-block type. Their paths,
     * like all the others, live in the same flat intelligentvillagers namespace.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CellNameplateBlockEntity>> CELL_NAMEPLATE = BLOCK_ENTITIES
            .register("cell_nameplate", () -> BlockEntityType.Builder.of(CellNameplateBlockEntity::new, ModBlocks.CELL_NAMEPLATE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BarbedWireBlockEntity>> BARBED_WIRE = BLOCK_ENTITIES
            .register("barbed_wire", () -> BlockEntityType.Builder.of(BarbedWireBlockEntity::new, ModBlocks.BARBED_WIRE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HackblockBlockEntity>> HACKBLOCK = BLOCK_ENTITIES
            .register("hackblock", () -> BlockEntityType.Builder.of(HackblockBlockEntity::new, ModBlocks.HACKBLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GallowsBlockEntity>> GALLOWS = BLOCK_ENTITIES
            .register("gallows", () -> BlockEntityType.Builder.of(GallowsBlockEntity::new, ModBlocks.GALLOWS.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GuillotineBlockEntity>> GUILLOTINE = BLOCK_ENTITIES
            .register("guillotine", () -> BlockEntityType.Builder.of(GuillotineBlockEntity::new, ModBlocks.GUILLOTINE.get()).build(null));

    /**
     * The path dining_table_4 is a legal resource path, since lowercase letters, digits and
     * underscores are all allowed characters in one.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DiningTable4BlockEntity>> DINING_TABLE_4 = BLOCK_ENTITIES
            .register("dining_table_4", () -> BlockEntityType.Builder.of(DiningTable4BlockEntity::new, ModBlocks.DINING_TABLE_4.get()).build(null));

    /**
     * HEX_VAULT_DOOR and GLADIATOR_GATE are separate one-block types. Their saved ids are
     * hex_vault_door and gladiator_gate.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HexVaultDoorBlockEntity>> HEX_VAULT_DOOR = BLOCK_ENTITIES
            .register("hex_vault_door", () -> BlockEntityType.Builder.of(HexVaultDoorBlockEntity::new, ModBlocks.HEX_VAULT_DOOR.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GladiatorGateBlockEntity>> GLADIATOR_GATE = BLOCK_ENTITIES
            .register("gladiator_gate", () -> BlockEntityType.Builder.of(GladiatorGateBlockEntity::new, ModBlocks.GLADIATOR_GATE.get()).build(null));

    /**
     * The four cinema types come from the cinema subpackage. The counter, cash register, food
     * stand and curtain each get their own type and id.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CinemaCounterBlockEntity>> CINEMA_COUNTER = BLOCK_ENTITIES
            .register("cinema_counter", () -> BlockEntityType.Builder.of(CinemaCounterBlockEntity::new, ModBlocks.CINEMA_COUNTER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CinemaCashRegisterBlockEntity>> CINEMA_CASH_REGISTER = BLOCK_ENTITIES
            .register("cinema_cash_register", () -> BlockEntityType.Builder.of(CinemaCashRegisterBlockEntity::new, ModBlocks.CINEMA_CASH_REGISTER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CinemaFoodStandBlockEntity>> CINEMA_FOOD_STAND = BLOCK_ENTITIES
            .register("cinema_food_stand", () -> BlockEntityType.Builder.of(CinemaFoodStandBlockEntity::new, ModBlocks.CINEMA_FOOD_STAND.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CinemaCurtainBlockEntity>> CINEMA_CURTAIN = BLOCK_ENTITIES
            .register("cinema_curtain", () -> BlockEntityType.Builder.of(CinemaCurtainBlockEntity::new, ModBlocks.CINEMA_CURTAIN.get()).build(null));

    /**
     * The military classes sit in their own subpackage, but their ids carry no prefix. A path such
     * as crossbow_emplacement shares the flat intelligentvillagers namespace with every other path
     * here and must not repeat any of them.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CrossbowEmplacementBlockEntity>> CROSSBOW_EMPLACEMENT = BLOCK_ENTITIES
            .register("crossbow_emplacement", () -> BlockEntityType.Builder.of(CrossbowEmplacementBlockEntity::new, ModBlocks.CROSSBOW_EMPLACEMENT.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BallistaBlockEntity>> BALLISTA = BLOCK_ENTITIES
            .register("ballista", () -> BlockEntityType.Builder.of(BallistaBlockEntity::new, ModBlocks.BALLISTA.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BlazeCannonBlockEntity>> BLAZE_CANNON = BLOCK_ENTITIES
            .register("blaze_cannon", () -> BlockEntityType.Builder.of(BlazeCannonBlockEntity::new, ModBlocks.BLAZE_CANNON.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MortarBlockEntity>> MORTAR = BLOCK_ENTITIES
            .register("mortar", () -> BlockEntityType.Builder.of(MortarBlockEntity::new, ModBlocks.MORTAR.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BreezeBatteryBlockEntity>> BREEZE_BATTERY = BLOCK_ENTITIES
            .register("breeze_battery", () -> BlockEntityType.Builder.of(BreezeBatteryBlockEntity::new, ModBlocks.BREEZE_BATTERY.get()).build(null));

    /**
     * The garage door, blinds and drawbridge are registered as separate types. The four swing
     * doors further down share one type instead.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GarageDoorBlockEntity>> GARAGE_DOOR = BLOCK_ENTITIES
            .register("garage_door", () -> BlockEntityType.Builder.of(GarageDoorBlockEntity::new, ModBlocks.GARAGE_DOOR.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BlindsBlockEntity>> BLINDS = BLOCK_ENTITIES
            .register("blinds", () -> BlockEntityType.Builder.of(BlindsBlockEntity::new, ModBlocks.BLINDS.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DrawbridgeBlockEntity>> DRAWBRIDGE = BLOCK_ENTITIES
            .register("drawbridge", () -> BlockEntityType.Builder.of(DrawbridgeBlockEntity::new, ModBlocks.DRAWBRIDGE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ClockTowerBlockEntity>> CLOCK_TOWER = BLOCK_ENTITIES
            .register("clock_tower", () -> BlockEntityType.Builder.of(ClockTowerBlockEntity::new, ModBlocks.CLOCK_TOWER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ParasolBlockEntity>> PARASOL = BLOCK_ENTITIES
            .register("parasol", () -> BlockEntityType.Builder.of(ParasolBlockEntity::new, ModBlocks.PARASOL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StrandschaukelBlockEntity>> STRANDSCHAUKEL = BLOCK_ENTITIES
            .register("strandschaukel", () -> BlockEntityType.Builder.of(StrandschaukelBlockEntity::new, ModBlocks.STRANDSCHAUKEL.get()).build(null));

    /**
     * The food pot, sauce bottle and serving counter types are each bound to a single block via
     * their supplier. Listing an extra block means adding its holder inside the same Builder.of
     * call.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FoodPotBlockEntity>> FOOD_POT = BLOCK_ENTITIES
            .register("food_pot", () -> BlockEntityType.Builder.of(FoodPotBlockEntity::new, ModBlocks.FOOD_POT.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SauceBottleBlockEntity>> SAUCE_BOTTLE = BLOCK_ENTITIES
            .register("sauce_bottle", () -> BlockEntityType.Builder.of(SauceBottleBlockEntity::new, ModBlocks.SAUCE_BOTTLE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ServingCounterBlockEntity>> SERVING_COUNTER = BLOCK_ENTITIES
            .register("serving_counter", () -> BlockEntityType.Builder.of(ServingCounterBlockEntity::new, ModBlocks.SERVING_COUNTER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ToiletBlockEntity>> TOILET = BLOCK_ENTITIES
            .register("toilet", () -> BlockEntityType.Builder.of(ToiletBlockEntity::new, ModBlocks.TOILET.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DixiKloBlockEntity>> DIXI_KLO = BLOCK_ENTITIES
            .register("dixi_klo", () -> BlockEntityType.Builder.of(DixiKloBlockEntity::new, ModBlocks.DIXI_KLO.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SinkBlockEntity>> SINK = BLOCK_ENTITIES
            .register("sink", () -> BlockEntityType.Builder.of(SinkBlockEntity::new, ModBlocks.SINK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShowerBlockEntity>> SHOWER = BLOCK_ENTITIES
            .register("shower", () -> BlockEntityType.Builder.of(ShowerBlockEntity::new, ModBlocks.SHOWER.get()).build(null));

    /**
     * The loom, tailor table, leather workbench and tailor shop table are four separate types with
     * four ids.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LoomBlockEntity>> LOOM = BLOCK_ENTITIES
            .register("loom", () -> BlockEntityType.Builder.of(LoomBlockEntity::new, ModBlocks.LOOM.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TailorTableBlockEntity>> TAILOR_TABLE = BLOCK_ENTITIES
            .register("tailor_table", () -> BlockEntityType.Builder.of(TailorTableBlockEntity::new, ModBlocks.TAILOR_TABLE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LeatherWorkbenchBlockEntity>> LEATHER_WORKBENCH = BLOCK_ENTITIES
            .register("leather_workbench", () -> BlockEntityType.Builder.of(LeatherWorkbenchBlockEntity::new, ModBlocks.LEATHER_WORKBENCH.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TailorShopTableBlockEntity>> TAILOR_SHOP_TABLE = BLOCK_ENTITIES
            .register("tailor_shop_table", () -> BlockEntityType.Builder.of(TailorShopTableBlockEntity::new, ModBlocks.TAILOR_SHOP_TABLE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpotlightBlockEntity>> SPOTLIGHT = BLOCK_ENTITIES
            .register("spotlight", () -> BlockEntityType.Builder.of(SpotlightBlockEntity::new, ModBlocks.SPOTLIGHT.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DiscoBallBlockEntity>> DISCO_BALL = BLOCK_ENTITIES
            .register("disco_ball", () -> BlockEntityType.Builder.of(DiscoBallBlockEntity::new, ModBlocks.DISCO_BALL.get()).build(null));

    /**
     * Four door blocks (bedroom, bathroom, kitchen and entrance) share one SwingDoorBlockEntity
     * type. Each holder stays inside the supplier like the others, so every door block is bound
     * before this type is built.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SwingDoorBlockEntity>> SWING_DOOR = BLOCK_ENTITIES
            .register("swing_door", () -> BlockEntityType.Builder.of(SwingDoorBlockEntity::new,
                    ModBlocks.BEDROOM_DOOR.get(), ModBlocks.BATHROOM_DOOR.get(),
                    ModBlocks.KITCHEN_DOOR.get(), ModBlocks.ENTRANCE_DOOR.get()).build(null));

    /**
     * Seven bunker pieces share this type: wall, corner, the two embrasures, sandbag, roof and
     * entrance. All their entities save under the id bunker. The bunker door is not among them, so
     * a check against BUNKER.get() fails for a door's entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BunkerBlockEntity>> BUNKER = BLOCK_ENTITIES
            .register("bunker", () -> BlockEntityType.Builder.of(BunkerBlockEntity::new,
                    ModBlocks.BUNKER_WALL.get(), ModBlocks.BUNKER_CORNER.get(),
                    ModBlocks.BUNKER_MG_EMBRASURE.get(), ModBlocks.BUNKER_AT_EMBRASURE.get(),
                    ModBlocks.BUNKER_SANDBAG.get(), ModBlocks.BUNKER_ROOF.get(),
                    ModBlocks.BUNKER_ENTRANCE.get()).build(null));

    /**
     * The bunker door has its own class from the bunker subpackage and its own id, bunker_door,
     * separate from the shared BUNKER type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BunkerDoorBlockEntity>> BUNKER_DOOR = BLOCK_ENTITIES
            .register("bunker_door", () -> BlockEntityType.Builder.of(BunkerDoorBlockEntity::new,
                    ModBlocks.BUNKER_DOOR.get()).build(null));

    /**
     * The pumpjack, refinery and pipeline are three separate types, and CRUDE_OIL above is a
     * fourth. A single type comparison covers only one of them.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OilPumpjackBlockEntity>> OIL_PUMPJACK = BLOCK_ENTITIES
            .register("oil_pumpjack", () -> BlockEntityType.Builder.of(OilPumpjackBlockEntity::new,
                    ModBlocks.OIL_PUMPJACK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OilRefineryBlockEntity>> OIL_REFINERY = BLOCK_ENTITIES
            .register("oil_refinery", () -> BlockEntityType.Builder.of(OilRefineryBlockEntity::new,
                    ModBlocks.OIL_REFINERY.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OilPipelineBlockEntity>> OIL_PIPELINE = BLOCK_ENTITIES
            .register("oil_pipeline", () -> BlockEntityType.Builder.of(OilPipelineBlockEntity::new,
                    ModBlocks.OIL_PIPELINE.get()).build(null));

    /**
     * The security scanner and security terminal register two types. The military command terminal
     * and weapons armory below come from the military subpackage.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SecurityScannerBlockEntity>> SECURITY_SCANNER = BLOCK_ENTITIES
            .register("security_scanner", () -> BlockEntityType.Builder.of(SecurityScannerBlockEntity::new,
                    ModBlocks.SECURITY_SCANNER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SecurityTerminalBlockEntity>> SECURITY_TERMINAL = BLOCK_ENTITIES
            .register("security_terminal", () -> BlockEntityType.Builder.of(SecurityTerminalBlockEntity::new,
                    ModBlocks.SECURITY_TERMINAL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MilitaryCommandTerminalBlockEntity>> MILITARY_COMMAND_TERMINAL = BLOCK_ENTITIES
            .register("military_command_terminal", () -> BlockEntityType.Builder.of(MilitaryCommandTerminalBlockEntity::new,
                    ModBlocks.MILITARY_COMMAND_TERMINAL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WeaponsArmoryBlockEntity>> WEAPONS_ARMORY = BLOCK_ENTITIES
            .register("weapons_armory", () -> BlockEntityType.Builder.of(WeaponsArmoryBlockEntity::new,
                    ModBlocks.WEAPONS_ARMORY.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ProjectorBlockEntity>> PROJECTOR = BLOCK_ENTITIES
            .register("projector", () -> BlockEntityType.Builder.of(ProjectorBlockEntity::new,
                    ModBlocks.PROJECTOR.get()).build(null));

    /**
     * Last entry. New types can go anywhere below BLOCK_ENTITIES, since the only ordering
     * constraint in this class is that BLOCK_ENTITIES is initialised first, and an entry's id
     * depends on its path, not its position.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SuspensionBridgeAnchorBlockEntity>> SUSPENSION_BRIDGE_ANCHOR = BLOCK_ENTITIES
            .register("suspension_bridge_anchor", () -> BlockEntityType.Builder.of(SuspensionBridgeAnchorBlockEntity::new,
                    ModBlocks.SUSPENSION_BRIDGE_ANCHOR.get()).build(null));
}
