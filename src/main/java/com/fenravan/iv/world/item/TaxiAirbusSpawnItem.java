/*
 * Turns a right-click on a block into the start of a scheduled taxi airbus build 6 blocks above
 * that block, facing the player's horizontal direction. On the server, useOn first scans a rotated
 * 48 by 13 by 31 box for obstacles. Only when no position in that box is blocked does it pass the
 * position, facing and user's UUID to ScheduledAirbusBuild, show a status line and remove one
 * item. On the client the item gets a custom renderer that draws the 3D airbus model through the
 * shared ModItemBEWLR instance.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.world.vehicle.ScheduledAirbusBuild;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Taxi Airbus Spawn Item - Starts building a taxi airbus vehicle.
 * The 3D model is rendered via BEWLR.
 */
public class TaxiAirbusSpawnItem extends Item {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(TaxiAirbusSpawnItem.class);
    
    public TaxiAirbusSpawnItem(Properties properties) {
        super(properties);
    }
    
    /**
     * Registers client extensions whose renderer forwards every item render call, in any display
     * context, to ModItemBEWLR with the TAXI_AIRBUS model type; getCustomRenderer builds a new
     * renderer each time it is called.
     */
    public void initializeClient(java.util.function.Consumer<net.neoforged.neoforge.client.extensions.common.IClientItemExtensions> consumer) {
        consumer.accept(new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions() {
            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return new net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer(
                        net.minecraft.client.Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                        net.minecraft.client.Minecraft.getInstance().getEntityModels()) {
                    @Override
                    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext,
                            com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer,
                            int packedLight, int packedOverlay) {
                        com.fenravan.iv.client.renderer.ModItemBEWLR.getInstance().renderByType(
                                stack, displayContext, poseStack, buffer, packedLight, packedOverlay,
                                com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D.TAXI_AIRBUS);
                    }
                };
            }
        });
    }
    
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos();
        
        // The client returns success without checks so the swing plays; the space check,
        // scheduling and item use happen on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        
        // The origin is lifted 6 blocks above the clicked block, so the checked box spans from
        // clicked y+6 to y+18.
        if (level instanceof ServerLevel serverLevel) {
            // Place the airbus 6 blocks above clicked position
            BlockPos spawnPos = clickedPos.above(6);
            // getHorizontalDirection gives the player's facing, which rotateAndOffset uses to
            // orient the space check, and which is also passed on to the build.
            Direction facing = context.getHorizontalDirection();
            
            // Check if there's enough space
            if (!canPlaceAirbus(level, spawnPos, facing)) {
                // Messages go to the action bar (the true flag) and are skipped when no player is
                // involved; the item is kept when space is lacking.
                if (context.getPlayer() != null) {
                    context.getPlayer().displayClientMessage(
                        Component.translatable("message.intelligentvillagers.taxi_airbus.not_enough_space")
                            .withStyle(ChatFormatting.RED), true);
                }
                return InteractionResult.FAIL;
            }
            
            // With no player the build still starts, with a null owner.
            UUID ownerUUID = context.getPlayer() != null ? context.getPlayer().getUUID() : null;
            ScheduledAirbusBuild.startBuild(serverLevel, spawnPos, facing, ownerUUID);
            
            if (context.getPlayer() != null) {
                context.getPlayer().displayClientMessage(
                    Component.translatable("message.intelligentvillagers.taxi_airbus.building")
                        .withStyle(ChatFormatting.GREEN), true);
            }
            
            // Consume the item
            context.getItemInHand().shrink(1);
            
            // CONSUME is returned after one item has been removed from the held stack.
            return InteractionResult.CONSUME;
        }
        
        // Reached only if a server-side level is not a ServerLevel.
        return InteractionResult.FAIL;
    }
    
    /**
     * Check if there's enough space to place the airbus.
     */
    private boolean canPlaceAirbus(Level level, BlockPos origin, Direction facing) {
        // Check a 48x13x31 area for the airbus
        for (int x = -2; x <= 45; x++) {
            // The box covers x from -2 to 45 (48 long), y from 0 to 12 (13 high) and z from -15 to
            // 15 (31 wide) around the origin, which is 19,344 positions; the scan stops at the
            // first blocking one.
            for (int y = 0; y <= 12; y++) {
                for (int z = -15; z <= 15; z++) {
                    BlockPos checkPos = rotateAndOffset(origin, x, y, z, facing);
                    // A position blocks placement only when it is neither air nor replaceable, so
                    // replaceable blocks such as tall grass do not prevent it.
                    if (!level.getBlockState(checkPos).isAir() && 
                        !level.getBlockState(checkPos).canBeReplaced()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Rotate offset based on direction.
     */
    private BlockPos rotateAndOffset(BlockPos origin, int x, int y, int z, Direction facing) {
        // Maps local coordinates (x along the length, y up, z across) into world offsets for each
        // facing. For example, EAST with x=10, z=3 gives offset(-3, y, -10), and NORTH with the
        // same values gives offset(-10, y, 3). Any direction not listed uses the local offsets
        // unchanged.
        return switch (facing) {
            case NORTH -> origin.offset(-x, y, z);
            case SOUTH -> origin.offset(x, y, -z);
            case WEST -> origin.offset(z, y, x);
            case EAST -> origin.offset(-z, y, -x);
            default -> origin.offset(x, y, z);
        };
    }
}
