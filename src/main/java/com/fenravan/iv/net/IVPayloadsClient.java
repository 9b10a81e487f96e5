/*
 * Routes server-sent payloads on the client to screens, container menus and client caches. Each
 * static handler receives the decoded packet and the NeoForge IPayloadContext. Many wrap their
 * work in ctx.enqueueWork, which runs it on the client main thread, where Minecraft.getInstance()
 * state such as the open screen, player and level can be read and changed. The inline handlers
 * follow three patterns. Some open a new screen built from packet fields. Some update fields of an
 * already-open screen or menu, but only when its type, and often its block position, match. Some
 * push data into a client-side cache. The remaining handlers pass packet and context straight to a
 * dedicated handler class or to a static handle method on the packet type. The class keeps no
 * state apart from its logger.
 */
package com.fenravan.iv.net;

import com.fenravan.iv.client.ClientMarketplaceCache;
import com.fenravan.iv.client.ReputationCache;
import com.fenravan.iv.client.ai.CourtVerdictAiClient;
import com.fenravan.iv.client.cache.ConquestTargetCache;
import com.fenravan.iv.client.chat.ClientOllamaHandler;
import com.fenravan.iv.client.crossworld.CrossworldPortalActivationScreen;
import com.fenravan.iv.client.crossworld.CrossworldPortalScreen;
import com.fenravan.iv.client.economy.ClientBalanceCache;
import com.fenravan.iv.client.farming.FarmPlotClientCache;
import com.fenravan.iv.client.minimap.CityEntityPositionCache;
import com.fenravan.iv.client.minimap.MinimapManager;
import com.fenravan.iv.client.minimap.RentalStorageMarkerCache;
import com.fenravan.iv.client.minimap.SpyPositionCache;
import com.fenravan.iv.client.minimap.SurfaceMapClientCache;
import com.fenravan.iv.client.overlay.ClientOverlays;
import com.fenravan.iv.client.screen.AirportControlStationScreen;
import com.fenravan.iv.client.screen.AllianceCourtScreen;
import com.fenravan.iv.client.screen.AutoSorterScreen;
import com.fenravan.iv.client.screen.BankScreen;
import com.fenravan.iv.client.screen.BarracksScreen;
import com.fenravan.iv.client.screen.BuilderScreen;
import com.fenravan.iv.client.screen.CityCustodyScreen;
import com.fenravan.iv.client.screen.CityLawBookScreen;
import com.fenravan.iv.client.screen.CourtScreen;
import com.fenravan.iv.client.screen.DefenseStatementScreen;
import com.fenravan.iv.client.screen.DisplayScreen;
import com.fenravan.iv.client.screen.FarmerScreen;
import com.fenravan.iv.client.screen.HospitalHireScreen;
import com.fenravan.iv.client.screen.LawBookScreen;
import com.fenravan.iv.client.screen.LumberjackScreen;
import com.fenravan.iv.client.screen.MilitaryCommandTerminalScreen;
import com.fenravan.iv.client.screen.MinerScreen;
import com.fenravan.iv.client.screen.PharmacyHireScreen;
import com.fenravan.iv.client.screen.PinScreen;
import com.fenravan.iv.client.screen.PortraitSelectionScreen;
import com.fenravan.iv.client.screen.RentalCitizenPromptScreen;
import com.fenravan.iv.client.screen.RentalCitizenScreen;
import com.fenravan.iv.client.screen.RentalCitizenUIScreen;
import com.fenravan.iv.client.screen.RestaurantHireScreen;
import com.fenravan.iv.client.screen.SentencingScreen;
import com.fenravan.iv.client.screen.TownHallScreen;
import com.fenravan.iv.client.screen.TransporterScreen;
import com.fenravan.iv.client.screen.VehicleBuildScreen;
import com.fenravan.iv.client.screen.VillageTradeScreen;
import com.fenravan.iv.client.screen.VillagersHomeScreen;
import com.fenravan.iv.client.screen.WarehouseScreen;
import com.fenravan.iv.client.screen.jobs.BaseJobScreen;
import com.fenravan.iv.client.tts.ClientTTSHandler;
import com.fenravan.iv.client.voicechat.VoiceChatClientHandler;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.handler.ArtistPaintStartS2CHandler;
import com.fenravan.iv.net.handler.BuildersHutSyncS2CHandler;
import com.fenravan.iv.net.handler.ChatBubbleS2CHandler;
import com.fenravan.iv.net.handler.FarmSyncS2CHandler;
import com.fenravan.iv.net.handler.ImageGenResultS2CHandler;
import com.fenravan.iv.net.handler.LumberjackHutSyncS2CHandler;
import com.fenravan.iv.net.handler.MaterialPriorityUpdateS2CHandler;
import com.fenravan.iv.net.handler.MineSyncS2CHandler;
import com.fenravan.iv.net.handler.MushroomCloudS2CHandler;
import com.fenravan.iv.net.handler.NPCTextResponseS2CHandler;
import com.fenravan.iv.net.handler.OpenCountrySellerScreenS2CHandler;
import com.fenravan.iv.net.handler.RaidCompleteC2SHandler;
import com.fenravan.iv.net.handler.RancherBlockSyncS2CHandler;
import com.fenravan.iv.net.handler.RequestImageGenS2CHandler;
import com.fenravan.iv.net.handler.RequestScreenshotS2CHandler;
import com.fenravan.iv.net.handler.ShowBuildPreviewS2CHandler;
import com.fenravan.iv.net.handler.SoldierProgressC2SHandler;
import com.fenravan.iv.net.handler.VehicleBlockUpdateS2CHandler;
import com.fenravan.iv.net.handler.VehicleDespawnS2CHandler;
import com.fenravan.iv.net.handler.VehicleSnapshotChunkS2CHandler;
import com.fenravan.iv.net.handler.VehicleSpawnS2CHandler;
import com.fenravan.iv.net.handler.VehicleSyncS2CHandler;
import com.fenravan.iv.net.handler.job.AvailableCitizensS2CHandler;
import com.fenravan.iv.net.handler.music.CitizenDanceS2CHandler;
import com.fenravan.iv.net.handler.music.RadioAnimationS2CHandler;
import com.fenravan.iv.net.handler.music.RadioPlaybackS2CHandler;
import com.fenravan.iv.net.handler.s2c.FarmAvailableFarmersS2CHandler;
import com.fenravan.iv.net.handler.s2c.LumberjackHutAvailableLumberjacksS2CHandler;
import com.fenravan.iv.net.handler.s2c.MineAvailableMinersS2CHandler;
import com.fenravan.iv.net.handler.s2c.RancherBlockAvailableRanchersS2CHandler;
import com.fenravan.iv.net.handler.s2c.VehiclePlayerMountS2CHandler;
import com.fenravan.iv.net.handler.war.ConquestProgressS2CHandler;
import com.fenravan.iv.net.handler.war.RaidProgressS2CHandler;
import com.fenravan.iv.net.handler.war.ReconDataS2CHandler;
import com.fenravan.iv.net.handler.war.RefugeeRequestS2CHandler;
import com.fenravan.iv.net.s2c.ArtistPaintStartS2C;
import com.fenravan.iv.net.s2c.ChatBubbleS2C;
import com.fenravan.iv.net.s2c.CitizenSyncS2C;
import com.fenravan.iv.net.s2c.ImageGenResultS2C;
import com.fenravan.iv.net.s2c.MushroomCloudS2C;
import com.fenravan.iv.net.s2c.OpenCountrySellerScreenS2C;
import com.fenravan.iv.net.s2c.OpenDisplayScreenS2C;
import com.fenravan.iv.net.s2c.OpenMenuDataS2C;
import com.fenravan.iv.net.s2c.OpenPortraitSelectionS2C;
import com.fenravan.iv.net.s2c.OpenRentalCitizenScreenS2C;
import com.fenravan.iv.net.s2c.OpenVehicleControlsS2C;
import com.fenravan.iv.net.s2c.RentalCitizenPromptS2C;
import com.fenravan.iv.net.s2c.RequestImageGenS2C;
import com.fenravan.iv.net.s2c.RequestScreenshotS2C;
import com.fenravan.iv.net.s2c.ShowBuildPreviewS2C;
import com.fenravan.iv.net.s2c.SoldierSyncS2C;
import com.fenravan.iv.net.s2c.SyncChunkOwnershipS2C;
import com.fenravan.iv.net.s2c.SyncVillageCentersS2C;
import com.fenravan.iv.net.s2c.VehicleBlockUpdateS2C;
import com.fenravan.iv.net.s2c.VehicleDespawnS2C;
import com.fenravan.iv.net.s2c.VehiclePlayerMountS2C;
import com.fenravan.iv.net.s2c.VehicleSnapshotChunkS2C;
import com.fenravan.iv.net.s2c.VehicleSpawnS2C;
import com.fenravan.iv.net.s2c.VehicleSyncS2C;
import com.fenravan.iv.net.s2c.WorkerSyncS2C;
import com.fenravan.iv.net.s2c.airport.AirportSyncS2C;
import com.fenravan.iv.net.s2c.autosorter.AutoSorterSyncS2C;
import com.fenravan.iv.net.s2c.bank.OpenBankScreenS2C;
import com.fenravan.iv.net.s2c.bank.OpenPinScreenS2C;
import com.fenravan.iv.net.s2c.barracks.BarracksSoldiersS2C;
import com.fenravan.iv.net.s2c.barracks.BarracksSyncS2C;
import com.fenravan.iv.net.s2c.builder.BuilderSyncS2C;
import com.fenravan.iv.net.s2c.buildershut.BuildersHutSyncS2C;
import com.fenravan.iv.net.s2c.buildershut.MaterialPriorityUpdateS2C;
import com.fenravan.iv.net.s2c.chat.RequestOllamaChatS2C;
import com.fenravan.iv.net.s2c.court.OpenAllianceCourtScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenCityLawBookScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenCourtScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenDefenseStatementS2C;
import com.fenravan.iv.net.s2c.court.OpenLawBookScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenSentencingScreenS2C;
import com.fenravan.iv.net.s2c.court.RequestCourtVerdictS2C;
import com.fenravan.iv.net.s2c.crossworld.CrossworldTransferPreviewS2C;
import com.fenravan.iv.net.s2c.crossworld.OpenCrossworldActivationS2C;
import com.fenravan.iv.net.s2c.crossworld.OpenCrossworldPortalS2C;
import com.fenravan.iv.net.s2c.diplomacy.ReputationSyncS2C;
import com.fenravan.iv.net.s2c.economy.HeroHallSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.HeroMansionSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.MarketplaceMyListingsSyncS2C;
import com.fenravan.iv.net.s2c.economy.MarketplaceSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.MarketplaceTransactionHistorySyncS2C;
import com.fenravan.iv.net.s2c.economy.PlayerBalanceSyncS2C;
import com.fenravan.iv.net.s2c.economy.PostmanSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.StockExchangeSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.TaxOfficeSyncDataS2C;
import com.fenravan.iv.net.s2c.farm.FarmAvailableFarmersS2C;
import com.fenravan.iv.net.s2c.farm.FarmSyncS2C;
import com.fenravan.iv.net.s2c.farmer.FarmerSyncS2C;
import com.fenravan.iv.net.s2c.farming.FarmPlotChunkSnapshotS2C;
import com.fenravan.iv.net.s2c.firefighter.OpenFirefighterHireScreenS2C;
import com.fenravan.iv.net.s2c.hero.HeroEquipmentSyncS2C;
import com.fenravan.iv.net.s2c.hospital.OpenHospitalHireScreenS2C;
import com.fenravan.iv.net.s2c.job.AvailableCitizensS2C;
import com.fenravan.iv.net.s2c.job.JobScreenCitizensS2C;
import com.fenravan.iv.net.s2c.job.OpenJobBoardScreenS2C;
import com.fenravan.iv.net.s2c.lumberjack.LumberjackSyncS2C;
import com.fenravan.iv.net.s2c.lumberjackhut.LumberjackHutAvailableLumberjacksS2C;
import com.fenravan.iv.net.s2c.lumberjackhut.LumberjackHutSyncS2C;
import com.fenravan.iv.net.s2c.map.CityEntityPositionSyncS2C;
import com.fenravan.iv.net.s2c.map.SurfaceChunkS2C;
import com.fenravan.iv.net.s2c.military.MilitaryTerminalSyncS2C;
import com.fenravan.iv.net.s2c.mine.MineAvailableMinersS2C;
import com.fenravan.iv.net.s2c.mine.MineSyncS2C;
import com.fenravan.iv.net.s2c.miner.MinerSyncS2C;
import com.fenravan.iv.net.s2c.music.CitizenDanceS2C;
import com.fenravan.iv.net.s2c.music.RadioAnimationS2C;
import com.fenravan.iv.net.s2c.music.RadioPlaybackS2C;
import com.fenravan.iv.net.s2c.pharmacy.OpenPharmacyHireScreenS2C;
import com.fenravan.iv.net.s2c.police.OpenCustodyPanelS2C;
import com.fenravan.iv.net.s2c.police.OpenPoliceHireScreenS2C;
import com.fenravan.iv.net.s2c.rancherblock.RancherBlockAvailableRanchersS2C;
import com.fenravan.iv.net.s2c.rancherblock.RancherBlockSyncS2C;
import com.fenravan.iv.net.s2c.restaurant.OpenRestaurantHireScreenS2C;
import com.fenravan.iv.net.s2c.spy.SpyMapDataS2C;
import com.fenravan.iv.net.s2c.spy.SpyPositionSyncS2C;
import com.fenravan.iv.net.s2c.storage.RentalStorageAssignmentsS2C;
import com.fenravan.iv.net.s2c.storage.RentalStorageMarkersS2C;
import com.fenravan.iv.net.s2c.townhall.TownHallSyncS2C;
import com.fenravan.iv.net.s2c.transporter.TransporterOverlayS2C;
import com.fenravan.iv.net.s2c.transporter.TransporterSyncS2C;
import com.fenravan.iv.net.s2c.village.OpenVillageTradeS2C;
import com.fenravan.iv.net.s2c.villagershome.SetMenuBlockPosS2C;
import com.fenravan.iv.net.s2c.villagershome.VillagersHomeCandidatesS2C;
import com.fenravan.iv.net.s2c.villagershome.VillagersHomeSyncS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCAudioS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextResponseS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextToSpeakS2C;
import com.fenravan.iv.net.s2c.war.AttackProgressS2C;
import com.fenravan.iv.net.s2c.war.ConquestProgressS2C;
import com.fenravan.iv.net.s2c.war.ConquestTargetsS2C;
import com.fenravan.iv.net.s2c.war.RaidProgressS2C;
import com.fenravan.iv.net.s2c.war.ReconDataS2C;
import com.fenravan.iv.net.s2c.war.RefugeeRequestS2C;
import com.fenravan.iv.net.s2c.warehouse.WarehouseCitizensS2C;
import com.fenravan.iv.net.s2c.warehouse.WarehouseSyncS2C;
import com.fenravan.iv.network.RaidCompletePacket;
import com.fenravan.iv.network.SoldierProgressPacket;
import com.fenravan.iv.world.inventory.AirportControlStationMenu;
import com.fenravan.iv.world.inventory.HeroHallMenu;
import com.fenravan.iv.world.inventory.MarketplaceMenu;
import com.fenravan.iv.world.inventory.MilitaryCommandTerminalMenu;
import com.fenravan.iv.world.inventory.StockExchangeMenu;
import com.fenravan.iv.world.inventory.TaxOfficeMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class references client-only types such as Minecraft and many Screen subclasses, so loading
 * it on a dedicated server would fail; the annotation marks it as belonging only to the client
 * distribution.
 */
