/*
 * Handles a player's request to buy an aircraft at a military command terminal, paid for in the
 * in-game currency and spawned at a hangar slot. The handler runs on the server thread. It checks
 * that the terminal position is loaded and in reach and that it holds a terminal, prunes dead
 * aircraft, then checks the player's balance and the hangar quota before picking a spawn position.
 * Money is taken only once a spawn position exists. After that a four-point taxi route to the
 * runway is built, the matching entity is configured and added, and the terminal records the buyer
 * and the new aircraft's UUID.
 */
package com.fenravan.iv.net.c2s.military;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.entity.vehicle.BreezeInterceptorEntity;
import com.fenravan.iv.world.entity.vehicle.MothDragonEntity;
import com.fenravan.iv.world.entity.vehicle.PhantomBroodcarrierEntity;
import com.fenravan.iv.world.level.block.entity.military.MilitaryCommandTerminalBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record MilitaryBuyAircraftC2S(BlockPos pos, String aircraftType) implements CustomPacketPayload {

    private static final Logger LOGGER = LoggerFactory.getLogger(MilitaryBuyAircraftC2S.class);

    public static final CustomPacketPayload.Type<MilitaryBuyAircraftC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "military_buy_aircraft"));

    /**
     * The position is followed by the type string, which has a length limit of 512 on decode. Any
     * string is accepted, and the handler reads meaning from it by exact match.
     */
    public static final StreamCodec<ByteBuf, MilitaryBuyAircraftC2S> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,        MilitaryBuyAircraftC2S::pos,
        ByteBufCodecs.stringUtf8(512), MilitaryBuyAircraftC2S::aircraftType,
        MilitaryBuyAircraftC2S::new
    );

    @Override
    public CustomPacketPayload.Type<MilitaryBuyAircraftC2S> type() { return TYPE; }

    public static void handle(final MilitaryBuyAircraftC2S msg, final IPayloadContext ctx) {
        // enqueueWork defers the body to the main server thread, where level and block entity
        // access are allowed.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                ServerLevel level = sp.serverLevel();
                // A request for an unloaded position or from a player out of reach is dropped
                // without a message and without charging.
                if (!level.isLoaded(msg.pos()) || !sp.canInteractWithBlock(msg.pos(), Container.DEFAULT_DISTANCE_BUFFER)) {
                    return;
                }
                BlockEntity be = level.getBlockEntity(msg.pos());
                if (!(be instanceof MilitaryCommandTerminalBlockEntity blockEntity)) {
                    sp.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.military.invalid_terminal").withStyle(ChatFormatting.RED),
                        true);
                    return;
                }

                // Cleanup gone aircraft before checking limits and finding runway slots
                blockEntity.cleanupDeadAircraft(level);

                // Pricing: BREEZE_INTERCEPTOR costs 150000 and MOTH_DRAGON costs 500000. Every
                // other string, PHANTOM_BROODCARRIER included, costs 350000.
                long cost = switch (msg.aircraftType()) {
                    case "BREEZE_INTERCEPTOR" -> 150000L;
                    case "MOTH_DRAGON" -> 500000L;
                    default -> 350000L;
                };

                // This only checks the balance. The deduction comes later, so a full hangar
                // rejection below costs the player nothing.
                if (!OnlineSafeCurrencyV39.hasBalance(sp, cost)) {
                    sp.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.airport.not_enough_v",
                                OnlineSafeCurrencyV39.format(cost)).withStyle(ChatFormatting.RED),
                        true);
                    return;
                }

                // MOTH_DRAGON sets both isBomber and isB2. PHANTOM_BROODCARRIER sets only
                // isBomber. A string matching none of the three names leaves all flags false.
                boolean isBomber = msg.aircraftType().equals("PHANTOM_BROODCARRIER") || msg.aircraftType().equals("MOTH_DRAGON");
                boolean isB2 = msg.aircraftType().equals("MOTH_DRAGON");
                boolean isRaptor = msg.aircraftType().equals("BREEZE_INTERCEPTOR");

                // Interceptors count against the INTERCEPTOR quota. Every other type, both bomber
                // kinds included, counts against one shared BOMBER quota.
                long typeCount = blockEntity.countAircraftByType(isRaptor ? "INTERCEPTOR" : "BOMBER");
                int maxAllowed = isRaptor ? blockEntity.getMaxRaptors() : blockEntity.getMaxBombers();
                // Reaching the cap blocks the purchase. For example, with a maximum of 4 and 4
                // already registered, the 4 >= 4 check rejects the fifth.
                if (typeCount >= maxAllowed) {
                    String typeName = isRaptor ? "Interceptors" : "Broodcarriers";
                    sp.displayClientMessage(Component.translatable("message.intelligentvillagers.military.hangars_full", maxAllowed, typeName).withStyle(ChatFormatting.RED), true);
                    return;
                }

                BlockPos spawnPos;
                // The slot lookups can return null, which is handled by the fallback just below.
                if (isRaptor) spawnPos = blockEntity.getNextFreeRaptorSlot(level);
                else spawnPos = blockEntity.getNextFreeBomberSlot(level);

                // Fallback: compute an offset from the terminal if the slot-based approach fails
                if (spawnPos == null) {
                    // The fallback offset grows with the number of existing craft. For a terminal
                    // at (0,64,0), a second bomber (typeCount 1) gets Z = 20 + 1*75 = 95 and lands
                    // at (80,65,95). A third interceptor (typeCount 2) gets Z = 20 + 2*40 = 100
                    // and lands at (30,65,100).
                    int slotIndex = (int) typeCount;
                    int spawnOffsetZ = 20 + slotIndex * (isBomber ? 75 : 40);
                    spawnPos = msg.pos().offset(isBomber ? 80 : 30, 1, spawnOffsetZ);
                }

                // Deduct funds only after spawn location is guaranteed!
                OnlineSafeCurrencyV39.removeBalance(sp, cost);

                // Build aircraft taxi waypoints:
                // 1. Hangar spawn
                // 2. Pull out of hangar
                // 3. Move along to runway center X
                // 4. Turn onto the runway line
                List<BlockPos> waypoints = new ArrayList<>();
                // Either runway start may be null, so each branch below has fixed-offset
                // fallbacks.
                BlockPos fRunwayStart = blockEntity.getFighterRunwayStart();
                BlockPos bRunwayStart = blockEntity.getBomberRunwayStart();

                // Every branch below assigns both spawnYaw and rwCenterX, which the entity setters
                // further down need.
                float spawnYaw;
                int rwCenterX;
                int hangarY = spawnPos.getY(); // Use ACTUAL slot Y, not terminal Y
                int hangarZ = spawnPos.getZ(); // Use ACTUAL slot Z

                // Every waypoint keeps the slot's Y, so the runway start's Y is never used.
                // Example: slot (100,64,50) with a fighter runway start at X 130, Z 10 gives the
                // route (100,64,50), (112,64,50), (130,64,50), (130,64,10).
                if (isRaptor) {
                    // Fighter Logic: Spawn -> Move East (12 blocks) -> Runway Center -> Runway Line (Z)
                    spawnYaw = -90f;
                    // 1. The Slot
                    waypoints.add(spawnPos);
                    // 2. Move "Out" (East, 12 blocks to clear hangar)
                    waypoints.add(new BlockPos(spawnPos.getX() + 12, hangarY, hangarZ));
                    // 3. Runway Center X at current Z
                    if (fRunwayStart != null) {
                        rwCenterX = fRunwayStart.getX();
                        waypoints.add(new BlockPos(rwCenterX, hangarY, hangarZ));
                        // 4. Runway Line (Z)
                        waypoints.add(new BlockPos(rwCenterX, hangarY, fRunwayStart.getZ()));
                    } else {
                        // With no fighter runway, the turn point is 25 blocks east of the slot,
                        // and the route ends 20 blocks toward lower Z.
                        rwCenterX = spawnPos.getX() + 25;
                        waypoints.add(new BlockPos(rwCenterX, hangarY, hangarZ));
                        waypoints.add(new BlockPos(rwCenterX, hangarY, hangarZ - 20));
                    }
                } else {
                    // Bomber Logic: Spawn -> Move West (35 blocks) -> Runway Center -> Runway Line (Z)
                    spawnYaw = 90f;
                    // 1. The Slot (Facing West)
                    waypoints.add(spawnPos);
                    // 2. Move "Out" (West, 35 blocks to get clear of hangar front)
                    waypoints.add(new BlockPos(spawnPos.getX() - 35, hangarY, hangarZ));
                    // 3. Runway Center X at current Z
                    if (bRunwayStart != null) {
                        rwCenterX = bRunwayStart.getX();
                        waypoints.add(new BlockPos(rwCenterX, hangarY, hangarZ));
                        // 4. Runway Line (Z)
                        waypoints.add(new BlockPos(rwCenterX, hangarY, bRunwayStart.getZ()));
                    } else {
                        // With no bomber runway, a slot at (200,64,80) gives the route
                        // (200,64,80), (165,64,80), (132,64,80), (132,64,50), that is 68 blocks
                        // west and then 30 toward lower Z.
                        rwCenterX = spawnPos.getX() - 68;
                        waypoints.add(new BlockPos(rwCenterX, hangarY, hangarZ));
                        waypoints.add(new BlockPos(rwCenterX, hangarY, hangarZ - 30));
                    }
                }

                Entity entity;
                BlockPos terminalBlockPos = msg.pos();
                // isB2 must be tested before isBomber. MOTH_DRAGON also sets isBomber, so the
                // order decides which entity class is spawned.
                if (isB2) {
                    MothDragonEntity b2 = new MothDragonEntity(level);
                    // Adding 0.5 centres the entity on the slot block horizontally. Y is the
                    // slot's Y unchanged.
                    b2.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
                    b2.setYRot(spawnYaw);
                    b2.setAssignedHangar(spawnPos);
                    b2.setTaxiWaypoints(waypoints);
                    b2.setRunwayCenterX(rwCenterX);
                    b2.setTerminalPos(terminalBlockPos);
                    // Only the Moth Dragon starts with bomb type 1 loaded. The sync handler
                    // reports any loaded type above 0 as one unit of ammo.
                    b2.setLoadedBombType(1);
                    level.addFreshEntity(b2);
                    entity = b2;
                    LOGGER.info("Player {} purchased B-2 Spirit at hangar {}", sp.getName().getString(), spawnPos);
                } else if (isBomber) {
                    PhantomBroodcarrierEntity broodcarrier = new PhantomBroodcarrierEntity(level);
                    broodcarrier.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
                    broodcarrier.setYRot(spawnYaw);
                    broodcarrier.setAssignedHangar(spawnPos);
                    broodcarrier.setTaxiWaypoints(waypoints);
                    broodcarrier.setRunwayCenterX(rwCenterX);
                    broodcarrier.setTerminalPos(terminalBlockPos);
                    level.addFreshEntity(broodcarrier);
                    entity = broodcarrier;
                    LOGGER.info("Player {} purchased Phantom Broodcarrier at hangar {}", sp.getName().getString(), spawnPos);
                } else {
                    BreezeInterceptorEntity interceptor = new BreezeInterceptorEntity(level);
                    interceptor.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
                    interceptor.setYRot(spawnYaw);
                    interceptor.setAssignedHangar(spawnPos);
                    interceptor.setTaxiWaypoints(waypoints);
                    interceptor.setRunwayCenterX(rwCenterX);
                    interceptor.setTerminalPos(terminalBlockPos);
                    level.addFreshEntity(interceptor);
                    entity = interceptor;
                    LOGGER.info("Player {} purchased Breeze Interceptor at hangar {}", sp.getName().getString(), spawnPos);
                }

                // Each purchase sets the terminal owner to the buyer, replacing any earlier owner.
                blockEntity.setOwner(sp.getUUID());
                // The raw type string is stored with the entity UUID. The sync handler later reads
                // it back with getAircraftType.
                blockEntity.addAircraft(entity.getUUID(), msg.aircraftType());

                // Underscores become spaces for the message, so MOTH_DRAGON is shown as "MOTH
                // DRAGON".
                sp.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.military.purchased", msg.aircraftType().replace("_", " ")).withStyle(ChatFormatting.GREEN),
                    true);

                // Passing a null player means the sound is not excluded for anyone, so the buyer
                // hears it along with everyone nearby.
                level.playSound(null, msg.pos(), SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 1.0f, 1.0f);
            }
        });
    }
}
