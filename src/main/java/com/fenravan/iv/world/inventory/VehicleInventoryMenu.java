/*
 * Menu for a vehicle: the player inventory first, then the vehicle's fuel slots and its optional
 * cargo slots. Fuel and cargo share one container, with fuel at 0-2 and cargo from 3 on. The
 * server passes the real container, while fromNetwork rebuilds a blank one of the same size from
 * the entity id and cargo count. Opening a drill on the server calls onCargoScreenOpened and keeps
 * the drill, so removed can call onCargoScreenClosed once. The layout height depends on whether
 * there is cargo.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.DrillVehiclePart;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Vehicle inventory: player 0-35, then the 3 fuel slots, then the cargo slots (drill cargo or
 * bulldozer fragment cargo) when the vehicle has them. Each vehicle slot asks the vehicle's own
 * container whether an item may go in.
 */
public class VehicleInventoryMenu extends AbstractContainerMenu {
    /**
     * Menu indices 0-35 are the player slots and the boundary used by quickMoveStack.
     */
    private static final int PLAYER_SLOTS = 36;
    private static final int FUEL_SLOTS = 3;

    private final Container vehicleInventory;
    /**
     * Used to find the vehicle again on each stillValid check.
     */
    private final int vehicleEntityId;
    /**
     * Zero means a fuel-only vehicle; the player grid then sits higher.
     */
    private final int cargoSlots;
    /**
     * Set only on the server when the vehicle is a drill.
     */
    private DrillVehicleEntity cargoLockDrill;
    /**
     * Guards against a second removed call releasing the drill twice.
     */
    private boolean cargoLockReleased;

    public VehicleInventoryMenu(int containerId, Inventory playerInventory, Container vehicleInventory,
                                int vehicleEntityId, int cargoSlots) {
        super(ModMenus.VEHICLE_INVENTORY.get(), containerId);
        this.vehicleInventory = vehicleInventory;
        this.vehicleEntityId = vehicleEntityId;
        this.cargoSlots = cargoSlots;
        // Must be computed after cargoSlots is set, since it depends on hasCargo.
        int playerInvY = getPlayerInventoryY();

        // Main rows come first as menu slots 0-26 and the hotbar follows as 27-35, 58 pixels below
        // the grid top.
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, playerInvY + row * 18));
        for (int col = 0; col < 9; ++col)
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, playerInvY + 58));

        for (int i = 0; i < FUEL_SLOTS; i++) {
            // Fuel slots sit in one row at y 35: i = 2 gives x = 62 + 36 = 98.
            this.addSlot(new ContainerPolicySlot(vehicleInventory, i, 62 + i * 18, 35));
        }
        // Cargo follows the fuel slots in the combined container; the screen draws a 6x9 grid.
        for (int i = 0; i < cargoSlots; i++) {
            // Cargo index i = 10 maps to container slot 13 at x = 8 + 1*18 = 26 and y = 78 + 18 =
            // 96.
            this.addSlot(new ContainerPolicySlot(vehicleInventory, FUEL_SLOTS + i, 8 + (i % 9) * 18, 78 + (i / 9) * 18));
        }

        // While the cargo screen is open the drill holds its cargo still; released once in removed.
        if (!playerInventory.player.level().isClientSide
                && playerInventory.player.level().getEntity(vehicleEntityId) instanceof DrillVehicleEntity drill) {
            drill.onCargoScreenOpened();
            cargoLockDrill = drill;
        }
    }

    /**
     * Reads the vehicle id and cargo slot count in the order the server wrote them.
     */
    public static VehicleInventoryMenu fromNetwork(int containerId, Inventory playerInventory, FriendlyByteBuf buf) {
        // The read order must match the server's writes: entity id first, then the cargo count.
        int entityId = buf.readVarInt();
        int cargo = buf.readVarInt();
        // The container size is fuel plus cargo, so every slot index added by the constructor
        // exists.
        return new VehicleInventoryMenu(containerId, playerInventory, new SimpleContainer(FUEL_SLOTS + cargo), entityId, cargo);
    }

    public int getVehicleEntityId() { return vehicleEntityId; }

    public boolean hasCargo() { return cargoSlots > 0; }

    /**
     * With cargo the player grid moves down to 204 to clear the cargo rows; without it, it sits at
     * 84.
     */
    public int getPlayerInventoryY() { return hasCargo() ? 204 : 84; }

    /**
     * Adds 82 below the grid top: 84 + 82 = 166 without cargo and 204 + 82 = 286 with it.
     */
    public int getImageHeight() { return getPlayerInventoryY() + 82; }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Only a drill captured on the server is released, and only once.
        if (!cargoLockReleased && cargoLockDrill != null) {
            cargoLockReleased = true;
            cargoLockDrill.onCargoScreenClosed();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        Entity entity = player.level().getEntity(vehicleEntityId);
        // There is no client shortcut here, so this check runs on both sides and closes when the
        // entity is missing, removed or not a VehicleEntity.
        if (!(entity instanceof VehicleEntity) || entity.isRemoved()) return false;
        // Riding the vehicle, or standing within 8 blocks of its centre, keeps the menu open.
        if (player.getVehicle() == entity || player.distanceToSqr(entity) <= 64.0D) return true;
        // The drill is opened at its fuel hatch, far from its centre.
        if (entity instanceof DrillVehicleEntity drill) {
            for (var part : drill.getParts()) {
                // A fuel-access part within 5 blocks (25 = 5 squared) also keeps it open.
                if (part instanceof DrillVehiclePart drillPart && drillPart.isFuelAccess()
                        && player.distanceToSqr(drillPart) <= 25.0D) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < PLAYER_SLOTS) {
            // Player items go to the vehicle slots in order, fuel first, and each slot's mayPlace
            // decides what is accepted.
            if (!this.moveItemStackTo(stack, PLAYER_SLOTS, this.slots.size(), false)) return ItemStack.EMPTY;
        } else if (!this.moveItemStackTo(stack, 0, PLAYER_SLOTS, true)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }

    /**
     * Delegates placement rules to the vehicle's container, so fuel and cargo rules live in one
     * place.
     */
    private static class ContainerPolicySlot extends Slot {
        private final Container policyContainer;

        ContainerPolicySlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
            this.policyContainer = container;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Uses the slot's container index rather than its menu index, so fuel slot 0 is asked
            // as container slot 0.
            return policyContainer.canPlaceItem(getContainerSlot(), stack);
        }
    }
}
