package com.fenravan.iv.net;
import com.fenravan.iv.net.c2s.PlaceArchitectureC2S;
import com.fenravan.iv.net.c2s.PlaceVoxBuildC2S;
import com.fenravan.iv.net.c2s.SetPlayerColorC2S;
import com.fenravan.iv.net.c2s.bank.HireBankerC2S;
import com.fenravan.iv.net.c2s.restaurant.HireRestaurantWorkerC2S;
import com.fenravan.iv.net.handler.HireBankerC2SHandler;
import com.fenravan.iv.net.handler.HireRestaurantWorkerC2SHandler;
import com.fenravan.iv.net.handler.PlaceArchitectureC2SHandler;
import com.fenravan.iv.net.handler.PlaceVoxBuildC2SHandler;
import com.fenravan.iv.net.handler.PortraitImageChunkS2CHandler;
import com.fenravan.iv.net.handler.PortraitImageUploadedS2CHandler;
import com.fenravan.iv.net.handler.SetPlayerColorC2SHandler;
import com.fenravan.iv.net.s2c.OpenDisplayScreenS2C;
import com.fenravan.iv.net.s2c.OpenPortraitSelectionS2C;
import com.fenravan.iv.net.s2c.OpenRentalCitizenScreenS2C;
import com.fenravan.iv.net.s2c.OpenVehicleControlsS2C;
import com.fenravan.iv.net.s2c.PortraitImageChunkS2C;
import com.fenravan.iv.net.s2c.PortraitImageUploadedS2C;
import com.fenravan.iv.net.s2c.RentalCitizenPromptS2C;
import com.fenravan.iv.net.s2c.VehicleBlockUpdateS2C;
import com.fenravan.iv.net.s2c.VehicleDespawnS2C;
import com.fenravan.iv.net.s2c.VehiclePlayerMountS2C;
import com.fenravan.iv.net.s2c.VehicleSnapshotChunkS2C;
import com.fenravan.iv.net.s2c.VehicleSpawnS2C;
import com.fenravan.iv.net.s2c.VehicleSyncS2C;
import com.fenravan.iv.net.s2c.airport.AirportSyncS2C;
import com.fenravan.iv.net.s2c.bank.OpenBankScreenS2C;
import com.fenravan.iv.net.s2c.bank.OpenPinScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenAllianceCourtScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenCityLawBookScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenCourtScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenDefenseStatementS2C;
import com.fenravan.iv.net.s2c.court.OpenLawBookScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenSentencingScreenS2C;
import com.fenravan.iv.net.s2c.court.RequestCourtVerdictS2C;
import com.fenravan.iv.net.s2c.economy.MarketplaceMyListingsSyncS2C;
import com.fenravan.iv.net.s2c.economy.MarketplaceTransactionHistorySyncS2C;
import com.fenravan.iv.net.s2c.firefighter.OpenFirefighterHireScreenS2C;
import com.fenravan.iv.net.s2c.hospital.OpenHospitalHireScreenS2C;
import com.fenravan.iv.net.s2c.job.AvailableCitizensS2C;
import com.fenravan.iv.net.s2c.job.JobScreenCitizensS2C;
import com.fenravan.iv.net.s2c.job.OpenJobBoardScreenS2C;
import com.fenravan.iv.net.s2c.map.CityEntityPositionSyncS2C;
import com.fenravan.iv.net.s2c.map.SurfaceChunkS2C;
import com.fenravan.iv.net.s2c.military.MilitaryTerminalSyncS2C;
import com.fenravan.iv.net.s2c.music.CitizenDanceS2C;
import com.fenravan.iv.net.s2c.music.RadioAnimationS2C;
import com.fenravan.iv.net.s2c.music.RadioPlaybackS2C;
import com.fenravan.iv.net.s2c.pharmacy.OpenPharmacyHireScreenS2C;
import com.fenravan.iv.net.s2c.police.OpenCustodyPanelS2C;
import com.fenravan.iv.net.s2c.police.OpenPoliceHireScreenS2C;
import com.fenravan.iv.net.s2c.restaurant.OpenRestaurantHireScreenS2C;
import com.fenravan.iv.net.s2c.spy.SpyMapDataS2C;
import com.fenravan.iv.net.s2c.spy.SpyPositionSyncS2C;
import com.fenravan.iv.net.s2c.storage.RentalStorageAssignmentsS2C;
import com.fenravan.iv.net.s2c.storage.RentalStorageMarkersS2C;
import com.fenravan.iv.net.s2c.village.OpenVillageTradeS2C;
import com.fenravan.iv.net.s2c.war.AttackProgressS2C;
import com.fenravan.iv.net.s2c.war.ConquestProgressS2C;
import com.fenravan.iv.net.s2c.war.ConquestTargetsS2C;
import com.fenravan.iv.net.s2c.war.RaidProgressS2C;
import com.fenravan.iv.net.s2c.war.ReconDataS2C;
import com.fenravan.iv.net.s2c.war.RefugeeRequestS2C;
import com.fenravan.iv.network.RaidCompletePacket;
import com.fenravan.iv.network.SoldierProgressPacket;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Routes each registered network payload to its handler. Every server-to-client method checks
 * FMLEnvironment.dist before it touches IVPayloadsClient, so a dedicated server never runs
 * client-side code. The client-to-server methods build a new handler object on each call, so no
 * handler state carries over from one message to the next.
 */
