/*
 * Places a ModChestMinecartEntity when used on a RailBlock or PoweredRailBlock. The server spawns
 * the cart and removes one item from the stack, and both sides report success.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.world.entity.ModChestMinecartEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RailBlock;

/**
 * Chest minecart of the mining trains: placed on a rail, it becomes a ModChestMinecartEntity.
 */
public class ModChestMinecartItem extends Item {

    public ModChestMinecartItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        Block block = level.getBlockState(pos).getBlock();
        // Any other block fails without consuming the item. This includes rail blocks that are
        // neither RailBlock nor PoweredRailBlock.
        if (!(block instanceof RailBlock) && !(block instanceof PoweredRailBlock)) {
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide) {
            // The cart spawns at the centre of the rail block, 0.0625 (1/16 block) above its
            // floor. For example, a rail at (10, 64, -3) gives (10.5, 64.0625, -2.5).
            level.addFreshEntity(new ModChestMinecartEntity(level, pos.getX() + 0.5, pos.getY() + 0.0625, pos.getZ() + 0.5));
            ctx.getItemInHand().shrink(1);
        }
        // Returns SUCCESS on the client, which swings the hand, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
