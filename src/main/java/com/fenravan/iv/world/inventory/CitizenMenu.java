/*
 * Opens a citizen or worker entity's equipment and 27-slot inventory beside the player's
 * inventory, and exposes the entity's food, drink and hygiene needs to the screen. On the server,
 * the constructor looks up the entity by id and places its six worn and held stacks into a local
 * container. For citizen and worker entities it also binds the entity's own inventory to the
 * middle block of slots. On the client, both containers start empty and are filled by the menu's
 * slot sync. Needs are re-read from the entity before each broadcast, and removed() pushes changed
 * equipment back to the entity when the menu closes.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.citizen.needs.CitizenNeeds;
import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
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

public class CitizenMenu extends AbstractContainerMenu {
    public final int entityId;
    /**
     * Holds equipment in order head, chest, legs, feet, main hand, off hand; removed() writes
     * those of these six indices changed in this menu back to the entity in the same order.
     */
    private final Container equipment = new SimpleContainer(6);
    /**
     * Holds, at the same indices, the stack objects placed into equipment when the menu opened.
     * removed() compares by identity, so a slot counts as changed only when it now holds a
     * different ItemStack object than at open.
     */
    private final ItemStack[] openedEquipment = { ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY };
    /**
     * Starts as a detached 27-slot container. On the server it is replaced by the entity's own
     * inventory, so slots built over it edit that entity directly.
     */
    private Container citizenInventory;
    private final Player player;
    /**
     * These stay at 100 unless syncNeedsFromEntity finds a citizen or worker on the server.
     * Hunger, thirst and hygiene readings from citizen needs are truncated to int by the cast.
     */
    private int needFood = 100, needDrink = 100, needHygiene = 100;

    /**
     * Builds the client menu from the open packet, which carries the entity id as a VarInt. A
     * null, empty or truncated buffer yields -1 instead of throwing, so the menu is still
     * constructed, with entityId -1.
     */
    public static CitizenMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        int eid;
        try { eid = (buf != null && buf.readableBytes() > 0) ? buf.readVarInt() : -1; } catch (IndexOutOfBoundsException ex) { eid = -1; }
        return new CitizenMenu(id, inv, eid);
    }

    public CitizenMenu(int id, Inventory inv, int entityId) {
        super(ModMenus.CITIZEN.get(), id);
        this.entityId = entityId;
        this.player = inv.player;
        this.citizenInventory = new SimpleContainer(27);

        // Only the server reads the entity here. On the client, equipment stays empty and
        // citizenInventory stays detached until slot sync fills them.
        if (!inv.player.level().isClientSide) {
            Entity entity = inv.player.level().getEntity(entityId);
            if (entity instanceof LivingEntity living) {
                // The entity's stacks are placed here without a copy, and removed() later writes
                // the slots changed in this menu back to the entity.
                equipment.setItem(0, living.getItemBySlot(EquipmentSlot.HEAD));
                equipment.setItem(1, living.getItemBySlot(EquipmentSlot.CHEST));
                equipment.setItem(2, living.getItemBySlot(EquipmentSlot.LEGS));
                equipment.setItem(3, living.getItemBySlot(EquipmentSlot.FEET));
                equipment.setItem(4, living.getItemBySlot(EquipmentSlot.MAINHAND));
                equipment.setItem(5, living.getItemBySlot(EquipmentSlot.OFFHAND));
                // The snapshot must follow the six setItem calls so that each entry is the exact
                // object now in the container.
                for (int i = 0; i < 6; ++i) openedEquipment[i] = equipment.getItem(i);
                // A living entity that is neither citizen nor worker still shows its equipment,
                // but keeps the detached 27-slot container.
                if (entity instanceof CitizenEntity citizen) {
                    citizenInventory = citizen.getInventory();
                } else if (entity instanceof BaseWorkerEntity worker) {
                    citizenInventory = worker.getInventory();
                }
            }
        }
        // Fills the need fields before the first broadcast. On the client it does nothing, so the
        // getters there return 100.
        syncNeedsFromEntity();

        // Menu slots 0-26 map player inventory indices 9-35, and slots 27-35 map the hotbar 0-8,
        // spaced 18 pixels apart. For example, row 1, column 2 gives index 2 + 9 + 9 = 20, drawn
        // at x 9 + 36 = 45, y 83 + 18 = 101. quickMoveStack relies on this order.
        int playerInvX = 9, playerInvY = 83;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.addSlot(new Slot(inv, col + row * 9 + 9, playerInvX + col * 18, playerInvY + row * 18));
            }
        }
        for (int i = 0; i < 9; ++i) {
            this.addSlot(new Slot(inv, i, playerInvX + i * 18, 140));
        }

        // Menu slots 36-62 cover the entity's 27 inventory indices in row order.
        int citizenInvX = 349, citizenInvY = 129;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.addSlot(new Slot(citizenInventory, col + row * 9, citizenInvX + col * 18, citizenInvY + row * 18));
            }
        }

        // Menu slots 63-68 follow the equipment container's order. The four armor slots each take
        // one matching piece; the two hand slots, shifted 22 pixels right, take any stack.
        int equipX = 349, equipY = 19;
        this.addSlot(new ArmorOnlySlot(equipment, 0, equipX, equipY, EquipmentSlot.HEAD));
        this.addSlot(new ArmorOnlySlot(equipment, 1, equipX, equipY + 18, EquipmentSlot.CHEST));
        this.addSlot(new ArmorOnlySlot(equipment, 2, equipX, equipY + 36, EquipmentSlot.LEGS));
        this.addSlot(new ArmorOnlySlot(equipment, 3, equipX, equipY + 54, EquipmentSlot.FEET));
        this.addSlot(new Slot(equipment, 4, equipX + 22, equipY + 72));
        this.addSlot(new Slot(equipment, 5, equipX + 22, equipY + 90));
    }

    /**
     * The menu closes once the entity is gone, dead, or farther than 8 blocks away, since 64 is 8
     * squared. At 8 blocks the squared distance is 64 and the menu stays open; at 9 it is 81 and
     * it closes.
     */
    @Override public boolean stillValid(Player player) {
        Entity entity = player.level().getEntity(entityId);
        return entity != null && entity.isAlive() && player.distanceToSqr(entity) <= 64.0D;
    }

    public int getNeedFood() { return needFood; }
    public int getNeedDrink() { return needDrink; }
    public int getNeedHygiene() { return needHygiene; }

    private void syncNeedsFromEntity() {
        if (!player.level().isClientSide) {
            Entity entity = player.level().getEntity(entityId);
            if (entity instanceof CitizenEntity citizen) {
                CitizenNeeds needs = citizen.getNeeds();
                if (needs != null) {
                    this.needFood = (int) needs.getHunger();
                    this.needDrink = (int) needs.getThirst();
                    this.needHygiene = (int) needs.getHygiene();
                }
            } else if (entity instanceof BaseWorkerEntity worker) {
                this.needFood = worker.getNeedFood();
                this.needDrink = worker.getNeedDrink();
                this.needHygiene = worker.getNeedHygiene();
            }
        }
    }

    /**
     * Refreshes the need fields before the superclass sends pending changes, so each server
     * broadcast reads current values.
     */
    @Override public void broadcastChanges() {
        syncNeedsFromEntity();
        super.broadcastChanges();
    }

    /**
     * Writes equipment slots changed in this menu back to the entity on close; if the entity no
     * longer exists the items are not placed on any entity.
     */
    @Override public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide) {
            Entity entity = player.level().getEntity(entityId);
            if (entity instanceof LivingEntity living) {
                if (equipment.getItem(0) != openedEquipment[0]) living.setItemSlot(EquipmentSlot.HEAD, equipment.getItem(0));
                if (equipment.getItem(1) != openedEquipment[1]) living.setItemSlot(EquipmentSlot.CHEST, equipment.getItem(1));
                if (equipment.getItem(2) != openedEquipment[2]) living.setItemSlot(EquipmentSlot.LEGS, equipment.getItem(2));
                if (equipment.getItem(3) != openedEquipment[3]) living.setItemSlot(EquipmentSlot.FEET, equipment.getItem(3));
                if (equipment.getItem(4) != openedEquipment[4]) living.setItemSlot(EquipmentSlot.MAINHAND, equipment.getItem(4));
                if (equipment.getItem(5) != openedEquipment[5]) living.setItemSlot(EquipmentSlot.OFFHAND, equipment.getItem(5));
            }
        }
    }

    /**
     * Routes shift-clicks over the constructor's slot ranges. Equipment goes to the player, then
     * to the citizen inventory. Citizen items go to the player, then to equipment. Player items go
     * to the citizen, then to equipment. A copy of the original stack is returned when anything
     * moved. ItemStack.EMPTY is returned when nothing could be placed or the count is unchanged.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            // Bounds are half-open. For example, index 40 falls in 36 up to but not including 63,
            // so it is a citizen inventory slot.
            int playerInvStart = 0, playerInvEnd = 36, citizenInvStart = 36, citizenInvEnd = 63, equipStart = 63, equipEnd = 69;
            if (index >= equipStart && index < equipEnd) {
                if (!this.moveItemStackTo(stack, playerInvStart, playerInvEnd, false)) {
                    if (!this.moveItemStackTo(stack, citizenInvStart, citizenInvEnd, false)) return ItemStack.EMPTY;
                }
            } else if (index >= citizenInvStart && index < citizenInvEnd) {
                if (!this.moveItemStackTo(stack, playerInvStart, playerInvEnd, false)) {
                    // Moving into the equipment range still obeys each slot's mayPlace. So only
                    // armor for the matching piece lands in an armor slot, and only one item at a
                    // time.
                    if (!this.moveItemStackTo(stack, equipStart, equipEnd, false)) return ItemStack.EMPTY;
                }
            } else if (index >= playerInvStart && index < playerInvEnd) {
                if (!this.moveItemStackTo(stack, citizenInvStart, citizenInvEnd, false)) {
                    if (!this.moveItemStackTo(stack, equipStart, equipEnd, false)) return ItemStack.EMPTY;
                }
            }
            // stack is the slot's own instance, shrunk in place by moveItemStackTo. An emptied
            // slot is therefore cleared, and a partly moved one is marked changed.
            if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
            if (stack.getCount() == result.getCount()) return ItemStack.EMPTY;
            slot.onTake(player, stack);
        }
        return result;
    }

    /**
     * Accepts only an ArmorItem whose equipment slot equals the one given at construction, and
     * holds at most one item. For example, a helmet fits only the HEAD slot.
     */
    private static class ArmorOnlySlot extends Slot {
        private final EquipmentSlot type;
        public ArmorOnlySlot(Container container, int index, int x, int y, EquipmentSlot type) { super(container, index, x, y); this.type = type; }
        @Override public boolean mayPlace(ItemStack stack) {
            if (stack.getItem() instanceof ArmorItem armor) return armor.getEquipmentSlot() == type;
            return false;
        }
        @Override public int getMaxStackSize() { return 1; }
    }
}
