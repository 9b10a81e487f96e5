package com.fenravan.iv.net;
import com.fenravan.iv.net.c2s.CitizenChatC2S;
import com.fenravan.iv.net.c2s.builder.BuilderHireWorkerC2S;
import com.fenravan.iv.net.c2s.farm.FarmHireWorkerC2S;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackHireWorkerC2S;
import com.fenravan.iv.net.c2s.mine.MineHireWorkerC2S;
import com.fenravan.iv.net.c2s.rancher.RancherHireWorkerC2S;
import com.fenravan.iv.net.c2s.voicechat.VoiceAudioC2S;
import com.fenravan.iv.net.handler.BuilderHireWorkerC2SHandler;
import com.fenravan.iv.net.handler.CitizenChatC2SHandler;
import com.fenravan.iv.net.handler.DiplomacySyncHandler;
import com.fenravan.iv.net.handler.FarmHireWorkerC2SHandler;
import com.fenravan.iv.net.handler.IntroSceneStateS2CHandler;
import com.fenravan.iv.net.handler.LumberjackHireWorkerC2SHandler;
import com.fenravan.iv.net.handler.MineHireWorkerC2SHandler;
import com.fenravan.iv.net.handler.RancherHireWorkerC2SHandler;
import com.fenravan.iv.net.handler.VoiceAudioC2SHandler;
import com.fenravan.iv.net.s2c.ArtistPaintStartS2C;
import com.fenravan.iv.net.s2c.ChatBubbleS2C;
import com.fenravan.iv.net.s2c.ImageGenResultS2C;
import com.fenravan.iv.net.s2c.IntroSceneStateS2C;
import com.fenravan.iv.net.s2c.MushroomCloudS2C;
import com.fenravan.iv.net.s2c.OpenCountrySellerScreenS2C;
import com.fenravan.iv.net.s2c.RequestImageGenS2C;
import com.fenravan.iv.net.s2c.RequestScreenshotS2C;
import com.fenravan.iv.net.s2c.ShowBuildPreviewS2C;
import com.fenravan.iv.net.s2c.SyncChunkOwnershipS2C;
import com.fenravan.iv.net.s2c.SyncVillageCentersS2C;
import com.fenravan.iv.net.s2c.autosorter.AutoSorterSyncS2C;
import com.fenravan.iv.net.s2c.barracks.BarracksSoldiersS2C;
import com.fenravan.iv.net.s2c.barracks.BarracksSyncS2C;
import com.fenravan.iv.net.s2c.builder.BuilderSyncS2C;
import com.fenravan.iv.net.s2c.buildershut.BuildersHutSyncS2C;
import com.fenravan.iv.net.s2c.buildershut.MaterialPriorityUpdateS2C;
import com.fenravan.iv.net.s2c.chat.RequestOllamaChatS2C;
import com.fenravan.iv.net.s2c.crossworld.CrossworldTransferPreviewS2C;
import com.fenravan.iv.net.s2c.crossworld.OpenCrossworldActivationS2C;
import com.fenravan.iv.net.s2c.crossworld.OpenCrossworldPortalS2C;
import com.fenravan.iv.net.s2c.diplomacy.AllianceSyncS2C;
import com.fenravan.iv.net.s2c.diplomacy.DiplomacySyncS2C;
import com.fenravan.iv.net.s2c.diplomacy.ReputationSyncS2C;
import com.fenravan.iv.net.s2c.economy.HeroHallSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.MarketplaceSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.PlayerBalanceSyncS2C;
import com.fenravan.iv.net.s2c.economy.StockExchangeSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.TaxOfficeSyncDataS2C;
import com.fenravan.iv.net.s2c.farm.FarmAvailableFarmersS2C;
import com.fenravan.iv.net.s2c.farm.FarmSyncS2C;
import com.fenravan.iv.net.s2c.farmer.FarmerSyncS2C;
import com.fenravan.iv.net.s2c.farming.FarmPlotChunkSnapshotS2C;
import com.fenravan.iv.net.s2c.lumberjack.LumberjackSyncS2C;
import com.fenravan.iv.net.s2c.lumberjackhut.LumberjackHutAvailableLumberjacksS2C;
import com.fenravan.iv.net.s2c.lumberjackhut.LumberjackHutSyncS2C;
import com.fenravan.iv.net.s2c.mine.MineAvailableMinersS2C;
import com.fenravan.iv.net.s2c.mine.MineSyncS2C;
import com.fenravan.iv.net.s2c.miner.MinerSyncS2C;
import com.fenravan.iv.net.s2c.rancherblock.RancherBlockAvailableRanchersS2C;
import com.fenravan.iv.net.s2c.rancherblock.RancherBlockSyncS2C;
import com.fenravan.iv.net.s2c.townhall.TownHallSyncS2C;
import com.fenravan.iv.net.s2c.transporter.TransporterOverlayS2C;
import com.fenravan.iv.net.s2c.transporter.TransporterSyncS2C;
import com.fenravan.iv.net.s2c.villagershome.VillagersHomeCandidatesS2C;
import com.fenravan.iv.net.s2c.villagershome.VillagersHomeSyncS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCAudioS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextResponseS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextToSpeakS2C;
import com.fenravan.iv.net.s2c.warehouse.WarehouseCitizensS2C;
import com.fenravan.iv.net.s2c.warehouse.WarehouseSyncS2C;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Central table of payload callbacks. Every server-to-client callback checks the physical side
 * before touching client code, and every client-to-server callback hands off to a handler object.
 * The methods are private, so they only take effect once the class registers them with a payload
 * registrar.
 */
