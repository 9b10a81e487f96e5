/*
 * Applies a client's edit to one animal pen of a ranch block on the server thread: it finds the
 * RancherBlockEntity at the packet's position, picks the pen whose id matches, and changes only
 * the fields the packet carries. Afterwards the entity is marked changed and a block update is
 * sent so clients receive the new pen settings. An unknown position or pen id yields an action-bar
 * message and no change.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.AnimalPenArea;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockPenConfigC2S;
import com.fenravan.iv.world.level.block.entity.RancherBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles configuration changes for a specific animal pen.
 */
public class RancherBlockPenConfigC2SHandler {

    public static void handlePacket(
        RancherBlockPenConfigC2S packet,
        IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (contextPlayer instanceof ServerPlayer player) {
                BlockPos rancherPos = packet.rancherPos();
                UUID penId = packet.getPenId();

                // Validate block entity exists
                Level level = player.level();
                BlockEntity blockEntity = level.getBlockEntity(rancherPos);
                if (blockEntity instanceof RancherBlockEntity rancher) {
                    // Find the pen area by ID
                    AnimalPenArea targetPen = null;
                    // Linear search over the ranch's pens; ids are compared with equals, so the
                    // first pen with a matching UUID wins.
                    for (AnimalPenArea pen : rancher.getAllPenAreas()) {
                        if (pen.getId().equals(penId)) {
                            targetPen = pen;
                            break;
                        }
                    }

                    // A missing pen stops here, before either setting is touched, so an id that
                    // matches no pen changes nothing.
                    if (targetPen == null) {
                        player.displayClientMessage(
                            Component.translatable("message.intelligentvillagers.rancher.pen_not_found"),
                            true
                        );
                        return;
                    }

                    // Apply changes
                    if (packet.animalType().isPresent()) {
                        String animalType = packet.animalType().get();
                        // An empty string is how the type is cleared: it is stored as null, while
                        // an absent Optional leaves the current type as it is.
                        targetPen.setAnimalType(animalType.isEmpty() ? null : animalType);
                    }

                    if (packet.breedingEnabled().isPresent()) {
                        targetPen.setBreedingEnabled(packet.breedingEnabled().get());
                    }

                    // Force client update
                    rancher.setChanged();
                    // Flag 3 combines notify-neighbours (1) and send-to-clients (2); old and new
                    // state are the same object because only block entity data changed.
                    level.sendBlockUpdated(rancherPos, rancher.getBlockState(), rancher.getBlockState(), 3);
                } else {
                    player.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.rancher.not_found"),
                        true
                    );
                }
            }
        });
    }
}