public final class IVPayloads {

    private static void onCitizenDance(CitizenDanceS2C p, IPayloadContext ctx) {
        // The dist check decides whether IVPayloadsClient is referenced at all. On a dedicated
        // server the packet is dropped without any work. Any new server-to-client method should
        // keep this same guard rather than call the client class directly.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleCitizenDance(p, ctx);
    }

    private static void onRadioAnimation(RadioAnimationS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRadioAnimation(p, ctx);
    }

    private static void onRadioPlayback(RadioPlaybackS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRadioPlayback(p, ctx);
    }

    private static void onSurfaceChunk(SurfaceChunkS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSurfaceChunk(p, ctx);
    }

    private static void onCityEntityPositionSync(CityEntityPositionSyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleCityEntityPositionSync(p, ctx);
    }

    private static void onSpyPositionSync(SpyPositionSyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSpyPositionSync(p, ctx);
    }

    private static void onSpyMapData(SpyMapDataS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSpyMapData(p, ctx);
    }

    private static void onMilitaryTerminalSync(MilitaryTerminalSyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMilitaryTerminalSync(p, ctx);
    }

    private static void onAirportSync(AirportSyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleAirportSync(p, ctx);
    }

    private static void onHireRestaurantWorker(HireRestaurantWorkerC2S msg, IPayloadContext ctx) {
        // This runs with no dist check, so it works on whichever side receives the message. A
        // fresh handler is made for every message, so the handler must not expect fields to
        // survive between calls.
        new HireRestaurantWorkerC2SHandler().handle(msg, ctx);
    }

    private static void onOpenRestaurantHireScreen(OpenRestaurantHireScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenRestaurantHireScreen(p, ctx);
    }

    private static void onHireBanker(HireBankerC2S msg, IPayloadContext ctx) {
        // This follows the same pattern as the restaurant hire: there is no side guard, and each
        // message gets a new handler instance.
        new HireBankerC2SHandler().handle(msg, ctx);
    }

    // ── Bank screen ───────────────────────────────────────────────────────────

    private static void onOpenPinScreen(OpenPinScreenS2C p, IPayloadContext ctx) {
        // The PIN screen and the bank screen are opened by separate packets, and each is guarded
        // the same way as the other client-bound handlers.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenPinScreen(p, ctx);
    }

    private static void onOpenBankScreen(OpenBankScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenBankScreen(p, ctx);
    }

    // ── Court system ──────────────────────────────────────────────────────────

    private static void onOpenCustodyPanel(OpenCustodyPanelS2C p, IPayloadContext ctx) {
        // The custody panel is listed under the court section but comes from the police package.
        // Only the client opens it.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCustodyPanel(p, ctx);
    }

