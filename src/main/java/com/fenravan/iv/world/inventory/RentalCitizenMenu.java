/*
 * Defines a menu for editing a rental citizen's equipment and 27-slot inventory alongside the
 * player's inventory. On the server the constructor resolves the entity, records its UUID, wraps
 * its equipment in an EntityEquipmentContainer that writes straight to the entity, and uses the
 * citizen's own inventory; the client keeps empty placeholders. Slots are ordered player 0-35,
 * citizen inventory 36-62, equipment 63-68, and quickMoveStack's ranges depend on that order.
 * While the citizen's build manager reports reserved resources, items cannot leave citizen
 * inventory slots by pickup or shift-click. On the server, stillValid also requires the player to
 * own the citizen.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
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

public class RentalCitizenMenu extends AbstractContainerMenu {

    public final int citizenEntityId;
    /**
     * Null on the client or when the entity did not resolve. When set, stillValid rejects a
     * different entity found under the same id.
     */
    private UUID citizenUUID;
    private Container equipment = new SimpleContainer(6);
    private Container citizenInventory = new SimpleContainer(27);

    public RentalCitizenMenu(int containerId, Inventory playerInventory, int citizenEntityId) {
        super(ModMenus.RENTAL_CITIZEN.get(), containerId);
        this.citizenEntityId = citizenEntityId;
        
        // The client skips this block and keeps the placeholder containers.
        if (!playerInventory.player.level().isClientSide && playerInventory.player.level() instanceof ServerLevel level) {
            Entity entity = level.getEntity(citizenEntityId);
            if (entity instanceof LivingEntity living) {
                this.citizenUUID = living.getUUID();
                this.equipment = new EntityEquipmentContainer(living);
                if (entity instanceof RentalCitizenEntity rentalCitizen) {
                    this.citizenInventory = rentalCitizen.getInventory();
                }
            }
        }
        
        // Player inventory (3 rows of 9)
        int playerInvX = 9;
        int playerInvY = 83;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 fill menu slots 0-26. For example, row 2 col 0 is index
                // 27, drawn at x=9, y=119.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, playerInvX + col * 18, playerInvY + row * 18));
            }
        }
        // Player hotbar
        for (int i = 0; i < 9; i++) {
            // Hotbar indices 0-8 become menu slots 27-35 at y=141 (83+58).
            this.addSlot(new Slot(playerInventory, i, playerInvX + i * 18, playerInvY + 58));
        }

        // --- Citizen Inventory (27 slots, right panel, x=309, y=130) ---
        int citizenInvX = 309;
        int citizenInvY = 130;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slots 36-62 refuse pickup while build resources are reserved.
                this.addSlot(new RentalInventorySlot(citizenInventory, col + row * 9, citizenInvX + col * 18, citizenInvY + row * 18));
            }
        }
        
        // Equipment Slots (Right side)
        int equipX = 309;
        int equipY = 19;
        
        // Armor slots (constrained)
        this.addSlot(new ArmorOnlySlot(equipment, 0, equipX, equipY, EquipmentSlot.HEAD));
        this.addSlot(new ArmorOnlySlot(equipment, 1, equipX, equipY + 18, EquipmentSlot.CHEST));
        this.addSlot(new ArmorOnlySlot(equipment, 2, equipX, equipY + 36, EquipmentSlot.LEGS));
        this.addSlot(new ArmorOnlySlot(equipment, 3, equipX, equipY + 54, EquipmentSlot.FEET));
        
        // Hands
        this.addSlot(new Slot(equipment, 4, equipX + 22, equipY + 72)); // Main Hand
        this.addSlot(new Slot(equipment, 5, equipX + 22, equipY + 90)); // Off Hand
    }

    public int getCitizenEntityId() {
        return citizenEntityId;
    }

    @Override
    public boolean stillValid(Player player) {
        // Runs on both sides, looking the id up in the player's own level.
        Entity entity = player.level().getEntity(citizenEntityId);
        if (!(entity instanceof RentalCitizenEntity citizen)) {
            return false;
        }
        if (!citizen.isAlive()) {
            return false;
        }
        if (citizenUUID != null && !citizenUUID.equals(citizen.getUUID())) {
            return false;
        }
        // 64.0 * 64.0 is 4096, so the player may be up to 64 blocks away.
        if (player.distanceToSqr(citizen) > 64.0 * 64.0) {
            return false;
        }
        // The client accepts once the entity checks pass. Ownership is checked only on the server.
        if (player.level().isClientSide) {
            return true;
        }
        // A citizen with no owner closes the menu for everyone.
        return citizen.getOwnerUUID() != null && citizen.getOwnerUUID().equals(player.getUUID());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack itemstack1 = slot.getItem();
            // The untouched copy is returned on success and used to detect whether anything moved.
            itemstack = itemstack1.copy();
            int playerInvStart = 0;
            int playerInvEnd = 36;
            int citizenInvStart = 36;
            int citizenInvEnd = 63;
            int equipStart = 63;
            int equipEnd = 69;

            // Equipment goes to the player inventory first, then to the citizen inventory.
            if (index >= equipStart && index < equipEnd) {
                if (!this.moveItemStackTo(itemstack1, playerInvStart, playerInvEnd, false)) {
                    if (!this.moveItemStackTo(itemstack1, citizenInvStart, citizenInvEnd, false)) {
                        return ItemStack.EMPTY;
                    }
                }
            } else if (index >= citizenInvStart && index < citizenInvEnd) {
                // While resources are reserved the move is refused outright, matching
                // RentalInventorySlot.mayPickup.
                if (areBuildResourcesReserved(player)) {
                    return ItemStack.EMPTY;
                }
                if (!this.moveItemStackTo(itemstack1, playerInvStart, playerInvEnd, false)) {
                    // moveItemStackTo honours each slot's mayPlace and size cap, so only matching
                    // armor reaches slots 63-66.
                    if (!this.moveItemStackTo(itemstack1, equipStart, equipEnd, false)) {
                        return ItemStack.EMPTY;
                    }
                }
            } else if (index >= playerInvStart && index < playerInvEnd) {
                // Player items go to the citizen inventory first, then to equipment.
                if (!this.moveItemStackTo(itemstack1, citizenInvStart, citizenInvEnd, false)) {
                    if (!this.moveItemStackTo(itemstack1, equipStart, equipEnd, false)) {
                        return ItemStack.EMPTY;
                    }
                }
            }

            // An emptied source slot is cleared; otherwise it is only marked changed.
            if (itemstack1.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }

            // An unchanged count means nothing moved. Returning EMPTY stops the shift-click from
            // repeating.
            if (itemstack1.getCount() == itemstack.getCount()) {
                return ItemStack.EMPTY;
            }

            slot.onTake(player, itemstack1);
        }
        return itemstack;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
    }

    /**
     * The client always gets false, so only the server enforces the reservation.
     */
    private boolean areBuildResourcesReserved(Player player) {
        if (player.level().isClientSide || !(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        Entity entity = serverLevel.getEntity(citizenEntityId);
        if (!(entity instanceof RentalCitizenEntity citizen)) {
            return false;
        }
        RentalCitizenBuildManager manager = RentalCitizenBuildManager.get(citizen);
        // A missing manager counts as not reserved.
        return manager != null && manager.areBuildResourcesReserved();
    }

    private final class RentalInventorySlot extends Slot {
        private RentalInventorySlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPickup(Player player) {
            return !areBuildResourcesReserved(player) && super.mayPickup(player);
        }
    }

    private static class ArmorOnlySlot extends Slot {
        private final EquipmentSlot type;
        public ArmorOnlySlot(Container container, int index, int x, int y, EquipmentSlot type) {
            super(container, index, x, y);
            this.type = type;
        }
        @Override
        public boolean mayPlace(ItemStack stack) {
            if (stack.getItem() instanceof ArmorItem armor) {
                return armor.getEquipmentSlot() == type;
            }
            return false;
        }
        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Implements Container with no storage of its own; every index maps through SLOTS to the
     * entity's equipment.
     */
    private static final class EntityEquipmentContainer implements Container {
        private static final EquipmentSlot[] SLOTS = {
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET,
                EquipmentSlot.MAINHAND,
                EquipmentSlot.OFFHAND
        };

        private final LivingEntity entity;

        private EntityEquipmentContainer(LivingEntity entity) {
            this.entity = entity;
        }

        @Override
        public int getContainerSize() {
            return SLOTS.length;
        }

        @Override
        public boolean isEmpty() {
            for (EquipmentSlot slot : SLOTS) {
                if (!entity.getItemBySlot(slot).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(int index) {
            return valid(index) ? entity.getItemBySlot(SLOTS[index]) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(int index, int amount) {
            if (!valid(index) || amount <= 0) {
                return ItemStack.EMPTY;
            }
            ItemStack stack = getItem(index);
            if (stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
            // split takes up to amount from the stack. For example, 3 items with amount 5 returns
            // all 3 and writes EMPTY back.
            ItemStack removed = stack.split(amount);
            setItem(index, stack.isEmpty() ? ItemStack.EMPTY : stack);
            return removed;
        }

        @Override
        public ItemStack removeItemNoUpdate(int index) {
            if (!valid(index)) {
                return ItemStack.EMPTY;
            }
            ItemStack stack = getItem(index);
            if (stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
            // Copies the full stack before the slot is cleared, so the caller gets the whole
            // stack.
            ItemStack removed = stack.copy();
            setItem(index, ItemStack.EMPTY);
            return removed;
        }

        @Override
        public void setItem(int index, ItemStack stack) {
            if (!valid(index)) {
                return;
            }
            entity.setItemSlot(SLOTS[index], stack == null ? ItemStack.EMPTY : stack);
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            // The limit is 64 blocks (4096 squared), matching the menu's own distance check.
            return entity.isAlive() && player.distanceToSqr(entity) <= 64.0 * 64.0;
        }

        @Override
        public void clearContent() {
            for (int i = 0; i < SLOTS.length; i++) {
                setItem(i, ItemStack.EMPTY);
            }
        }

        /**
         * Valid indices run from 0 to 5. Any other index makes reads return EMPTY and writes do
         * nothing.
         */
        private static boolean valid(int index) {
            return index >= 0 && index < SLOTS.length;
        }
    }
}
