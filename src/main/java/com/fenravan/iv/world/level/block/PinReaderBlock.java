/*
 * Implements a wall-mounted PIN reader block with a shallow shape and a block entity. When a
 * player uses it on the server, it searches a box around itself for the closest VaultDoorBlock or
 * HexVaultDoorBlock. It then sends that player a packet carrying the reader's position, the door's
 * position and the reader entity's unlocked flag. The UUID of the player who places the block is
 * stored on the block entity as its owner. findVaultDoor is public and static, so it needs only a
 * level and a position.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.net.s2c.bank.OpenPinScreenS2C;
import com.fenravan.iv.world.level.block.entity.PinReaderBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * PIN reader beside a vault door. Using it opens the PIN pad for the nearest vault door within
 * a few blocks; the entered PIN unlocks or locks that door.
 */
public class PinReaderBlock extends DecorationBlock implements EntityBlock {
    /** How far from the reader the vault door may stand. */
    private static final int DOOR_RANGE = 4;

    public PinReaderBlock(BlockBehaviour.Properties properties) {
        // In pixels, the shape is 8 wide (x 4..12), 10 tall (y 3..13) and 2 deep (z 14..16), a
        // thin plate against the block's z=16 face.
        super(properties, Block.box(4, 3, 14, 12, 13, 16));
    }

    /**
     * Scans a 9×5×9 box (405 positions): DOOR_RANGE blocks each way horizontally and 2 up and
     * down. It keeps the door with the smallest squared distance, and returns null if the box
     * holds none. For example, a door at offset (1,0,0) has distSqr 1 and beats one at (0,0,2)
     * with distSqr 4. Because the comparison is strict, a tie keeps the door found first in
     * iteration order.
     */
    @Nullable
    public static BlockPos findVaultDoor(Level level, BlockPos reader) {
        BlockPos best = null;
        for (BlockPos p : BlockPos.betweenClosed(reader.offset(-DOOR_RANGE, -2, -DOOR_RANGE), reader.offset(DOOR_RANGE, 2, DOOR_RANGE))) {
            Block block = level.getBlockState(p).getBlock();
            if ((block instanceof VaultDoorBlock || block instanceof HexVaultDoorBlock)
                    && (best == null || p.distSqr(reader) < best.distSqr(reader))) {
                // betweenClosed reuses one mutable position for every step. Without immutable(),
                // best would keep moving with the cursor and end at the box's last corner.
                best = p.immutable();
            }
        }
        return best;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only a ServerPlayer passes this check, so the search and the packet run on the server
        // alone. When no door is in range, nothing is sent, but the use still counts as a success.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof PinReaderBlockEntity reader) {
            BlockPos door = findVaultDoor(level, pos);
            if (door != null) {
                PacketDistributor.sendToPlayer(serverPlayer, new OpenPinScreenS2C(pos, door, reader.isUnlocked()));
            }
        }
        // This returns SUCCESS on the client, which swings the arm, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a placing Player becomes the owner. A block set by another living entity, or with
        // no placer, leaves the owner unset.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof PinReaderBlockEntity reader) {
            reader.setOwnerUUID(player.getUUID());
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PinReaderBlockEntity(pos, state);
    }
}
