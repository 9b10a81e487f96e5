/*
 * Intercepts block use and block-break start packets on the server before vanilla handles them.
 * When a raycast finds a vehicle block, the packet's sequence is acknowledged, the idle timer is
 * reset, the vehicle-specific action runs, and the vanilla handler is cancelled. With no hit,
 * vanilla proceeds as usual.
 */
package com.fenravan.iv.mixin;

import com.fenravan.iv.event.VehicleBlockInteractionHandler;
import com.fenravan.iv.world.vehicle.interaction.VehicleBlockInteraction;

import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class VehicleBlockInteractionMixin {

    @Shadow public ServerPlayer player;

    @Inject(method = "handleUseItemOn", at = @At("HEAD"), cancellable = true)
    private void iv$onUseItemOn(ServerboundUseItemOnPacket packet, CallbackInfo ci) {
        if (this.player == null) return;
        if (!(this.player.level() instanceof ServerLevel level)) return;
        // Work happens only on the server thread; runs on any other thread pass through untouched.
        if (!level.getServer().isSameThread()) return;

        VehicleBlockInteraction.VehicleBlockHitResult hit = VehicleBlockInteraction.raycastVehicleBlock(player, level);
        // A null hit leaves the packet entirely to vanilla.
        if (hit == null) return;

        // Acknowledge the packet sequence and refresh the idle timer, then
        // handle the vehicle block instead of the vanilla handler.
        this.player.connection.ackBlockChangesUpTo(packet.getSequence());
        this.player.resetLastActionTime();
        VehicleBlockInteractionHandler.useVehicleBlock(player, hit, packet.getHand());
        ci.cancel();
    }

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void iv$onPlayerAction(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        if (this.player == null) return;
        if (!(this.player.level() instanceof ServerLevel level)) return;
        if (!level.getServer().isSameThread()) return;
        // Only starting to destroy a block is intercepted; every other action goes to vanilla.
        if (packet.getAction() != ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) return;

        VehicleBlockInteraction.VehicleBlockHitResult hit = VehicleBlockInteraction.raycastVehicleBlock(player, level);
        if (hit == null) return;

        // Acknowledged before admission is checked, so the sequence is answered even when the
        // break is refused.
        this.player.connection.ackBlockChangesUpTo(packet.getSequence());
        this.player.resetLastActionTime();
        // The block is only broken if the interaction is admitted; the vanilla
        // handler is skipped either way.
        if (VehicleBlockInteractionHandler.admitInteraction(player)) {
            VehicleBlockInteraction.breakVehicleBlock(hit, player);
        }
        ci.cancel();
    }
}
