/*
 * Places a pulled leveling roller entity next to the clicked block face and hooks it to the
 * placing player. The entity type comes from a supplier that is resolved on each placement. useOn
 * runs a chain of server-side checks (loaded chunk, build height, world border, free space) before
 * spawning, so the item is used up only after the entity has actually been added to the level.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.world.entity.leveling.PulledLevelingRollerEntity;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.gameevent.GameEvent;

public final class PulledLevelingRollerItem extends Item {
    /**
     * Held as a supplier rather than the type itself, and read only inside useOn, so the type is
     * looked up each time a roller is placed.
     */
    private final Supplier<? extends EntityType<PulledLevelingRollerEntity>> entityType;

    public PulledLevelingRollerItem(Supplier<? extends EntityType<PulledLevelingRollerEntity>> entityType, Properties properties) {
        super(properties);
        this.entityType = Objects.requireNonNull(entityType, "entityType");
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        tooltipComponents.add(Component.translatable("tooltip.iv.pulled_leveling_roller.place").withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.translatable("tooltip.iv.pulled_leveling_roller.attach").withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.translatable("tooltip.iv.pulled_leveling_roller.cargo").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        if (ctx.getLevel().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(ctx.getLevel() instanceof ServerLevel level) || !(ctx.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.FAIL;
        }
        // The target block is the neighbour on the clicked side, e.g. clicking the top of a block
        // at y 64 places the roller at y 65.
        BlockPos pos = ctx.getClickedPos().relative(ctx.getClickedFace());
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x = -17 gives chunk
        // -2; getChunkNow returns null for a chunk that is not loaded instead of loading it.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return InteractionResult.FAIL;
        if (!level.isInWorldBounds(pos)) return InteractionResult.FAIL;
        PulledLevelingRollerEntity roller = entityType.get().create(level);
        if (roller == null) return InteractionResult.FAIL;
        // Centres the roller horizontally in the block with its base on the block floor; the
        // position must be set before the border and collision checks, because both use the
        // entity's bounding box.
        roller.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        roller.setYRot(player.getYRot());
        roller.setOwnerUUID(player.getUUID());
        if (!level.getWorldBorder().isWithinBounds(roller.getBoundingBox()) || !level.noCollision(roller)) {
            player.displayClientMessage(Component.translatable("message.iv.pulled_leveling_roller.spawn_blocked"), true);
            return InteractionResult.FAIL;
        }

        if (!level.addFreshEntity(roller)) {
            return InteractionResult.FAIL;
        }

        // The attach attempt runs only after addFreshEntity has succeeded, so the roller is
        // already in the world when it is hooked to the player.
        roller.tryAttach(player, true);
        level.gameEvent(player, GameEvent.ENTITY_PLACE, pos);
        if (!player.getAbilities().instabuild) {
            ctx.getItemInHand().shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}
