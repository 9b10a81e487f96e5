/*
 * Turns a right-click on the armory into a rearm of every nearby aircraft of the two supported
 * entity types, done only on the server. Each matching entity is rearmed by saving its data to a
 * tag, overwriting the ammunition counts and reading the tag back, after which the player gets an
 * action-bar message and everyone nearby hears a sound. The block keeps only a horizontal facing
 * in its state and creates its own block entity.
 */
package com.fenravan.iv.world.level.block.military;

import com.fenravan.iv.world.entity.vehicle.BreezeInterceptorEntity;
import com.fenravan.iv.world.entity.vehicle.PhantomBroodcarrierEntity;
import com.fenravan.iv.world.level.block.entity.military.WeaponsArmoryBlockEntity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Weapons Armory Block.
 *
 * Right-click to reload all aircraft within 30 blocks:
 * - F-22: 2 bombs, 4 gale darts, 2 gust darts
 * - B-52: 50 bombs
 */
public class WeaponsArmoryBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Grown on every side of the block's unit box, so the search covers a 61-block cube, and
     * corners reach farther than 30 blocks away.
     */
    private static final double RELOAD_RADIUS = 30.0;

    public WeaponsArmoryBlock(BlockBehaviour.Properties props) {
        super(props);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Takes the opposite of the way the player looks, so the block's front faces the placer.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                             Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            // The client only reports success so the hand swings; all searching and rearming
            // happens in the server branch.
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer sp) {
            AABB searchArea = new AABB(pos).inflate(RELOAD_RADIUS);
            // The predicate admits only the two aircraft types, so every entity in the list is
            // counted below and reloadedCount ends equal to the list size.
            List<Entity> nearbyAircraft = level.getEntities((Entity) null, searchArea,
                    e -> e instanceof BreezeInterceptorEntity || e instanceof PhantomBroodcarrierEntity);

            if (nearbyAircraft.isEmpty()) {
                sp.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.armory.no_aircraft")
                                .withStyle(ChatFormatting.RED), true);
                // CONSUME rather than PASS, so an empty search still ends the interaction after
                // the red warning.
                return InteractionResult.CONSUME;
            }

            int reloadedCount = 0;
            for (Entity entity : nearbyAircraft) {
                if (entity instanceof BreezeInterceptorEntity interceptor) {
                    reloadF22(interceptor);
                    reloadedCount++;
                } else if (entity instanceof PhantomBroodcarrierEntity broodcarrier) {
                    reloadB52(broodcarrier);
                    reloadedCount++;
                }
            }

            sp.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.armory.reloaded", reloadedCount)
                            .withStyle(ChatFormatting.GREEN), true);

            // A null player makes the sound play for everyone nearby, the user included.
            level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 1.0F, 1.2F);

            return InteractionResult.CONSUME;
        }
        // Reached on the server when the player is not a ServerPlayer; nothing is reloaded.
        return InteractionResult.PASS;
    }

    /** Reloads F-22 bombs and darts using NBT. */
    private void reloadF22(BreezeInterceptorEntity interceptor) {
        CompoundTag tag = new CompoundTag();
        // Filling the tag from the entity first means keys other than the counts are read back
        // with the values it just wrote.
        interceptor.addAdditionalSaveData(tag);
        // Counts are set to fixed values rather than added, so reusing the armory never stacks
        // ammunition past these amounts.
        tag.putInt("BombCount", 2);
        tag.putInt("GaleDartCount", 4);
        tag.putInt("GustDartCount", 2);
        interceptor.readAdditionalSaveData(tag);
    }

    /** Reloads B-52 bombs using NBT. */
    private void reloadB52(PhantomBroodcarrierEntity broodcarrier) {
        CompoundTag tag = new CompoundTag();
        broodcarrier.addAdditionalSaveData(tag);
        tag.putInt("BombCount", 50);
        // Reading the tag back is what applies the new count; writing the tag alone changes
        // nothing on the entity.
        broodcarrier.readAdditionalSaveData(tag);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WeaponsArmoryBlockEntity(pos, state);
    }
}
