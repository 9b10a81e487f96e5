/*
 * A cart block that a player holding a lead can turn into a CartEntity hitched to a horse they
 * have leashed within 8 blocks. The block is removed, the cart spawned and the lead used up in one
 * server-side step. The only state is a horizontal FACING, which picks the box-plus-shaft shape
 * and later sets the cart's yaw. Subclasses supply the block entity and may override getCartType,
 * which defaults to SEEDER.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.entity.cart.CartEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public abstract class HorseCartBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Filled once by the static block below with one entry for each horizontal direction.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Simple box + shaft stub.

        // Cart body
        VoxelShape cartBody = Block.box(0, 0, 0, 16, 12, 16);
        // Stub of the shaft
        VoxelShape shaftN = Block.box(2, 0, -8, 14, 10, 0);
        // Each shaft is 12 pixels wide and 10 tall and reaches 8 pixels past the cell on its side,
        // so the outline sticks half a block into the neighbouring cell.
        VoxelShape shaftS = Block.box(2, 0, 16, 14, 10, 24);
        VoxelShape shaftE = Block.box(16, 0, 2, 24, 10, 14);
        VoxelShape shaftW = Block.box(-8, 0, 2, 0, 10, 14);

        // The stub sits on the FACING side: a north-facing cart has its shaft to the north.
        SHAPES.put(Direction.NORTH, Shapes.or(cartBody, shaftN));
        SHAPES.put(Direction.SOUTH, Shapes.or(cartBody, shaftS));
        SHAPES.put(Direction.EAST,  Shapes.or(cartBody, shaftE));
        SHAPES.put(Direction.WEST,  Shapes.or(cartBody, shaftW));
    }

    public HorseCartBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * Left to subclasses, so each cart kind chooses its own block entity, or none.
     */
    @Nullable
    @Override
    public abstract BlockEntity newBlockEntity(BlockPos pos, BlockState state);

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // FACING is the opposite of the placer's look, so the shaft points back toward the player
        // who placed it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The NORTH fallback is only used for a direction missing from SHAPES, which FACING's four
        // horizontal values never give.
        return SHAPES.getOrDefault(state.getValue(FACING), SHAPES.get(Direction.NORTH));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Collision uses the same shape as the outline, shaft stub included.
        return SHAPES.getOrDefault(state.getValue(FACING), SHAPES.get(Direction.NORTH));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                               BlockPos pos, Player player, InteractionHand hand,
                                               BlockHitResult hit) {
        // The client reports success at once; the search and the swap happen only on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;

        if (stack.is(Items.LEAD)) {
            // Look for a nearby horse leashed by this player
            var horse = level.getEntitiesOfClass(AbstractHorse.class,
                    player.getBoundingBox().inflate(8.0),
                    h -> h.isLeashed() && h.getLeashHolder() == player)
                .stream().findFirst().orElse(null);

            if (horse != null) {
                CartEntity.CartType cartType = getCartType();
                // The cart spawns centred on the block's x and z at its floor height and takes its
                // yaw from FACING.
                CartEntity cart = new CartEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, cartType);
                cart.setYRot(state.getValue(FACING).toYRot());
                // The leash is released before hitching; the second argument being false means no
                // lead item drops from it.
                horse.dropLeash(true, false);
                cart.attachToHorse(horse);
                level.addFreshEntity(cart);
                // Flag 3 updates neighbours and clients; then one lead is taken from the held
                // stack.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                stack.shrink(1);
                return ItemInteractionResult.SUCCESS;
            }
        }
        // Any other item, or a lead with no matching horse, falls through to the normal click
        // handling.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /**
     * The kind of cart spawned; subclasses override it to spawn a different type.
     */
    protected CartEntity.CartType getCartType() {
        return CartEntity.CartType.SEEDER;
    }
}