public final class IVPayloads {

    // ── S2C Handlers ─────────────────────────────────────────────────────────

    private static void onMarketplaceSyncData(final MarketplaceSyncDataS2C msg, final IPayloadContext ctx) {
        // The side check must stay in front of the call. The JVM resolves IVPayloadsClient only
        // when this line actually runs, so on a dedicated server the client-only class and the
        // rendering classes it may reference are never loaded. If the check is removed or the call
        // is hoisted into a field or a static initializer, the server can crash with a
        // class-loading error. On the server side the message is ignored without any effect.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMarketplaceSyncData(msg, ctx);
    }

    /**
     * Same pattern as the marketplace callback: forward only on the physical client, otherwise
     * drop the message.
     */
    private static void onStockExchangeSyncData(final StockExchangeSyncDataS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleStockExchangeSyncData(msg, ctx);
    }

    /**
     * Forwarded only on the physical client. On a dedicated server this message does nothing.
     */
    private static void onHeroHallSyncData(final HeroHallSyncDataS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleHeroHallSyncData(msg, ctx);
    }

    /**
     * Forwarded only on the physical client. On a dedicated server this message does nothing.
     */
    private static void onTaxOfficeSyncData(final TaxOfficeSyncDataS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleTaxOfficeSyncData(msg, ctx);
    }

    /**
     * The build preview is shown only on the physical client. On a server the message is
     * discarded.
     */
    private static void onShowBuildPreview(final ShowBuildPreviewS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleShowBuildPreview(msg, ctx);
    }