    private static void onOpenDefenseStatement(OpenDefenseStatementS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenDefenseStatement(p, ctx);
    }

    private static void onRequestCourtVerdict(RequestCourtVerdictS2C p, IPayloadContext ctx) {
        // This only passes the verdict request to the client side. Whatever the client sends back
        // arrives as a separate message.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRequestCourtVerdict(p, ctx);
    }

    // ── Village trade ─────────────────────────────────────────────────────────

    private static void onOpenVillageTrade(OpenVillageTradeS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenVillageTrade(p, ctx);
    }

    // ── Law book ──────────────────────────────────────────────────────────────

    private static void onOpenCityLawBookScreen(OpenCityLawBookScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCityLawBookScreen(p, ctx);
    }

    private static void onOpenLawBookScreen(OpenLawBookScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenLawBookScreen(p, ctx);
    }

    // ── Judge sentencing & alliance court ─────────────────────────────────────

    private static void onOpenSentencingScreen(OpenSentencingScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenSentencingScreen(p, ctx);
    }

    private static void onOpenAllianceCourtScreen(OpenAllianceCourtScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenAllianceCourtScreen(p, ctx);
    }

    private static void onOpenCourtScreen(OpenCourtScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCourtScreen(p, ctx);
    }

    // ── Service Hire ──────────────────────────────────────────────────────────

    private static void onOpenPharmacyHireScreen(OpenPharmacyHireScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenPharmacyHireScreen(p, ctx);
    }

    private static void onOpenHospitalHireScreen(OpenHospitalHireScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenHospitalHireScreen(p, ctx);
    }

    private static void onOpenFirefighterHireScreen(OpenFirefighterHireScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenFirefighterHireScreen(p, ctx);
    }

    private static void onOpenPoliceHireScreen(OpenPoliceHireScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenPoliceHireScreen(p, ctx);
    }

    private static void onOpenJobBoardScreen(OpenJobBoardScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenJobBoardScreen(p, ctx);
    }

    private static void onOpenDisplayScreen(OpenDisplayScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenDisplayScreen(p, ctx);
    }

    // ── UGC portrait ──────────────────────────────────────────────────────────

    private static void onPortraitImageUploaded(PortraitImageUploadedS2C p, IPayloadContext ctx) {
        // Portrait payloads go to their own static handler classes rather than through
        // IVPayloadsClient. They still sit behind the client dist check, so those handlers must
        // stay safe to call only on the client.
        if (FMLEnvironment.dist == Dist.CLIENT) PortraitImageUploadedS2CHandler.handle(p, ctx);
    }

    private static void onPortraitImageChunk(PortraitImageChunkS2C p, IPayloadContext ctx) {
        // Image chunks are passed on one at a time, in the order they arrive. Putting the image
        // back together is left to PortraitImageChunkS2CHandler.
        if (FMLEnvironment.dist == Dist.CLIENT) PortraitImageChunkS2CHandler.handle(p, ctx);
    }

    private static void onOpenPortraitSelection(OpenPortraitSelectionS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenPortraitSelection(p, ctx);
    }

    // ── Rental storage ────────────────────────────────────────────────────────

    private static void onRentalStorageMarkers(RentalStorageMarkersS2C p, IPayloadContext ctx) {
        // Markers and assignments arrive as separate packets. Each one is passed on as it comes,
        // and this method does not order or combine them.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRentalStorageMarkers(p, ctx);
    }

    private static void onRentalStorageAssignments(RentalStorageAssignmentsS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRentalStorageAssignments(p, ctx);
    }

    // ── Rental citizen ────────────────────────────────────────────────────────

    private static void onRentalCitizenPrompt(RentalCitizenPromptS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRentalCitizenPrompt(p, ctx);
    }

    private static void onOpenRentalCitizenScreen(OpenRentalCitizenScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenRentalCitizenScreen(p, ctx);
    }