@OnlyIn(Dist.CLIENT)
public final class IVPayloadsClient {
    /**
     * Shared logger: the spy-map handler writes an info line on every packet, and the try/catch
     * handlers further down report failures with message and stack trace.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(IVPayloadsClient.class);

    /**
     * Private constructor: the class only holds static handlers and is never instantiated.
     */
    private IVPayloadsClient() {
    }

    /**
     * The whole packet is passed to the activation screen constructor, so the screen reads
     * whichever fields it needs. setScreen runs inside enqueueWork because screen changes belong
     * on the client main thread, not on the thread that delivered the payload.
     */
    public static void handleOpenCrossworldActivation(OpenCrossworldActivationS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().setScreen(new CrossworldPortalActivationScreen(packet)));
    }

    /**
     * Replaces whatever screen is open with a portal screen for the packet's source position and
     * message; unlike the hire-screen handlers below, no level or player check is made first.
     */
    public static void handleOpenCrossworldPortal(OpenCrossworldPortalS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().setScreen(new CrossworldPortalScreen(
                packet.sourcePos(), packet.message())));
    }

    /**
     * The preview goes to a static method on CrossworldPortalScreen rather than to a screen
     * instance, so that class decides what to do with the source position and manifest JSON.
     */
    public static void handleCrossworldTransferPreview(CrossworldTransferPreviewS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> CrossworldPortalScreen.handleTransferPreview(packet.sourcePos(), packet.manifestJson()));
    }

    // ── Image Generation ──
    public static void handleRequestImageGen(RequestImageGenS2C packet, IPayloadContext ctx) {
        // Image generation, image results, artist paint start and the country seller screen are
        // delegated with the context and without enqueueWork here; any move to the main thread is
        // up to those handler classes.
        RequestImageGenS2CHandler.handle(packet, ctx);
    }

    public static void handleImageGenResult(ImageGenResultS2C packet, IPayloadContext ctx) {
        ImageGenResultS2CHandler.handle(packet, ctx);
    }

    public static void handleArtistPaintStart(ArtistPaintStartS2C packet, IPayloadContext ctx) {
        ArtistPaintStartS2CHandler.handle(packet, ctx);
    }

    // ── Country Seller ──

    public static void handleOpenCountrySellerScreen(OpenCountrySellerScreenS2C packet, IPayloadContext ctx) {
        OpenCountrySellerScreenS2CHandler.handle(packet, ctx);
    }

    // ── Tax Office ──

    public static void handleTaxOfficeSyncData(TaxOfficeSyncDataS2C payload, IPayloadContext context) {
        // Tax office data is written into the player's open container menu, not into a screen, so
        // the guard is on mc.player, which owns containerMenu.
        context.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) return;

            // When another menu is open, or the tax office was closed before the packet arrived,
            // the instanceof check fails and the data is dropped.
            if (mc.player.containerMenu instanceof TaxOfficeMenu menu) {
                menu.cityName = payload.cityName();
                menu.taxRate = payload.taxRate();
                menu.reputation = payload.reputation();
                menu.heroPoints = payload.heroPoints();
                menu.hasLinkedTownHall = payload.hasLinkedTownHall();
                // riotRisk is derived on the client rather than sent: a reputation below 5.0 gives
                // 100 and anything else gives 0. For example, reputation 4.9 sets 100, while
                // exactly 5.0 sets 0.
                menu.riotRisk = payload.reputation() < 5.0 ? 100 : 0;
            }
        });
    }

    // ── Hero Hall ──

    public static void handleHeroHallSyncData(HeroHallSyncDataS2C payload, IPayloadContext context) {
        // Follows the same menu-field pattern as the tax office: fields are set only if the open
        // container is a HeroHallMenu, otherwise the sync is ignored.
        context.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) return;

            if (mc.player.containerMenu instanceof HeroHallMenu menu) {
                menu.heroPoints = payload.heroPoints();
                menu.vCurrency = payload.vCurrency();
                menu.totalHeroes = payload.totalHeroes();
                menu.hasLinkedTownHall = payload.hasLinkedTownHall();
            }
        });
    }

    // ── Marketplace ──

    public static void handleMarketplaceSyncData(MarketplaceSyncDataS2C payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // The level is required as well as the player, because the item stacks below are
            // decoded with the level's registry access.
            if (mc.player == null || mc.level == null) return;

            if (mc.player.containerMenu instanceof MarketplaceMenu menu) {
                List<ItemStack> stacks = new ArrayList<>();
                // Each NBT tag becomes one ItemStack through parseOptional, in the same order as
                // the payload. Stack i therefore lines up with listing id i, seller name i,
                // quantity i and the other parallel lists set below.
                for (CompoundTag tag : payload.itemStacks()) {
                    stacks.add(ItemStack.parseOptional(mc.level.registryAccess(), tag));
                }

                // Each list is copied into a new ArrayList, so the menu gets its own mutable lists
                // and changes to them don't reach the payload's lists.
                menu.setListingIds(new ArrayList<>(payload.listingIds()));
                menu.setSellerNames(new ArrayList<>(payload.sellerNames()));
                menu.setItemStacks(stacks);
                menu.setQuantities(new ArrayList<>(payload.quantities()));
                menu.setPricesPerUnit(new ArrayList<>(payload.pricesPerUnit()));
                menu.setCreatedAts(new ArrayList<>(payload.createdAts()));
                menu.setExpiresAts(new ArrayList<>(payload.expiresAts()));
                // The balance is set on the menu alongside the listings, so the menu sees listings
                // and balance from the same sync.
                menu.setPlayerBalance(payload.playerBalance());
            }
        });
    }

    // ── Stock Exchange ──

    public static void handleStockExchangeSyncData(StockExchangeSyncDataS2C payload, IPayloadContext context) {
        // Stock exchange data also goes into the container menu rather than a screen, and only
        // when a StockExchangeMenu is open.
        context.enqueueWork(() -> {
            var player = Minecraft.getInstance().player;
            if (player == null) return;

            var containerMenu = player.containerMenu;

            if (containerMenu instanceof StockExchangeMenu menu) {
                // setStocks takes the five per-stock lists in one call, so ids, names, types,
                // prices and changes are matched by index exactly as the server ordered them.
                menu.setStocks(payload.stockIds(), payload.stockNames(), payload.stockTypes(),
                        payload.currentPrices(), payload.priceChanges());
                menu.setPlayerPortfolio(payload.playerPortfolio());
                menu.setPlayerBalance(payload.playerBalance());
                menu.setLimitOrders(payload.playerLimitOrders());
                // chartData, currentNewsTags and archiveTags are replaced by fresh copies rather
                // than appended to, so each sync fully replaces the previous chart and tag state.
                menu.chartData = new ArrayList<>(payload.chartData());
                menu.chartTimeframe = payload.chartTimeframe();
                menu.currentNewsTags = new ArrayList<>(payload.currentNewsTags());
                menu.archiveTags = new ArrayList<>(payload.archiveTags());
            }
        });
    }

    /**
     * Opens the rental citizen screen for the given villager entity id. The handler does nothing
     * while no level is loaded.
     */
    public static void handleOpenRentalCitizenScreen(OpenRentalCitizenScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            mc.setScreen(new RentalCitizenScreen(msg.villagerEntityId()));
        });
    }

    public static void handleRentalCitizenPrompt(RentalCitizenPromptS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            // A prompt never replaces another screen: if any screen is open, the packet is
            // discarded rather than kept for later.
            if (mc.screen != null) return;
            // Prompts can also be turned off on the client through
            // RentalCitizenPromptScreen.promptScreensEnabled(). Only when the level exists, no
            // screen is open and prompts are enabled is the question shown with its labels and
            // answers.
            if (!RentalCitizenPromptScreen.promptScreensEnabled()) return;
            mc.setScreen(new RentalCitizenPromptScreen(msg.citizenEntityId(), msg.question(), msg.labels(), msg.answers()));
        });
    }

    // ── Display / Portrait Screens ──

    public static void handleOpenPortraitSelection(OpenPortraitSelectionS2C payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Portrait selection opens without a level check, using the block position, grid width
            // and height, and the current image id.
            Minecraft.getInstance().setScreen(
                    new PortraitSelectionScreen(payload.blockPos(), payload.gridWidth(), payload.gridHeight(), payload.currentImageId()));
        });
    }

    public static void handleOpenDisplayScreen(OpenDisplayScreenS2C payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The display screen is built from the display position, grid size, linked camera
            // position and camera list, replacing any open screen.
            Minecraft.getInstance().setScreen(new DisplayScreen(
                    payload.displayPos(),
                    payload.gridWidth(),
                    payload.gridHeight(),
                    payload.linkedCameraPos(),
                    payload.cameras()));
        });
    }

    // ── Airport Sync ──

    public static void handleAirportSync(AirportSyncS2C data, IPayloadContext ctx) {
        // mc.screen is read inside the queued task, so the check sees the screen that is open when
        // the task runs, not when the packet arrived.
        ctx.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.client.gui.screens.Screen currentScreen = mc.screen;

            // Airport data applies only to an open AirportControlStationScreen whose menu sits at
            // the packet's position. A sync for another station, or with no matching screen open,
            // is dropped.
            if (currentScreen instanceof AirportControlStationScreen screen) {
                AirportControlStationMenu menu = screen.getMenu();

                if (menu.pos.equals(data.pos())) {
                    screen.playerBalance = data.balance();
                    screen.airportLevel = data.airportLevel();

                    // The airbus list is cleared before it is refilled, so the screen shows only
                    // the fleet from the latest sync.
                    screen.airbuses.clear();
                    // The loop stops at the shorter of the id and status lists, so a length
                    // mismatch never indexes past either one. With 3 ids and 2 statuses, 2 entries
                    // are built and the third id is skipped.
                    for (int i = 0; i < data.airbusIds().size() && i < data.airbusStatuses().size(); i++) {
                        screen.airbuses.add(new AirportControlStationScreen.AirbusDisplayInfo(
                                data.airbusIds().get(i), data.airbusStatuses().get(i)));
                    }
                }
            }
        });
    }

    // ── Military Terminal Sync ──

    public static void handleMilitaryTerminalSync(MilitaryTerminalSyncS2C data, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.client.gui.screens.Screen currentScreen = mc.screen;

            // Unlike the airport handler there is no position check, so any open military terminal
            // screen takes the data.
            if (currentScreen instanceof MilitaryCommandTerminalScreen screen) {
                screen.playerBalance = data.balance();
                // aircraftList is cleared and rebuilt on each sync. Each uuid string goes through
                // UUID.fromString, which throws IllegalArgumentException on a malformed value;
                // entries added before that point stay in the list.
                screen.aircraftList.clear();

                for (MilitaryTerminalSyncS2C.AircraftSyncInfo info : data.aircraft()) {
                    screen.aircraftList.add(new MilitaryCommandTerminalMenu.AircraftInfo(
                            java.util.UUID.fromString(info.uuid()),
                            info.type(),
                            info.status(),
                            info.location(),
                            info.ammo(),
                            info.maxAmmo()));
                }
            }
        });
    }

    // ── War System ──

    public static void handleReconData(ReconDataS2C packet, IPayloadContext ctx) {
        // Recon data, refugee requests, conquest progress and raid progress are delegated with the
        // context to their war handler classes, which handle any scheduling.
        ReconDataS2CHandler.handlePacket(packet, ctx);
    }

    public static void handleRefugeeRequest(RefugeeRequestS2C packet, IPayloadContext ctx) {
        RefugeeRequestS2CHandler.handlePacket(packet, ctx);
    }

    public static void handleConquestProgress(ConquestProgressS2C packet, IPayloadContext ctx) {
        ConquestProgressS2CHandler.handlePacket(packet, ctx);
    }

    public static void handleAttackProgress(AttackProgressS2C packet, IPayloadContext ctx) {
        // Intentionally ignored on the client.
    }

    public static void handleRaidProgress(RaidProgressS2C packet, IPayloadContext ctx) {
        RaidProgressS2CHandler.handlePacket(packet, ctx);
    }

    public static void handleConquestTargets(ConquestTargetsS2C packet, IPayloadContext ctx) {
        // Conquest targets go to ConquestTargetCache on the main thread rather than to a screen,
        // so no screen needs to be open for them to be applied.
        ctx.enqueueWork(() -> ConquestTargetCache.updateTargets(packet.targets()));
    }

    public static void handleOpenVehicleControls(OpenVehicleControlsS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // Both a player and a level must exist before the vehicle build screen opens.
            if (mc.player == null || mc.level == null) return;

            // mc.screen is read before setScreen replaces it, so the parent is whatever screen was
            // open when the task ran, or null if none was.
            VehicleBuildScreen screen = new VehicleBuildScreen(
                    mc.screen,  // parent screen
                    packet.position(),
                    true  // isExternal
            );
            mc.setScreen(screen);
        });
    }

    public static void handleVehiclePlayerMount(VehiclePlayerMountS2C packet, IPayloadContext ctx) {
        // Mount, sync, spawn, snapshot chunk, block update and despawn packets for vehicles are
        // all delegated with the context to their handler classes.
        VehiclePlayerMountS2CHandler.handle(packet, ctx);
    }

    public static void handleVehicleSync(VehicleSyncS2C packet, IPayloadContext ctx) {
        VehicleSyncS2CHandler.handle(packet, ctx);
    }

    public static void handleVehicleSpawn(VehicleSpawnS2C packet, IPayloadContext ctx) {
        VehicleSpawnS2CHandler.handle(packet, ctx);
    }

    public static void handleVehicleSnapshotChunk(VehicleSnapshotChunkS2C packet, IPayloadContext ctx) {
        VehicleSnapshotChunkS2CHandler.handle(packet, ctx);
    }

    public static void handleVehicleBlockUpdate(VehicleBlockUpdateS2C packet, IPayloadContext ctx) {
        VehicleBlockUpdateS2CHandler.handle(packet, ctx);
    }

    public static void handleVehicleDespawn(VehicleDespawnS2C packet, IPayloadContext ctx) {
        VehicleDespawnS2CHandler.handle(packet, ctx);
    }

    public static void handleJobScreenCitizens(JobScreenCitizensS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.client.gui.screens.Screen currentScreen = minecraft.screen;

            // Citizens are handed over only when the open screen is a BaseJobScreen for the same
            // job block. Because the instanceof test comes first in the && expression, jobBlockPos
            // is only read on a job screen. A list for another block, or for a closed screen, is
            // dropped.
            if (currentScreen instanceof BaseJobScreen jobScreen &&
                    jobScreen.jobBlockPos.equals(msg.blockPos())) {
                jobScreen.receiveCitizens(msg.citizens());
            }
        });
    }

    public static void handleOpenJobBoardScreen(OpenJobBoardScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            if (minecraft.level == null) {
                return;
            }
            // An empty alliance id string means no alliance and becomes null. Any other value must
            // be a valid UUID string, or UUID.fromString throws and the job board does not open.
            minecraft.setScreen(new com.fenravan.iv.client.screen.TownJobBoardScreen(
                    msg.blockPos(),
                    msg.isOwner(),
                    msg.isAllianceBoard(),
                    msg.allianceId().isEmpty() ? null : java.util.UUID.fromString(msg.allianceId()),
                    msg.ownerName(),
                    msg.jobs()
            ));
        });
    }

    /**
     * The police, firefighter, hospital, pharmacy, court, bank and restaurant handlers share one
     * pattern: run on the main thread, require a loaded level, then replace the current screen
     * with one built from packet fields in constructor order.
     */
    public static void handleOpenPoliceHireScreen(OpenPoliceHireScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            minecraft.setScreen(new com.fenravan.iv.client.screen.PoliceHireScreen(
                    msg.blockPos(),
                    msg.availableCitizens(),
                    msg.currentOfficers(),
                    msg.patrolCarCount(),
                    msg.maxPatrolCars(),
                    msg.stationLevel(),
                    msg.carCost()
            ));
        });
    }

    public static void handleOpenFirefighterHireScreen(OpenFirefighterHireScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // Same shape as the police screen, with firefighter and fire truck counts, limit and
            // cost in place of officers and patrol cars.
            minecraft.setScreen(new com.fenravan.iv.client.screen.FirefighterHireScreen(
                    msg.blockPos(),
                    msg.availableCitizens(),
                    msg.currentFirefighters(),
                    msg.fireTruckCount(),
                    msg.maxFireTrucks(),
                    msg.stationLevel(),
                    msg.truckCost()
            ));
        });
    }

    public static void handleOpenHospitalHireScreen(OpenHospitalHireScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // The argument order differs from the police screen: hospitalLevel comes before the
            // ambulance count, maximum and cost.
            minecraft.setScreen(new HospitalHireScreen(
                    msg.blockPos(),
                    msg.availableCitizens(),
                    msg.currentNurses(),
                    msg.hospitalLevel(),
                    msg.ambulanceCount(),
                    msg.maxAmbulances(),
                    msg.ambulanceCost()
            ));
        });
    }

    public static void handleOpenPharmacyHireScreen(OpenPharmacyHireScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // The pharmacy screen takes only position, available citizens, current pharmacists and
            // level, with no vehicle fields.
            minecraft.setScreen(new PharmacyHireScreen(
                    msg.blockPos(),
                    msg.availableCitizens(),
                    msg.currentPharmacists(),
                    msg.pharmacyLevel()
            ));
        });
    }

    public static void handleOpenCourtScreen(OpenCourtScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // The court screen gets the block position, available citizens, active cases, current
            // staff and court level.
            minecraft.setScreen(new CourtScreen(
                    msg.blockPos(),
                    msg.availableCitizens(),
                    msg.activeCases(),
                    msg.currentStaff(),
                    msg.courtLevel()
            ));
        });
    }

    public static void handleOpenAllianceCourtScreen(OpenAllianceCourtScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // The alliance court screen receives cases, the prosecutor and judge flags, role
            // holders, all members, the role-assignment permission and the law book state with its
            // paragraphs, all in one packet.
            minecraft.setScreen(new AllianceCourtScreen(
                    msg.blockPos(),
                    msg.activeCases(),
                    msg.isProsecutor(),
                    msg.isJudge(),
                    msg.allianceName(),
                    msg.roleHolders(),
                    msg.allMembers(),
                    msg.canAssignRoles(),
                    msg.lawBookEnabled(),
                    msg.paragraphs()
            ));
        });
    }

    public static void handleOpenSentencingScreen(OpenSentencingScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // The case, defendant and plaintiff ids arrive as strings and are parsed with
            // UUID.fromString, so a malformed value throws before the screen is created. The
            // allows flags and min/max pairs carry the sentencing limits for prison days and fines
            // as the server sent them.
            minecraft.setScreen(new SentencingScreen(
                    msg.blockPos(),
                    java.util.UUID.fromString(msg.caseId()),
                    msg.defendantName(),
                    java.util.UUID.fromString(msg.defendantId()),
                    java.util.UUID.fromString(msg.plaintiffId()),
                    msg.plaintiffName(),
                    msg.caseType(),
                    msg.isAllianceCase(),
                    msg.allowsPrison(),
                    msg.minPrisonDays(),
                    msg.maxPrisonDays(),
                    msg.allowsFine(),
                    msg.minFine(),
                    msg.maxFine(),
                    msg.allowsDeath()
            ));
        });
    }

    public static void handleOpenLawBookScreen(OpenLawBookScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // The alliance law book screen takes the alliance name, edit permission, enabled flag
            // and paragraphs; the city law book handler below passes the same fields with a city
            // name instead.
            minecraft.setScreen(new LawBookScreen(
                    msg.allianceName(),
                    msg.canEdit(),
                    msg.enabled(),
                    msg.paragraphs()
            ));
        });
    }

    public static void handleOpenVillageTrade(OpenVillageTradeS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // The village trade screen is built from the packet's village and route collections.
            minecraft.setScreen(new VillageTradeScreen(msg.villages(), msg.routes()));
        });
    }

    public static void handleRequestCourtVerdict(RequestCourtVerdictS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The verdict request is handed to CourtVerdictAiClient on the main thread; no screen
            // or level check is made here.
            CourtVerdictAiClient.handleRequest(msg);
        });
    }

    public static void handleOpenDefenseStatement(OpenDefenseStatementS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // The defense statement screen needs only the case id and the charge label.
            minecraft.setScreen(new DefenseStatementScreen(msg.caseId(), msg.chargeLabel()));
        });
    }

    public static void handleOpenCustodyPanel(OpenCustodyPanelS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // The custody screen is built from the station position, city name and custody
            // entries.
            minecraft.setScreen(new CityCustodyScreen(msg.stationPos(), msg.cityName(), msg.entries()));
        });
    }

    public static void handleOpenCityLawBookScreen(OpenCityLawBookScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // Mirrors the alliance law book handler, keyed by city name instead of alliance name.
            minecraft.setScreen(new CityLawBookScreen(
                    msg.cityName(),
                    msg.canEdit(),
                    msg.enabled(),
                    msg.paragraphs()
            ));
        });
    }

    public static void handleOpenBankScreen(OpenBankScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // Along with the staffing fields shared by the hire screens, the bank screen carries
            // the player's balance and the interest rate.
            minecraft.setScreen(new BankScreen(
                    msg.blockPos(),
                    msg.availableCitizens(),
                    msg.currentBankers(),
                    msg.bankLevel(),
                    msg.playerBalance(),
                    msg.interestRate()
            ));
        });
    }

    public static void handleOpenPinScreen(OpenPinScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // The PIN screen receives both the reader position and the vault door position, plus
            // whether the door is currently unlocked.
            minecraft.setScreen(new PinScreen(
                    msg.pinReaderPos(),
                    msg.vaultDoorPos(),
                    msg.currentlyUnlocked()
            ));
        });
    }

    public static void handleOpenRestaurantHireScreen(OpenRestaurantHireScreenS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            // Uses the same four-field form as the pharmacy screen, with current workers and
            // restaurant level.
            minecraft.setScreen(new RestaurantHireScreen(
                    msg.blockPos(),
                    msg.availableCitizens(),
                    msg.currentWorkers(),
                    msg.restaurantLevel()
            ));
        });
    }

    // ── Spy Tower ──

    public static void handleSpyMapData(SpyMapDataS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Logs the number of chunk keys at info level on every packet, then merges the chunk
            // keys and chunk colors together into the MinimapManager singleton.
            LOGGER.info("[SPY-MAP] Empfange {} Chunks Map-Daten vom Server", packet.chunkKeys().length);
            MinimapManager.getInstance().mergeSpyMapData(packet.chunkKeys(), packet.chunkColors());
        });
    }

    public static void handleSpyPositionSync(SpyPositionSyncS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Spy positions and city entity positions are handed whole to their caches on the main
            // thread, independent of any open screen.
            SpyPositionCache.update(packet);
        });
    }

    public static void handleCityEntityPositionSync(CityEntityPositionSyncS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            CityEntityPositionCache.update(packet);
        });
    }

    public static void handleSurfaceChunk(SurfaceChunkS2C packet, IPayloadContext ctx) {
        // Surface map chunks are passed one packet at a time to SurfaceMapClientCache.
        ctx.enqueueWork(() -> SurfaceMapClientCache.accept(packet));
    }

    // ── Music Radio ──

    public static void handleRadioPlayback(RadioPlaybackS2C packet, IPayloadContext ctx) {
        // Radio playback, radio animation and citizen dance packets are delegated with the
        // context.
        RadioPlaybackS2CHandler.handle(packet, ctx);
    }

    public static void handleRadioAnimation(RadioAnimationS2C packet, IPayloadContext ctx) {
        RadioAnimationS2CHandler.handle(packet, ctx);
    }

    public static void handleCitizenDance(CitizenDanceS2C packet, IPayloadContext ctx) {
        CitizenDanceS2CHandler.handle(packet, ctx);
    }

    // ── Map Sync ──

    public static void handleSyncVillageCenters(SyncVillageCentersS2C packet, IPayloadContext ctx) {
        // Village centers go directly to the MinimapManager singleton on the main thread.
        ctx.enqueueWork(() -> MinimapManager.getInstance().setVillageCenters(packet.villageCenters()));
    }

    public static void handleSyncChunkOwnership(SyncChunkOwnershipS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Builds a map from owner UUID to that owner's chunk positions, decoded from the
            // packed longs the packet carries.
            java.util.Map<UUID, Set<ChunkPos>> clientOwnedChunks = new java.util.HashMap<>();
            for (var entry : packet.ownedChunks().entrySet()) {
                Set<ChunkPos> chunks = new java.util.HashSet<>();
                for (Long chunkLong : entry.getValue()) {
                    // new ChunkPos(long) takes x from the low 32 bits and z from the high 32 bits.
                    // For example, 8589934593, which is (2L << 32) | 1, becomes chunk x=1, z=2.
                    // Duplicate longs collapse into one entry in the HashSet.
                    chunks.add(new ChunkPos(chunkLong));
                }
                clientOwnedChunks.put(entry.getKey(), chunks);
            }
            // The same map instance goes both to the minimap and, with packet.chunkCities(), to
            // ChunkOwnership, so both are updated from one sync in the same main-thread task.
            MinimapManager.getInstance().setOwnedChunks(clientOwnedChunks);

            ChunkOwnership.updateFromServerSync(clientOwnedChunks, packet.chunkCities());
        });
    }

    public static void handleReputationSync(ReputationSyncS2C packet, IPayloadContext ctx) {
        // Reputation entries are applied as one batch to the ReputationCache singleton.
        ctx.enqueueWork(() -> ReputationCache.getInstance().updateBatch(packet.reputationData()));
    }

    public static void handlePlayerBalanceSync(PlayerBalanceSyncS2C packet, IPayloadContext ctx) {
        // The balance is stored in ClientBalanceCache, independent of any open screen or menu.
        ctx.enqueueWork(() -> ClientBalanceCache.setBalance(packet.balance()));
    }

    // ── Barracks Sync ──

    public static void handleBarracksSync(BarracksSyncS2C msg, IPayloadContext ctx) {

        ctx.enqueueWork(() -> {
            net.minecraft.client.gui.screens.Screen currentScreen = net.minecraft.client.Minecraft.getInstance().screen;
            // Barracks fields are written only when the open BarracksScreen is for the packet's
            // block position; otherwise the sync is dropped.
            if (currentScreen instanceof BarracksScreen bScreen) {
                if (bScreen.getMenuPos().equals(msg.pos())) {
                    bScreen.level = msg.level();
                    bScreen.costSoldier = msg.costSoldier();
                    bScreen.costArcher = msg.costArcher();
                    bScreen.costCrossbow = msg.costCrossbow();
                    bScreen.costUpgrade = msg.costUpgrade();
                    // occupants is replaced with a fresh ArrayList copy, so the screen holds its
                    // own list rather than the payload's.
                    bScreen.occupants = new java.util.ArrayList<>(msg.occupants());
                }
            }
        });
    }

    // ── Warehouse Sync ──

    public static void handleWarehouseSync(WarehouseSyncS2C msg, IPayloadContext ctx) {

        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            net.minecraft.client.gui.screens.Screen currentScreen = mc.screen;
            // Uses the same screen-and-position guard as the barracks: the chest, route and worker
            // lists are copied into new ArrayLists and the scalar fields are overwritten.
            if (currentScreen instanceof WarehouseScreen screen) {
                if (screen.getMenuPos().equals(msg.pos())) {
                    screen.chestList = new java.util.ArrayList<>(msg.chestList());
                    screen.routeList = new java.util.ArrayList<>(msg.routeList());
                    screen.workers = new java.util.ArrayList<>(msg.workers());
                    screen.selSrc = msg.selSrc();
                    screen.selDst = msg.selDst();
                    screen.cost = msg.cost();
                    screen.upgradeLevel = msg.upgradeLevel();
                    screen.maxWorkers = msg.maxWorkers();
                }
            }
        });
    }

    public static void handleWarehouseCitizens(WarehouseCitizensS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            net.minecraft.client.gui.screens.Screen currentScreen = mc.screen;
            if (currentScreen instanceof WarehouseScreen screen) {
                // The citizen list is matched on msg.warehousePos() and passed to receiveCitizens
                // rather than assigned to a field.
                if (screen.getMenuPos().equals(msg.warehousePos())) {
                    screen.receiveCitizens(msg.citizens());
                }
            }
        });
    }

    // ── Voice Chat ──

    public static void handleNPCAudio(NPCAudioS2C msg, IPayloadContext ctx) {
        // NPC audio, text-to-speech and chat requests each run on the main thread and pass the
        // whole message to their client handler.
        ctx.enqueueWork(() -> VoiceChatClientHandler.handleAudioResponse(msg));
    }

    public static void handleNPCTextResponse(NPCTextResponseS2C msg, IPayloadContext ctx) {
        // Text responses and screenshot requests are delegated with the context, so their handlers
        // decide when the work runs.
        NPCTextResponseS2CHandler.handle(msg, ctx);
    }

    public static void handleNPCTextToSpeak(NPCTextToSpeakS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientTTSHandler.handleTextToSpeak(msg));
    }

    public static void handleRequestOllamaChat(RequestOllamaChatS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientOllamaHandler.handleChatRequest(msg));
    }

    public static void handleRequestScreenshot(RequestScreenshotS2C msg, IPayloadContext ctx) {
        RequestScreenshotS2CHandler.handle(msg, ctx);
    }

    // ── Chat Bubbles ──

    public static void handleChatBubble(ChatBubbleS2C msg, IPayloadContext ctx) {
        // Chat bubbles are delegated with the context.
        ChatBubbleS2CHandler.handle(msg, ctx);
    }

    // ── Farm System ──

    public static void handleFarmPlotChunkSnapshot(FarmPlotChunkSnapshotS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The farm plot cache needs the client level, which is passed in with the snapshot; if
            // no level is loaded, the snapshot is dropped.
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                FarmPlotClientCache.apply(level, msg);
            }
        });
    }

    public static void handleFarmSync(FarmSyncS2C msg, IPayloadContext ctx) {
        // Farm, lumberjack hut, mine, builder's hut, material priority and rancher syncs go
        // through handlePacket on their handler classes, while worker-availability and
        // build-preview packets go through handle.
        FarmSyncS2CHandler.handlePacket(msg, ctx);
    }

    public static void handleFarmAvailableFarmers(FarmAvailableFarmersS2C msg, IPayloadContext ctx) {
        FarmAvailableFarmersS2CHandler.handle(msg, ctx);
    }

    public static void handleLumberjackHutSync(LumberjackHutSyncS2C msg, IPayloadContext ctx) {
        LumberjackHutSyncS2CHandler.handlePacket(msg, ctx);
    }

    // ── Mine System ──

    public static void handleMineSync(MineSyncS2C msg, IPayloadContext ctx) {
        MineSyncS2CHandler.handlePacket(msg, ctx);
    }

    // ── Builder's Hut ──

    public static void handleBuildersHutSync(BuildersHutSyncS2C msg, IPayloadContext ctx) {
        BuildersHutSyncS2CHandler.handlePacket(msg, ctx);
    }

    public static void handleMaterialPriorityUpdate(MaterialPriorityUpdateS2C msg, IPayloadContext ctx) {
        MaterialPriorityUpdateS2CHandler.handlePacket(msg, ctx);
    }

    // ── Rancher System ──

    public static void handleRancherBlockSync(RancherBlockSyncS2C msg, IPayloadContext ctx) {
        RancherBlockSyncS2CHandler.handlePacket(msg, ctx);
    }

    public static void handleShowBuildPreview(ShowBuildPreviewS2C msg, IPayloadContext ctx) {
        ShowBuildPreviewS2CHandler.handle(msg, ctx);
    }

    // ── Raid System ──

    public static void handleRaidComplete(RaidCompletePacket msg, IPayloadContext ctx) {
        // Raid completion and soldier progress use packet types from the network package, but they
        // are routed like the others, to handler classes that receive the context.
        RaidCompleteC2SHandler.handle(msg, ctx);
    }

    public static void handleSoldierProgress(SoldierProgressPacket msg, IPayloadContext ctx) {
        SoldierProgressC2SHandler.handle(msg, ctx);
    }

    // ── Building Worker System ──

    public static void handleLumberjackHutAvailableLumberjacks(LumberjackHutAvailableLumberjacksS2C msg, IPayloadContext ctx) {
        LumberjackHutAvailableLumberjacksS2CHandler.handle(msg, ctx);
    }

    public static void handleMineAvailableMiners(MineAvailableMinersS2C msg, IPayloadContext ctx) {
        MineAvailableMinersS2CHandler.handle(msg, ctx);
    }

    public static void handleRancherBlockAvailableRanchers(RancherBlockAvailableRanchersS2C msg, IPayloadContext ctx) {
        RancherBlockAvailableRanchersS2CHandler.handle(msg, ctx);
    }

    // ── Marketplace Extra ──

    public static void handleMarketplaceMyListingsSync(MarketplaceMyListingsSyncS2C packet, IPayloadContext ctx) {
        // My-listings and transaction history go into ClientMarketplaceCache, separate from the
        // MarketplaceMenu fields set by the marketplace sync handler above.
        ctx.enqueueWork(() -> ClientMarketplaceCache.setMyListings(packet.listings()));
    }

    public static void handleMarketplaceTransactionHistorySync(MarketplaceTransactionHistorySyncS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientMarketplaceCache.setTransactionHistory(packet.transactions()));
    }

    // ── AutoSorter (Item-Sortierer) ──

    public static void handleAutoSorterSync(AutoSorterSyncS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Any Throwable from the sorter's static sync is caught and logged with the packet id
            // and stack trace, so a failure does not propagate out of the queued task.
            try {
                AutoSorterScreen.handleSyncClient(msg.id(), msg.enabled(), msg.warehouse());
            } catch (Throwable t) {
                LOGGER.error("Error handling autosorter sync packet (id={}): {}", msg.id(), t.getMessage(), t);
            }
        });
    }

    // ── Builder Citizen UI ──

    public static void handleBuilderSync(BuilderSyncS2C msg, IPayloadContext ctx) {
        // The builder, farmer, miner, lumberjack and transporter syncs pass their message fields
        // in order, with msg.id() first, to static methods on the matching screen classes.
        ctx.enqueueWork(() -> BuilderScreen.handleSync(msg.id(), msg.a(), msg.b(), msg.t(), msg.active(), msg.follow()));
    }

    // ── Farmer Citizen UI ──

    public static void handleFarmerSync(FarmerSyncS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> FarmerScreen.handleSync(msg.id(), msg.a(), msg.b(), msg.water(), msg.active()));
    }

    // ── Miner Citizen UI ──

    public static void handleMinerSync(MinerSyncS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> MinerScreen.handleSync(msg.id(), msg.start(), msg.depth(), msg.phase(), msg.dir(), msg.ladderFace(),
                msg.palletSizeX(), msg.palletSizeZ()));
    }

    // ── Transporter Citizen UI ──

    public static void handleTransporterSync(TransporterSyncS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TransporterScreen.handleSyncActive(msg.id(), msg.warehousePos(), msg.active()));
    }

    public static void handleTransporterOverlay(TransporterOverlayS2C msg, IPayloadContext ctx) {
        // Overlay entries for the given entity id go to ClientOverlays rather than to a screen.
        ctx.enqueueWork(() -> ClientOverlays.handleTransporterOverlay(msg.entityId(), msg.entries()));
    }

    // ── Barracks Soldiers Sync ──

    public static void handleBarracksSoldiers(BarracksSoldiersS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            try {
                // Soldiers are passed with the barracks position to a static BarracksScreen
                // method; errors are logged and not rethrown, as in the autosorter handler.
                BarracksScreen.receiveSoldiers(msg.pos(), msg.soldiers());
            } catch (Throwable t) {
                LOGGER.error("Error handling barracks soldiers sync packet: {}", t.getMessage(), t);
            }
        });
    }

    // ── Lumberjack Citizen UI ──

    public static void handleLumberjackSync(LumberjackSyncS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> LumberjackScreen.handleSync(msg.id(), msg.a(), msg.b(), msg.replant(), msg.active()));
    }

    // ── TownHall Sync ──

    public static void handleTownHallSync(TownHallSyncS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            try {
                // Every town hall field goes to TownHallScreen.handleSync in a single call. Many
                // arguments are plain counts, so the order here has to follow that method's
                // parameter order.
                TownHallScreen.handleSync(msg.pos(), msg.upgradeLevel(), msg.townName(), msg.totalBeds(),
                        msg.occupiedBeds(), msg.freeBeds(), msg.totalCitizens(), msg.totalSoldiers(),
                        msg.homesCount(), msg.barracksCount(), msg.chunkRadius(), msg.upgradeCost(),
                        msg.maxCitizens(), msg.maxSoldiers(),
                        msg.houseDetails(),
                        msg.totalWorkstations(), msg.workstationDetails());
            } catch (Throwable t) {
                LOGGER.error("Error handling TownHall sync packet: {}", t.getMessage(), t);
            }
        });
    }

    public static void handleVillagersHomeSync(VillagersHomeSyncS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            try {
                // Home sync and candidate lists go to static VillagersHomeScreen methods, with
                // msg.home() first. Each call is wrapped, so exceptions are logged rather than
                // thrown out of the task.
                VillagersHomeScreen.receiveSync(msg.home(), msg.summary(), msg.upgradeLevel(), msg.capacityBeds(),
                        msg.currentOccupants());
            } catch (Throwable t) {
                LOGGER.error("Error handling villagers home sync packet: {}", t.getMessage(), t);
            }
        });
    }

    public static void handleVillagersHomeCandidates(VillagersHomeCandidatesS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            try {
                VillagersHomeScreen.receiveCandidates(msg.home(), msg.candidates());
            } catch (Throwable t) {
                LOGGER.error("Error handling villagers home candidates packet: {}", t.getMessage(), t);
            }
        });
    }

    // ── Available Citizens (Job Assignment) ──

    public static void handleAvailableCitizens(AvailableCitizensS2C packet, IPayloadContext ctx) {
        // Available citizens for job assignment are delegated with the context.
        AvailableCitizensS2CHandler.handlePacket(packet, ctx);
    }

    // ── Mushroom Cloud ──

    public static void handleMushroomCloud(MushroomCloudS2C msg, IPayloadContext ctx) {
        // The mushroom cloud packet is delegated with the context.
        MushroomCloudS2CHandler.handle(msg, ctx);
    }

    // ── Citizen GUI Sync ──

    public static void handleOpenMenuData(OpenMenuDataS2C msg, IPayloadContext ctx) {
        // These packet types carry their own static handle method, so routing here calls the
        // packet class directly and leaves any scheduling to it.
        OpenMenuDataS2C.handle(msg, ctx);
    }

    public static void handleSetMenuBlockPos(SetMenuBlockPosS2C msg, IPayloadContext ctx) {
        SetMenuBlockPosS2C.handle(msg, ctx);
    }

    public static void handleCitizenSync(CitizenSyncS2C msg, IPayloadContext ctx) {
        CitizenSyncS2C.handle(msg, ctx);
    }

    // ── Soldier GUI Sync ──

    public static void handleSoldierSync(SoldierSyncS2C msg, IPayloadContext ctx) {
        // Soldier and worker syncs are likewise handled by static methods on their packet types.
        SoldierSyncS2C.handle(msg, ctx);
    }

    public static void handleWorkerSync(WorkerSyncS2C msg, IPayloadContext ctx) {
        WorkerSyncS2C.handle(msg, ctx);
    }

    // ── Hero Mansion / Postman ──

    public static void handleHeroMansionSyncData(HeroMansionSyncDataS2C msg, IPayloadContext ctx) {
        // Hero mansion, hero equipment and postman data are also handled by their packet classes'
        // own handle methods.
        HeroMansionSyncDataS2C.handle(msg, ctx);
    }

    public static void handleHeroEquipmentSync(HeroEquipmentSyncS2C msg, IPayloadContext ctx) {
        HeroEquipmentSyncS2C.handle(msg, ctx);
    }

    public static void handlePostmanSyncData(PostmanSyncDataS2C msg, IPayloadContext ctx) {
        PostmanSyncDataS2C.handle(msg, ctx);
    }

    // ── Rental Citizen Storage ──

    public static void handleRentalStorageAssignments(RentalStorageAssignmentsS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The lookup is given the current screen and the citizen id the panel was opened for.
            // A null result means there is no panel to update, and the assignments are dropped.
            RentalCitizenUIScreen panel = RentalCitizenUIScreen.findMatchingChatScreen(
                    net.minecraft.client.Minecraft.getInstance().screen, msg.openedCitizenId());
            if (panel != null) {
                panel.receiveStorageAssignments(msg);
            }
        });
    }

    public static void handleRentalStorageMarkers(RentalStorageMarkersS2C msg, IPayloadContext ctx) {
        // Storage markers go to RentalStorageMarkerCache on the main thread, independent of any
        // open screen.
        ctx.enqueueWork(() -> RentalStorageMarkerCache.apply(msg));
    }

}
