/*
 * Stores up to 8 cell keys in the stack's bundle contents component and uses them on doors.
 * Right-clicks in the inventory move one key at a time between the ring and a slot or the cursor,
 * always adding at the end and taking from the end. Using the ring on a block hands each stored
 * key, in order, to CellKeyItem.useDoorKey until one key takes the action or refuses. The tooltip
 * lists each key's bound door. Every change reads the keys into a fresh list and writes a new
 * BundleContents back.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Bundle-like container for cell keys.
 * Right-click a door while holding this item to automatically try each stored key.
 * Hover tooltip shows which keys are on the ring.
 */
public class KeyRingItem extends Item {
    public KeyRingItem(Properties properties) {
        // Allows only one ring per slot, because its contents live on the stack itself.
        super(properties.stacksTo(1));
    }

    /** How many keys fit on a single key ring. */
    public static final int MAX_KEYS = 8;

    // ==================== Slot interaction (right-click keys into ring) ====================

    /**
     * When the key ring is on the cursor and right-clicked onto a slot,
     * a key in that slot is added, or the last key is put into an empty slot.
     */
    @Override
    public boolean overrideStackedOnOther(ItemStack ringStack, Slot slot, ClickAction action, Player player) {
        // Only right-click is handled; a left click returns false and the normal cursor swap
        // happens.
        if (action != ClickAction.SECONDARY) return false;
        ItemStack slotStack = slot.getItem();
        if (slotStack.isEmpty()) {
            // Remove last key from ring → put into the slot
            List<ItemStack> stored = getKeys(ringStack);
            // Checks that the slot accepts the key before removing it, so a key the slot would
            // refuse stays on the ring.
            if (stored.isEmpty() || !slot.mayPlace(stored.get(stored.size() - 1))) return false;
            ItemStack removed = removeLastKey(ringStack);
            if (!removed.isEmpty()) {
                slot.set(removed);
                // The pitch is randomised between 0.8 and 1.2, the same way as the other ring
                // sounds below.
                player.playSound(SoundEvents.BUNDLE_REMOVE_ONE, 0.8f, 0.8f + player.level().getRandom().nextFloat() * 0.4f);
                return true;
            }
        } else if (slotStack.getItem() instanceof CellKeyItem && slot.allowModification(player)) {
            // Add key to ring
            if (addKey(ringStack, slotStack)) {
                // addKey stored a copy of one key, so only one key leaves the slot; a stack of 3
                // keys leaves 2 behind.
                slotStack.shrink(1);
                player.playSound(SoundEvents.BUNDLE_INSERT, 0.8f, 0.8f + player.level().getRandom().nextFloat() * 0.4f);
                return true;
            }
        }
        // Returning false lets the game fall back to its normal click handling, for example when
        // the ring is full or the slot holds a non-key item.
        return false;
    }