    // ── Hire list snapshots ───────────────────────────────────────────────────

    private static void onAvailableCitizens(AvailableCitizensS2C p, IPayloadContext ctx) {
        // The two citizen lists are separate payload types with separate client handlers, even
        // though they share this section.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleAvailableCitizens(p, ctx);
    }

    private static void onJobScreenCitizens(JobScreenCitizensS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleJobScreenCitizens(p, ctx);
    }

    // ── Vehicle ───────────────────────────────────────────────────────────────

    private static void onVehicleDespawn(VehicleDespawnS2C p, IPayloadContext ctx) {
        // The vehicle lifecycle is split over several packets: spawn, snapshot chunk, block
        // update, sync, despawn and mount. This class does not enforce any order between them;
        // each is passed to the client as it arrives.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehicleDespawn(p, ctx);
    }

    private static void onVehicleBlockUpdate(VehicleBlockUpdateS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehicleBlockUpdate(p, ctx);
    }

    private static void onVehicleSnapshotChunk(VehicleSnapshotChunkS2C p, IPayloadContext ctx) {
        // Snapshot chunks are forwarded one by one, and any reassembly happens in
        // IVPayloadsClient.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehicleSnapshotChunk(p, ctx);
    }

    private static void onVehicleSpawn(VehicleSpawnS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehicleSpawn(p, ctx);
    }

    private static void onVehicleSync(VehicleSyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehicleSync(p, ctx);
    }

    private static void onVehiclePlayerMount(VehiclePlayerMountS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehiclePlayerMount(p, ctx);
    }

    private static void onOpenVehicleControls(OpenVehicleControlsS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenVehicleControls(p, ctx);
    }

    // ── War ───────────────────────────────────────────────────────────────────

    private static void onSoldierProgress(SoldierProgressPacket msg, IPayloadContext ctx) {
        // SoldierProgressPacket and RaidCompletePacket come from the separate network package
        // rather than the s2c tree, but they are routed the same way behind the client guard.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSoldierProgress(msg, ctx);
    }

    private static void onRaidComplete(RaidCompletePacket msg, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRaidComplete(msg, ctx);
    }

    private static void onConquestTargets(ConquestTargetsS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleConquestTargets(p, ctx);
    }

    private static void onRaidProgress(RaidProgressS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRaidProgress(p, ctx);
    }

    private static void onAttackProgress(AttackProgressS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleAttackProgress(p, ctx);
    }

    private static void onConquestProgress(ConquestProgressS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleConquestProgress(p, ctx);
    }

    private static void onRefugeeRequest(RefugeeRequestS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRefugeeRequest(p, ctx);
    }

    private static void onReconData(ReconDataS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleReconData(p, ctx);
    }

    // ── Build tools ───────────────────────────────────────────────────────────

    private static void onPlaceVoxBuild(PlaceVoxBuildC2S msg, IPayloadContext ctx) {
        // The build-tool messages are handled with no side check. Like the hire messages, each one
        // gets a new handler instance.
        new PlaceVoxBuildC2SHandler().handle(msg, ctx);
    }

    private static void onPlaceArchitecture(PlaceArchitectureC2S msg, IPayloadContext ctx) {
        new PlaceArchitectureC2SHandler().handle(msg, ctx);
    }

    private static void onSetPlayerColor(SetPlayerColorC2S msg, IPayloadContext ctx) {
        // SetPlayerColorC2S is grouped with the build tools and follows the same unguarded
        // pattern, with a new handler on each call.
        new SetPlayerColorC2SHandler().handle(msg, ctx);
    }

    /**
     * Marketplace history and listings are synced to the client through two independent packets,
     * each behind the usual dist guard.
     */
    private static void onMarketplaceTransactionHistorySync(MarketplaceTransactionHistorySyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMarketplaceTransactionHistorySync(p, ctx);
    }

    private static void onMarketplaceMyListingsSync(MarketplaceMyListingsSyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMarketplaceMyListingsSync(p, ctx);
    }

}
