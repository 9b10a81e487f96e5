/*
 * Builds a container menu that lets a player edit a living entity's six equipment pieces and a
 * 27-slot inventory alongside their own inventory. On the server the constructor resolves the
 * entity by ID, and from then on the anonymous equipment container forwards its gets and sets to
 * that entity; a WaterPurifierEntity also supplies its own inventory. On the client both stay
 * plain local containers that normal menu sync fills. Slot order is player inventory first, then
 * equipment, then entity inventory, and closing the menu on the server writes the equipment slots
 * back to the entity.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.WaterPurifierEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Menu over a living entity: six equipment slots, a 27-slot entity inventory and the
 * player's inventory. On the server the equipment slots read and write the entity's own items.
 */
public class WaterPurifierMenu extends AbstractContainerMenu {
    public final int entityId;
    /**
     * Container index i maps to EQUIP_SLOTS[i], so this order must match the indices 0 to 5 used
     * in the constructor and in removed.
     */
    private static final EquipmentSlot[] EQUIP_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND };
    /**
     * Stays null on the client or when the ID does not resolve to a living entity; the equipment
     * container then falls back to its own six stored stacks.
     */
    private LivingEntity equipOwner;
    private final SimpleContainer equip = new SimpleContainer(6) {
        @Override
        public ItemStack getItem(int slot) {
            return equipOwner != null ? equipOwner.getItemBySlot(EQUIP_SLOTS[slot]) : super.getItem(slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (equipOwner != null) equipOwner.setItemSlot(EQUIP_SLOTS[slot], stack);
            else super.setItem(slot, stack);
        }

        // Splits the entity's live stack and writes the remainder back, so taking 5 from a
        // main-hand stack of 16 returns 5 and leaves 11 on the entity.
        @Override
        public ItemStack removeItem(int slot, int amount) {
            if (equipOwner == null) return super.removeItem(slot, amount);
            ItemStack stack = getItem(slot);
            if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
            ItemStack taken = stack.split(amount);
            // An emptied stack is replaced by EMPTY before it is written to the entity.
            setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
            return taken;
        }

        // Clears the entity's slot and hands back the whole stack it held.
        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            if (equipOwner == null) return super.removeItemNoUpdate(slot);
            ItemStack stack = getItem(slot);
            setItem(slot, ItemStack.EMPTY);
            return stack;
        }
    };
    /**
     * Replaced by the entity's own inventory only for a WaterPurifierEntity on the server;
     * otherwise it stays a fresh 27-slot container.
     */
    private Container entityInventory;

    public WaterPurifierMenu(int id, Inventory inv, int entityId) {
        super(ModMenus.WATER_PURIFIER.get(), id);
        this.entityId = entityId;
        this.entityInventory = new SimpleContainer(27);

        // Both checks keep entity lookup on the server, so the client copy of the menu never binds
        // to the entity.
        if (!inv.player.level().isClientSide && inv.player.level() instanceof ServerLevel sl) {
            Entity entity = sl.getEntity(entityId);
            if (entity instanceof LivingEntity le) {
                // Live stacks: edits in the equipment slots apply to the entity at once.
                this.equipOwner = le;

                if (entity instanceof WaterPurifierEntity wp) {
                    this.entityInventory = wp.getInventory();
                }
            }
        }

        int invX = 9;
        int invY = 83;
        for (int row = 0; row < 3; row++) {
            // Container indices 9 to 35 are the main rows; for example, row 1, column 2 gives
            // index 20 at x 45, y 101.
            for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col + row * 9 + 9, invX + col * 18, invY + row * 18));
        }
        // Hotbar indices 0 to 8 sit on one row at y 140, so menu slots 0 to 35 are all the
        // player's.
        for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col, invX + col * 18, 140));

        int equipX = 349;
        int equipY = 19;
        // Menu slots 36 to 39 take only armor made for the matching body part.
        addSlot(new ArmorOnlySlot(equip, 0, equipX, equipY, EquipmentSlot.HEAD));
        addSlot(new ArmorOnlySlot(equip, 1, equipX, equipY + 18, EquipmentSlot.CHEST));
        addSlot(new ArmorOnlySlot(equip, 2, equipX, equipY + 36, EquipmentSlot.LEGS));
        addSlot(new ArmorOnlySlot(equip, 3, equipX, equipY + 54, EquipmentSlot.FEET));
        // Main hand and offhand are menu slots 40 and 41; they accept any item and are shifted 22
        // pixels right of the armor column.
        addSlot(new Slot(equip, 4, equipX + 22, equipY + 72));
        addSlot(new Slot(equip, 5, equipX + 22, equipY + 90));

        int entityInvX = 349;
        int entityInvY = 129;
        for (int row = 0; row < 3; row++) {
            // Menu slots 42 to 68 cover the entity inventory's indices 0 to 26.
            for (int col = 0; col < 9; col++) addSlot(new Slot(entityInventory, col + row * 9, entityInvX + col * 18, entityInvY + row * 18));
        }
    }

    public static WaterPurifierMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        int eid = -1;
        // A missing, empty or unreadable buffer yields entity ID -1 instead of an exception.
        try { if (buf != null && buf.readableBytes() > 0) eid = buf.readVarInt(); } catch (Exception ignored) { eid = -1; }
        return new WaterPurifierMenu(id, inv, eid);
    }

    public boolean stillValid(Player player) {
        Entity e = player.level().getEntity(entityId);
        // Requires the entity to exist and be alive within 16 blocks, since 256 is 16 squared.
        return e != null && e.isAlive() && player.distanceToSqr(e) <= 256.0;
    }

    @Override
    public void removed(Player p) {
        super.removed(p);
        // Rewrites all six entity slots with copies of what the equipment slots show, which on the
        // server are the entity's current items.
        if (!p.level().isClientSide && p.level() instanceof ServerLevel sl) {
            Entity entity = sl.getEntity(entityId);
            if (entity instanceof LivingEntity le) {
                le.setItemSlot(EquipmentSlot.HEAD, equip.getItem(0).copy());
                le.setItemSlot(EquipmentSlot.CHEST, equip.getItem(1).copy());
                le.setItemSlot(EquipmentSlot.LEGS, equip.getItem(2).copy());
                le.setItemSlot(EquipmentSlot.FEET, equip.getItem(3).copy());
                le.setItemInHand(InteractionHand.MAIN_HAND, equip.getItem(4).copy());
                le.setItemInHand(InteractionHand.OFF_HAND, equip.getItem(5).copy());
            }
        }
    }

    /**
     * Shift-clicking moves nothing: returning EMPTY ends the quick-move loop for every slot.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    private static class ArmorOnlySlot extends Slot {
        private final EquipmentSlot type;
        public ArmorOnlySlot(Container container, int index, int x, int y, EquipmentSlot type) { super(container, index, x, y); this.type = type; }
        /**
         * Accepts a stack only when it is an ArmorItem whose equipment slot equals this slot's
         * type, so a helmet cannot go into the chest slot.
         */
        public boolean mayPlace(ItemStack stack) { return (stack.getItem() instanceof ArmorItem armor) && armor.getEquipmentSlot() == type; }
    }
}
