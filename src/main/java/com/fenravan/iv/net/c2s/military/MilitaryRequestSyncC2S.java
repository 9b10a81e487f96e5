/*
 * Answers a client's request for a military terminal's status by sending back the player's
 * currency balance and one row per registered aircraft. On the server thread it finds the terminal
 * and prunes dead aircraft. For each stored UUID it reads the saved type and, when the entity is
 * loaded in this level, its block position, a display state and ammo figures. The reply goes only
 * to the requesting player.
 */
package com.fenravan.iv.net.c2s.military;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.s2c.military.MilitaryTerminalSyncS2C;
import com.fenravan.iv.world.entity.vehicle.BreezeInterceptorEntity;
import com.fenravan.iv.world.entity.vehicle.MothDragonEntity;
import com.fenravan.iv.world.entity.vehicle.PhantomBroodcarrierEntity;
import com.fenravan.iv.world.level.block.entity.military.MilitaryCommandTerminalBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MilitaryRequestSyncC2S(BlockPos pos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MilitaryRequestSyncC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "military_request_sync"));

    public static final StreamCodec<ByteBuf, MilitaryRequestSyncC2S> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, MilitaryRequestSyncC2S::pos,
        MilitaryRequestSyncC2S::new
    );

    @Override
    public CustomPacketPayload.Type<MilitaryRequestSyncC2S> type() { return TYPE; }

    public static void handle(final MilitaryRequestSyncC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                ServerLevel level = sp.serverLevel();
                BlockEntity be = level.getBlockEntity(msg.pos());
                if (!(be instanceof MilitaryCommandTerminalBlockEntity blockEntity)) return;

                long balance = OnlineSafeCurrencyV39.getBalance(sp);
                List<MilitaryTerminalSyncS2C.AircraftSyncInfo> infos = new ArrayList<>();

                // Pruning before the loop keeps aircraft removed by cleanup out of the reply.
                blockEntity.cleanupDeadAircraft(level);

                for (UUID id : blockEntity.getAircraftUUIDs()) {
                    String type = blockEntity.getAircraftType(id);
                    Entity entity = level.getEntity(id);

                    // These defaults describe an aircraft whose entity is not loaded: position
                    // ZERO, no ammo and maxAmmo 1. The state string starts with a legacy
                    // section-sign formatting code before UNLOADED.
                    BlockPos pos = BlockPos.ZERO;
                    String state = "\u00a78UNLOADED";
                    int ammo = 0;
                    int maxAmmo = 1;

                    if (entity != null) {
                        pos = entity.blockPosition();
                        // Map aircraft type and flight phase to a display state
                        if (entity instanceof BreezeInterceptorEntity interceptor) {
                            // Example mapping: phase 0 gives PARKED, 7 gives ATTACKING, 10 gives
                            // RETURNING, and 3 or 13 gives FLYING.
                            int phase = interceptor.getFlightPhase();
                            // Only phase 0 = landed/parked
                            if (phase == 0) state = "PARKED";
                            // Phase 7 = attacking
                            else if (phase == 7) state = "ATTACKING";
                            // Phases 8-12 = returning to base
                            else if (phase >= 8 && phase <= 12) state = "RETURNING";
                            // Any other phase = airborne
                            else state = "FLYING";
                            // Ammo for interceptor = all 3 weapon types combined
                            ammo = interceptor.getBombCount() + interceptor.getGaleDartCount() + interceptor.getGustDartCount();
                            // The cap is a fixed 28, compared against the sum of the three weapon
                            // counters.
                            maxAmmo = 28;
                        }
                        else if (entity instanceof MothDragonEntity b2) {
                            // A Moth Dragon is never reported as ATTACKING or RETURNING. Having a
                            // target is the only thing that separates FLYING from PARKED.
                            state = b2.hasTarget() ? "FLYING" : "PARKED";
                            ammo = b2.getLoadedBombType() > 0 ? 1 : 0; // a loaded bomb counts as 1
                            maxAmmo = 1;
                        }
                        else if (entity instanceof PhantomBroodcarrierEntity broodcarrier) {
                            // An active bombing run takes priority over simply having a target.
                            state = broodcarrier.isBombingActive() ? "ATTACKING" : (broodcarrier.hasTarget() ? "FLYING" : "PARKED");
                            ammo = broodcarrier.getBombCount();
                            maxAmmo = 50;
                        }
                        else {
                            // This covers a loaded entity that is none of the three aircraft
                            // classes. It reports maxAmmo 0, unlike the unloaded default of 1.
                            state = "UNKNOWN";
                            maxAmmo = 0;
                        }
                    }

                    // The UUID travels as its string form, next to the type string stored at
                    // purchase.
                    infos.add(new MilitaryTerminalSyncS2C.AircraftSyncInfo(
                            id.toString(),
                            type,
                            state,
                            pos,
                            ammo,
                            maxAmmo
                    ));
                }

                // The reply is sent even when the terminal has no aircraft, in which case the list
                // is empty and only the balance is useful.
                PacketDistributor.sendToPlayer(sp, new MilitaryTerminalSyncS2C(balance, infos));
            }
        });
    }
}
