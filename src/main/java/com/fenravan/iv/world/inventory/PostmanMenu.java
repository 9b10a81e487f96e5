package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless status menu for a postman. The public fields are filled on the client by
 * PostmanSyncDataS2C, which the screen requests periodically.
 */
public class PostmanMenu extends AbstractContainerMenu {
    /**
     * Id of the postman entity in the level; the server looks it up again on every validity check.
     */
    private final int entityId;
    public String workerName = "";
    public boolean hasActiveDelivery = false;
    public int itemCount = 0;

    public PostmanMenu(int id, Inventory inv, int entityId) {
        super(ModMenus.POSTMAN.get(), id);
        this.entityId = entityId;
    }

    public int getEntityId() { return entityId; }

    @Override
    public boolean stillValid(Player player) {
        // Only the server closes the menu: the postman must still exist within 8 blocks.
        if (player.level().isClientSide) return true;
        var entity = player.level().getEntity(entityId);
        // 64.0 is the 8-block radius squared, so the distance is compared without a square root.
        return entity != null && entity.isAlive() && player.distanceToSqr(entity) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }
}
