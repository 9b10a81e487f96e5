package com.fenravan.iv.event;

import com.fenravan.iv.world.entity.ModChestMinecartEntity;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Replaces vanilla chest minecarts with ModChestMinecartEntity when they spawn.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class MinecartReplacementHandler {

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Replacement is server-side only; the client receives the new entity from the server.
        if (event.getLevel().isClientSide()) return;

        // Check if it's a vanilla chest minecart (but not ours!)
        if (event.getEntity() instanceof MinecartChest vanillaCart &&
            !(event.getEntity() instanceof ModChestMinecartEntity)) {

            // Cancel the vanilla spawn
            event.setCanceled(true);

            // Create our replacement
            ModChestMinecartEntity modCart = new ModChestMinecartEntity(
                event.getLevel(),
                vanillaCart.getX(),
                vanillaCart.getY(),
                vanillaCart.getZ()
            );

            // Keep identity and passengers
            modCart.setUUID(vanillaCart.getUUID());
            List<Entity> passengers = List.copyOf(vanillaCart.getPassengers());

            // Copy rotation and motion
            modCart.setDeltaMovement(vanillaCart.getDeltaMovement());
            modCart.setYRot(vanillaCart.getYRot());
            modCart.setXRot(vanillaCart.getXRot());

            // Copy custom name if any
            if (vanillaCart.hasCustomName()) {
                modCart.setCustomName(vanillaCart.getCustomName());
            }

            // Copy contents
            for (int i = 0; i < vanillaCart.getContainerSize(); i++) {
                ItemStack stack = vanillaCart.getItem(i);
                if (!stack.isEmpty()) {
                    modCart.setItem(i, stack.copy());
                }
            }

            // Spawn our version on a later server task, outside of chunk loading
            MinecraftServer server = event.getLevel().getServer();
            server.tell(new TickTask(server.getTickCount(), () -> {
                if (modCart.level().addFreshEntity(modCart)) {
                    for (Entity passenger : passengers) {
                        passenger.startRiding(modCart, true);
                    }
                }
            }));
        }
    }
}
