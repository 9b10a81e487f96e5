/*
 * Handles a client request to pair a miner with a drill vehicle. The record carries two entity
 * ids, which the codec writes and reads as var-ints. On the server, handle resolves the miner
 * first and then the drill through MinerDrillPacketGuard, and only then asks the miner to take the
 * drill. The order matters because the drill check also measures the drill's distance from that
 * miner.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Assigns a nearby drill vehicle to the selected miner.
 */
public record MinerAssignDrillVehicleC2S(int minerId, int vehicleId) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<MinerAssignDrillVehicleC2S> TYPE =
		new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_assign_drill_vehicle")
		);
	/**
	 * The encoder and decoder must keep the same field order: miner id first, then vehicle id.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MinerAssignDrillVehicleC2S> STREAM_CODEC =
		StreamCodec.of(
			(buf, value) -> {
				buf.writeVarInt(value.minerId());
				buf.writeVarInt(value.vehicleId());
			},
			buf -> new MinerAssignDrillVehicleC2S(buf.readVarInt(), buf.readVarInt())
		);

	@Override
	public CustomPacketPayload.Type<MinerAssignDrillVehicleC2S> type() {
		return TYPE;
	}

	public static void handle(MinerAssignDrillVehicleC2S payload, IPayloadContext context) {
		// The work is queued onto the server's main thread so that entity lookups and miner
		// changes do not run alongside the game tick.
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				MinerEntity miner = MinerDrillPacketGuard.getAuthorizedMiner(player, payload.minerId());
				// The guard has already shown the player why it refused, so the handler just stops
				// here.
				if (miner == null) {
					return;
				}

				DrillVehicleEntity drill = MinerDrillPacketGuard.getAuthorizedDrill(player, miner, payload.vehicleId());
				if (drill == null) {
					return;
				}

				// Success and failure both report on the player's action bar; failure goes through
				// the guard's reject helper.
				if (miner.tryAssignDrillVehicle(player, drill.getId())) {
					player.displayClientMessage(Component.translatable("message.intelligentvillagers.miner.drill.assign_success"), true);
				} else {
					MinerDrillPacketGuard.reject(player, "message.intelligentvillagers.miner.drill.assign_failed");
				}
			}
		});
	}
}