    /**
     * This is the same side guard written in block form. It behaves exactly like the one-line
     * callbacks.
     */
    private static void onPlayerBalanceSync(final PlayerBalanceSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            IVPayloadsClient.handlePlayerBalanceSync(msg, ctx);
        }
    }

    /**
     * Alliance data goes to DiplomacySyncHandler instead of IVPayloadsClient. It still sits behind
     * the client check, so that handler is reached only on the physical client.
     */
    private static void onAllianceSync(final AllianceSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) DiplomacySyncHandler.handleAllianceSync(msg, ctx);
    }

    /**
     * Routed to DiplomacySyncHandler, and only on the physical client, like the alliance callback.
     */
    private static void onDiplomacySync(final DiplomacySyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) DiplomacySyncHandler.handleDiplomacySync(msg, ctx);
    }

    /**
     * Reputation sync goes through IVPayloadsClient, not DiplomacySyncHandler, even though it sits
     * next to the diplomacy callbacks.
     */
    private static void onReputationSync(final ReputationSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleReputationSync(msg, ctx);
    }

    /**
     * Forwarded only on the physical client. On a dedicated server this message does nothing.
     */
    private static void onSyncVillageCenters(final SyncVillageCentersS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSyncVillageCenters(msg, ctx);
    }

    /**
     * Forwarded only on the physical client. On a dedicated server this message does nothing.
     */
    private static void onSyncChunkOwnership(final SyncChunkOwnershipS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSyncChunkOwnership(msg, ctx);
    }

    /**
     * The screen opens only on the physical client. On a server the message is dropped.
     */
    private static void onOpenCountrySellerScreen(final OpenCountrySellerScreenS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCountrySellerScreen(msg, ctx);
    }

    private static void onArtistPaintStart(final ArtistPaintStartS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleArtistPaintStart(msg, ctx);
    }

    private static void onImageGenResult(final ImageGenResultS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleImageGenResult(msg, ctx);
    }

    /**
     * The request is handed to the client, and only when running on the physical client.
     */
    private static void onRequestImageGen(final RequestImageGenS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRequestImageGen(msg, ctx);
    }

    private static void onMushroomCloud(final MushroomCloudS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMushroomCloud(msg, ctx);
    }

    private static void onChatBubble(final ChatBubbleS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleChatBubble(msg, ctx);
    }

    /**
     * The request is passed to client code, and only on the physical client.
     */
    private static void onRequestScreenshot(final RequestScreenshotS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRequestScreenshot(msg, ctx);
    }

    /**
     * The request is passed to client code, and only on the physical client.
     */
    private static void onRequestOllamaChat(final RequestOllamaChatS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRequestOllamaChat(msg, ctx);
    }

    /**
     * Goes to IntroSceneStateS2CHandler directly rather than through IVPayloadsClient. It is still
     * guarded, so that handler only runs on the physical client.
     */
    private static void onIntroSceneState(final IntroSceneStateS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IntroSceneStateS2CHandler.handle(msg, ctx);
    }

    // ── Handlers — Citizen Chat / NPC Voice ──────────────────────────────────

    private static void onCitizenChatC2S(final CitizenChatC2S msg, final IPayloadContext ctx) {
        // Client-to-server callbacks have no side check and run wherever the payload arrives. Each
        // message gets a fresh handler instance, so the handler keeps no state between messages.
        new CitizenChatC2SHandler().handle(msg, ctx);
    }

    /**
     * Forwarded only on the physical client. On a dedicated server this message does nothing.
     */
    private static void onNPCTextToSpeak(final NPCTextToSpeakS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleNPCTextToSpeak(msg, ctx);
    }

    /**
     * Forwarded only on the physical client. On a dedicated server this message does nothing.
     */
    private static void onNPCTextResponse(final NPCTextResponseS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleNPCTextResponse(msg, ctx);
    }

    /**
     * Forwarded only on the physical client. On a dedicated server this message does nothing.
     */
    private static void onNPCAudio(final NPCAudioS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleNPCAudio(msg, ctx);
    }

    // ── C2S Handlers — Voice Chat ────────────────────────────────────────────

    private static void onVoiceAudioC2S(final VoiceAudioC2S msg, final IPayloadContext ctx) {
        // No side check here, and a new handler object is created for every audio message.
        new VoiceAudioC2SHandler().handle(msg, ctx);
    }

    // ── S2C Handlers — Town Hall ─────────────────────────────────────────────

    private static void onTownHallSync(final TownHallSyncS2C msg, final IPayloadContext ctx) {
        // Forwarded only on the physical client. On a dedicated server this message does nothing.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleTownHallSync(msg, ctx);
    }

    // ── S2C Handlers — Warehouse ─────────────────────────────────────────────

    private static void onWarehouseCitizens(final WarehouseCitizensS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleWarehouseCitizens(msg, ctx);
    }

    private static void onWarehouseSync(final WarehouseSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleWarehouseSync(msg, ctx);
    }

    // ── S2C Handlers — Villagers Home ────────────────────────────────────────

    private static void onVillagersHomeCandidates(final VillagersHomeCandidatesS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVillagersHomeCandidates(msg, ctx);
    }

    private static void onVillagersHomeSync(final VillagersHomeSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVillagersHomeSync(msg, ctx);
    }

    // ── Handlers — Rancher ───────────────────────────────────────────────────

    private static void onRancherHireWorkerC2S(final RancherHireWorkerC2S msg, final IPayloadContext ctx) {
        // A client-to-server hire request. It is unguarded and uses a new handler per message.
        new RancherHireWorkerC2SHandler().handle(msg, ctx);
    }

    private static void onRancherBlockAvailableRanchers(final RancherBlockAvailableRanchersS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRancherBlockAvailableRanchers(msg, ctx);
    }

    private static void onRancherBlockSync(final RancherBlockSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRancherBlockSync(msg, ctx);
    }

    // ── C2S Handlers — Builder ───────────────────────────────────────────────

    private static void onBuilderHireWorkerC2S(final BuilderHireWorkerC2S msg, final IPayloadContext ctx) {
        // Unguarded, with a new handler per message, like the other hire-worker callbacks.
        new BuilderHireWorkerC2SHandler().handle(msg, ctx);
    }

    // ── S2C Handlers — Builders Hut ─────────────────────────────────────────

    private static void onMaterialPriorityUpdate(final MaterialPriorityUpdateS2C msg, final IPayloadContext ctx) {
        // Forwarded only on the physical client. On a dedicated server this message does nothing.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMaterialPriorityUpdate(msg, ctx);
    }

    private static void onBuildersHutSync(final BuildersHutSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleBuildersHutSync(msg, ctx);
    }

    // ── S2C Handlers — Mine ──────────────────────────────────────────────────

    private static void onMineAvailableMiners(final MineAvailableMinersS2C msg, final IPayloadContext ctx) {
        // Forwarded only on the physical client. On a dedicated server this message does nothing.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMineAvailableMiners(msg, ctx);
    }

    private static void onMineSync(final MineSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMineSync(msg, ctx);
    }

    // ── S2C Handlers — Lumberjack Hut ─────────────────────────────────────────

    private static void onLumberjackHutAvailableLumberjacks(final LumberjackHutAvailableLumberjacksS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleLumberjackHutAvailableLumberjacks(msg, ctx);
    }

    // ── Handlers — Lumberjack ────────────────────────────────────────────────

    private static void onLumberjackHireWorkerC2S(final LumberjackHireWorkerC2S msg, final IPayloadContext ctx) {
        // This lumberjack hire request is unguarded and uses a new handler per message.
        new LumberjackHireWorkerC2SHandler().handle(msg, ctx);
    }

    /**
     * Forwarded only on the physical client. On a dedicated server this message does nothing.
     */
    private static void onLumberjackHutSync(final LumberjackHutSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleLumberjackHutSync(msg, ctx);
    }

    private static void onLumberjackSync(final LumberjackSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleLumberjackSync(msg, ctx);
    }

    // ── S2C Handlers — Barracks ──────────────────────────────────────────────

    private static void onBarracksSoldiers(final BarracksSoldiersS2C msg, final IPayloadContext ctx) {
        // Forwarded only on the physical client. On a dedicated server this message does nothing.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleBarracksSoldiers(msg, ctx);
    }

    private static void onBarracksSync(final BarracksSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleBarracksSync(msg, ctx);
    }

    // ── S2C Handlers — Transporter ───────────────────────────────────────────

    private static void onTransporterSync(final TransporterSyncS2C msg, final IPayloadContext ctx) {
        // Forwarded only on the physical client. On a dedicated server this message does nothing.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleTransporterSync(msg, ctx);
    }

    private static void onTransporterOverlay(final TransporterOverlayS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleTransporterOverlay(msg, ctx);
    }

    // ── Handlers — Mine / Miner ──────────────────────────────────────────────

    private static void onMineHireWorkerC2S(final MineHireWorkerC2S msg, final IPayloadContext ctx) {
        // This mine hire request is unguarded and uses a new handler per message.
        new MineHireWorkerC2SHandler().handle(msg, ctx);
    }

    private static void onMinerSync(final MinerSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMinerSync(msg, ctx);
    }

    // ── C2S Handlers — Farm ──────────────────────────────────────────────────

    private static void onFarmHireWorkerC2S(final FarmHireWorkerC2S msg, final IPayloadContext ctx) {
        // This farm hire request is unguarded and uses a new handler per message.
        new FarmHireWorkerC2SHandler().handle(msg, ctx);
    }

    // ── S2C Handlers — Farm / Builder / Auto Sorter ──────────────────────────

    private static void onFarmAvailableFarmers(final FarmAvailableFarmersS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleFarmAvailableFarmers(msg, ctx);
    }

    private static void onFarmSync(final FarmSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleFarmSync(msg, ctx);
    }

    /**
     * Forwarded only on the physical client. On a dedicated server this message does nothing.
     */
    private static void onFarmPlotChunkSnapshot(final FarmPlotChunkSnapshotS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleFarmPlotChunkSnapshot(msg, ctx);
    }

    private static void onFarmerSync(final FarmerSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleFarmerSync(msg, ctx);
    }

    private static void onBuilderSync(final BuilderSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleBuilderSync(msg, ctx);
    }

    private static void onAutoSorterSync(final AutoSorterSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleAutoSorterSync(msg, ctx);
    }

    // ── Crossworld Sync ────────────────────────────────────────────────────

    private static void onCrossworldTransferPreview(final CrossworldTransferPreviewS2C msg, final IPayloadContext ctx) {
        // Forwarded only on the physical client. On a dedicated server this message does nothing.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleCrossworldTransferPreview(msg, ctx);
    }

    /**
     * The portal screen opens only on the physical client. On a server the message is dropped.
     */
    private static void onOpenCrossworldPortal(final OpenCrossworldPortalS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCrossworldPortal(msg, ctx);
    }

    /**
     * The activation screen opens only on the physical client. On a server the message is dropped.
     */
    private static void onOpenCrossworldActivation(final OpenCrossworldActivationS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCrossworldActivation(msg, ctx);
    }
}