    /**
     * Handles the mirror case, where the ring sits in the slot and the cursor stack is
     * right-clicked onto it; removed keys go to the cursor through slotAccess.
     */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack ringStack, ItemStack otherStack, Slot slot, ClickAction action, Player player, net.minecraft.world.entity.SlotAccess slotAccess) {
        if (action != ClickAction.SECONDARY) return false;
        if (!slot.allowModification(player)) return false;
        if (otherStack.isEmpty()) {
            ItemStack removed = removeLastKey(ringStack);
            if (!removed.isEmpty()) {
                slotAccess.set(removed);
                player.playSound(SoundEvents.BUNDLE_REMOVE_ONE, 0.8f, 0.8f + player.level().getRandom().nextFloat() * 0.4f);
                return true;
            }
        } else if (otherStack.getItem() instanceof CellKeyItem) {
            if (addKey(ringStack, otherStack)) {
                // Takes one key from the cursor stack per click.
                otherStack.shrink(1);
                player.playSound(SoundEvents.BUNDLE_INSERT, 0.8f, 0.8f + player.level().getRandom().nextFloat() * 0.4f);
                return true;
            }
        }
        return false;
    }

    // ==================== Bundle helpers ====================

    public static List<ItemStack> getKeys(ItemStack ringStack) {
        // Builds a new mutable list so callers can add or remove keys and then write it back; a
        // ring without the component gives an empty list.
        List<ItemStack> list = new ArrayList<>();
        BundleContents contents = ringStack.get(DataComponents.BUNDLE_CONTENTS);
        if (contents != null) {
            contents.items().forEach(list::add);
        }
        return list;
    }

    /** Returns true if the key was actually added (false = full or invalid). */
    public static boolean addKey(ItemStack ringStack, ItemStack keyStack) {
        // Empty stacks and non-key items are rejected before the size check.
        if (keyStack.isEmpty() || !(keyStack.getItem() instanceof CellKeyItem)) return false;
        List<ItemStack> keys = getKeys(ringStack);
        // With 8 keys already on the ring, a ninth is refused.
        if (keys.size() >= MAX_KEYS) return false;
        ItemStack copy = keyStack.copy();
        copy.setCount(1);
        keys.add(copy);
        // The component is replaced with a new one so the change is stored on the stack.
        ringStack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(keys));
        return true;
    }

    /** Removes the last key and returns it, or EMPTY if no keys on ring. */
    public static ItemStack removeLastKey(ItemStack ringStack) {
        List<ItemStack> keys = getKeys(ringStack);
        if (keys.isEmpty()) return ItemStack.EMPTY;
        // Last in, first out: the most recently added key comes off first.
        ItemStack removed = keys.remove(keys.size() - 1);
        ringStack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(keys));
        return removed;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Client-side: only claim the click when right-clicking a cell door
        if (context.getLevel().isClientSide) {
            // The client claims the click only on cell doors, so clicks on any other block fall
            // through to normal use.
            return context.getLevel().getBlockState(context.getClickedPos()).is(ModBlocks.CELL_DOOR.get())
                    ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        }

        List<ItemStack> keys = getKeys(context.getItemInHand());
        if (keys.isEmpty()) return InteractionResult.PASS;

        boolean usedAny = false;
        // Keys are tried in the order they were added; a PASS result moves on to the next key.
        for (int i = 0; i < keys.size(); i++) {
            ItemStack key = keys.get(i);
            InteractionResult result = tryUseKeyOnDoor(key, context);
            // A refusal ends the loop at once, and later keys are not tried.
            if (result == InteractionResult.FAIL) {
                // Key refused to open: stop here
                return InteractionResult.FAIL;
            }
            if (result.consumesAction()) {
                // Puts the used key back at its index and stops, so one click uses at most one
                // key; the list is then written back onto the ring.
                keys.set(i, key);
                usedAny = true;
                break;
            }
        }

        if (usedAny) {
            context.getItemInHand().set(DataComponents.BUNDLE_CONTENTS, new BundleContents(keys));
            return InteractionResult.SUCCESS;
        }
        // Returns PASS when no key claimed the block, so other handling can run.
        return InteractionResult.PASS;
    }

    private InteractionResult tryUseKeyOnDoor(ItemStack keyStack, UseOnContext context) {
        return CellKeyItem.useDoorKey(keyStack, context, false);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        List<ItemStack> keys = getKeys(stack);
        tooltip.add(Component.translatable("item.intelligentvillagers.key_ring.keys", keys.size(), MAX_KEYS)
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.intelligentvillagers.key_ring.add_hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.intelligentvillagers.key_ring.remove_hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        for (int i = 0; i < keys.size(); i++) {
            ItemStack key = keys.get(i);
            // Keys without custom data read as an empty tag and are shown as unbound.
            CustomData cd = key.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
            CompoundTag t = cd.copyTag();
            // Only the BoundDoor entry decides the branch; getInt gives 0 for any missing
            // coordinate.
            if (t.contains("BoundDoor")) {
                tooltip.add(Component.translatable("item.intelligentvillagers.key_ring.key_for_cell",
                        t.getInt("DoorX"),
                        t.getInt("DoorY"),
                        t.getInt("DoorZ"))
                        .withStyle(ChatFormatting.YELLOW));
            } else {
                tooltip.add(Component.translatable("item.intelligentvillagers.key_ring.unbound_key")
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
    }
}
