/*
 * Wires the client side of the mod into NeoForge's client registration events: a geometry loader,
 * two model layers, extra player render layers, tint handlers for one block and its item, block
 * entity and entity renderers, and menu screens. The two layer locations are the shared state.
 * onRegisterLayerDefinitions stores a definition under each, and renderer factories bake them
 * later, so every key a factory bakes must have been defined. onClientSetup passes each optional
 * component through runOptionalClientSetup, which logs and swallows any failure so later
 * components still run. registerMarketplaceCarrierRenderer guards each carrier registration in a
 * similar way.
 */
package com.fenravan.iv.setup;

import com.fenravan.iv.client.render.SoldierRenderer;
import com.fenravan.iv.client.render.SoldierVillagerModel;
import com.fenravan.iv.client.render.UniversalWorkerRenderer;
import com.fenravan.iv.client.render.WorkerWithArmsModel;
import com.fenravan.iv.client.render.WorkerWithArmsRenderer;
import com.fenravan.iv.client.renderer.AirVehicleRenderer;
import com.fenravan.iv.client.renderer.AlbertEntityRenderer;
import com.fenravan.iv.client.renderer.AmbulanceRenderer;
import com.fenravan.iv.client.renderer.BroodPodRenderer;
import com.fenravan.iv.client.renderer.BuilderEntityRenderer;
import com.fenravan.iv.client.renderer.BulldozerRenderer;
import com.fenravan.iv.client.renderer.CartEntityRenderer;
import com.fenravan.iv.client.renderer.CatapultBoulderRenderer;
import com.fenravan.iv.client.renderer.CatapultEntityRenderer;
import com.fenravan.iv.client.renderer.DrillVehicleRenderer;
import com.fenravan.iv.client.renderer.EnderPearlCannonRenderer;
import com.fenravan.iv.client.renderer.FireTruckRenderer;
import com.fenravan.iv.client.renderer.GhastFireballRenderer;
import com.fenravan.iv.client.renderer.GhastLauncherRenderer;
import com.fenravan.iv.client.renderer.InterceptorRenderer;
import com.fenravan.iv.client.renderer.LandVehicleRenderer;
import com.fenravan.iv.client.renderer.LaserBeamRenderer;
import com.fenravan.iv.client.renderer.LazyMarketplaceCarrierRenderer;
import com.fenravan.iv.client.renderer.MinerEntityRenderer;
import com.fenravan.iv.client.renderer.MiningTrainRenderer;
import com.fenravan.iv.client.renderer.ModChestMinecartRenderer;
import com.fenravan.iv.client.renderer.PhantomBroodcarrierRenderer;
import com.fenravan.iv.client.renderer.PoliceCarRenderer;
import com.fenravan.iv.client.renderer.PoopEntityRenderer;
import com.fenravan.iv.client.renderer.PulledLevelingRollerRenderer;
import com.fenravan.iv.client.renderer.RefugeeEntityRenderer;
import com.fenravan.iv.client.renderer.RestaurantTableRenderer;
import com.fenravan.iv.client.renderer.SculkBatteryRenderer;
import com.fenravan.iv.client.renderer.SculkLanceRenderer;
import com.fenravan.iv.client.renderer.SeatEntityRenderer;
import com.fenravan.iv.client.renderer.SpyEntityRenderer;
import com.fenravan.iv.client.renderer.StarDomeRenderer;
import com.fenravan.iv.client.renderer.StoneGolemRenderer;
import com.fenravan.iv.client.renderer.SubmarineVehicleRenderer;
import com.fenravan.iv.client.renderer.TankRenderer;
import com.fenravan.iv.client.renderer.TentEntityRenderer;
import com.fenravan.iv.client.renderer.TrainWagonRenderer;
import com.fenravan.iv.client.renderer.VehicleDebrisRenderer;
import com.fenravan.iv.client.renderer.VehicleMountingEntityRenderer;
import com.fenravan.iv.client.renderer.VenomCapsuleRenderer;
import com.fenravan.iv.client.renderer.WaspHunterRenderer;
import com.fenravan.iv.client.renderer.WaspStingRenderer;
import com.fenravan.iv.client.renderer.WaterVehicleRenderer;
import com.fenravan.iv.client.renderer.entity.WeaponOperatorRenderer;
import com.fenravan.iv.client.screen.AirportControlStationScreen;
import com.fenravan.iv.client.screen.AllianceManagementScreen;
import com.fenravan.iv.client.screen.AutoSorterScreen;
import com.fenravan.iv.client.screen.BarracksScreen;
import com.fenravan.iv.client.screen.BuilderScreen;
import com.fenravan.iv.client.screen.BuildersHutScreen;
import com.fenravan.iv.client.screen.CinemaCounterScreen;
import com.fenravan.iv.client.screen.CitizenScreen;
import com.fenravan.iv.client.screen.DefenseMinistryScreen;
import com.fenravan.iv.client.screen.DiplomacyTableScreen;
import com.fenravan.iv.client.screen.EngineScreen;
import com.fenravan.iv.client.screen.FarmScreen;
import com.fenravan.iv.client.screen.FarmerScreen;
import com.fenravan.iv.client.screen.FirefighterScreen;
import com.fenravan.iv.client.screen.FridgeScreen;
import com.fenravan.iv.client.screen.GenericWorkerScreen;
import com.fenravan.iv.client.screen.GrindingStoneScreen;
import com.fenravan.iv.client.screen.GunScopeScreen;
import com.fenravan.iv.client.screen.HeroHallScreen;
import com.fenravan.iv.client.screen.HeroMansionScreen;
import com.fenravan.iv.client.screen.LumberjackHutScreen;
import com.fenravan.iv.client.screen.LumberjackScreen;
import com.fenravan.iv.client.screen.MarketplaceCollectionBoxScreen;
import com.fenravan.iv.client.screen.MarketplaceScreen;
import com.fenravan.iv.client.screen.MessageInboxScreen;
import com.fenravan.iv.client.screen.MilitaryCommandTerminalScreen;
import com.fenravan.iv.client.screen.MineScreen;
import com.fenravan.iv.client.screen.MinerContainerScreen;
import com.fenravan.iv.client.screen.MinerScreen;
import com.fenravan.iv.client.screen.MinerUnloadScreen;
import com.fenravan.iv.client.screen.MixerScreen;
import com.fenravan.iv.client.screen.PeaceRequestScreen;
import com.fenravan.iv.client.screen.PostmanScreen;
import com.fenravan.iv.client.screen.PrisonScreen;
import com.fenravan.iv.client.screen.RancherBlockScreen;
import com.fenravan.iv.client.screen.RancherScreen;
import com.fenravan.iv.client.screen.RentalCitizenUIScreen;
import com.fenravan.iv.client.screen.ResearchCenterScreen;
import com.fenravan.iv.client.screen.SawmillScreen;
import com.fenravan.iv.client.screen.ScholarScreen;
import com.fenravan.iv.client.screen.SecurityTerminalScreen;
import com.fenravan.iv.client.screen.SifterScreen;
import com.fenravan.iv.client.screen.SolarArrayScreen;
import com.fenravan.iv.client.screen.SoldierRequestScreen;
import com.fenravan.iv.client.screen.SoldierScreen;
import com.fenravan.iv.client.screen.SpyCenterScreen;
import com.fenravan.iv.client.screen.StockExchangeScreen;
import com.fenravan.iv.client.screen.TailorShopTableScreen;
import com.fenravan.iv.client.screen.TaxOfficeScreen;
import com.fenravan.iv.client.screen.TownHallScreen;
import com.fenravan.iv.client.screen.TransporterScreen;
import com.fenravan.iv.client.screen.TributePaymentScreen;
import com.fenravan.iv.client.screen.VehicleInventoryScreen;
import com.fenravan.iv.client.screen.VillagersHomeScreen;
import com.fenravan.iv.client.screen.WarConfirmationScreen;
import com.fenravan.iv.client.screen.WarehouseScreen;
import com.fenravan.iv.client.screen.WaterPurifierScreen;
import com.fenravan.iv.client.screen.WaterPurifierTableScreen;
import com.fenravan.iv.client.screen.WeaponScreen;
import com.fenravan.iv.client.screen.WindmillScreen;
import com.fenravan.iv.client.screen.WorkerScreen;
import com.fenravan.iv.registry.ModMenus;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSetup {
    /**
     * Shared by every handler in this class. The bracketed prefixes in its messages ([IV-Boot],
     * [ClientSetup], [CarrierRenderer]) let the setup stage, the optional components and the
     * carrier stage be picked out of a mixed startup log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientSetup.class);

    /**
     * Key under which the soldier body definition is stored and later looked up.
     * onRegisterLayerDefinitions registers SoldierVillagerModel::createBodyLayer under it, and
     * each soldier renderer factory in onRegisterRenderers bakes it through ctx.bakeLayer. Both
     * sides must therefore use this one constant; a factory that bakes a key with no definition
     * fails when the client builds its renderers.
     */
    public static final net.minecraft.client.model.geom.ModelLayerLocation SOLDIER_LAYER =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier"), "main");

    /**
     * Key for the worker body definition, which WorkerWithArmsModel::createBodyLayer fills in
     * onRegisterLayerDefinitions. Every WorkerWithArmsRenderer factory in onRegisterRenderers
     * bakes it afresh, so a change to that definition reaches all citizen, hero, court and medical
     * types built with that renderer at once. Types registered with their own renderer class get
     * no layer from this file.
     */
    public static final net.minecraft.client.model.geom.ModelLayerLocation WORKER_LAYER =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "worker"), "main");

    /**
     * Geometry loaders have to be known before block models are read, so this runs on its own
     * registration event and not in onClientSetup. A model JSON that names CableModelLoader.ID as
     * its loader gets its geometry from the single shared INSTANCE.
     */
    @SubscribeEvent
    public static void onRegisterGeometryLoaders(net.neoforged.neoforge.client.event.ModelEvent.RegisterGeometryLoaders event) {
        // ID and INSTANCE both come from the loader class itself, so the registered name and the
        // loader object cannot drift apart here.
        event.register(com.fenravan.iv.client.model.CableModelLoader.ID, com.fenravan.iv.client.model.CableModelLoader.INSTANCE);
    }

    /**
     * Runs once during client setup. The two log lines bracket the optional components, which run
     * one after another in the order listed. The completion line is written even if every
     * component failed, because each failure is caught inside runOptionalClientSetup and never
     * reaches this method.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent e) {
        LOGGER.warn("[IV-Boot] client setup entered; optional systems are isolated from title startup");
        // Only a log entry is written here; this method calls no texture manager code.
        LOGGER.info("[IV-Boot] eager VillagerTextureManager initialization skipped");
        // Each hook is handed over as a method reference, so its register() call runs inside the
        // guard's try block. An exception thrown by register(), or an ExceptionInInitializerError
        // from the first static initialisation of its class, is logged under the given name, and
        // the next line still runs. The name string is used only in log messages.
        runOptionalClientSetup("WaypointDebugEvent", com.fenravan.iv.client.event.WaypointDebugEvent::register);
        runOptionalClientSetup("VehicleCollisionDebugEvent", com.fenravan.iv.client.event.VehicleCollisionDebugEvent::register);
        runOptionalClientSetup("MushroomCloudRenderEvent", com.fenravan.iv.client.fx.MushroomCloudRenderEvent::register);
        // Projector browser cleanup on logout
        runOptionalClientSetup("projector logout cleanup", () -> net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e2) -> {
                    // The surrounding guard covers only the addListener call. The listener body
                    // runs later, on the game event bus each time the client logs out, outside
                    // that try, so this inner try/catch keeps an exception from closeAll out of
                    // the logout event dispatch. The parameter is named e2 because Java does not
                    // let a lambda parameter reuse the enclosing parameter name e. Its explicit
                    // type tells addListener which event class to subscribe to.
                    try {
                        // Runs on every LoggingOut event, including logouts in sessions where no
                        // projector was used.
                        com.fenravan.iv.client.browser.ProjectorBrowserManager.closeAll();
                    } catch (Throwable t) {
                        // Throwable is caught, not only Exception, so an Error thrown during
                        // cleanup is logged with its stack trace and the logout continues.
                        LOGGER.warn("[ClientSetup] Projector browser cleanup failed", t);
                    }
                }));

        // This last component is registered after the logout listener. As with the hooks above, a
        // failure here is logged under its name and does not stop the completion line below.
        runOptionalClientSetup("ProjectorCursorFix", com.fenravan.iv.client.browser.ProjectorCursorFix::register);
        LOGGER.warn("[IV-Boot] client setup completed");
    }

    /**
     * Runs one optional setup step and reports it by name. The success line is logged only when
     * run() returns normally. Any Throwable, including NoClassDefFoundError or
     * ExceptionInInitializerError, is logged at error level and swallowed, and the caller moves
     * on. For example, if VehicleCollisionDebugEvent.register throws, the log gets one error
     * naming VehicleCollisionDebugEvent, and MushroomCloudRenderEvent is still registered next. A
     * step that attached some listeners before it threw keeps them, because nothing is undone.
     */
    private static void runOptionalClientSetup(String name, Runnable action) {
        try {
            action.run();
            LOGGER.info("[ClientSetup] optional component registered: {}", name);
        } catch (Throwable t) {
            // Because t comes after the one value for the single {} placeholder, SLF4J treats it
            // as the attached throwable and prints its stack trace instead of formatting it into
            // the message.
            LOGGER.error("[IV-Boot] optional client component failed and was disabled: {}", name, t);
        }
    }

    /**
     * Stores the body definitions that the renderer factories bake. The createBodyLayer methods
     * are passed as suppliers; the client invokes them later, not this method. Both keys must be
     * registered here, because factories in onRegisterRenderers bake each of them.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onRegisterLayerDefinitions(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each model class supplies the definition for exactly one key. Swapping the two keys
        // would give soldiers the worker body and workers the soldier body, while every factory
        // still baked without error.
        event.registerLayerDefinition(SOLDIER_LAYER, SoldierVillagerModel::createBodyLayer);
        event.registerLayerDefinition(WORKER_LAYER, WorkerWithArmsModel::createBodyLayer);
    }

    /**
     * Registriert RobberMaskLayer, PlayerGunReloadLayer und PlayerBridgeBoltLayer für alle Player-Renderer.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onAddLayers(net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers event) {
        // Player rendering has one renderer per skin model (wide and slim arms in the base game),
        // so the layers are added to each of them. Adding them to only one would leave players
        // with the other skin model without these layers.
        for (net.minecraft.client.resources.PlayerSkin.Model skinModel : event.getSkins()) {
            net.minecraft.client.renderer.entity.EntityRenderer<? extends net.minecraft.world.entity.player.Player> renderer = event.getSkin(skinModel);
            // getSkin is typed as a renderer of some Player subclass; the pattern match narrows it
            // to PlayerRenderer, whose addLayer accepts these player layers. A skin renderer of
            // any other class is skipped and gets none of the three layers.
            if (renderer instanceof net.minecraft.client.renderer.entity.player.PlayerRenderer playerRenderer) {
                // Layers draw in the order they were added, after the layers the renderer already
                // holds, so the mask, the reload layer and the bolt layer draw in that order. Each
                // layer receives the renderer it belongs to as its parent.
                playerRenderer.addLayer(new com.fenravan.iv.client.render.RobberMaskLayer(playerRenderer));
                playerRenderer.addLayer(new com.fenravan.iv.client.render.PlayerGunReloadLayer(playerRenderer));
                // Bridge Bolt (Brückenbau-Bolzen) in der Hand von Playern
                playerRenderer.addLayer(new com.fenravan.iv.client.render.PlayerBridgeBoltLayer(playerRenderer));
            }
        }
        // Written once after the loop, whether or not any skin renderer matched the pattern above.
        LOGGER.info("[ClientSetup] ✓ RobberMaskLayer (bandana) registered for all player skins");
    }

    /**
     * Supplies tint colours for the well border block. The handler ignores tintIndex, so every
     * tinted face of the block model gets the same colour. Faces without a tint index are not
     * passed to a colour handler at all.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onRegisterBlockColors(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Block event) {
        event.register((state, level, pos, tintIndex) -> {
            // Only the GRASS material is tinted. The handler is registered for WELL_BORDER alone,
            // so only that block's states reach this property read.
            if (state.getValue(com.fenravan.iv.world.level.block.WellBorderBlock.MATERIAL) == com.fenravan.iv.world.level.block.WellBorderBlock.MaterialType.GRASS) {
                // Level and position may be null when a block is coloured outside a world
                // location, so both are checked before the biome lookup. For example, a
                // GRASS-material border placed in a world gets the averaged grass colour of the
                // biomes around pos, while the same state coloured with no level gets the fixed
                // default grass colour.
                return (level != null && pos != null) ? net.minecraft.client.renderer.BiomeColors.getAverageGrassColor(level, pos) : net.minecraft.world.level.GrassColor.getDefaultColor();
            }
            // -1 has every bit set, which is opaque white, so multiplying the texture by it leaves
            // non-grass materials untinted.
            return -1;
        }, com.fenravan.iv.registry.ModBlocks.WELL_BORDER.get());
    }

    /**
     * The item form has no world position and so no biome to sample.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onRegisterItemColors(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Item event) {
        // Every tinted quad of the WELL_BORDER item gets the default grass colour, whatever the
        // stack holds and whichever tint index is asked for. The block is passed where an ItemLike
        // is expected and stands for its item.
        event.register((stack, tintIndex) -> net.minecraft.world.level.GrassColor.getDefaultColor(), com.fenravan.iv.registry.ModBlocks.WELL_BORDER.get());
    }

    // ★★★ BER + Entity-Renderer Registration für IV ★★★

    @net.neoforged.bus.api.SubscribeEvent
    public static void onRegisterRenderers(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers event) {
        // ★ BER renderer (block entity renderers)
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.CONSTRUCTION_SITE_SIGN.get(),
                com.fenravan.iv.client.renderer.blockentity.ConstructionSiteSignRenderer::new);
        // Each registration resolves its deferred holder with get(), which works here because the
        // registries are filled before this event fires, and pairs that type with a constructor
        // reference. The constructor is not run here; the client calls it with a context when it
        // builds its block entity renderers.
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SUSPENSION_BRIDGE_ANCHOR.get(),
                com.fenravan.iv.client.renderer.SuspensionBridgeRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.KEY_HOLDER.get(),
                com.fenravan.iv.client.renderer.KeyHolderRenderer::new);
        // Windmill and windmill rotor are separate block entity types, each with its own renderer
        // class, so registering one does not cover the other.
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.WINDMILL.get(),
                com.fenravan.iv.client.renderer.WindmillRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.KINETIC_SHAFT.get(),
                com.fenravan.iv.client.renderer.KineticShaftRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.GEARBOX.get(),
                com.fenravan.iv.client.renderer.GearboxRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.WINDMILL_ROTOR.get(),
                com.fenravan.iv.client.renderer.WindmillRotorRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.GRINDING_STONE.get(),
                com.fenravan.iv.client.renderer.GrindingStoneRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SIFTER.get(),
                com.fenravan.iv.client.renderer.SifterRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.TROUGH.get(),
                com.fenravan.iv.client.renderer.TroughRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.CONVEYOR_BELT.get(),
                com.fenravan.iv.client.renderer.ConveyorBeltRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SAWMILL.get(),
                com.fenravan.iv.client.renderer.SawmillRenderer::new);
        // The sawmill, its half-log and its planks are three distinct block entity types, so each
        // needs its own line; a type left out here gets no block entity renderer.
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SAWMILL_HALF_LOG.get(),
                com.fenravan.iv.client.renderer.SawmillHalfLogRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SAWMILL_PLANKS.get(),
                com.fenravan.iv.client.renderer.SawmillPlanksRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.FRIDGE.get(),
                com.fenravan.iv.client.renderer.FridgeRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SWING_DOOR.get(),
                com.fenravan.iv.client.renderer.doors.SwingDoorRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.OIL_PUMPJACK.get(),
                com.fenravan.iv.client.renderer.OilPumpjackRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.OIL_REFINERY.get(),
                com.fenravan.iv.client.renderer.OilRefineryRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.OIL_PIPELINE.get(),
                com.fenravan.iv.client.renderer.OilPipelineRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.WATER_PIPE.get(),
                com.fenravan.iv.client.renderer.WaterPipeRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.RESTAURANT_TABLE_LONG.get(),
                com.fenravan.iv.client.renderer.RestaurantTableLongRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.DINING_PLATE.get(),
                com.fenravan.iv.client.renderer.blockentity.DiningPlateRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.DINING_GLASS.get(),
                com.fenravan.iv.client.renderer.blockentity.DiningGlassRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.PLACE_SETTING.get(),
                com.fenravan.iv.client.renderer.blockentity.PlaceSettingRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.CELL_NAMEPLATE.get(),
                com.fenravan.iv.client.renderer.blockentity.CellNameplateRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.BARBED_WIRE.get(),
                com.fenravan.iv.client.renderer.blockentity.BarbedWireRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.HACKBLOCK.get(),
                com.fenravan.iv.client.renderer.HackblockRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.GALLOWS.get(),
                com.fenravan.iv.client.renderer.GallowsRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.GUILLOTINE.get(),
                com.fenravan.iv.client.renderer.GuillotineRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.DINING_TABLE_4.get(),
                com.fenravan.iv.client.renderer.blockentity.DiningTable4Renderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.CALENDAR_BLOCK_ENTITY.get(),
                com.fenravan.iv.client.renderer.CalendarBlockRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.STOCK_MINER_ENTITY.get(),
                com.fenravan.iv.client.renderer.StockMinerRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.MINER_UNLOAD.get(),
                com.fenravan.iv.client.renderer.MinerUnloadRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.MINER_CONTAINER.get(),
                com.fenravan.iv.client.renderer.MinerContainerRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.PRIMITIVE_UNLOAD_CRANE.get(),
                com.fenravan.iv.client.renderer.PrimitiveUnloadCraneRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.HORSE_CART_PLOW.get(),
                com.fenravan.iv.client.renderer.HorseCartPlowRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.HORSE_CART_HARVEST.get(),
                com.fenravan.iv.client.renderer.HorseCartHarvestRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.HORSE_CART_SEEDER.get(),
                com.fenravan.iv.client.renderer.HorseCartSeederRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.HORSE_CART_WATER.get(),
                com.fenravan.iv.client.renderer.HorseCartWaterRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.LARGE_TRANSPORT_CART.get(),
                com.fenravan.iv.client.renderer.LargeTransportCartRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SMALL_TRANSPORT_CART.get(),
                com.fenravan.iv.client.renderer.SmallTransportCartRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.ROBOTIC_UNLOAD_STATION.get(),
                com.fenravan.iv.client.renderer.RoboticUnloadStationRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SMALL_UNLOAD_STATION.get(),
                com.fenravan.iv.client.renderer.SmallUnloadStationRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.FUSE_BOX.get(),
                com.fenravan.iv.client.renderer.FuseBoxRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.BATTERY_CABINET.get(),
                com.fenravan.iv.client.renderer.BatteryCabinetRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.GRID_CONNECTION_CABINET.get(),
                com.fenravan.iv.client.renderer.GridConnectionCabinetRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.WIND_TURBINE.get(),
                com.fenravan.iv.client.renderer.WindTurbineRenderer::new);
        // WindTurbineRenderer is registered for both WIND_TURBINE and WIND_TURBINE_LARGE, and each
        // registration builds its own instance. Any change to that class has to keep working for
        // both types.
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.WIND_TURBINE_LARGE.get(),
                com.fenravan.iv.client.renderer.WindTurbineRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.HYDRO_TURBINE.get(),
                com.fenravan.iv.client.renderer.HydroTurbineRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.FUEL_GENERATOR.get(),
                com.fenravan.iv.client.renderer.FuelGeneratorRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.FUEL_TANK.get(),
                com.fenravan.iv.client.renderer.FuelTankRenderer::new);
        // FuelTankRenderer likewise serves FUEL_TANK and FUEL_SILO, with a separate instance for
        // each type.
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.FUEL_SILO.get(),
                com.fenravan.iv.client.renderer.FuelTankRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.PORTRAIT.get(),
                com.fenravan.iv.client.renderer.PortraitBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.DISPLAY.get(),
                com.fenravan.iv.client.renderer.DisplayBlockRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.ARCHITECTURE_STRUCTURE.get(),
                com.fenravan.iv.client.renderer.ArchitectureStructureRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.HEX_VAULT_DOOR.get(),
                com.fenravan.iv.client.renderer.HexVaultDoorRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.GLADIATOR_GATE.get(),
                com.fenravan.iv.client.renderer.GladiatorGateRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.GARAGE_DOOR.get(),
                com.fenravan.iv.client.renderer.GarageDoorRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.BLINDS.get(),
                com.fenravan.iv.client.renderer.BlindsRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.DRAWBRIDGE.get(),
                com.fenravan.iv.client.renderer.DrawbridgeRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.CLOCK_TOWER.get(),
                com.fenravan.iv.client.renderer.ClockTowerRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.PARASOL.get(),
                com.fenravan.iv.client.renderer.ParasolRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.STRANDSCHAUKEL.get(),
                com.fenravan.iv.client.renderer.StrandschaukelRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.WELL_CRANK.get(),
                com.fenravan.iv.client.renderer.WellCrankRenderer::new);

        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.PIZZA_OVEN.get(),
                com.fenravan.iv.client.renderer.PizzaOvenRenderer::new);
        // ── Cabinets ──────────────
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.CABINET.get(),
                com.fenravan.iv.client.renderer.blockentity.KitchenCabinetRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.RECORD_CABINET.get(),
                com.fenravan.iv.client.renderer.blockentity.RecordCabinetRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.RADIO.get(),
                com.fenravan.iv.client.renderer.blockentity.RadioBlockRenderer::new);

        // JUKEBOX is the base game's own block entity type, a plain static field rather than a
        // deferred holder, so it takes no get(). This attaches JukeboxTurntableRenderer to every
        // jukebox in the world, not only to blocks added by this mod.
        event.registerBlockEntityRenderer(
                net.minecraft.world.level.block.entity.BlockEntityType.JUKEBOX,
                com.fenravan.iv.client.renderer.blockentity.JukeboxTurntableRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.CINEMA_CURTAIN.get(),
                com.fenravan.iv.client.renderer.CinemaCurtainRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.CINEMA_CASH_REGISTER.get(),
                com.fenravan.iv.client.renderer.CinemaCashRegisterRenderer::new);
        // ★ Crossbow Emplacement Renderer
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.CROSSBOW_EMPLACEMENT.get(),
                com.fenravan.iv.client.renderer.CrossbowEmplacementRenderer::new);
        // ★ Ballista Renderer
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.BALLISTA.get(),
                com.fenravan.iv.client.renderer.BallistaRenderer::new);
        // ★ Loom & Tailor Work Stations
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.LOOM.get(),
                com.fenravan.iv.client.renderer.LoomRenderer::new);
        // ★ Tailor Station (Schneider-Werkstatt)
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.TAILOR_TABLE.get(),
                com.fenravan.iv.client.renderer.TailorTableRenderer::new);
        // ★ Lederverarbeiter-Werkbank
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.LEATHER_WORKBENCH.get(),
                com.fenravan.iv.client.renderer.LeatherWorkbenchRenderer::new);
        // ★ Bauernhof Tisch
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.FARM.get(),
                com.fenravan.iv.client.renderer.FarmTableRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.RESTAURANT.get(),
                RestaurantTableRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.DIPLOMACY_TABLE.get(),
                com.fenravan.iv.client.renderer.DiplomacyTableRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.WATER_PURIFIER_TABLE.get(),
                com.fenravan.iv.client.renderer.WaterPurifierTableRenderer::new);
        // ★ Schneiderladen-Tisch
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.TAILOR_SHOP_TABLE.get(),
                com.fenravan.iv.client.renderer.TailorShopTableRenderer::new);
        // ★ Ballista Bolt + Bridge Assembly Bolt
        event.registerEntityRenderer(
                com.fenravan.iv.registry.ModEntities.BALLISTA_BOLT.get(),
                com.fenravan.iv.client.renderer.BallistaBoltRenderer::new);
        // Entity and block entity registrations are mixed throughout this method. Each is keyed by
        // its own type, so their order here does not matter unless the same type is registered
        // twice.
        event.registerEntityRenderer(
                com.fenravan.iv.registry.ModEntities.BRIDGE_ASSEMBLY_BOLT.get(),
                com.fenravan.iv.client.renderer.BridgeAssemblyBoltRenderer::new);

        // ★ Blaze Cannon
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.BLAZE_CANNON.get(),
                com.fenravan.iv.client.renderer.BlazeCannonRenderer::new);
        // ★ Mortar (Mörser)
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.MORTAR.get(),
                com.fenravan.iv.client.renderer.MortarRenderer::new);
        // ★ Breeze Battery
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.BREEZE_BATTERY.get(),
                com.fenravan.iv.client.renderer.BreezeBatteryRenderer::new);
        // ★ Defense Ministry
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.DEFENSE_MINISTRY.get(),
                com.fenravan.iv.client.renderer.DefenseMinistryRenderer::new);
        // ★ Bunker Block + Door
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.BUNKER.get(),
                com.fenravan.iv.client.renderer.bunker.BunkerBlockDispatchRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.BUNKER_DOOR.get(),
                com.fenravan.iv.client.renderer.bunker.BunkerDoorRenderer::new);
        // ★ Stove Top + Food Pot
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.STOVE_TOP.get(),
                com.fenravan.iv.client.renderer.CookingPotOnStoveRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.FOOD_POT.get(),
                com.fenravan.iv.client.renderer.FoodPotRenderer::new);
        // ★ Sauce Bottle
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SAUCE_BOTTLE.get(),
                com.fenravan.iv.client.renderer.SauceBottleRenderer::new);
        // ★ Servier-Theke
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SERVING_COUNTER.get(),
                com.fenravan.iv.client.renderer.ServingCounterRenderer::new);
        // ★ Tomatensauce-Schüssel
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.TOMATO_SAUCE_BOWL.get(),
                com.fenravan.iv.client.renderer.blockentity.TomatoSauceBowlRenderer::new);
        // ★ Schneidebrett
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.CUTTING_BOARD.get(),
                com.fenravan.iv.client.renderer.blockentity.CuttingBoardRenderer::new);
        // ★ Toiletten, Waschbecken & Dusche
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.TOILET.get(),
                com.fenravan.iv.client.renderer.ToiletRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.DIXI_KLO.get(),
                com.fenravan.iv.client.renderer.DixiKloRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SINK.get(),
                com.fenravan.iv.client.renderer.SinkRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SHOWER.get(),
                com.fenravan.iv.client.renderer.ShowerRenderer::new);

        // ★ Entity renderers
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.LIGHTNING_SALVO.get(),
                com.fenravan.iv.client.renderer.LightningSalvoRenderer::new);
        // Entity renderer providers take an EntityRendererProvider.Context, the same object the
        // worker and soldier lambdas below use for bakeLayer.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.STAR_SHOT.get(),
                com.fenravan.iv.client.renderer.StarShotRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.ENDER_CHARGE.get(),
                com.fenravan.iv.client.renderer.EnderChargeRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.ELECTRIFIED_FIELD.get(),
                com.fenravan.iv.client.renderer.ElectrifiedFieldRenderer::new);
        // ★ Geschütz-Waffen-System Renderer
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.BULLET.get(),
                com.fenravan.iv.client.renderer.weapon.BulletRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.MORTAR_GRENADE.get(),
                com.fenravan.iv.client.renderer.weapon.MortarGrenadeRenderer::new);
        // ★ Stone Golem, Hell Warden, Fissure Debris
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.STONE_GOLEM.get(),
                StoneGolemRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.HELL_WARDEN.get(),
                com.fenravan.iv.client.renderer.entity.HellWardenRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.FISSURE_DEBRIS.get(),
                com.fenravan.iv.client.renderer.entity.FissureDebrisRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.THROWN_BLOCK.get(),
                com.fenravan.iv.client.renderer.ThrownBlockRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.POOP.get(),
                PoopEntityRenderer::new);
        // ★ Citizen Types
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.LUMBERJACK.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "lumberjack", "Holzfäller", "weaponsmith"));
        // MINER passes a constructor reference and no layer, so, unlike the lambda-built workers
        // around it, it gets no WORKER_LAYER from this file. The same holds for BUILDER, SPY,
        // REFUGEE and the other types registered with their own renderer class.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.MINER.get(), MinerEntityRenderer::new);
        // Each worker lambda builds a new WorkerWithArmsModel from a fresh bake of WORKER_LAYER
        // every time the factory runs, so no two renderers share model parts. The three strings
        // are handed to WorkerWithArmsRenderer unchanged. The first follows the entity's
        // registry-style name, and the third is shared among several types, for example farmer
        // here and again for CHEF.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.FARMER.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "farmer", "Bauer", "farmer"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.RANCHER.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "rancher", "Viehzüchter", "shepherd"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.TRANSPORTER.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "transporter", "Transporteur", "fisherman"));
        // This lambda only forwards ctx, which acts the same as a BuilderEntityRenderer::new
        // reference.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.BUILDER.get(),
                ctx -> new BuilderEntityRenderer(ctx));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.AUTOSORTER.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "autosorter", "Sortierer", "toolsmith"));
        // CITIZEN passes none as its third string; every other WorkerWithArmsRenderer registration
        // in this method passes a word other than none there.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.CITIZEN.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "citizen", "Bürger", "none"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.PIRATE.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "pirate", "Pirat", "butcher"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.COUNTRY_SELLER.get(),
                com.fenravan.iv.client.render.CountrySellerRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.ARTIST.get(),
                com.fenravan.iv.client.render.ArtistRenderer::new);
        // UniversalWorkerRenderer takes only the context and two strings, so no model layer from
        // this class is baked for RENTAL_CITIZEN, PILOT or WANDERING_PROFESSOR.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.RENTAL_CITIZEN.get(),
                ctx -> new UniversalWorkerRenderer<>(ctx, "rental_citizen", "Mieter"));
        // Soldaten
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.SOLDIER_MELEE.get(),
                ctx -> new SoldierRenderer<>(ctx, new SoldierVillagerModel<>(ctx.bakeLayer(SOLDIER_LAYER)), "melee", "Soldat - Nahkampf"));
        // The soldier lambdas mirror the worker ones but bake SOLDIER_LAYER into a
        // SoldierVillagerModel. The three soldier types differ only in the two strings they pass.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.SOLDIER_ARCHER.get(),
                ctx -> new SoldierRenderer<>(ctx, new SoldierVillagerModel<>(ctx.bakeLayer(SOLDIER_LAYER)), "archer", "Soldat - Bogen"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.SOLDIER_CROSSBOW.get(),
                ctx -> new SoldierRenderer<>(ctx, new SoldierVillagerModel<>(ctx.bakeLayer(SOLDIER_LAYER)), "crossbow", "Soldat - Armbrust"));

        // Marketplace-Träger (Lazy Loading)
        registerMarketplaceCarrierRenderer(event, com.fenravan.iv.registry.ModEntities.HORSE_CARRIAGE::get,
                "horse_carriage", "com.fenravan.iv.client.renderer.HorseCarriageRenderer");
        // Each carrier goes through its own helper call with its own try/catch. If TRANSPORT_TRUCK
        // fails, for instance, the failure is logged, and HORSE_CARRIAGE above and
        // TRADE_HELICOPTER below stay registered. The holder is passed as a ::get supplier, so the
        // get() call runs inside that try.
        registerMarketplaceCarrierRenderer(event, com.fenravan.iv.registry.ModEntities.TRANSPORT_TRUCK::get,
                "transport_truck", "com.fenravan.iv.client.renderer.TransportTruckRenderer");
        registerMarketplaceCarrierRenderer(event, com.fenravan.iv.registry.ModEntities.TRADE_HELICOPTER::get,
                "trade_helicopter", "com.fenravan.iv.client.renderer.TradeHelicopterRenderer");

        // ★ Fahrzeug-Renderer
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.LAND_VEHICLE.get(), LandVehicleRenderer::new);
        // The vehicle renderers from here on are passed as constructor references, so the client
        // calls each class's context constructor directly; none of them receives WORKER_LAYER or
        // SOLDIER_LAYER from this class.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.WATER_VEHICLE.get(), WaterVehicleRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.AIR_VEHICLE.get(), AirVehicleRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.SUBMARINE_VEHICLE.get(), SubmarineVehicleRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.FIRE_TRUCK.get(), FireTruckRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.TANK.get(), TankRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.ENDER_PEARL_CANNON.get(), EnderPearlCannonRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.POLICE_CAR.get(), PoliceCarRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.DRILL_VEHICLE.get(), DrillVehicleRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.BULLDOZER.get(), BulldozerRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.PULLED_LEVELING_ROLLER.get(), PulledLevelingRollerRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.GHAST_LAUNCHER.get(), GhastLauncherRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.GHAST_FIREBALL.get(), GhastFireballRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.STAR_DOME.get(), StarDomeRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.INTERCEPTOR.get(), InterceptorRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.LASER_BEAM.get(), LaserBeamRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.SCULK_BATTERY.get(), SculkBatteryRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.SCULK_LANCE.get(), SculkLanceRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.WEAPON_OPERATOR.get(), WeaponOperatorRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.VEHICLE_DEBRIS.get(), VehicleDebrisRenderer::new);

        // Vehicle Mounting
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.VEHICLE_MOUNTING.get(), VehicleMountingEntityRenderer::new);

        // Hero-Lines
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.COMBAT_HERO.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "combat_hero", "Kampfheld", "armorer"));
        // SUPPORT_HERO passes cleric as its third string, like NURSE, DOCTOR, PHARMACIST,
        // PARAMEDIC and PROSECUTOR further down. COMBAT_HERO shares armorer with POLICE_OFFICER
        // and FIREFIGHTER.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.SUPPORT_HERO.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "support_hero", "Unterstützungsheld", "cleric"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.QUEST_HERO.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "quest_hero", "Questheld", "cartographer"));

        // Post-Lines
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.POSTMAN.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "postman", "Postbote", "librarian"));

        // New Worker Lines
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.WATER_PURIFIER.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "water_purifier", "Wasserreiniger", "fisherman"));
        // SPY uses its own renderer class, not the worker lambda used by the WATER_PURIFIER
        // registration just above it.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.SPY.get(), SpyEntityRenderer::new);

        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.REFUGEE.get(), RefugeeEntityRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.CATAPULT.get(), CatapultEntityRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.BATTERING_RAM.get(), com.fenravan.iv.client.renderer.BatteringRamEntityRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.CATAPULT_BOULDER.get(), CatapultBoulderRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.TENT.get(), TentEntityRenderer::new);

        // Zugsystem
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.CHEST_MINECART.get(),
                ModChestMinecartRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.MINING_TRAIN.get(), MiningTrainRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.TRAIN_WAGON.get(), TrainWagonRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.CART.get(), CartEntityRenderer::new);

        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.POLICE_OFFICER.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "police_officer", "Polizist", "armorer"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.FIREFIGHTER.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "firefighter", "Feuerwehrmann", "armorer"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.ALBERT.get(), AlbertEntityRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.NURSE.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "nurse", "Krankenschwester", "cleric"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.DOCTOR.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "doctor", "Arzt", "cleric"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.PHARMACIST.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "pharmacist", "Apotheker", "cleric"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.PARAMEDIC.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "paramedic", "Sanitäter", "cleric"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.BANKER.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "banker", "Banker", "librarian"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.CHEF.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "chef", "Koch", "farmer"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.WAITER.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "waiter", "Kellner", "nitwit"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.TAILOR.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "tailor", "Schneider", "leatherworker"));

        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.AMBULANCE_VEHICLE.get(), AmbulanceRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.SEAT.get(), SeatEntityRenderer::new);
        // The stretcher has no art of its own and draws nothing.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.STRETCHER.get(), NoopRenderer::new);

        // ★ Additional Workers (Pilot, Scholar)
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.PILOT.get(),
                ctx -> new UniversalWorkerRenderer<>(ctx, "pilot", "Pilot"));
        // SCHOLAR uses the worker lambda with WORKER_LAYER, while PILOT just above and
        // WANDERING_PROFESSOR below use UniversalWorkerRenderer without a layer.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.SCHOLAR.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "scholar", "Gelehrter", "librarian"));
        // ★ Wandering Professor
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.WANDERING_PROFESSOR.get(),
                ctx -> new UniversalWorkerRenderer<>(ctx, "wandering_professor", "Professor"));

        // Court entities
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.JUDGE.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "judge", "Richter", "librarian"));
        // The court types all use the worker lambda and differ only in their three strings. JURY
        // shares nitwit with WAITER, and LAWYER shares cartographer with QUEST_HERO.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.LAWYER.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "lawyer", "Anwalt", "cartographer"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.JURY.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "jury", "Geschworener", "nitwit"));
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.PROSECUTOR.get(),
                ctx -> new WorkerWithArmsRenderer<>(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(WORKER_LAYER)), "prosecutor", "Staatsanwalt", "cleric"));
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SPOTLIGHT.get(),
                com.fenravan.iv.client.renderer.blockentity.SpotlightRenderer::new);
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.DISCO_BALL.get(),
                com.fenravan.iv.client.renderer.blockentity.DiscoBallRenderer::new);

        // ★ Breeze Entities
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.BREEZE_INTERCEPTOR.get(),
                com.fenravan.iv.client.renderer.BreezeInterceptorRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.BREEZE_CHARGE.get(),
                com.fenravan.iv.client.renderer.BreezeChargeRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.BREEZE_SPEAR.get(),
                com.fenravan.iv.client.renderer.BreezeSpearRenderer::new);

        // ★ Luftstreitkräfte Entities
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.PHANTOM_BROODCARRIER.get(),
                PhantomBroodcarrierRenderer::new);
        // CARPET_BOMB is drawn by BroodPodRenderer, because what counts is the type-to-renderer
        // pairing made here, not whether the two names match.
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.CARPET_BOMB.get(),
                BroodPodRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.MOTH_DRAGON.get(),
                com.fenravan.iv.client.renderer.MothDragonRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.EMBER_BLOOM.get(),
                com.fenravan.iv.client.renderer.EmberBloomRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.CLUSTER_BOMB.get(),
                com.fenravan.iv.client.renderer.ClusterBombRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.CLUSTER_SUBMUNITION.get(),
                com.fenravan.iv.client.renderer.ClusterSubmunitionRenderer::new);

        // ★ Wasp Entities
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.WASP_HUNTER.get(),
                WaspHunterRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.VENOM_CAPSULE.get(),
                VenomCapsuleRenderer::new);
        event.registerEntityRenderer(com.fenravan.iv.registry.ModEntities.WASP_STING.get(),
                WaspStingRenderer::new);

        // Waffenkammer Block Entity Renderer
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.WEAPONS_ARMORY.get(),
                com.fenravan.iv.client.renderer.blockentity.WeaponsArmoryRenderer::new);

        // Security Scanner
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.SECURITY_SCANNER.get(),
                com.fenravan.iv.client.renderer.SecurityScannerRenderer::new);

        // Kinoprojektor
        event.registerBlockEntityRenderer(
                com.fenravan.iv.registry.ModBlockEntities.PROJECTOR.get(),
                com.fenravan.iv.client.renderer.ProjectorRenderer::new);
    }

    /**
     * Registers a marketplace carrier renderer by fully qualified class name through
     * LazyMarketplaceCarrierRenderer, instead of referencing the renderer class directly. This
     * method never names the concrete renderer class, so it does not load it. rendererClassName
     * must be the exact binary name, for example
     * "com.fenravan.iv.client.renderer.HorseCarriageRenderer". It is passed through unchanged.
     */
    private static <T extends net.minecraft.world.entity.Entity> void registerMarketplaceCarrierRenderer(
            EntityRenderersEvent.RegisterRenderers event,
            java.util.function.Supplier<EntityType<T>> entityTypeSupplier,
            String carrierId,
            String rendererClassName) {
        // Resolves the holder inside the try, so an unbound or failing holder throws here and is
        // caught below. Without this guard, that exception would abort onRegisterRenderers and
        // skip every registration after this call.
        try {
            EntityType<T> entityType = entityTypeSupplier.get();
            // Only the provider is registered now. The lambda runs later, when the client builds
            // entity renderers, outside this try, so an exception thrown by
            // LazyMarketplaceCarrierRenderer's constructor is not caught by this method. carrierId
            // and rendererClassName are captured unchanged for that later call.
            event.registerEntityRenderer(entityType,
                    context -> new LazyMarketplaceCarrierRenderer<>(context, carrierId, rendererClassName));
            // Logged once the registration call returns, which says nothing about whether the
            // named renderer class can later be found.
            LOGGER.info("[CarrierRenderer] {} provider registration completed", carrierId);
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.error("[CarrierRenderer] {} provider registration failed; continuing client bootstrap without this carrier renderer",
                    carrierId, failure);
        }
    }

    /**
     * Binds each menu type to the screen built when that menu is opened on this client. The
     * factory receives the menu instance, the player's inventory and the title sent with the open
     * request, and runs once for each opening, so every opening gets a new screen. A menu type
     * with no entry here has no screen to show on the client.
     */
    @SubscribeEvent
    public static void onRegisterScreens(RegisterMenuScreensEvent event) {
        // Each screen factory receives the menu class that the matching ModMenus type creates, so a
        // screen that takes another menu class does not compile.
        event.register(ModMenus.FRIDGE.get(), (menu, ctx, title) -> new FridgeScreen(menu, ctx, title));
        event.register(ModMenus.BARRACKS.get(), (menu, ctx, title) -> new BarracksScreen(menu, ctx, title));
        event.register(ModMenus.WAREHOUSE.get(), (menu, ctx, title) -> new WarehouseScreen(menu, ctx, title));
        event.register(ModMenus.MINER.get(), (menu, ctx, title) -> new MinerScreen(menu, ctx, title));
        event.register(ModMenus.TRANSPORTER.get(), (menu, ctx, title) -> new TransporterScreen(menu, ctx, title));
        event.register(ModMenus.RANCHER.get(), (menu, ctx, title) -> new RancherScreen(menu, ctx, title));
        // RANCHER and RANCHER_BLOCK are different menu types with different screens, as are
        // LUMBERJACK and LUMBERJACK_HUT, FARMER and FARM, MINER and MINE, and BUILDER and
        // BUILDERS_HUT. The worker and building variants of one trade must therefore each be
        // registered.
        event.register(ModMenus.RANCHER_BLOCK.get(), (menu, ctx, title) -> new RancherBlockScreen(menu, ctx, title));
        event.register(ModMenus.BUILDER.get(), (menu, ctx, title) -> new BuilderScreen(menu, ctx, title));
        event.register(ModMenus.AUTOSORTER.get(), (menu, ctx, title) -> new AutoSorterScreen(menu, ctx, title));
        event.register(ModMenus.LUMBERJACK.get(), (menu, ctx, title) -> new LumberjackScreen(menu, ctx, title));
        event.register(ModMenus.LUMBERJACK_HUT.get(), (menu, ctx, title) -> new LumberjackHutScreen(menu, ctx, title));
        event.register(ModMenus.FARMER.get(), (menu, ctx, title) -> new FarmerScreen(menu, ctx, title));
        event.register(ModMenus.FARM.get(), (menu, ctx, title) -> new FarmScreen(menu, ctx, title));
        event.register(ModMenus.MINE.get(), (menu, ctx, title) -> new MineScreen(menu, ctx, title));
        event.register(ModMenus.BUILDERS_HUT.get(), (menu, ctx, title) -> new BuildersHutScreen(menu, ctx, title));
        event.register(ModMenus.SOLDIER.get(), (menu, ctx, title) -> new SoldierScreen(menu, ctx, title));
        event.register(ModMenus.WORKER.get(), (menu, ctx, title) -> new WorkerScreen(menu, ctx, title));
        event.register(ModMenus.CITIZEN.get(), (menu, ctx, title) -> new CitizenScreen(menu, ctx, title));
        event.register(ModMenus.VILLAGERSHOME.get(), (menu, ctx, title) -> new VillagersHomeScreen(menu, ctx, title));
        event.register(ModMenus.GRINDING_STONE.get(), (menu, ctx, title) -> new GrindingStoneScreen(menu, ctx, title));
        event.register(ModMenus.MIXER.get(), (menu, ctx, title) -> new MixerScreen(menu, ctx, title));
        event.register(ModMenus.SIFTER.get(), (menu, ctx, title) -> new SifterScreen(menu, ctx, title));
        event.register(ModMenus.SCHOLAR.get(), (menu, ctx, title) -> new ScholarScreen(menu, ctx, title));
        event.register(ModMenus.CINEMA_COUNTER.get(), (menu, ctx, title) -> new CinemaCounterScreen(menu, ctx, title));
        event.register(ModMenus.TOWN_HALL.get(), (menu, ctx, title) -> new TownHallScreen(menu, ctx, title));
        event.register(ModMenus.SAWMILL.get(), (menu, ctx, title) -> new SawmillScreen(menu, ctx, title));
        event.register(ModMenus.WINDMILL.get(), (menu, ctx, title) -> new WindmillScreen(menu, ctx, title));
        event.register(ModMenus.SOLAR_ARRAY.get(), (menu, ctx, title) -> new SolarArrayScreen(menu, ctx, title));
        event.register(ModMenus.ENGINE.get(), (menu, ctx, title) -> new EngineScreen(menu, ctx, title));
        event.register(ModMenus.RENTAL_CITIZEN.get(), (menu, ctx, title) -> new RentalCitizenUIScreen(menu, ctx, title));
        event.register(ModMenus.DIPLOMACY_TABLE.get(), (menu, ctx, title) -> new DiplomacyTableScreen(menu, ctx, title));
        // War confirmation, peace request, inbox, tribute and alliance each have their own menu
        // type, so each needs its own entry even though they sit together with the diplomacy
        // table.
        event.register(ModMenus.WAR_CONFIRMATION.get(), (menu, ctx, title) -> new WarConfirmationScreen(menu, ctx, title));
        event.register(ModMenus.PEACE_REQUEST.get(), (menu, ctx, title) -> new PeaceRequestScreen(menu, ctx, title));
        event.register(ModMenus.MESSAGE_INBOX.get(), (menu, ctx, title) -> new MessageInboxScreen(menu, ctx, title));
        event.register(ModMenus.TRIBUTE_PAYMENT.get(), (menu, ctx, title) -> new TributePaymentScreen(menu, ctx, title));
        event.register(ModMenus.ALLIANCE_MANAGEMENT.get(), (menu, ctx, title) -> new AllianceManagementScreen(menu, ctx, title));
        event.register(ModMenus.SOLDIER_REQUEST.get(), (menu, ctx, title) -> new SoldierRequestScreen(menu, ctx, title));
        event.register(ModMenus.TAX_OFFICE.get(), (menu, ctx, title) -> new TaxOfficeScreen(menu, ctx, title));
        event.register(ModMenus.STOCK_EXCHANGE.get(), (menu, ctx, title) -> new StockExchangeScreen(menu, ctx, title));
        // MARKETPLACE and MARKETPLACE_COLLECTION_BOX are separate menu types with separate
        // screens; within this class they have no link to the marketplace carrier entities
        // registered in onRegisterRenderers.
        event.register(ModMenus.MARKETPLACE.get(), (menu, ctx, title) -> new MarketplaceScreen(menu, ctx, title));
        event.register(ModMenus.MARKETPLACE_COLLECTION_BOX.get(), (menu, ctx, title) -> new MarketplaceCollectionBoxScreen(menu, ctx, title));
        event.register(ModMenus.HERO_HALL.get(), (menu, ctx, title) -> new HeroHallScreen(menu, ctx, title));
        event.register(ModMenus.HERO_MANSION.get(), (menu, ctx, title) -> new HeroMansionScreen(menu, ctx, title));
        // Post-Line GUIs
        event.register(ModMenus.POSTMAN.get(), (menu, ctx, title) -> new PostmanScreen(menu, ctx, title));
        // Weapon GUI
        event.register(ModMenus.WEAPON.get(), (menu, ctx, title) -> new WeaponScreen(menu, ctx, title));
        // Defense Ministry GUI
        event.register(ModMenus.DEFENSE_MINISTRY.get(), (menu, ctx, title) -> new DefenseMinistryScreen(menu, ctx, title));
        // Spion-Zentrale GUI
        event.register(ModMenus.SPY_CENTER.get(), (menu, ctx, title) -> new SpyCenterScreen(menu, ctx, title));
        // ★ Research Center
        event.register(ModMenus.RESEARCH_CENTER.get(), (menu, ctx, title) -> new ResearchCenterScreen(menu, ctx, title));
        // ★ Miner System
        event.register(ModMenus.MINER_UNLOAD.get(), (menu, ctx, title) -> new MinerUnloadScreen(menu, ctx, title));
        // MINER_UNLOAD and MINER_CONTAINER have both a screen here and a block entity renderer in
        // onRegisterRenderers. The two registrations are independent, so removing one leaves the
        // other in place.
        event.register(ModMenus.MINER_CONTAINER.get(), (menu, ctx, title) -> new MinerContainerScreen(menu, ctx, title));
        event.register(ModMenus.WATER_PURIFIER.get(), (menu, ctx, title) -> new WaterPurifierScreen(menu, ctx, title));
        event.register(ModMenus.WATER_PURIFIER_TABLE.get(), (menu, ctx, title) -> new WaterPurifierTableScreen(menu, ctx, title));
        event.register(ModMenus.TAILOR_SHOP_TABLE.get(), (menu, ctx, title) -> new TailorShopTableScreen(menu, ctx, title));
        event.register(ModMenus.FIREFIGHTER.get(), (menu, ctx, title) -> new FirefighterScreen(menu, ctx, title));
        event.register(ModMenus.AIRPORT_CONTROL_STATION.get(), (menu, ctx, title) -> new AirportControlStationScreen(menu, ctx, title));
        event.register(ModMenus.MILITARY_COMMAND_TERMINAL.get(), (menu, ctx, title) -> new MilitaryCommandTerminalScreen(menu, ctx, title));
        // Vehicle Inventory UI
        event.register(ModMenus.VEHICLE_INVENTORY.get(),
                (menu, ctx, title) -> new VehicleInventoryScreen(menu, ctx, title));
        // ★ Generic Worker UI
        event.register(ModMenus.GENERIC_WORKER.get(),
                (menu, ctx, title) -> new GenericWorkerScreen(menu, ctx, title));
        // Each menu type maps to one factory, so the order of these last entries has no effect on
        // which screen opens.
        event.register(ModMenus.GUN_SCOPE.get(),
                (menu, ctx, title) -> new GunScopeScreen(menu, ctx, title));
        event.register(ModMenus.PRISON.get(),
                (menu, ctx, title) -> new PrisonScreen(menu, ctx, title));
        event.register(ModMenus.SECURITY_TERMINAL.get(),
                (menu, ctx, title) -> new SecurityTerminalScreen(menu, ctx, title));
    }
}
