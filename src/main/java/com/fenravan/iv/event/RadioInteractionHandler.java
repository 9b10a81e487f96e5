package com.fenravan.iv.event;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.RadioBlock;
import com.fenravan.iv.world.level.block.entity.RadioBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public class RadioInteractionHandler {

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        InteractionHand hand = event.getHand();

        if (level.isClientSide) return;

        ItemStack heldStack = player.getItemInHand(hand);
        // Only items that can play in a jukebox trigger radio placement.
        if (!heldStack.has(DataComponents.JUKEBOX_PLAYABLE)) return;

        Inventory inventory = player.getInventory();
        int radioSlot = findRadioSlot(inventory);

        // A radio anywhere in the inventory is enough; the held item must be the disc.
        if (radioSlot == -1) return;

        // Check if player is looking at a block surface
        BlockHitResult hitResult = getPlayerPOVHitResult(level, player);
        if (hitResult == null) return;

        // The radio goes into the block next to the hit face, and that block must be replaceable,
        // such as air or grass.
        BlockPos placePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        if (!level.getBlockState(placePos).canBeReplaced()) return;

        // Check that block below is a solid surface
        if (!level.getBlockState(placePos.below()).isFaceSturdy(level, placePos.below(), Direction.UP)) return;

        // Remove one radio from the originally found slot
        inventory.removeItem(radioSlot, 1);

        // Direction that radio faces (takes from player's horizontal direction)
        Direction facing = player.getDirection().getOpposite();

        // Set block state: OPEN=false, HAS_DISC=true, PLAYING=true
        BlockState radioState = ModBlocks.RADIO.get().defaultBlockState()
                .setValue(RadioBlock.FACING, facing)
                .setValue(RadioBlock.OPEN, false)
                .setValue(RadioBlock.HAS_DISC, true)
                .setValue(RadioBlock.PLAYING, true);

        // UPDATE_ALL notifies neighbours and clients so the placed radio is visible at once.
        level.setBlock(placePos, radioState, Block.UPDATE_ALL);

        // Insert the disc (splits 1 item from held stack)
        if (level.getBlockEntity(placePos) instanceof RadioBlockEntity radio) {
            // split(1) removes one disc from the held stack, so the player loses exactly one disc.
            radio.insertDisc(heldStack.split(1));
        }

        // Wood place sound plus a quieter trapdoor-close sound
        level.playSound(null, placePos, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
        level.playSound(null, placePos, SoundEvents.WOODEN_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5F, 1.0F);

        // Trigger dance on nearest citizen within 8 blocks
        triggerNearestCitizenDance(level, placePos);

        // The event is cancelled so the disc's normal right-click use does not also run.
        event.setCanceled(true);
    }

    /**
     * Finds the first radio item in the inventory, returns slot index or -1.
     */
    private static int findRadioSlot(Inventory inventory) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(ModItems.RADIO.get())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Raycast from player's look direction to find the block they're targeting.
     * Returns the hit result or null if no block within reach.
     */
    private static BlockHitResult getPlayerPOVHitResult(Level level, Player player) {
        // 4.5 blocks is the reach used for the raycast.
        double reach = 4.5;
        Vec3 eyePos = player.getEyePosition(1.0F);
        Vec3 lookVec = player.getLookAngle();
        Vec3 endPos = eyePos.add(lookVec.x * reach, lookVec.y * reach, lookVec.z * reach);

        BlockHitResult hitResult = level.clip(new ClipContext(
                eyePos, endPos, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));

        // A miss returns null so the caller places nothing when the player looks at air.
        if (hitResult.getType() == HitResult.Type.MISS) return null;
        return hitResult;
    }

    /**
     * Finds the nearest alive, non-dancing citizen within 8 blocks and triggers the dance.
     */
    private static void triggerNearestCitizenDance(Level level, BlockPos pos) {
        if (level.isClientSide) return;

        if (level instanceof ServerLevel serverLevel) {
            CitizenEntity nearest = null;
            // 64.0 is a squared distance, so only citizens within 8 blocks count; the strict
            // less-than excludes exactly 8.
            double nearestDist = 64.0;

            for (CitizenEntity citizen : WorkerRegistry.getInstance().getWorkersByType(serverLevel, CitizenEntity.class)) {
                if (!citizen.isDancing() && citizen.isAlive()) {
                    double dist = citizen.blockPosition().distSqr(pos);
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        nearest = citizen;
                    }
                }
            }

            if (nearest != null) {
                nearest.startDancing(0, pos);
            }
        }
    }
}
