/*
 * useDoorKey holds the whole key logic. It maps the click to the door's lower half and reads the
 * binding from the stack's custom data: a BoundDoor flag, the coordinates and a dimension id. It
 * then checks PrisonFacilityService permission and PrisonGeometry pairing, and finally either
 * writes the binding or flips LOCKED through PrisonFacilityService.setDoor. The allowBinding flag
 * lets a caller refuse to bind an unbound key. The tooltip and the glint read the same BoundDoor
 * flag.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.CellDoorBlock;

import net.minecraft.world.item.Item;

/**
 * Key for cell doors: binds to the first cell door it is used on, then toggles that door's lock.
 * Use is checked by {@link com.fenravan.iv.prison.PrisonFacilityService} and only works on doors
 * paired in the prison grid.
 */
public class CellKeyItem extends Item {
    /**
     * One key per stack, since each stack carries its own door binding.
     */
    public CellKeyItem(Properties properties) { super(properties.stacksTo(1)); }

    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        // Binding is allowed here, so on the server a PASS on a cell door can only mean the key is
        // bound to another door, which becomes a wrong-door FAIL.
        net.minecraft.world.InteractionResult result = useDoorKey(context.getItemInHand(), context, true);
        if (result == net.minecraft.world.InteractionResult.PASS && !context.getLevel().isClientSide
            && context.getLevel().getBlockState(context.getClickedPos()).is(ModBlocks.CELL_DOOR.get())) {
            message(context, "message.intelligentvillagers.cell_key.wrong_door", net.minecraft.ChatFormatting.RED);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        return result;
    }

    public static net.minecraft.world.InteractionResult useDoorKey(net.minecraft.world.item.ItemStack key, net.minecraft.world.item.context.UseOnContext context, boolean allowBinding) {
        net.minecraft.world.level.Level level = context.getLevel();
        net.minecraft.core.BlockPos clicked = context.getClickedPos();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(clicked);
        // Any other block gets PASS so normal interaction continues.
        if (!state.is(ModBlocks.CELL_DOOR.get())) return net.minecraft.world.InteractionResult.PASS;
        // The client reports success without any checks; the server decides the outcome.
        if (level.isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
        // A use without a ServerPlayer fails here.
        if (!(context.getPlayer() instanceof net.minecraft.server.level.ServerPlayer player)) return net.minecraft.world.InteractionResult.FAIL;
        // Both halves map to the lower half, so either half gives the same binding; e.g. clicking
        // the upper half at y=65 uses y=64.
        net.minecraft.core.BlockPos lower = state.getValue(CellDoorBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? clicked.below() : clicked;
        // copyTag gives an editable copy; changes only reach the stack when key.set writes it back
        // below.
        net.minecraft.nbt.CompoundTag tag = key.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        // A missing flag reads as false, so a fresh key counts as unbound.
        boolean bound = tag.getBoolean("BoundDoor");
        if (!bound && !allowBinding) return net.minecraft.world.InteractionResult.PASS;
        // All three coordinates and the dimension id must match the lower half. Any mismatch
        // returns PASS and leaves the reaction to the caller.
        if (bound && (tag.getInt("DoorX") != lower.getX() || tag.getInt("DoorY") != lower.getY()
            || tag.getInt("DoorZ") != lower.getZ() || !tag.getString("DoorDim").equals(level.dimension().location().toString()))) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        // Permission is checked before binding as well as before toggling, so a key cannot bind to
        // a door the player may not use.
        if (!com.fenravan.iv.prison.PrisonFacilityService.mayUseCellKey(player, lower)) {
            message(context, "prison.v2.key_denied", net.minecraft.ChatFormatting.RED);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        // Only doors paired in the prison grid can be keyed.
        boolean pooled = !com.fenravan.iv.prison.PrisonGeometry.grid(player.serverLevel()).pairedDoor(com.fenravan.iv.prison.PrisonGeometry.pos(lower));
        if (pooled) {
            message(context, "prison.v2.key_broken", net.minecraft.ChatFormatting.RED);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        if (!bound) {
            // A binding use only stores the coordinates, dimension and flag and returns; it does
            // not touch the lock.
            tag.putInt("DoorX", lower.getX()); tag.putInt("DoorY", lower.getY()); tag.putInt("DoorZ", lower.getZ());
            tag.putString("DoorDim", level.dimension().location().toString());
            tag.putBoolean("BoundDoor", true);
            key.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
            level.playSound(null, lower, net.minecraft.sounds.SoundEvents.ANVIL_USE, net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.5F);
            message(context, "message.intelligentvillagers.cell_key.key_bound", net.minecraft.ChatFormatting.GREEN);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        // The state is read again at the lower half, because the clicked state may belong to the
        // upper half.
        net.minecraft.world.level.block.state.BlockState actual = level.getBlockState(lower);
        boolean locked = actual.getValue(CellDoorBlock.LOCKED);
        // OPEN is kept as it is and LOCKED is flipped; if setDoor reports failure, the use fails
        // with no sound or message.
        if (!com.fenravan.iv.prison.PrisonFacilityService.setDoor(player.serverLevel(), lower, actual.getValue(CellDoorBlock.OPEN), !locked)) return net.minecraft.world.InteractionResult.FAIL;
        // locked holds the old value: a door that was locked is now unlocked, so it gets the open
        // sound at higher pitch, and the reverse for locking.
        level.playSound(null, lower, locked ? net.minecraft.sounds.SoundEvents.IRON_DOOR_OPEN : net.minecraft.sounds.SoundEvents.IRON_DOOR_CLOSE, net.minecraft.sounds.SoundSource.BLOCKS, 0.65F, locked ? 1.2F : 0.8F);
        message(context, locked ? "message.intelligentvillagers.cell_key.unlocked" : "message.intelligentvillagers.cell_key.locked", locked ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.YELLOW);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    private static void message(net.minecraft.world.item.context.UseOnContext context, String key, net.minecraft.ChatFormatting color) {
        // Messages go to the action bar; a null player is skipped without error.
        if (context.getPlayer() != null) context.getPlayer().displayClientMessage(net.minecraft.network.chat.Component.translatable(key).withStyle(color), true);
    }

    @Override
    public void appendHoverText(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.Item.TooltipContext context,
            java.util.List<net.minecraft.network.chat.Component> tooltip, net.minecraft.world.item.TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Empty or unbound data shows the not-bound line; the stored dimension is never shown.
        net.minecraft.nbt.CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        if (tag.getBoolean("BoundDoor")) {
            tooltip.add(net.minecraft.network.chat.Component.translatable("item.intelligentvillagers.cell_key.bound_to", tag.getInt("DoorX"), tag.getInt("DoorY"), tag.getInt("DoorZ")).withStyle(net.minecraft.ChatFormatting.GREEN));
            tooltip.add(net.minecraft.network.chat.Component.translatable("item.intelligentvillagers.cell_key.click_to_lock").withStyle(net.minecraft.ChatFormatting.GRAY));
        } else {
            tooltip.add(net.minecraft.network.chat.Component.translatable("item.intelligentvillagers.cell_key.not_bound").withStyle(net.minecraft.ChatFormatting.YELLOW));
        }
        // The scope line is added whether or not the key is bound.
        tooltip.add(net.minecraft.network.chat.Component.translatable("prison.v2.key_scope").withStyle(net.minecraft.ChatFormatting.GRAY));
    }

    @Override
    public boolean isFoil(net.minecraft.world.item.ItemStack stack) {
        // Only bound keys glint, so the binding is visible in inventories.
        return stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag().getBoolean("BoundDoor");
    }
}
